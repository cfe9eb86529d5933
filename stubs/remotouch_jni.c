/*
 * Stand-in for libremotouch_jni, the app's native link to the TV-side server and its GL player,
 * which can't be had here. It connects to nothing and draws nothing: every call logs one line
 * through android.util.Log (tag remotouch_jni) with its name and arguments, and answers from
 * its own state and these system properties:
 *   remotouch.refuse     "true" makes both Open calls fail
 *   remotouch.display    width,height,bezelX,bezelY of the TV (default 1920,1080,0,0)
 *   remotouch.frameLoss  what GetFrameLoss answers (default 0)
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNI(cls, name) JNICALL Java_com_renvivo_RemoTouch_TVController_cast_##cls##_##name

static int requests = 0;
static jboolean displayInfoCame = JNI_FALSE;
static int renders = 0;
static int fps = 0;
static time_t second = 0;

/* android.util.Log is looked up here, through the loader of the calling class. */
static void logCall(JNIEnv *env, const char *format, ...) {
    char line[256];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    if (strstr(line, ".Request") != NULL) {
        requests++;
    }
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "remotouch_jni"),
                                (*env)->NewStringUTF(env, line));
}

/* Copies the system property key into buffer, or def when it is unset. */
static const char *property(JNIEnv *env, const char *key, const char *def, char *buffer, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
    if (value == NULL) {
        return def;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

static void display(JNIEnv *env, float info[4]) {
    char buffer[64];
    info[0] = 1920; info[1] = 1080; info[2] = 0; info[3] = 0;
    sscanf(property(env, "remotouch.display", "1920,1080,0,0", buffer, sizeof buffer), "%f,%f,%f,%f",
           &info[0], &info[1], &info[2], &info[3]);
}

static jboolean openChannel(JNIEnv *env, const char *name) {
    char buffer[16];
    logCall(env, "%s.Open()", name);
    return strcmp(property(env, "remotouch.refuse", "false", buffer, sizeof buffer), "true") != 0;
}

/* Rolls the one-second window: fps is the Render count of the last whole second. */
static void tick(void) {
    time_t now = time(NULL);
    if (now != second) {
        fps = (now == second + 1) ? renders : 0;
        renders = 0;
        second = now;
    }
}

JNIEXPORT void JNI(NativeInit, nativeClassInit)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeInit.nativeClassInit()");
}

JNIEXPORT jboolean JNI(NativeEvent, Open)(JNIEnv *env, jclass cls) {
    return openChannel(env, "NativeEvent");
}

JNIEXPORT jboolean JNI(NativeEvent, Close)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeEvent.Close()");
    return JNI_TRUE;
}

/* The arguments in the order RtouchActivity.sendTouchEvent passes them. */
JNIEXPORT void JNI(NativeEvent, TouchInput)(JNIEnv *env, jclass cls, jint pointerId, jint action,
                                            jfloat x, jfloat y, jint pointerIndex, jint pointerCount, jint view) {
    logCall(env, "NativeEvent.TouchInput(%d, %d, %g, %g, %d, %d, %d)",
            pointerId, action, x, y, pointerIndex, pointerCount, view);
}

JNIEXPORT void JNI(NativePlayer, Create)(JNIEnv *env, jclass cls, jint width, jint height) {
    logCall(env, "NativePlayer.Create(%d, %d)", width, height);
}

JNIEXPORT jfloat JNI(NativePlayer, GetFps)(JNIEnv *env, jclass cls) {
    tick();
    logCall(env, "NativePlayer.GetFps() = %d", fps);
    return (jfloat) fps;
}

JNIEXPORT jint JNI(NativePlayer, Render)(JNIEnv *env, jclass cls) {
    tick();
    renders++;
    logCall(env, "NativePlayer.Render()");
    return renders;
}

JNIEXPORT void JNI(NativePlayer, ReSize)(JNIEnv *env, jclass cls, jint width, jint height) {
    logCall(env, "NativePlayer.ReSize(%d, %d)", width, height);
}

JNIEXPORT void JNI(NativePlayer, SetNPOT)(JNIEnv *env, jclass cls, jboolean npot) {
    logCall(env, "NativePlayer.SetNPOT(%s)", npot ? "true" : "false");
}

