/*
 * Shows the pictures found as .seg files in SIS_FOLDER on a home-screen widget, animates
 * multi-frame ones, and lets the user step through them, delete one, or open an enlarged view in a
 * dialog activity. Widget clicks arrive in onReceive, which changes selectedSis, saves it to
 * selectedSIS.conf and starts UpdateService. The service's run() loads and decodes the chosen file
 * through the SisJni calls in buildUpdate and makeBitmap, pushes the first frame, and starts a
 * chain of CloseTimerTask ticks that each draw one frame and schedule the next. All of these share
 * static buffers, bitmaps, a frame counter and cache and message flags; run(),
 * CloseTimerTask.run() and cancelMyTimer serialize on the SisWidget.class monitor. While
 * MyActivity is in the foreground, frames go to its SurfaceView through draw1Bitmap, and the
 * screen-off and screen-on receivers stop the ticks and restart the service.
 */
package com.syvalin.android.SisWidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class SisWidget extends AppWidgetProvider {
	
  /**
   * Folder scanned for .seg files; it also holds selectedSIS.conf, which keeps the selection
   * across process restarts.
   */
  static final String  SIS_FOLDER = "/data/contents/picturemate";
  /**
   * Largest picture accepted: buildUpdate rejects anything wider or taller, and MyDrawer always
   * samples this whole area.
   */
  static final int SIS_WIDTH = 176;
  static final int SIS_HEIGHT= 144;
  
  /**
   * Cancelled and cleared by cancelMyTimer together with closeTimer.
   */
  static Timer myTimer = null;
 
  
  static int srcSize = 0;
  /**
   * Created lazily by check_totalSisNum or buildUpdate; after jniGrpGetImageInfo, its width,
   * height, frameNo and delay steer decoding, the size check, frame wrap-around and tick length.
   */
  static SisJni pMe = null;
  
  /**
   * Holds the whole raw file read by buildUpdate; a file that fills it completely is rejected as
   * too big, so usable files are shorter than its length.
   */
  static byte[] src = new byte[72704];
  /**
   * Receives one decoded frame from jniGrpDecodeAnimation; makeBitmap reads its first
   * destWidth*destHeight*2 bytes as RGB_565 pixels, two bytes per pixel.
   */
  static byte[] dataBuffer = new byte[50689];
  /**
   * Index of the next frame to decode; makeBitmap advances it after each call and wraps it to 0 at
   * pMe.frameNo, so after a call it already points one frame ahead.
   */
  static short curFrameNo = 0;
  static int destWidth, destHeight;	
  
  static Context myContext = null;
  static String myPackageName;
  static ComponentName thisWidget;
  /**
   * Countdown the timer tasks use to re-attach click handlers: starting at 31 it registers at 30,
   * 25, and so on down to 0 during the first ticks, then cycles from 9 down to 0, registering
   * whenever it is a multiple of five.
   */
  static int buttonRegisterCount = 31;
  
  static AppWidgetManager manager;
  /**
   * Shared filter, so only names ending in .seg count as pictures.
   */
  static MyFilter myFilter = new MyFilter();
  /**
   * Absolute paths of the pictures, oldest modification first; selectedSis indexes it. Left
   * unchanged when the folder cannot be listed.
   */
  static String[] SIS_FOLDER_FILE_LIST = null;
  /**
   * Holds cache slot 1 (the first distinct frame) or a message picture; bitmap2 holds cache slot
   * 2, the second distinct frame of an animation.
   */
  static Bitmap bitmap = null;
  static Bitmap bitmap2 = null;
  
  // for isBitmapCached
  static long dataBufferSum1 = 0;
  static long dataBufferMul1 = 0;
  static long dataBufferSum2 = 0;
  static long dataBufferMul2 = 0;
  
  /**
   * isBitmapCached means both distinct frames are stored, so ticks only flip between bitmap and
   * bitmap2 without decoding. isBitmapCacheImpossible means the frames do not follow that
   * two-picture pattern, so every frame is decoded. The Sum/Mul pairs are the checksums of slots 1
   * and 2, and a 0/0 pair marks an empty slot.
   */
  static boolean isBitmapCached = false;
  static boolean isBitmapCacheImpossible = false;
  /**
   * Number of decoded frames that matched a filled slot; the cache is confirmed when every frame
   * after the first two matched, that is, frameNo - 2 of them.
   */
  static int sameWithCacheCount = 0;
  static boolean cache2 = false;
  static boolean sameWithCache2 = false;
  
  //  for selected SIS
  static int selectedSis = -1;
  /**
   * Count of .seg files from the last scan; it is also 0 when the folder could not be listed.
   */
  static int totalSisNum = 0;
  /**
   * Set by a click so the next buildUpdate keeps the index the click chose instead of clamping it;
   * buildUpdate clears it.
   */
  static boolean userClicked = false;
  /**
   * True while the delete prompt is showing: the next middle click deletes the file, while a left
   * or right click only dismisses the prompt.
   */
  static boolean deleteConfirmed = false;
  /**
   * True while a message picture replaces the SIS (an error or the delete prompt); run() then
   * schedules no ticks and the dialog will not open.
   */
  static boolean msgSetted = false;
  /**
   * Makes run() read selectedSIS.conf only on its first pass in this process.
   */
  static boolean isPowerOn = true;
  
  // for Click Protect.
  static long lastClicked = 0;
  
  // for My Dialog.
  static Bitmap dialogBitmap = null;
  
  
  public static long st = 0;
  public static long et = 0;  
  
  public static native long currentTimeMillis();
  
  /**
   * As a static synchronized method, this takes the same SisWidget.class monitor as run() and
   * CloseTimerTask.run(). Clearing closeTimerTask makes a task that already fired, but is waiting
   * for the lock, return without drawing or rescheduling.
   */
  public static synchronized void cancelMyTimer() {
	  if (myTimer != null) {
		  myTimer.cancel();
		  myTimer = null;
	  }
	  
	  if (closeTimer != null) {
		  closeTimer.cancel();
		  closeTimer = null;
	  }
	  closeTimerTask = null;
  }
  
  /**
   * Rescans SIS_FOLDER after jniSISRename, sorts the .seg files by modification time, and
   * republishes the path list and the count. Callers read totalSisNum afterwards;
   * SIS_FOLDER_FILE_LIST is replaced only when the listing succeeds.
   */
  public static void check_totalSisNum() {
	  
	  if (pMe == null) {
	      pMe = new SisJni();
	  }
	  
	  pMe.jniSISRename();	
	  
	  // Get File List
	  File files = new File(SIS_FOLDER);
	  File[] tmpList = files.listFiles(myFilter);
	  
	  // listFiles gives null when the folder is missing or unreadable; an empty folder gives an
	  // empty array and a count of 0.
	  if (tmpList != null) {
		  // Sort by last modified time
		  for (int i = 0; i < tmpList.length - 1; i++) {
			  // Exchange sort, oldest first. For example, times 30, 10, 20 become 10, 30, 20 after
			  // i = 0, and 10, 20, 30 after i = 1. lastModified is queried again on each
			  // comparison.
			  for (int j = i+1; j < tmpList.length; j++) {
				  if (tmpList[j].lastModified() < tmpList[i].lastModified()) {
					  File tmp = tmpList[j];
					  tmpList[j] = tmpList[i];
					  tmpList[i] = tmp;
				  }
			  }
    	  }		    	
		  
    	  SIS_FOLDER_FILE_LIST = new String[tmpList.length];
    	  for (int k = 0; k < tmpList.length; k++) { 
    		  SIS_FOLDER_FILE_LIST[k] = tmpList[k].toString();
    	  }          
	  }
	  else {
		  // The previous path list stays in place; only the count is reset.
		  totalSisNum = 0;
		  return;
	   }
	  
	  if (null != SIS_FOLDER_FILE_LIST) {
		  totalSisNum = SIS_FOLDER_FILE_LIST.length;
	  }
		
 }
  
	/**
	 * Any removal stops the animation for every instance, because all of them share one tick
	 * chain.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		cancelMyTimer();
	}
	
	@Override
	public void onDisabled(Context context) {
		cancelMyTimer();
	}
	
  /**
   * Each start runs one update on a new thread: load and decode the selected file, push its first
   * frame, then start the tick chain. onCreate registers the screen receivers once per service
   * instance.
   */
  public static class UpdateService extends Service implements Runnable {

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Screen off cancels the ticks; screen on starts this service again, which restarts them
		// from frame 0.
		registerReceiver(new ScreenOffReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(new ScreenOnReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

    public void onStart(Intent intent, int startId) {
  	  // The timer tasks also test myThread: once it is set here, they draw frames directly instead
  	  // of starting a thread of their own.
  	  myThread = new Thread(this);
  	  myThread.start();  	  			
  	}
	
	public void run() {
	  // One update at a time: the service's and the animation's share the buffers and bitmaps
	  synchronized (SisWidget.class) {

		// myContext lets the timer tasks restart this service and register clicks without a
		// Context of their own.
		myContext = this;
		    
	    // selectedSIS.conf holds the single int written by writeSelectedSis2File. If the file is
	    // missing or unreadable, selectedSis keeps its current value and buildUpdate clamps it to
	    // 0 when it is out of range.
	    if (isPowerOn == true) {
			try {
				DataInputStream selSisFile = new DataInputStream(new FileInputStream(SisWidget.SIS_FOLDER + "/selectedSIS.conf"));
				selectedSis = selSisFile.readInt();
				selSisFile.close();
			} catch (FileNotFoundException e) {
				Log.e("SisWidget", " selectedSIS.conf NOT FOUND:");
			} catch (IOException e) {
				Log.e("SisWidget", " selectedSIS.conf IO ERROR:");
			}
			
			isPowerOn = false;
		}
	    
	
		// Reset cache state
	    dataBufferSum1 = 0;
	    dataBufferMul1 = 0;
	    dataBufferSum2 = 0;
	    dataBufferMul2 = 0;
	      
	    // Clearing these makes makeBitmap learn the frame pattern of the file buildUpdate is about
	    // to decode afresh.
	    isBitmapCacheImpossible = false;
	    isBitmapCached = false;
	    sameWithCacheCount = 0;
		
		// bitmap can still be null here, for example after a click cleared it and decoding the
		// first frame failed; then nothing is pushed and no ticks are scheduled.
		RemoteViews upViews = buildUpdate(this);
	
		if (upViews != null && bitmap != null) {
		    // With the dialog in the foreground, the picture goes to its surface, and this
		    // update's RemoteViews carries no image.
		    if (MyActivity.isCreated == true) {
		    	dialogBitmap = bitmap;
		    	MyActivity.draw1Bitmap();
		    }
		    else {
		    	dialogBitmap = bitmap;
		    	upViews.setImageViewBitmap(R.id.icon, bitmap);
		    }
			
			// Updating by ComponentName reaches every instance of this widget; manager and
			// thisWidget are kept for the timer tasks.
			thisWidget = new ComponentName(this, SisWidget.class);
			manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, upViews);
			
		    // If msgSetted, then do not make Timer for Draw SIS File
		    if (msgSetted == false)
		    {
		    	cancelMyTimer();
		    	
		    	// Use the SIS frame delay when it is longer than 1.5 s
		    	if (pMe != null) {
		    		// pMe.delay counts units of 100 ms: a delay of 10 gives 1000, which is raised
		    		// to the 1500 floor, while 20 gives 2000.
		    		delayTime = (pMe.delay*100 <= 1500) ? 1500 : (pMe.delay*100);
		    	}
		    	
		    	// First tick of the chain; each CloseTimerTask schedules its successor with the
		    	// same delayTime.
		    	closeTimer = new Timer();
		    	closeTimer.schedule(closeTimerTask = new CloseTimerTask(), delayTime);
		    }			
		}
	  }
	}
	
	/**
	 * Chooses and reads the selected file, checks its header and size through pMe, and decodes
	 * frame 0 via makeBitmap, leaving the result or a message picture in bitmap. The returned
	 * RemoteViews never carries the image; run() attaches it. File and header errors set
	 * msgSetted, so run() starts no ticks.
	 */
	public RemoteViews buildUpdate(Context context) {

		myPackageName = context.getPackageName();
		RemoteViews updateViews = new RemoteViews(myPackageName, R.layout.widget_word);			

	    // Rescanning here picks up files added or deleted since the last update before selectedSis
	    // is used.
	    check_totalSisNum();    
	
	    // onReceive has already set the delete prompt's bitmap; returning early keeps it from
	    // being overwritten.
	    if (msgSetted == true && deleteConfirmed == true) {
	        // Message Setted then do not setImageViewBitmap(...)
	    	return updateViews;
	    }

		// Empty folder: a message picture is shown but msgSetted stays false, so run() still
		// schedules a tick, and that tick rescans and restarts this service if files have
		// appeared.
		if (totalSisNum == 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_no_sis);			
			bitmap.setDensity(360);
			
			return updateViews;
		}			

	    // After a click, onReceive has already wrapped the index, so it is taken as it is.
	    // Otherwise a stale value, such as 5 with only 3 files or the initial -1, falls back to 0.
	    if (userClicked == true) {
	        userClicked = false;
	    }
	    else {
	        // Invalid selectedSis number (0 ~ totalSisNum-1)
	        if (selectedSis < 0 || selectedSis > totalSisNum - 1) {
	        	selectedSis = 0;
	        }
	    }

	    String filename;
	
	    // Still catches a clicked index that is out of range, for example when files vanished
	    // between the click and this scan; it then falls back to the first file.
	    try {
	    	filename = SIS_FOLDER_FILE_LIST[selectedSis];
	    } catch (Exception e) {
	        selectedSis = 0;
	        filename = SIS_FOLDER_FILE_LIST[selectedSis];
	    }
	    
	    // The read loop appends into src from offset 0; srcSize becomes the byte count handed to
	    // the native calls.
	    srcSize = 0;
	    
	    try {	    	    
	        FileInputStream is = new FileInputStream(filename);
	        	
	        while (true) {
	           // Each read asks for at most 1024 bytes and never more than the room left, so the
	           // request is never empty and the loop ends at end of file.
	           int len = is.read(src, srcSize, Math.min(1024, src.length - srcSize));
	           if (len <= 0) {
	        	   break;
	           }
	             
	           srcSize += len;
	             
	           // Filling src completely counts as too big, even when the file ends exactly there.
	           if (srcSize >= src.length) {
	        	   Log.e("SisWidget", "SIS File is too Big");
	        	   
	        	   bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_sis_file);	        	   
	        	   bitmap.setDensity(360);
	           		   	        	   
	        	   msgSetted = true;
	        	   is.close();
	        	   
	        	   return updateViews;	        	 
	           }
	        } // end while (true)

	    	is.close();
	    } catch (Exception e) {
	        // Open and read failures show the same file message as an oversize file and pause the
	        // animation.
	        Log.e("SisWidget", "File Open Error or File size Too Big", e);
	        
	        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_sis_file);
	        bitmap.setDensity(360);
	        	
	        msgSetted = true;
	        	
	        return updateViews;
	    }
	
	    if (pMe == null) {
	      pMe = new SisJni();
	    }
	        
	    // Only a return of 1 counts as success; the width and height then held by pMe are checked
	    // against the SIS limits before any decoding.
	    int ret = pMe.jniGrpGetImageInfo(src, srcSize);
	        
	    if (ret != 1) {
	    	Log.e("SisWidget", "jni_grpGetImageInfo Error:" + ret);
	    	     	
	    	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_decode_err);			
	    	bitmap.setDensity(360);

	    	msgSetted = true; 
	    }
	    else if (pMe.width > SisWidget.SIS_WIDTH ||
	             pMe.height > SisWidget.SIS_HEIGHT) {
	    	Log.e("SisWidget", "SIS size is too Big");
	        	 
	    	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_sis_size);
	    	bitmap.setDensity(360);
	           
	        msgSetted = true;
	       }
	       else {
	        // Decoding targets the picture's own size, and every new file starts at frame 0 with
	        // the cache state that run() cleared.
	        destWidth = pMe.width;
	        destHeight = pMe.height;
	      
	        curFrameNo = 0;
	      
	        makeBitmap();
	       }
		
	  return updateViews;
  }
  
  /**
   * Decodes frame curFrameNo into dataBuffer and converts it into bitmap or bitmap2, skipping both
   * steps once isBitmapCached is set, then advances curFrameNo. Frame checksums let it spot
   * animations that only alternate two pictures, so later ticks can flip the cached bitmaps. A
   * decode or conversion error returns before curFrameNo advances, so the same frame is tried
   * again on the next tick.
   */
  static public void makeBitmap() {
      ByteBuffer byteBuffer;
      int ret;        
      
      if (isBitmapCached == false) {
          // Per-call flags: cache2 routes this frame into bitmap2, and sameWithCache1/2 mean it
          // matched a slot and needs no conversion.
          cache2 = false; 
          boolean sameWithCache1 = false;
          sameWithCache2 = false;
          
          ret = pMe.jniGrpDecodeAnimation(src, srcSize, destWidth, 
                  				destHeight, dataBuffer, curFrameNo);

          if (ret != 1) {
              Log.e("SisWidget", "jni_grpDecodeAnimation Error:" + ret);        	  
              return;
          }
          else {       
        	  // Check whether dataBuffer is Same or Not
        	  if (isBitmapCacheImpossible == false && isBitmapCached == false) {
        		  
        		  // The checksums cover the same width*height*2 bytes that become pixels; the
        		  // polynomial one wraps on long overflow, which does no harm because only
        		  // equality is tested.
        		  int destwh = destWidth * destHeight * 2;
        		  long sum = 0;
        		  long mul = 1;
        		  for (int i = 0; i < destwh; i++ ) {
        			  sum = sum + dataBuffer[i];
        			  mul = mul * 31 + dataBuffer[i];
        		  }
        			  
        		  // Slot 1 takes frame 0; for a one-frame picture, that already completes the
        		  // cache.
        		  if (dataBufferSum1 == 0 && dataBufferMul1 == 0) { // First image
        			  dataBufferSum1 = sum;
        			  dataBufferMul1 = mul;
        			  
        			  if (pMe.frameNo == 1) {
        				  isBitmapCached = true;
        			  }
        		  }
        		  else if ((dataBufferSum1 != sum || dataBufferMul1 != mul) && 
        				   (dataBufferSum2 == 0 && dataBufferMul2 == 0)) { 
        			// Different From First with Second
        			dataBufferSum2 = sum;
        			dataBufferMul2 = mul;
        			cache2 = true;            			
        			// A two-frame animation is complete once both slots are filled.
        			if (pMe.frameNo == 2) {
              			   isBitmapCached = true;
              		 }
        		  }
        		  else if ((dataBufferSum1 == sum && dataBufferMul1 == mul) || 
        				   (dataBufferSum2 == sum && dataBufferMul2 == mul)  ) {            			  
            			  
        			sameWithCacheCount++;
            		  
        			if (dataBufferSum1 == sum && dataBufferMul1 == mul) {
        				sameWithCache1 = true;
        			}
        			else {
        				sameWithCache2 = true;
        			}
       			   
        			// Slot 1 must match only even indexes and slot 2 only odd ones, and frameNo
        			// must be even. Frames A B A B pass: frame 2 matches slot 1 at an even index,
        			// and frame 3 matches slot 2 at index 3 = frameNo - 1 with sameWithCacheCount
        			// 2 = frameNo - 2, which confirms the cache.
        			if (sameWithCache1 != (curFrameNo % 2 == 0) || pMe.frameNo % 2 == 1) {
        				// The cache shows its two frames by turns: frames in another order stay uncached
        				isBitmapCacheImpossible = true;
        			}
        			else if (curFrameNo == pMe.frameNo - 1 && sameWithCacheCount == pMe.frameNo - 2) {
        				// Last FrameNo Same with Other FrameNo
        				isBitmapCached = true;
        			}          			   
        		 }
        		 else {
        			 // Frame matches neither cache: do not start BitmapCache
        			 isBitmapCacheImpossible = true;
        			 
        			 // Caching is abandoned for this file. Clearing bitmap2 and cache2 makes the
        			 // ticks show bitmap, into which this frame and every later one are now
        			 // converted.
        			 sameWithCache1 = false;
        			 sameWithCache2 = false;
        			 
        			 bitmap2 = null;
        			 cache2 = false;
        		 }
        	  } 
      	  }
	          
	      // Convert dataBuffer to Bitmap
	      if (sameWithCache1 == false && sameWithCache2 == false) {
	        	try {
	        		// A frame that matched a cached slot is not converted again; the bitmap
	        		// already holding it is reused. Each conversion allocates a new RGB_565
	        		// bitmap, so a bitmap already handed out is not overwritten in place.
	        		byteBuffer = ByteBuffer.wrap(dataBuffer, 0, destWidth * destHeight * 2);
	        		
	        		if (cache2 == true) {
	        			bitmap2 = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);
	        			bitmap2.copyPixelsFromBuffer(byteBuffer);
	        			
	        			dialogBitmap = bitmap2;
	        		}
	        		else {
	        			bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);
	        			bitmap.copyPixelsFromBuffer(byteBuffer);
	        			
	        			dialogBitmap = bitmap;
	        			
	        			// A still picture's one frame is shown from both caches
	        			if (pMe.frameNo == 1) {
	        				bitmap2 = bitmap;
	        			}
	        		}
	        	} catch (Exception e) {
	        		Log.e("SisWidget", "BitmapFactory.decodeByteArray ERR", e);
	        		return;
	        	}
	        }
      }
	           
	  // This also runs on the cached path, so cached ticks still walk the frame index that chooses
	  // between bitmap and bitmap2.
	  curFrameNo++;
	  if (curFrameNo >= pMe.frameNo) {
	      curFrameNo = 0;
	  }      
  }
  
  /**
   * Same per-tick drawing as CloseTimerTask, but it takes no lock, has no staleness check and
   * schedules no successor.
   */
  public static class MyTimerTask extends TimerTask {
    public static int count = 0;

    public long prev = 0;
    public void run() {
    	Log.d("SisWidget", "MyTimerTask run()");

    	// Schedule the Thread 
    	if (SisWidget.myThread == null) {
    	      // With no update thread yet, this task runs again on a new thread, which then takes
    	      // the drawing branch because myThread is now set.
    	      cancelMyTimer();
    	      myThread = new Thread(this);
    	      myThread.start();    	    	  
    	}
    	else {
    		  // No pictures at the last scan: rescan, and restart the service only if some
    		  // appeared.
    		  if (totalSisNum == 0) {
    			  check_totalSisNum();
    			  if (totalSisNum > 0) {
       				  myContext.startService(new Intent(myContext, UpdateService.class));    				  
    			  }
    		  }
    		  else {
    		
	    	      RemoteViews upViews = new RemoteViews(myPackageName, R.layout.widget_word);
	    	        
	    	      makeBitmap();
	
	    	      if (isBitmapCached == true) {
	        		  // curFrameNo already points past the frame just stepped over, so an even
	        		  // value means an odd frame, held in bitmap2, and an odd value means an even
	        		  // frame, held in bitmap.
	        		  if (curFrameNo % 2 == 0) {
	        			  if (MyActivity.isCreated == true) {
	        				  dialogBitmap = bitmap2;
	        				  MyActivity.draw1Bitmap();
	        				  
	        				  // After a rotation, isOrientationChanged starts at 4 and drops by
	        				  // one per tick; the widget gets the image on the odd values 3 and 1,
	        				  // twice within four ticks, while the dialog is drawn on every tick.
	        				  if (MyActivity.isOrientationChanged > 0) {
		        				  if ((MyActivity.isOrientationChanged%2) == 1) {
		        					  upViews.setImageViewBitmap(R.id.icon, bitmap2);	        					    
		        				  }
		        				  
		        				  MyActivity.isOrientationChanged--;
	        				  }
	        				  
	        			  }
	        			  else {
	 		   				  upViews.setImageViewBitmap(R.id.icon, bitmap2);
	 		   				  dialogBitmap = bitmap2;
	        			  }
	        		  }
	        		  else {
	        			  if (MyActivity.isCreated == true) {
	        				  dialogBitmap = bitmap;
	        				  MyActivity.draw1Bitmap();
        				  
	        				  if (MyActivity.isOrientationChanged > 0) {
		        				  if ((MyActivity.isOrientationChanged%2) == 1) {
		        					  upViews.setImageViewBitmap(R.id.icon, bitmap);
		        				  }
		        				  
		        				  MyActivity.isOrientationChanged--;		        				  
	        				  }
	        				  
	          			  }
	        			  else {
	  	    				  upViews.setImageViewBitmap(R.id.icon, bitmap);
	  	   				      dialogBitmap = bitmap;
	        			  }
	    			  }
	        	   }
	        	   else {
		      		   // Not cached: bitmap2 is shown only when this frame was just decoded into
		      		   // slot 2 or matched it; every other frame is in bitmap.
		      		   if (cache2 == false && sameWithCache2 == false) {
		      			 if (MyActivity.isCreated == true) {
		      				 dialogBitmap = bitmap;
		      				 MyActivity.draw1Bitmap();
		      	        		    
		      				 if (MyActivity.isOrientationChanged > 0) {
		  	        		    	if ((MyActivity.isOrientationChanged%2) == 1) {
		  	        		    		upViews.setImageViewBitmap(R.id.icon, bitmap);
		  	        		    	}
		  	        		    	
		  	        		        MyActivity.isOrientationChanged--;
		      				 }
		    		    	    		    	
		    		     }
		    			 else {
						   upViews.setImageViewBitmap(R.id.icon, bitmap);		    		    				
						   dialogBitmap = bitmap;
		    			 }         			   
		               } 
		               else {
		                 if (MyActivity.isCreated == true) {
		                 	 dialogBitmap = bitmap2;
		                 	 MyActivity.draw1Bitmap();
		                		    	
		                	 if (MyActivity.isOrientationChanged > 0) {
		                     	if ((MyActivity.isOrientationChanged%2) == 1) {
		                     		upViews.setImageViewBitmap(R.id.icon, bitmap2);
		                     	}
		                	 
		                	 	MyActivity.isOrientationChanged--;
		                	}
		                 }
		                 else {
		   		           upViews.setImageViewBitmap(R.id.icon, bitmap2);		                	 
		                   dialogBitmap = bitmap2;
		    	   	   }	                 		    	   
		               }
	
	        	   }
	    	     
	    	     if (buttonRegisterCount > 0) {
	    		   buttonRegisterCount--;
	    	     }
	    	     else {
	   			   buttonRegisterCount = 9;
	    	     }	        
	    	   
	    	    // The two tests together amount to a multiple of five; see buttonRegisterCount for
	    	    // the resulting cadence.
	    	    if (buttonRegisterCount % 10 == 0 || buttonRegisterCount % 5 == 0) {
	    		  clickRegister(myContext, upViews);
	    	    }
	    	     
	    	    manager.updateAppWidget(thisWidget, upViews);
	    	}
	      }
    	}
  }
  }
  
  /**
   * The one task the chain currently expects; any other CloseTimerTask that fires returns at once.
   */
  static CloseTimerTask closeTimerTask;
  /**
   * Set once UpdateService has started in this process; the timer tasks read null as meaning no
   * update thread exists yet.
   */
  static  Thread myThread = null;
  /**
   * Milliseconds between ticks, at least 1500, set by run() from pMe.delay.
   */
  static int delayTime = 1500;
  static  private Timer closeTimer = null;
  
  /**
   * One animation tick under the SisWidget.class lock: step to the next frame, show it on the
   * widget or the dialog, then schedule the next tick. The chain lasts until cancelMyTimer or the
   * staleness check stops it.
   */
  public  static  class CloseTimerTask extends TimerTask {
    public static int count = 0;

    public long prev = 0;
    public void run() {
      synchronized (SisWidget.class) {
    	// A task cancelled or replaced while it waited draws nothing and schedules nothing
    	if (closeTimerTask != this) {
    		return;
    	}

    	// Schedule the Thread 
    	if (SisWidget.myThread == null) {
    	      cancelMyTimer();
    	      // Marking this task as current again lets its re-run on the new thread pass the
    	      // staleness check that cancelMyTimer just cleared; that thread waits for this lock
    	      // before it runs.
    	      closeTimerTask = this;
    	      myThread = new Thread(this);
    	      myThread.start();    	    	  
    	}
    	else {
    		  // With no pictures, the chain ends here; if files have appeared, the restarted
    		  // service starts a new one.
    		  if (totalSisNum == 0) {
    			  check_totalSisNum();
    			  if (totalSisNum > 0) {
       				  myContext.startService(new Intent(myContext, UpdateService.class));    				  
    			  }
    		  }
    		  else {
    		
	    	      RemoteViews upViews = new RemoteViews(myPackageName, R.layout.widget_word);
	    	        
	    	      UpdateService.makeBitmap();
	
	    	      if (isBitmapCached == true) {
	        		  // Same frame choice as in MyTimerTask: because curFrameNo has already
	        		  // advanced, an even value means bitmap2 is due.
	        		  if (curFrameNo % 2 == 0) {
	        			  if (MyActivity.isCreated == true) {
	        				  dialogBitmap = bitmap2;
	        				  MyActivity.draw1Bitmap();
	        				  
	        				  if (MyActivity.isOrientationChanged > 0) {
		        				  if ((MyActivity.isOrientationChanged%2) == 1) {
		        					  upViews.setImageViewBitmap(R.id.icon, bitmap2);	        					    
		        				  }
		        				  
		        				  MyActivity.isOrientationChanged--;
	        				  }
	        				  
	        			  }
	        			  else {
	 		   				  upViews.setImageViewBitmap(R.id.icon, bitmap2);
	 		   				  dialogBitmap = bitmap2;
	        			  }
	        		  }
	        		  else {
	        			  if (MyActivity.isCreated == true) {
	        				  dialogBitmap = bitmap;
	        				  MyActivity.draw1Bitmap();
        				  
	        				  if (MyActivity.isOrientationChanged > 0) {
		        				  if ((MyActivity.isOrientationChanged%2) == 1) {
		        					  upViews.setImageViewBitmap(R.id.icon, bitmap);
		        				  }
		        				  
		        				  MyActivity.isOrientationChanged--;		        				  
	        				  }
	        				  
	          			  }
	        			  else {
	  	    				  upViews.setImageViewBitmap(R.id.icon, bitmap);
	  	   				      dialogBitmap = bitmap;
	        			  }
	    			  }
	        	   }
	        	   else {
		      		   if (cache2 == false && sameWithCache2 == false) {
		      			 if (MyActivity.isCreated == true) {
		      				 dialogBitmap = bitmap;
		      				 MyActivity.draw1Bitmap();
		      	        		    
		      				 if (MyActivity.isOrientationChanged > 0) {
		  	        		    	if ((MyActivity.isOrientationChanged%2) == 1) {
		  	        		    		upViews.setImageViewBitmap(R.id.icon, bitmap);
		  	        		    	}
		  	        		    	
		  	        		        MyActivity.isOrientationChanged--;
		      				 }
		    		    	    		    	
		    		     }
		    			 else {
						   upViews.setImageViewBitmap(R.id.icon, bitmap);		    		    				
						   dialogBitmap = bitmap;
		    			 }         			   
		               } 
		               else {
		                 if (MyActivity.isCreated == true) {
		                 	 dialogBitmap = bitmap2;
		                 	 MyActivity.draw1Bitmap();
		                		    	
		                	 if (MyActivity.isOrientationChanged > 0) {
		                     	if ((MyActivity.isOrientationChanged%2) == 1) {
		                     		upViews.setImageViewBitmap(R.id.icon, bitmap2);
		                     	}
		                	 
		                	 	MyActivity.isOrientationChanged--;
		                	}
		                 }
		                 else {
		   		           upViews.setImageViewBitmap(R.id.icon, bitmap2);		                	 
		                   dialogBitmap = bitmap2;
		    	   	   }	                 		    	   
		               }
	
	        	   }
	    	     
	    	     if (buttonRegisterCount > 0) {
	    		   buttonRegisterCount--;
	    	     }
	    	     else {
	   			   buttonRegisterCount = 9;
	    	     }	        
	    	   
	    	    if (buttonRegisterCount % 10 == 0 || buttonRegisterCount % 5 == 0) {
	    		  clickRegister(myContext, upViews);
	    	    }
	    	     
	    	    manager.updateAppWidget(thisWidget, upViews);
	    	    
	    	    // A fresh Timer each tick: each schedule fires once, and the new task becomes the
	    	    // only one the staleness check accepts.
	    	    closeTimer = new Timer();
	      		closeTimer.schedule(closeTimerTask = new CloseTimerTask(), delayTime);
	    	}
	      }
      }
    	}
  }

  /**
   * Handles the widget's own broadcasts: the three button actions change or delete the selection
   * and restart UpdateService, and BARCODE opens the dialog.
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    super.onReceive(context, intent);
    
    String intentAction = intent.getAction();
    
    // Every intent that is not rejected updates lastClicked, so clicks at 0, 300 and 700 ms keep
    // the first and the third.
    long nowTime = System.currentTimeMillis();
    
    // User have clicked too early one time (L/M/R)
    if ((nowTime - lastClicked < 500) && (intentAction.startsWith("com.syvalin.android.SisWidget.CLICK"))) {
    	Log.e("SisWidget", " Click too early");
    	return;
    }
    else {
    	lastClicked = nowTime;
    }
    
    // Click and Next/Prev Button
    if (intentAction.startsWith("com.syvalin.android.SisWidget.CLICK")) {
     
      check_totalSisNum();
     
      // Stops the ticks so no frame of the old selection is drawn while the service reloads.
      cancelMyTimer();
    	    	    
      userClicked = true;
      
      // for dialog CLICK  
      if (intentAction.equals("com.syvalin.android.SisWidget.CLICK2") == false) {
        // Left or right dismisses any message picture; the middle button keeps msgSetted because
        // it may be showing the delete prompt itself.
        msgSetted = false;
      }
      
      // Left Button
      if (intentAction.equals("com.syvalin.android.SisWidget.CLICK1")) {         
    	  
   	    // While the delete prompt shows, left only dismisses it and keeps the index; otherwise it
   	    // steps back and wraps, so 0 becomes totalSisNum - 1.
   	    if (deleteConfirmed == false) {          		   
          selectedSis--;
   	    }    	    
   	    
   	    deleteConfirmed = false;
      
        isBitmapCached = false;
        if (selectedSis < 0 && totalSisNum != 0) {
          selectedSis = totalSisNum - 1;
        }
           
        curFrameNo = 0;
        // Clearing the bitmaps and the cache flag makes the service decode the new file from frame
        // 0.
        bitmap = null;
        bitmap2 = null;
           
        writeSelectedSis2File();
            
      } else if (intentAction.equals("com.syvalin.android.SisWidget.CLICK3")) {         
    	    
   	    if (deleteConfirmed == false) {          		   
          selectedSis++;
   	    }	    

   	    deleteConfirmed = false;
   	    
        isBitmapCached = false;
          // Wraps past the last index: with 3 files, index 2 becomes 3 and then 0.
          if (selectedSis == totalSisNum) {
          selectedSis = 0;
        }
                    
        curFrameNo = 0;
        bitmap = null;
        bitmap2 = null;
        
        writeSelectedSis2File();
       
    	// Click MSG Button      
      } else if (intentAction.equals("com.syvalin.android.SisWidget.CLICK2")) {

        // Nothing to delete, so this returns before restarting the service.
        if (selectedSis < 0 || totalSisNum == 0) {
           return;
        }    	           
        
        // The first press only shows the prompt; buildUpdate then leaves this bitmap alone because
        // msgSetted and deleteConfirmed are both set.
        if (deleteConfirmed == false){
          bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_sis_del);			
          bitmap.setDensity(360);            

          msgSetted = true;
          deleteConfirmed = true;
      
        } else {    
          // The second press deletes the current file, and the index moves to the previous file
          // with wrap-around: deleting index 0 of 3 leaves 2 files at index 1, and deleting the
          // only file leaves index 0.
          String filename = SIS_FOLDER_FILE_LIST[selectedSis];
               
          File f = new File(filename);
          if (f.delete() == true) {
            totalSisNum--;
            selectedSis--;
          
            if(selectedSis < 0 && totalSisNum != 0) {
              selectedSis = totalSisNum - 1; 
            } else if (selectedSis < 0){
              selectedSis = 0;
            }
              
            curFrameNo = 0;
            
            writeSelectedSis2File();
          }
          else {
        	 Log.e("SisWidget", "File delete fail: " + filename);
          }
              
          // Cleared even when the delete failed, so the service goes back to showing the file.
          msgSetted = false;
          deleteConfirmed = false;

          isBitmapCached = false;
          bitmap = null;
          bitmap2 = null;
       }        
      }
         
      // Each button action that gets this far ends by restarting the update, which rescans the
      // folder.
      context.startService(new Intent(context, UpdateService.class));  
    } else
    if (intentAction.equals("com.syvalin.android.SisWidget.BARCODE")) {
    	// The dialog opens only for a real picture, never over a message picture or an empty
    	// folder.
    	if (totalSisNum != 0 && msgSetted == false) {
    		// Launch My Activity
    		Intent myIntent = new Intent(context,MyActivity.class);
    		
    		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    			
    		myIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    		myIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    		myIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    		
			context.startActivity(myIntent);
			
			MyActivity.isClosed = false;
    	   }
    	   else {	 			
    	     Log.e("SisWidget", "Now MSG Status: so, do not popup");
    	   }
    	}
    }
   
    /**
     * Stores the index as a single int with DataOutputStream, the format run() reads back with
     * readInt on its first pass.
     */
    public void writeSelectedSis2File()
    {
      DataOutputStream selSisFile;
      
      try {
        selSisFile = new DataOutputStream(new FileOutputStream(SIS_FOLDER + "/selectedSIS.conf"));
        selSisFile.writeInt(selectedSis);
        selSisFile.close();
      } catch (IOException e) {
          Log.e("SisWidget", " selectedSIS.conf WRITE IO ERROR:" );
      }
    }
  
  
  /**
   * Matches the name suffix only, and case counts, so a name ending in .SEG is skipped.
   */
  static class MyFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
      return (name.endsWith(".seg"));
    }
  } 
  
  /**
   * Binds the left, middle and right buttons and the picture to four broadcasts that onReceive
   * handles. The PendingIntents share request code 0 but differ in action, so each stays a
   * distinct PendingIntent.
   */
  public static void clickRegister(Context context, RemoteViews views) {
    Intent clickintent1 = new Intent("com.syvalin.android.SisWidget.CLICK1");
    PendingIntent pendingIntentClick1 = PendingIntent.getBroadcast(context, 0, clickintent1, 0);
    views.setOnClickPendingIntent(R.id.l_button, pendingIntentClick1);

    Intent clickintent2 = new Intent("com.syvalin.android.SisWidget.CLICK2");
    PendingIntent pendingIntentClick2 = PendingIntent.getBroadcast(context, 0, clickintent2, 0);
    views.setOnClickPendingIntent(R.id.m_button, pendingIntentClick2);
    
    Intent clickintent3 = new Intent("com.syvalin.android.SisWidget.CLICK3");
    PendingIntent pendingIntentClick3 = PendingIntent.getBroadcast(context, 0, clickintent3, 0);
    views.setOnClickPendingIntent(R.id.r_button, pendingIntentClick3);
    
    Intent clickintent4 = new Intent("com.syvalin.android.SisWidget.BARCODE");
    PendingIntent pendingIntentClick4 = PendingIntent.getBroadcast(context, 0, clickintent4, 0);
    views.setOnClickPendingIntent(R.id.icon, pendingIntentClick4);
    
  }
  
  /**
   * Attaches the click handlers before any picture exists, then starts the service that loads the
   * selected file.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                       int[] appWidgetIds) {
    AppWidgetManager mgr=AppWidgetManager.getInstance(context);
    RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.widget_word);

    clickRegister(context, views);
    mgr.updateAppWidget(appWidgetIds, views);
    
    context.startService(new Intent(context, UpdateService.class));
  }

  /**
   * Dialog showing the current frame at twice its size on a SurfaceView. Its static flags tell the
   * timer tasks whether to draw here, and isOrientationChanged asks them to refresh the widget
   * after a rotation.
   */
  public static class MyActivity extends Activity {
 	  
 	  public static boolean 		isCreated  = false;
 	  public static boolean 		isClosed   = false;
 	  public static boolean 		isSurfaceCreated = false;
 	  public static MyActivity 	myActivity = null;
 	  public static int 		    isOrientationChanged = 0;
 	  
 	  /**
 	   * Finishes the activity held in myActivity on touch-down and consumes every touch event.
 	   */
 	  public static View.OnTouchListener touchListener = new View.OnTouchListener() {
 		  
 		  public boolean onTouch(View v, MotionEvent event) {
 			  if (event.getAction() == MotionEvent.ACTION_DOWN) {
 				   if (myActivity != null) {
 					   myActivity.finish();
 					   myActivity = null;
 				   }
 			  }
 			  
 			  return true;
 		  }
 	 };
 	  
 	  // [Member Variable]
 	  public static MyDrawer 		myDrawer    = null;
 	  public static Runnable 		runa		= null;
 	  /**
 	   * Holder of the latest SampleView's surface; MyDrawer draws through it from its own thread.
 	   */
 	  private static SurfaceHolder holder       = null;
 	  
 	  // [Member Class] SampleView
 	  private static class SampleView extends SurfaceView implements SurfaceHolder.Callback {
 		  
 	      public SampleView(Context context) {
 	          super(context);
 	         
 	          setFocusable(false);
 	          holder = getHolder();
 	          holder.addCallback(this);
 	       }
 	   
		   /**
		    * Drawing is allowed only once the surface exists; this draws the current frame as soon
		    * as it does.
		    */
		   public void surfaceCreated(SurfaceHolder holder) {
		      holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		      
		      isSurfaceCreated = true;		      
		      MyActivity.draw1Bitmap();
		    }
		   	   
		   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		   }

		   public void surfaceDestroyed(SurfaceHolder holder) {
		   }
 	   } // end [Member Class] SampleView

 	  // [Member Class] MyDrawer
	 public static class MyDrawer extends Thread {
		@Override
		public void run() {
			
	        try {	        	 
	            // Runs on its own thread; any failure, such as a null canvas or bitmap, is logged
	            // instead of propagating.
	            Canvas canvas = holder.lockCanvas();
	            
	            Bitmap b1;
			    Rect src,dst;
			    
			    if (dialogBitmap == null) {
			    	dialogBitmap = SisWidget.bitmap;
			    }
			    
	            b1 = dialogBitmap;            
	
	            // The full SIS_WIDTH x SIS_HEIGHT area, 176 x 144, is scaled by two to 352 x 288,
	            // the size onCreate gives the SurfaceView.
	            src= new Rect(0,0,SIS_WIDTH, SIS_HEIGHT);
	            dst= new Rect(0,0,352, 288);            
	
	            if (canvas == null) {
	              canvas = holder.lockCanvas();
	            }
	
	            canvas.drawBitmap(b1,src,dst,null);
	
	            if (canvas != null) {
	              holder.unlockCanvasAndPost(canvas);
	            }
	            
	            }  catch (Exception e) {
	            Log.e("SisWidget", e.toString());
	        }			
		}
	  }// End Of [Member Class] MyDrawer
	
 	  // Draw a one Bitmap in SurfaceView
 	  public static void draw1Bitmap() {
        // Each call starts a new drawing thread; a drawer that is still running is only logged,
        // not waited for.
        if (isSurfaceCreated == true) {	
        	if (myDrawer != null) {
	 		   if (myDrawer.isAlive() == true) {
	 			  Log.e("SisWidget", "MyDrawer already exist and running");
	 		   }
        	}

	 	   myDrawer = new MyDrawer();	 	   
	 	   
	 	   if (myDrawer.isAlive() == true) {
	 		   Log.e("SisWidget", "MyDrawer already running");
	 	   }
	 	   
	 	   myDrawer.start();
         }
 	  }
 	
	  /**
	   * Builds the dialog only when no instance is registered: a full-screen centring layout
	   * holding a 400 x 390 background panel, with the doubled SurfaceView at its top and an OK
	   * button in a 150 x 60 strip near its bottom.
	   */
	  public void onCreate(Bundle savedInstanceState) {
	  
		  // Reset so that no frame is drawn for this activity before its surface callback fires.
		  isSurfaceCreated = false;
		  
		  if (myActivity == null) {
			  super.onCreate(savedInstanceState);
			  
			  // L1 : RootView for Full Screen
			  LinearLayout L1 = new LinearLayout(this);
		  
			  // L1 : Alignment
			  L1.setOrientation(LinearLayout.VERTICAL);
			  L1.setGravity(Gravity.CENTER);
		  
			  // L1 : LayoutParams
			  L1.setLayoutParams(new LinearLayout.LayoutParams
					  							( LinearLayout.LayoutParams.FILL_PARENT
					  							, LinearLayout.LayoutParams.FILL_PARENT));
			  
			  // L2 : Gray (Template of Dialog)
			 LinearLayout L2 = new LinearLayout(this);
		  
		     // L2 : Alignment
		     L2.setOrientation(LinearLayout.VERTICAL);
		     L2.setGravity(Gravity.CENTER);
		     
		     // L2 : LayoutParams
		     L2.setLayoutParams(new LinearLayout.LayoutParams(400,390));
		     
		     // L2 : Background Image
		     Resources res = getResources();
		     Drawable sBackground = res.getDrawable(R.drawable.dialog_bg);      
		     L2.setBackgroundDrawable(sBackground);
		     
		     // Add R1 to L2
		     RelativeLayout R1 = new RelativeLayout(this);
		     RelativeLayout.LayoutParams paramR = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		     paramR.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		  
		     R1.setLayoutParams(paramR);
		     
		     // Add SurfaceView to R1		
		     SurfaceView sv = new SampleView(this);
		     
		     sv.setLayoutParams(new ViewGroup.LayoutParams(SIS_WIDTH*2,SIS_HEIGHT*2));
		     
		     // Add L3 to R1 (Put OK Button at the Bottom)
		     LinearLayout L3 = new LinearLayout(this);
		     
		     L3.setOrientation(LinearLayout.VERTICAL);
		     L3.setGravity(Gravity.BOTTOM);   		   
		     
		     RelativeLayout.LayoutParams paramL3 = new RelativeLayout.LayoutParams(150,60);
		     
		     paramL3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		     paramL3.bottomMargin = 34;
		     paramL3.leftMargin = 101;
		     
		     L3.setLayoutParams(paramL3); 
	   		   
	   		   // Add OK Button
	   		   ImageButton goButton = new ImageButton(this);
	   		   goButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								   ViewGroup.LayoutParams.WRAP_CONTENT));
	   		   
	   		   goButton.setBackgroundDrawable(res.getDrawable(R.drawable.dialogbutton));
	   		   
	   		   goButton.setClickable(true);
			
	   	   	   L3.addView(goButton);            		   
		  
	   		   // Handling Views: R1 <- L3 and R1 <- SurfaceView 
	   		   R1.addView(sv);
		       R1.addView(L3);
		 
		       // Handling Views: L2 <- R1 
		       L2.addView(R1);
					
		       // Handling Views: L1 <- L2 and SetContentView L1
		       L1.addView(L2);		
		       
		       setContentView(L1);
		       
		       if (isSurfaceCreated == true) {
		    	   MyActivity.draw1Bitmap();
		       }
		       
		       goButton.setClickable(true);
			   // Touch-down on OK closes the dialog; returning true consumes the event.
			   goButton.setOnTouchListener(new View.OnTouchListener() {
				  public boolean onTouch(View v, MotionEvent event) {
					
				    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				    	finish();
				    }
					
				    return true;
				  }
			   });
		       
			   // From here on, the timer tasks draw frames into this dialog.
			   isCreated = true;
		       myActivity = this;
		  }
	}
	  
	@Override
	public void onDestroy() {  
	    super.onDestroy();
	}
  
	public static void myFinish() {
	}
    
	@Override
	public void onResume() {	
	  super.onResume();
	  // Resume and pause keep isCreated and myActivity in step with the foreground, so ticks fall
	  // back to the widget while the dialog is hidden.
	  isCreated = true;
	  myActivity = this;
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  isCreated = false;
	  myActivity = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration _newConfig) {
      super.onConfigurationChanged(_newConfig);

      if (_newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || 
          _newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      	 // Starts the four-tick countdown during which the tick code refreshes the widget twice.
      	 isOrientationChanged = 4;
      }
    }	
 } // end class MyActivity
		 
  /**
   * Registered by UpdateService.onCreate; turning the screen off stops the ticks.
   */
  public static class ScreenOffReceiver extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
      cancelMyTimer();
    }
  }  
      
  /**
   * Turning the screen on restarts the service, which reloads the selection and restarts the tick
   * chain.
   */
  public static class ScreenOnReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      context.startService(new Intent(context, UpdateService.class));
    }
  }
}
