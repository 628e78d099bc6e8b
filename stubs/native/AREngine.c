/*
 * Stand-in for libAREngine, the native AR engine that loads this library.
 * It implements the engine's native callbacks of InsightARManager and AuthenticTool:
 * each prints one line with its name and arguments and, where the environment
 * variable AR_STUB_LOG names a file, appends the same line there.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(const char *fmt, ...) {
    char line[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    printf("[AREngine] %s\n", line);
    fflush(stdout);
    const char *path = getenv("AR_STUB_LOG");
    if (path != NULL && *path != '\0') {
        FILE *log = fopen(path, "a");
        if (log != NULL) {
            fprintf(log, "%s\n", line);
            fclose(log);
        }
    }
}

#define MANAGER(name) JNICALL Java_com_netease_insightar_ar_InsightARManager_##name
#define AUTHENTIC(name) JNICALL Java_com_netease_ai_authentictool_AuthenticTool_##name

JNIEXPORT void MANAGER(onCameraOpenedNative)(JNIEnv *env, jobject self, jfloat fov,
        jint width, jint height, jint format, jint rotation) {
    report("onCameraOpenedNative %.4f %d %d %d %d", fov, width, height, format, rotation);
}

JNIEXPORT void MANAGER(onCameraChangedNative)(JNIEnv *env, jobject self, jfloat fov,
        jint width, jint height, jint format, jint rotation) {
    report("onCameraChangedNative %.4f %d %d %d %d", fov, width, height, format, rotation);
}

JNIEXPORT void MANAGER(onCameraErrorNative)(JNIEnv *env, jobject self, jint error) {
    report("onCameraErrorNative %d", error);
}

/* Prints the length and the bytes at the start and at the three plane offsets of a frame. */
JNIEXPORT void MANAGER(onFrameDataNative)(JNIEnv *env, jobject self, jbyteArray data,
        jdouble timestamp) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte at[4] = {0, 0, 0, 0};
    jsize offsets[4] = {0, length / 2, length * 3 / 4, length - 1};
    for (int i = 0; i < 4 && length > 0; i++) {
        (*env)->GetByteArrayRegion(env, data, offsets[i], 1, &at[i]);
    }
    report("onFrameDataNative %d [%d]=%d [%d]=%d [%d]=%d [%d]=%d %.3f", length,
           offsets[0], at[0], offsets[1], at[1], offsets[2], at[2], offsets[3], at[3], timestamp);
}

JNIEXPORT void MANAGER(onIMUDataNative)(JNIEnv *env, jobject self, jint type, jdoubleArray data,
        jdouble timestamp) {
    jsize length = (*env)->GetArrayLength(env, data);
    jdouble v[3] = {0, 0, 0};
    (*env)->GetDoubleArrayRegion(env, data, 0, length < 3 ? length : 3, v);
    report("onIMUDataNative %d %d %.4f %.4f %.4f %.3f", type, length, v[0], v[1], v[2], timestamp);
}

JNIEXPORT void MANAGER(onSensorErrorNative)(JNIEnv *env, jobject self, jint error) {
    report("onSensorErrorNative %d", error);
}

JNIEXPORT void MANAGER(onCameraDisconnectedNative)(JNIEnv *env, jobject self) {
    report("onCameraDisconnectedNative");
}

JNIEXPORT void MANAGER(onSensorStartedNative)(JNIEnv *env, jobject self) {
    report("onSensorStartedNative");
}

JNIEXPORT void AUTHENTIC(onAuthenSuccess)(JNIEnv *env, jobject self) {
    report("onAuthenSuccess");
}

JNIEXPORT void AUTHENTIC(onAuthenFailed)(JNIEnv *env, jobject self, jint error) {
    report("onAuthenFailed %d", error);
}