JNIEXPORT jboolean JNI(NativeSetup, Open)(JNIEnv *env, jclass cls) {
    return openChannel(env, "NativeSetup");
}

JNIEXPORT jboolean JNI(NativeSetup, Close)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeSetup.Close()");
    return JNI_TRUE;
}

JNIEXPORT void JNI(NativeSetup, RequestShootMe)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeSetup.RequestShootMe()");
}

JNIEXPORT jint JNI(NativeSetup, GetFrameLoss)(JNIEnv *env, jclass cls) {
    char buffer[16];
    int loss = atoi(property(env, "remotouch.frameLoss", "0", buffer, sizeof buffer));
    logCall(env, "NativeSetup.GetFrameLoss() = %d", loss);
    return loss;
}

JNIEXPORT void JNI(NativeSetup, RequestConnectionCheck)(JNIEnv *env, jclass cls, jint startCount) {
    logCall(env, "NativeSetup.RequestConnectionCheck(%d)", startCount);
}

JNIEXPORT void JNI(NativeSetup, RequestVolumeUp)(JNIEnv *env, jclass cls, jint action) {
    logCall(env, "NativeSetup.RequestVolumeUp(%d)", action);
}

JNIEXPORT void JNI(NativeSetup, RequestVolumeDown)(JNIEnv *env, jclass cls, jint action) {
    logCall(env, "NativeSetup.RequestVolumeDown(%d)", action);
}

JNIEXPORT void JNI(NativeSetup, RequestSoftKeyHome)(JNIEnv *env, jclass cls, jint action) {
    logCall(env, "NativeSetup.RequestSoftKeyHome(%d)", action);
}

JNIEXPORT void JNI(NativeSetup, RequestMirroringJpegQuality)(JNIEnv *env, jclass cls, jint quality) {
    logCall(env, "NativeSetup.RequestMirroringJpegQuality(%d)", quality);
}

JNIEXPORT void JNI(NativeSetup, RequestMirroringStop)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeSetup.RequestMirroringStop()");
}

JNIEXPORT void JNI(NativeSetup, RequestMirroringStart)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeSetup.RequestMirroringStart()");
}

JNIEXPORT jfloatArray JNI(NativeSetup, GetDisplayInfo)(JNIEnv *env, jclass cls) {
    float info[4];
    display(env, info);
    logCall(env, "NativeSetup.GetDisplayInfo() = %g,%g,%g,%g", info[0], info[1], info[2], info[3]);
    jfloatArray result = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, result, 0, 4, info);
    return result;
}

JNIEXPORT jboolean JNI(NativeSetup, GetDisplayInfoFlag)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeSetup.GetDisplayInfoFlag() = %s", displayInfoCame ? "true" : "false");
    return displayInfoCame;
}

JNIEXPORT void JNI(NativeSetup, RequestDisplayInfo)(JNIEnv *env, jclass cls) {
    logCall(env, "NativeSetup.RequestDisplayInfo()");
    displayInfoCame = JNI_TRUE;
}

JNIEXPORT void JNI(NativeSetup, SetServerID)(JNIEnv *env, jclass cls, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    logCall(env, "NativeSetup.SetServerID(%s)", chars);
    (*env)->ReleaseStringUTFChars(env, id, chars);
}

JNIEXPORT void JNI(NativeSetup, SetDebugginOnOff)(JNIEnv *env, jclass cls, jboolean onOff) {
    logCall(env, "NativeSetup.SetDebugginOnOff(%s)", onOff ? "true" : "false");
}

/* Display size at 7 and 8 and the requests taken at 17; the rest stays 0. */
JNIEXPORT jintArray JNI(NativeSetup, GetDebugInfo)(JNIEnv *env, jclass cls) {
    float info[4];
    jint debug[19] = {0};
    display(env, info);
    debug[7] = (jint) info[0];
    debug[8] = (jint) info[1];
    debug[17] = requests;
    logCall(env, "NativeSetup.GetDebugInfo()");
    jintArray result = (*env)->NewIntArray(env, 19);
    (*env)->SetIntArrayRegion(env, result, 0, 19, debug);
    return result;
}
