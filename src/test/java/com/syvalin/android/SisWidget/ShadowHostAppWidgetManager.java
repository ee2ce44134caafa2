package com.syvalin.android.SisWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's part that Robolectric lacks: it hands the ComponentName form of updateAppWidget,
 * which the widget sends each picture with, on to the placed widget's views. Its timer threads send them, so
 * an update and a look at the views (WidgetHost) take turns, as on a launcher's one UI thread.
 */
@Implements(AppWidgetManager.class)
public class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {

  @Implementation
  protected void updateAppWidget(ComponentName provider, RemoteViews views) {
    synchronized (ShadowHostAppWidgetManager.class) {
      updateAppWidget(getAppWidgetIds(provider), views);
    }
  }
}
