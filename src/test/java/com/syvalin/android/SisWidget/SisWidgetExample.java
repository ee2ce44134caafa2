package com.syvalin.android.SisWidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the widget as a launcher would, with the pictures in /data/contents/picturemate, then takes the
 * steps that -Dtaps names: left, middle, right, picture (taps on the widget's views), ok (the pop-up's
 * button), wait (one frame of the animation), off and on (the screen), remove (the widget). Steps joined by
 * + follow at once, the others 600 ms apart. After each step it writes what the widget shows, and the
 * pop-up's surface while it is open, as PNG under target/, and prints a line. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SisWidgetExample {

  @Test
  public void run() throws Exception {
    WidgetHost host = new WidgetHost();
    show(host, 0, "placed");
    int step = 0;
    for (String taps : System.getProperty("taps", "").split(",")) {
      if (taps.isEmpty()) {
        continue;
      }
      Thread.sleep(taps.equals("wait") ? 1600 : 600);
      for (String tap : taps.split("\\+")) {
        take(host, tap);
      }
      show(host, ++step, taps);
    }
    SisWidget.cancelMyTimer();
  }

  private static void take(WidgetHost host, String tap) throws InterruptedException {
    switch (tap) {
      case "left": host.tap(R.id.l_button); break;
      case "middle": host.tap(R.id.m_button); break;
      case "right": host.tap(R.id.r_button); break;
      case "picture": host.tap(R.id.icon); break;
      case "ok": if (host.popup != null) host.closePopup(); break;
      case "wait": host.settle(); break;
      case "off": host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); host.settle(); break;
      case "on": host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); host.settle(); break;
      case "remove":
        host.tell(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        host.tell(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        break;
      default: throw new IllegalArgumentException("unknown tap: " + tap);
    }
  }

  private static void show(WidgetHost host, int step, String tap) throws IOException {
    String line = "step " + step + ", " + tap + ": widget " + write(host.picture(), "step" + step + "-widget.png");
    if (host.popup != null) {
      line += "; pop-up " + write(host.surface(), "step" + step + "-popup.png");
    }
    System.out.println(line);
  }

  private static String write(Bitmap bitmap, String name) throws IOException {
    if (bitmap == null) {
      return "shows no picture";
    }
    File file = new File("target", name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return bitmap.getWidth() + " x " + bitmap.getHeight() + " in " + file;
  }
}
