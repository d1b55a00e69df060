/*
 * Stand-in for the engine's native library "slua", which is not part of this project. It binds
 * the natives of ZysJniHelper and EjoySDK; Lua work is handed on to liblua5.4. nativeSetContext
 * and luaCallback print what they receive, through Java's System.out.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

static void print(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_xs_zys_jni_ZysJniHelper_nativeSetContext(
        JNIEnv *env, jclass cls, jobject context, jobject assets, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    char line[1024];
    snprintf(line, sizeof line, "slua nativeSetContext context=%s assets=%s path=%s",
             context ? "set" : "null", assets ? "set" : "null", p ? p : "null");
    print(env, line);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jlong JNICALL Java_com_torbenix_ejoysdk_EjoySDK_ejoySDKinit(
        JNIEnv *env, jclass cls, jlong L, jobject assets) {
    return L;
}

JNIEXPORT jlong JNICALL Java_com_torbenix_ejoysdk_EjoySDK_luaNewState(JNIEnv *env, jclass cls) {
    lua_State *L = luaL_newstate();
    luaL_openlibs(L);
    return (jlong) (intptr_t) L;
}

JNIEXPORT jstring JNICALL Java_com_torbenix_ejoysdk_EjoySDK_nativeDoString(
        JNIEnv *env, jclass cls, jlong state, jstring code) {
    lua_State *L = (lua_State *) (intptr_t) state;
    const char *src = (*env)->GetStringUTFChars(env, code, NULL);
    int top = lua_gettop(L);
    int err = luaL_loadstring(L, src) || lua_pcall(L, 0, LUA_MULTRET, 0);
    (*env)->ReleaseStringUTFChars(env, code, src);
    jstring ret;
    if (err || lua_gettop(L) > top) {
        const char *s = luaL_tolstring(L, top + 1, NULL);
        ret = (*env)->NewStringUTF(env, s);
    } else {
        ret = (*env)->NewStringUTF(env, "");
    }
    lua_settop(L, top);
    return ret;
}

JNIEXPORT void JNICALL Java_com_torbenix_ejoysdk_EjoySDK_luaClose(JNIEnv *env, jclass cls, jlong state) {
    lua_close((lua_State *) (intptr_t) state);
}

JNIEXPORT void JNICALL Java_com_torbenix_ejoysdk_EjoySDK_luaCallback(
        JNIEnv *env, jclass cls, jlong state, jstring type, jint id, jstring msg, jbyteArray chunk) {
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    char line[4096];
    snprintf(line, sizeof line, "slua luaCallback %s %d %s chunk=%d", t, (int) id, m ? m : "null",
             chunk ? (int) (*env)->GetArrayLength(env, chunk) : -1);
    print(env, line);
    (*env)->ReleaseStringUTFChars(env, type, t);
    if (m) (*env)->ReleaseStringUTFChars(env, msg, m);
}
