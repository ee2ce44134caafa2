package com.syvalin.android.SisWidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The surface that Robolectric lacks for the pop-up's SurfaceView: its holder draws on a
 * 352 x 288 bitmap, and the view's callbacks hear surfaceCreated once the view is shown.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {

  final Bitmap surface = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);

  private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
    @Override
    public Canvas lockCanvas() {
      return new Canvas(surface);
    }
  };

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Implementation
  @Override
  protected void onAttachedToWindow() {
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
  }
}
