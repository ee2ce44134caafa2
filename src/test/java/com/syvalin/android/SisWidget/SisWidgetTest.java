/*
 * Tests the widget end to end through WidgetHost under Robolectric. Each test writes pictures into
 * the widget's folder with seg or file, places the widget, taps its views, then checks the first
 * pixel of what the widget or the pop-up shows, or the choice saved in selectedSIS.conf. SisWidget
 * keeps its state in static fields that outlive a test, so reset sets them back before each test,
 * and clean stops the timer and empties the folder after it. Frames advance either on the real
 * timer, watched by waitFor and stood, or by tick, which runs the scheduled task on the test
 * thread so each step is exact.
 */
package com.syvalin.android.SisWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SisWidgetTest {

  // RGB565 frame colours, and the pixels they decode to
  static final int RED = 0xF800, GREEN = 0x07E0, BLUE = 0x001F;
  /**
   * What Bitmap.getPixel returns for these frame colours: RGB565 0xF800 has all five red bits set,
   * so it widens to full red, 0xFF at full alpha; green and blue widen the same way.
   */
  static final int RED_PIXEL = 0xFFFF0000, GREEN_PIXEL = 0xFF00FF00, BLUE_PIXEL = 0xFF0000FF;
  // the message pictures' colours
  static final int NO_SIS = 0xFF607D8B, SIS_FILE = 0xFFEF6C00, DECODE_ERR = 0xFFB71C1C, SIS_SIZE = 0xFF4527A0,
      SIS_DEL = 0xFFF9A825;

  private static final File FOLDER = new File(SisWidget.SIS_FOLDER);
  private static final File ASIDE = new File(SisWidget.SIS_FOLDER + ".aside");
  /**
   * A fixed starting time for files, advanced 1000 ms for each one written, so their order by
   * modification time is the order they were written in and does not depend on the clock.
   */
  private static long modified = 1_000_000_000_000L;

  /** Writes a picture in the stand-in decoder's layout, one colour a frame. */
  static File seg(String name, int width, int height, int delay, int... colours) throws IOException {
    // The header is 'S', 'I', 'S', then width and height as two bytes each, low byte first, then
    // the frame count and the delay as one byte each. Every frame follows as width * height
    // two-byte pixels, low byte first. For example, 8 x 8 with two colours makes 9 + 2 * 64 * 2 =
    // 265 bytes.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {'S', 'I', 'S', (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8),
        (byte) colours.length, (byte) delay});
    for (int colour : colours) {
      for (int i = 0; i < width * height; i++) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these two calls give the
        // colour's low byte and then its high byte.
        out.write(colour);
        out.write(colour >> 8);
      }
    }
    return file(name, out.toByteArray());
  }

  /** Writes a file in the pictures' folder, newer than the ones before. */
  static File file(String name, byte[] content) throws IOException {
    File file = new File(FOLDER, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content);
    }
    // The time is set after writing because the write itself would move it.
    file.setLastModified(modified += 1000);
    return file;
  }

  /** Places the widget over three one-frame pictures, red, green and blue from the oldest, named the other way. */
  static WidgetHost placeOverThree() throws Exception {
    // c.seg is the oldest and a.seg the newest. The tests expect red to show first and right to go
    // on to green, so the order follows modification time rather than name.
    seg("c.seg", 8, 8, 0, RED);
    seg("b.seg", 8, 8, 0, GREEN);
    seg("a.seg", 8, 8, 0, BLUE);
    return new WidgetHost();
  }

  static int pixel(Bitmap bitmap) {
    return bitmap.getPixel(0, 0);
  }

  /**
   * The saved choice is the first four bytes of selectedSIS.conf, read as a big-endian int.
   */
  static int selectedInFile() throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(SisWidget.SIS_FOLDER + "/selectedSIS.conf"))) {
      return in.readInt();
    }
  }

  /** A press after the click guard's 500 ms. */
  static void press(WidgetHost host, int id) throws InterruptedException {
    // Clearing lastClicked makes the guard see a long gap since the last press, so the tap counts
    // even right after another one.
    SisWidget.lastClicked = 0;
    host.tap(id);
  }

  /** One tick of the animation: the task it scheduled, run here instead of on its timer. */
  static void tick() throws InterruptedException {
    // Cancelling the task first stops the timer from running it as well. After run, whatever task
    // is now in closeTimerTask is cancelled too, so the timer adds no frames of its own. Joining
    // the drawer makes sure the pop-up's surface is drawn before the caller looks at it.
    SisWidget.CloseTimerTask task = SisWidget.closeTimerTask;
    task.cancel();
    task.run();
    SisWidget.closeTimerTask.cancel();
    if (SisWidget.MyActivity.myDrawer != null) {
      SisWidget.MyActivity.myDrawer.join();
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms and fails with "timed out" if the condition is still false after 5
    // seconds.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Waits two seconds, longer than a frame, and tells whether the widget's picture stayed the same. */
  static boolean stood(WidgetHost host) throws InterruptedException {
    // Only pixel (0, 0) is compared. That is enough because every test picture is one colour per
    // frame.
    int before = pixel(host.picture());
    Thread.sleep(2000);
    return pixel(host.picture()) == before;
  }

  /** The user's pictures stay out of the tests' way, and come back after them. */
  @BeforeClass
  public static void setAside() {
    FOLDER.renameTo(ASIDE);
  }

  @AfterClass
  public static void putBack() {
    // File.delete removes a folder only when it is empty, which clean leaves it after the last
    // test.
    FOLDER.delete();
    ASIDE.renameTo(FOLDER);
  }

  @Before
  public void reset() {
    // The folder is made again here because setAside moved it away, and the static fields are set
    // back so each test starts as if the widget had never been placed.
    FOLDER.mkdirs();
    SisWidget.isPowerOn = true;
    SisWidget.selectedSis = -1;
    SisWidget.totalSisNum = 0;
    SisWidget.userClicked = false;
    SisWidget.deleteConfirmed = false;
    SisWidget.msgSetted = false;
    SisWidget.lastClicked = 0;
    SisWidget.MyActivity.isCreated = false;
    SisWidget.MyActivity.myActivity = null;
    SisWidget.MyActivity.myDrawer = null;
    SisWidget.MyActivity.isOrientationChanged = 0;
  }

  @After
  public void clean() {
    // The timer is cancelled before the files are deleted, so no timer thread reads a picture
    // while it is being removed.
    SisWidget.cancelMyTimer();
    File[] files = FOLDER.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      files[i].delete();
    }
  }

  @Test
  public void placingShowsTheFirstFrameAndWiresTheViews() throws Exception {
    seg("a.seg", 8, 8, 0, RED, BLUE);
    WidgetHost host = new WidgetHost();

    assertEquals(8, host.picture().getWidth());
    assertEquals(RED_PIXEL, pixel(host.picture()));
    for (int id : new int[] {R.id.icon, R.id.l_button, R.id.m_button, R.id.r_button}) {
      assertTrue(host.view(id).hasOnClickListeners());
    }
  }

  @Test
  public void animationPlaysFrameAfterFrame() throws Exception {
    seg("a.seg", 8, 8, 0, RED, BLUE);
    WidgetHost host = new WidgetHost();

    // Driven by the real timer. A two-frame picture is expected to be cached once it has played.
    waitFor(() -> pixel(host.picture()) == BLUE_PIXEL);
    assertTrue(SisWidget.isBitmapCached);
    waitFor(() -> pixel(host.picture()) == RED_PIXEL);
  }

  @Test
  public void threeDifferentFramesPlayUncached() throws Exception {
    seg("a.seg", 8, 8, 0, RED, GREEN, BLUE);
    WidgetHost host = new WidgetHost();

    List<Integer> cycle = Arrays.asList(RED_PIXEL, GREEN_PIXEL, BLUE_PIXEL);
    for (int i = 0; i < 4; i++) {
      // The expected frame is the one after the current frame in the red, green, blue cycle. For
      // example, blue gives index (2 + 1) % 3 = 0, which is red. Four ticks therefore include that
      // wrap.
      int next = cycle.get((cycle.indexOf(pixel(host.picture())) + 1) % 3);
      tick();
      assertEquals(next, pixel(host.picture()));
    }
    assertFalse(SisWidget.isBitmapCached);
    assertTrue(SisWidget.isBitmapCacheImpossible);
  }

  @Test
  public void theCacheShowsTheFrameThatPlays() throws Exception {
    // Reading 0x00F8 with the bytes swapped gives 0xF800, so frame two has frame one's bytes in
    // the other order. Showing something other than red after one tick means the cache tells these
    // frames apart. The later pictures then check that the cache is not left holding this file's
    // frames.
    seg("a.seg", 8, 8, 0, RED, 0x00F8); // the second frame has the first one's bytes, swapped
    seg("b.seg", 8, 8, 0, GREEN);
    seg("c.seg", 8, 8, 0, RED, BLUE, RED);
    WidgetHost host = new WidgetHost();

    tick();
    assertNotEquals(RED_PIXEL, pixel(host.picture()));
    assertTrue(SisWidget.isBitmapCached);
    press(host, R.id.r_button);
    tick();
    assertEquals(GREEN_PIXEL, pixel(host.picture()));
    press(host, R.id.r_button);
    tick();
    tick();
    assertEquals(RED_PIXEL, pixel(host.picture()));
  }

  @Test
  public void aTickTheTimerTookAsAButtonWasPressedDrawsNothing() throws Exception {
    seg("a.seg", 8, 8, 0, RED, BLUE);
    WidgetHost host = new WidgetHost();
    // the timer has taken its task, and runs it after the press cancelled the timer
    SisWidget.CloseTimerTask taken = SisWidget.closeTimerTask;
    press(host, R.id.r_button);
    SisWidget.CloseTimerTask next = SisWidget.closeTimerTask;
    taken.run();
    assertEquals(RED_PIXEL, pixel(host.picture()));
    assertSame(next, SisWidget.closeTimerTask);
  }

  @Test
  public void frameDelayIsTheFilesWhenLongerThanOneAndAHalfSeconds() throws Exception {
    seg("a.seg", 8, 8, 5, RED);
    seg("b.seg", 8, 8, 20, RED);
    WidgetHost host = new WidgetHost();
    // The test expects the 1500 ms floor for a delay byte of 5, and 2000 ms for a delay byte of
    // 20.
    assertEquals(1500, SisWidget.delayTime);

    press(host, R.id.r_button);
    assertEquals(2000, SisWidget.delayTime);
    press(host, R.id.r_button);
    assertEquals(1500, SisWidget.delayTime);
  }

  @Test
  public void nextShowsNewerFilesThenTheFirst() throws Exception {
    WidgetHost host = placeOverThree();
    assertEquals(RED_PIXEL, pixel(host.picture()));

    press(host, R.id.r_button);
    assertEquals(GREEN_PIXEL, pixel(host.picture()));
    // After right, the index of the shown file is saved, 1 for the second oldest. The third press
    // wraps round to 0.
    assertEquals(1, selectedInFile());
    press(host, R.id.r_button);
    assertEquals(BLUE_PIXEL, pixel(host.picture()));
    press(host, R.id.r_button);
    assertEquals(RED_PIXEL, pixel(host.picture()));
    assertEquals(0, selectedInFile());
  }

  @Test
  public void previousShowsTheLastThenOlderFiles() throws Exception {
    WidgetHost host = placeOverThree();

    // Left from the first file wraps round to the last one, index 2.
    press(host, R.id.l_button);
    assertEquals(BLUE_PIXEL, pixel(host.picture()));
    assertEquals(2, selectedInFile());
    press(host, R.id.l_button);
    assertEquals(GREEN_PIXEL, pixel(host.picture()));
    assertEquals(1, selectedInFile());
  }

  @Test
  public void deleteAsksThenDeletesAndShowsTheFileBefore() throws Exception {
    WidgetHost host = placeOverThree();
    File red = new File(FOLDER, "c.seg"), green = new File(FOLDER, "b.seg");
    press(host, R.id.r_button);

    // The first middle press only shows the delete question and leaves the file in place. The
    // second press deletes it and steps back to the file before, index 0.
    press(host, R.id.m_button);
    assertEquals(SIS_DEL, pixel(host.picture()));
    assertTrue(green.exists());
    press(host, R.id.m_button);
    assertFalse(green.exists());
    assertEquals(RED_PIXEL, pixel(host.picture()));
    assertEquals(0, selectedInFile());

    // before the first comes the last
    press(host, R.id.m_button);
    press(host, R.id.m_button);
    assertFalse(red.exists());
    assertEquals(BLUE_PIXEL, pixel(host.picture()));
  }

  @Test
  public void leftOrRightCancelsTheDeleteQuestion() throws Exception {
    WidgetHost host = placeOverThree();

    // Each round asks and then cancels, so the picture goes back and nothing is deleted. The last
    // press must show the question again, which shows the cancel cleared the pending state.
    for (int cancel : new int[] {R.id.l_button, R.id.r_button}) {
      press(host, R.id.m_button);
      press(host, cancel);
      assertEquals(RED_PIXEL, pixel(host.picture()));
    }
    press(host, R.id.m_button);
    assertEquals(SIS_DEL, pixel(host.picture()));
    assertTrue(new File(FOLDER, "c.seg").exists());
  }

  @Test
  public void theChoiceOutlastsARestart() throws Exception {
    press(placeOverThree(), R.id.r_button);

    // The state is set back as at a fresh start. With selectedSis at -1, the green choice can only
    // come from selectedSIS.conf.
    SisWidget.cancelMyTimer();
    SisWidget.isPowerOn = true;
    SisWidget.selectedSis = -1;
    assertEquals(GREEN_PIXEL, pixel(new WidgetHost().picture()));
  }

  @Test
  public void noFileShowsItsMessageUntilATickFindsOne() throws Exception {
    WidgetHost host = new WidgetHost();
    assertEquals(NO_SIS, pixel(host.picture()));

    seg("a.seg", 8, 8, 0, RED);
    // Once the timer notices the new file it starts the service, and settle runs it.
    waitFor(() -> shadowOf(host.app).peekNextStartedService() != null);
    host.settle();
    assertEquals(RED_PIXEL, pixel(host.picture()));
  }

  @Test
  public void bigUndecodableAndOversizedFilesShowTheirMessages() throws Exception {
    // The files are checked in order of age. big.seg is 72704 zero bytes. bad.seg has no 'SIS'
    // header. size.seg is 9 + 200 * 150 * 2 = 60009 bytes, smaller than big.seg, yet the test
    // expects a message of its own for it.
    file("big.seg", new byte[72704]);
    file("bad.seg", new byte[200]);
    seg("size.seg", 200, 150, 0, RED);
    WidgetHost host = new WidgetHost();

    assertEquals(SIS_FILE, pixel(host.picture()));
    press(host, R.id.r_button);
    assertEquals(DECODE_ERR, pixel(host.picture()));
    press(host, R.id.r_button);
    assertEquals(SIS_SIZE, pixel(host.picture()));
  }

  @Test
  public void aSecondPressWithin500MsIsIgnored() throws Exception {
    WidgetHost host = placeOverThree();

    press(host, R.id.r_button);
    // A plain tap, with lastClicked left from the press just before, so the guard must ignore it.
    host.tap(R.id.r_button);
    assertEquals(GREEN_PIXEL, pixel(host.picture()));
  }

  @Test
  public void pictureTapOpensThePopupDoubledAndFollowingTheAnimation() throws Exception {
    seg("a.seg", 8, 8, 0, RED, BLUE);
    WidgetHost host = new WidgetHost();
    // Stops the timer, so the surface changes only through tick.
    SisWidget.closeTimerTask.cancel();

    host.tap(R.id.icon);
    assertNotNull(host.popup);
    int shown = pixel(host.picture());
    // The 8 x 8 picture is drawn doubled at the surface's top left. Pixel (15, 15) is the last one
    // covered and (16, 16) is still transparent, 0.
    assertEquals(shown, host.surface().getPixel(15, 15));
    assertEquals(0, host.surface().getPixel(16, 16));
    tick();
    assertEquals(shown == RED_PIXEL ? BLUE_PIXEL : RED_PIXEL, pixel(host.surface()));

    host.closePopup();
    assertNull(host.popup);
    assertFalse(SisWidget.MyActivity.isCreated);
  }

  @Test
  public void noPopupWithAMessageOrNoFile() throws Exception {
    WidgetHost host = new WidgetHost();
    host.tap(R.id.icon);
    assertNull(host.popup);

    seg("a.seg", 8, 8, 0, RED);
    // With a file present, right brings it up and middle turns it into the delete question. A tap
    // on the picture must not open the pop-up while that message shows.
    press(host, R.id.r_button);
    press(host, R.id.m_button);
    host.tap(R.id.icon);
    assertNull(host.popup);
  }

  @Test
  public void turningTheScreenWithThePopupOpenRefreshesTheWidget() throws Exception {
    seg("a.seg", 8, 8, 0, RED, GREEN, BLUE);
    WidgetHost host = new WidgetHost();
    SisWidget.closeTimerTask.cancel();
    host.tap(R.id.icon);

    // The current configuration is copied so only the orientation changes.
    Configuration turned = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    host.popup.configurationChange(turned);
    tick();
    assertEquals(RED_PIXEL, pixel(host.picture()));
    tick();
    assertEquals(BLUE_PIXEL, pixel(host.picture()));
    // Also checking the surface shows the pop-up keeps following the animation after it was
    // turned.
    assertEquals(BLUE_PIXEL, pixel(host.surface()));
  }

  @Test
  public void removingTheWidgetStopsTheAnimation() throws Exception {
    seg("a.seg", 8, 8, 0, RED, BLUE);
    WidgetHost host = new WidgetHost();
    for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_DISABLED}) {
      // The press first restarts the animation, so stood really tests what the broadcast stopped.
      press(host, R.id.r_button);
      host.tell(action);
      assertTrue(action, stood(host));
    }
  }

  @Test
  public void screenOffStopsTheAnimationAndScreenOnStartsIt() throws Exception {
    seg("a.seg", 8, 8, 0, RED, BLUE);
    WidgetHost host = new WidgetHost();

    host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // Delivers the screen-off broadcast before the wait starts.
    ShadowLooper.idleMainLooper();
    assertTrue(stood(host));
    host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    host.settle();
    waitFor(() -> pixel(host.picture()) == BLUE_PIXEL);
  }
}
