package com.syvalin.android.SisWidget;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the widget as a launcher would, with the pictures in /data/contents/picturemate, then taps what
 * -Dtaps names, one step each: left, middle, right, picture (the widget's views), ok (the pop-up's button),
 * wait (one frame of the animation). After each step it writes what the widget shows, and the pop-up's
 * surface while it is open, as PNG under target/, and prints a line. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SisWidgetExample {

  @Test
  public void run() throws Exception {
    WidgetHost host = new WidgetHost();
    show(host, 0, "placed");
    int step = 0;
    for (String tap : System.getProperty("taps", "").split(",")) {
      if (tap.isEmpty()) {
        continue;
      }
      Thread.sleep(tap.equals("wait") ? 1600 : 600);
      switch (tap) {
        case "left": host.tap(R.id.l_button); break;
        case "middle": host.tap(R.id.m_button); break;
        case "right": host.tap(R.id.r_button); break;
        case "picture": host.tap(R.id.icon); break;
        case "ok": if (host.popup != null) host.closePopup(); break;
        case "wait": host.settle(); break;
        default: throw new IllegalArgumentException("unknown tap: " + tap);
      }
      show(host, ++step, tap);
    }
    SisWidget.cancelMyTimer();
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
