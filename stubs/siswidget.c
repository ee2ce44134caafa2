/*
 * Stand-in of libsiswidget, the SIS picture decoder library that SisJni loads.
 * The phone's library decodes a phone maker's SIS format, which can't be had here. This one
 * decodes a plain layout of its own for real:
 *   bytes 0-2   "SIS"
 *   bytes 3-4   width, 16 bits, little-endian
 *   bytes 5-6   height, 16 bits, little-endian
 *   byte  7     frame count
 *   byte  8     delay between frames, in tenths of a second
 *   from byte 9 the frames, one after another: each is width x height RGB565 pixels
 *               of 2 bytes, little-endian
 */
#include <jni.h>
#include <string.h>

#define HEADER 9

static long frame_bytes(const unsigned char *s)
{
    return (long) (s[3] | s[4] << 8) * (s[5] | s[6] << 8) * 2;
}

/* Reads source's header into s; 1 when its first length bytes hold the layout whole: the mark, a frame at least,
 * all pixels. */
static int read_whole(JNIEnv *env, jbyteArray source, jint length, unsigned char *s)
{
    long have = (*env)->GetArrayLength(env, source);

    if (length < have) {
        have = length;
    }
    if (have < HEADER) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, source, 0, HEADER, (jbyte *) s);
    return memcmp(s, "SIS", 3) == 0 && s[7] > 0 && frame_bytes(s) > 0 && have >= HEADER + frame_bytes(s) * s[7];
}

JNIEXPORT jint JNICALL Java_com_syvalin_android_SisWidget_SisJni_jniGrpGetImageInfo(
        JNIEnv *env, jobject self, jbyteArray source, jint length)
{
    unsigned char s[HEADER];
    jclass type = (*env)->GetObjectClass(env, self);

    if (!read_whole(env, source, length, s)) {
        return -1;
    }
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, type, "width", "I"), s[3] | s[4] << 8);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, type, "height", "I"), s[5] | s[6] << 8);
    (*env)->SetShortField(env, self, (*env)->GetFieldID(env, type, "frameNo", "S"), s[7]);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, type, "delay", "I"), s[8]);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_syvalin_android_SisWidget_SisJni_jniGrpDecodeAnimation(
        JNIEnv *env, jobject self, jbyteArray source, jint length, jint width, jint height,
        jbyteArray output, jshort frameNo)
{
    unsigned char s[HEADER];
    long size;
    jbyte *pixels;

    if (!read_whole(env, source, length, s)) {
        return -1;
    }
    size = frame_bytes(s);
    if (frameNo < 0 || frameNo >= s[7] || size != (long) width * height * 2
            || (*env)->GetArrayLength(env, output) < size) {
        return -1;
    }
    pixels = (*env)->GetByteArrayElements(env, source, NULL);
    (*env)->SetByteArrayRegion(env, output, 0, size, pixels + HEADER + size * frameNo);
    (*env)->ReleaseByteArrayElements(env, source, pixels, JNI_ABORT);
    return 1;
}

JNIEXPORT void JNICALL Java_com_syvalin_android_SisWidget_SisJni_jniSISRename(JNIEnv *env, jobject self)
{
    /* What the phone's library renames is not known: the stand-in leaves the folder as it is. */
}
