/* The native library that MyApp loads. The value the original kept here is not recreated. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_raltavio_callrecord_app_MyApp_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}
