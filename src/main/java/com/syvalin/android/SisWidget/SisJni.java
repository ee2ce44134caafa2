/*
 * Declares native image-info, animation-decoding and rename calls backed by the siswidget library,
 * which the static block loads at class initialization, before any of these native methods can be
 * called.
 */
package com.syvalin.android.SisWidget;

public class SisJni {
    public int delay;
    public short frameNo;
    public int height;
    public int reserved;
    public int transColor;
    public int width;

    /**
     * Both the frameNo parameter and the public frameNo field are shorts.
     */
    public native int jniGrpDecodeAnimation(byte[] source, int sourceLength, int width, int height, byte[] output, short frameNo);

    public native int jniGrpGetImageInfo(byte[] source, int sourceLength);

    public native void jniSISRename();

    static {
        try {
            System.loadLibrary("siswidget");
        } catch (UnsatisfiedLinkError e) {
            // Fall back to the library installed in the system image
            System.load("/system/skt/skaf/SisWidget/lib/libsiswidget.so");
        }
    }
}
