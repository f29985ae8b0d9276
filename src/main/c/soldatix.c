/* The app's native logging: SoldatixNatives' methods write to Android's log through android.util.Log. */
#include <jni.h>

#define LOG_DEBUG 3
#define LOG_INFO 4
#define LOG_WARN 5

static void logMessage(JNIEnv *env, jint priority, jstring message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID println = (*env)->GetStaticMethodID(env, log, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Soldatix");
    (*env)->CallStaticIntMethod(env, log, println, priority, tag, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_soldatix_mobile_SoldatixNatives_logDebug(JNIEnv *env, jclass cls, jstring message)
{
    logMessage(env, LOG_DEBUG, message);
}

JNIEXPORT void JNICALL Java_com_soldatix_mobile_SoldatixNatives_logInfo(JNIEnv *env, jclass cls, jstring message)
{
    logMessage(env, LOG_INFO, message);
}

JNIEXPORT void JNICALL Java_com_soldatix_mobile_SoldatixNatives_logWarning(JNIEnv *env, jclass cls, jstring message)
{
    logMessage(env, LOG_WARN, message);
}
