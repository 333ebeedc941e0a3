/*
 * Stand-in for libquavatix, the app's native library (CommonUtil's native methods).
 * The original library hid the app's own content-server list and a cipher from a reader;
 * neither is reproduced here. getServerInfo answers the one server that the Java code names,
 * WebServiceUrl.SERVER_PATH, read through JNI; encrypt and decrypt return their argument;
 * initConnection leaves the connection as it is.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_briderix_tingshubao_utils_CommonUtil_initConnection(JNIEnv *env, jclass cls, jobject conn)
{
}

JNIEXPORT jstring JNICALL
Java_com_briderix_tingshubao_utils_CommonUtil_encrypt(JNIEnv *env, jclass cls, jstring str)
{
    return str;
}

JNIEXPORT jstring JNICALL
Java_com_briderix_tingshubao_utils_CommonUtil_decrypt(JNIEnv *env, jclass cls, jstring str)
{
    return str;
}

JNIEXPORT jobjectArray JNICALL
Java_com_briderix_tingshubao_utils_CommonUtil_getServerInfo(JNIEnv *env, jclass cls)
{
    jclass urls = (*env)->FindClass(env, "com/briderix/tingshubao/utils/WebServiceUrl");
    if (urls == NULL) {
        return NULL;
    }
    jfieldID field = (*env)->GetStaticFieldID(env, urls, "SERVER_PATH", "Ljava/lang/String;");
    if (field == NULL) {
        return NULL;
    }
    jobject server = (*env)->GetStaticObjectField(env, urls, field);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, 1, stringClass, server);
}
