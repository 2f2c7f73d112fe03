/*
 * Stand-in for the panel's native library libsmartpqserviceimpl.so (the panel itself is a device
 * that is not rebuilt here). It implements the native methods of ISmartPqServiceImpl: it keeps the
 * [control, value] cells that it is given and answers reads from them, keeps the last gamma table,
 * and prints one line per call through Java's System.out, so that a run shows what reached the panel.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CELLS 64

static jint controls[MAX_CELLS];
static jint values[MAX_CELLS];
static int ncontrols;
static jint *gamma_table;
static jsize gamma_len;

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[1024] = "smartpqserviceimpl: ";
    size_t len = strlen(line);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line + len, sizeof line - len, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Writes "c=v c=v ..." for the first n cells into buf. */
static const char *cells_text(char *buf, size_t size, const jint *cells, jint n)
{
    size_t len = 0;
    buf[0] = '\0';
    for (jint i = 0; i < n && len < size; ++i)
        len += snprintf(buf + len, size - len, "%s%d=%d", i ? " " : "", cells[2 * i], cells[2 * i + 1]);
    return buf;
}

static int find(jint control)
{
    for (int i = 0; i < ncontrols; ++i)
        if (controls[i] == control)
            return i;
    return -1;
}

JNIEXPORT jint JNICALL Java_com_norletor_pq_service_ISmartPqServiceImpl_openNative(JNIEnv *env, jclass cls)
{
    say(env, "open");
    return 0;
}

JNIEXPORT void JNICALL Java_com_norletor_pq_service_ISmartPqServiceImpl_closeNative(JNIEnv *env, jclass cls)
{
    say(env, "close");
}

JNIEXPORT jint JNICALL Java_com_norletor_pq_service_ISmartPqServiceImpl_getValuesNative(JNIEnv *env, jclass cls,
    jintArray cells, jint ncells)
{
    char text[1024];
    jint *c = (*env)->GetIntArrayElements(env, cells, NULL);
    for (jint i = 0; i < ncells; ++i) {
        int k = find(c[2 * i]);
        c[2 * i + 1] = k < 0 ? INT_MIN : values[k];
    }
    say(env, "get %s", cells_text(text, sizeof text, c, ncells));
    (*env)->ReleaseIntArrayElements(env, cells, c, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norletor_pq_service_ISmartPqServiceImpl_setValuesNative(JNIEnv *env, jclass cls,
    jintArray cells, jint ncells)
{
    char text[1024];
    jint *c = (*env)->GetIntArrayElements(env, cells, NULL);
    for (jint i = 0; i < ncells; ++i) {
        int k = find(c[2 * i]);
        if (k < 0 && ncontrols < MAX_CELLS) {
            k = ncontrols++;
            controls[k] = c[2 * i];
        }
        if (k >= 0)
            values[k] = c[2 * i + 1];
    }
    say(env, "set %s", cells_text(text, sizeof text, c, ncells));
    (*env)->ReleaseIntArrayElements(env, cells, c, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL Java_com_norletor_pq_service_ISmartPqServiceImpl_setGammaTableNative(JNIEnv *env, jclass cls,
    jintArray table)
{
    free(gamma_table);
    gamma_len = (*env)->GetArrayLength(env, table);
    gamma_table = malloc(sizeof(jint) * (gamma_len ? gamma_len : 1));
    (*env)->GetIntArrayRegion(env, table, 0, gamma_len, gamma_table);
    if (gamma_len > 0)
        say(env, "gamma table of %d entries: %d .. %d .. %d", (int)gamma_len, gamma_table[0],
            gamma_table[gamma_len / 2], gamma_table[gamma_len - 1]);
    else
        say(env, "gamma table of 0 entries");
}

JNIEXPORT jint JNICALL Java_com_norletor_pq_service_ISmartPqServiceImpl_persistNative(JNIEnv *env, jclass cls)
{
    say(env, "persist");
    return 0;
}
