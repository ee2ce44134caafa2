/*
 * Stands in for the launcher and Android around the widget under Robolectric's
 * ShadowAppWidgetManager. It places the widget from widget_word, reads and taps its views, and
 * passes on actions such as the widget's removal. After each action, settle idles the main looper,
 * runs every queued UpdateService start on one reused ServiceController, and joins the widget's
 * update thread. It also builds MyActivity when an activity start is queued, tears the pop-up down
 * once it finishes, and joins the drawer thread. Reading the picture takes the same lock as the
 * widget's updates from its timer threads.
 */
package com.syvalin.android.SisWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the launcher and Android for the widget under Robolectric: places it, taps its views, and
 * starts the service and the pop-up that it asks for.
 */
class WidgetHost {

  final Application app = RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  final int widgetId;
  ServiceController<SisWidget.UpdateService> service;
  ActivityController<SisWidget.MyActivity> popup;
  /**
   * Grows by one with each startCommand, as Android numbers a service's starts.
   */
  private int startId;

  WidgetHost() throws InterruptedException {
    widgetId = widgets.createWidget(SisWidget.class, R.layout.widget_word);
    settle();
  }

  View view(int id) {
    // The views come from the last RemoteViews sent to this widget id, so they are looked up again
    // on every call instead of being kept.
    return widgets.getViewFor(widgetId).findViewById(id);
  }

  /** What the widget's picture shows. */
  Bitmap picture() {
    // Holding this lock means an update from a timer thread cannot swap the views halfway through
    // this read.
    synchronized (ShadowHostAppWidgetManager.class) {
      Drawable drawable = ((ImageView) view(R.id.icon)).getDrawable();
      return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }
  }

  /** What the pop-up's surface shows. */
  Bitmap surface() {
    // The surface is the bitmap that ShadowHostSurfaceView's holder draws on, taken from the first
    // SurfaceView in the pop-up's window.
    SurfaceView surfaceView = find(popup.get().getWindow().getDecorView(), SurfaceView.class);
    return ((ShadowHostSurfaceView) Shadow.extract(surfaceView)).surface;
  }

  void tap(int id) throws InterruptedException {
    view(id).performClick();
    settle();
  }

  /** Tells the widget's provider what Android tells it of the placed widget, such as its removal. */
  void tell(String action) {
    // The widget id is put in the extra, as the system does, so the provider knows which widget is
    // meant.
    widgets.getAppWidgetProviderFor(widgetId).onReceive(app,
        new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
  }

  /** Presses the pop-up's button. */
  void closePopup() throws InterruptedException {
    View button = find(popup.get().getWindow().getDecorView(), ImageButton.class);
    long now = SystemClock.uptimeMillis();
    // Only an ACTION_DOWN at (0, 0) is sent. Whether the pop-up closed is then seen by settle,
    // through isFinishing.
    button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    settle();
  }

  /** Delivers what the widget sent, runs the services and the pop-up it asked for, and waits for their threads. */
  void settle() throws InterruptedException {
    // Idling first runs the broadcasts and posted work, which may be what queues the service and
    // activity starts read next.
    ShadowLooper.idleMainLooper();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (service == null) {
        service = Robolectric.buildService(SisWidget.UpdateService.class, intent).create();
      }
      service.startCommand(0, ++startId);
      // Waits for the update thread that this start used, so the widget's new views are in place
      // before the next start or check.
      SisWidget.myThread.join();
    }
    // Only one activity start is taken per call.
    Intent intent = shadowOf(app).getNextStartedActivity();
    if (intent != null) {
      popup = Robolectric.buildActivity(SisWidget.MyActivity.class, intent).setup();
      ShadowLooper.idleMainLooper();
    }
    // A finishing pop-up is taken through pause, stop and destroy, and set to null so callers see
    // it closed.
    if (popup != null && popup.get().isFinishing()) {
      popup.pause().stop().destroy();
      popup = null;
    }
    if (SisWidget.MyActivity.myDrawer != null) {
      SisWidget.MyActivity.myDrawer.join();
    }
  }

  /**
   * Searches depth first and returns the first view of the type, the root included, or null if
   * there is none.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
