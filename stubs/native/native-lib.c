/*
 * Stand-in for the app's own native library "native-lib" (not in the tree; its code is hidden).
 * It hides nothing and decodes nothing: initMain does nothing, getUrlFromC hands back the URL it
 * is given, getUpdateJson hands back its JSON.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_obvenia_xakerd_season2hit_tv_TvActivity_initMain(JNIEnv *env, jobject self, jobject context, jobject cryptographer) {
}

JNIEXPORT jstring JNICALL
Java_com_obvenia_xakerd_season2hit_tv_adapter_MainEpisodeAdapter_getUrlFromC(JNIEnv *env, jobject self, jstring url, jboolean swipe) {
    return url;
}

JNIEXPORT jstring JNICALL
Java_com_obvenia_xakerd_season2hit_fragment_ListVideoFragment_getUrlFromC(JNIEnv *env, jobject self, jstring url, jboolean swipe) {
    return url;
}

JNIEXPORT jobject JNICALL
Java_com_obvenia_xakerd_season2hit_controller_UpdateDataController_getUpdateJson(JNIEnv *env, jobject self, jobject gson, jobject cryptographer, jobject json) {
    return json;
}
