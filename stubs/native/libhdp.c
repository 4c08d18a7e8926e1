/*
 * Stand-in for the older protocol engine API of service/LibHDP in libAhdpBase, which cannot be
 * had. This stand-in has no old-engine instance: nHdpNew returns 0, which the Java wrappers take
 * as "no instance". Every call prints what it received.
 */
#include <stdio.h>
#include <string.h>

#include "hdp_stub.h"

#define FN(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_huawei_ahdp_service_LibHDP_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define SAY(...) hdp_log(HDP_INFO, "LibHDP", __VA_ARGS__)
#define S(s) hdp_str(env, s)
#define H(h) ((long long) (h))

static void say_list(JNIEnv *env, const char *what, jobjectArray list)
{
    char text[1024] = "";
    jsize n = list ? (*env)->GetArrayLength(env, list) : 0;

    for (jsize i = 0; i < n; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, list, i);
        size_t used = strlen(text);
        snprintf(text + used, sizeof text - used, "%s%s", i ? ", " : "", S(item));
        (*env)->DeleteLocalRef(env, item);
    }
    SAY("%s [%s]", what, text);
}

FN(jlong, nHdpNew, jboolean ipv6) { SAY("nHdpNew(ipv6=%d): no old engine here", ipv6); return 0; }
FN(void, nHdpDropDecoder, jlong h) { SAY("nHdpDropDecoder(%lld)", H(h)); }
FN(void, nHdpFree, jlong h) { SAY("nHdpFree(%lld)", H(h)); }
FN(void, nHdpSetConnectionInfoLong, jlong h, jstring ip, jstring port, jstring session, jstring code)
{
    SAY("nHdpSetConnectionInfoLong(%lld, %s:%s, session %s, code %s)", H(h), S(ip), S(port),
        session ? "set" : "null", code ? "set" : "null");
}
FN(void, nHdpSetConnectionInfo, jlong h, jint len, jstring info)
{
    SAY("nHdpSetConnectionInfo(%lld, %d chars)", H(h), len);
}
FN(void, nHdpConnect, jlong h, jboolean again) { SAY("nHdpConnect(%lld, reconnect=%d)", H(h), again); }
FN(void, nHdpReconnect, jlong h) { SAY("nHdpReconnect(%lld)", H(h)); }
FN(void, nHdpAuthUnlockAction, jlong h, jstring user, jstring password, jstring seq, jstring ext)
{
    SAY("nHdpAuthUnlockAction(%lld, user %s, password %s, %s, %s)", H(h), S(user),
        password ? "set" : "null", S(seq), S(ext));
}
FN(void, nHdpStart, jlong h) { SAY("nHdpStart(%lld)", H(h)); }
FN(void, nHdpStop, jlong h) { SAY("nHdpStop(%lld)", H(h)); }
FN(void, nHdpSetMainSurface, jlong h, jobject surface, jboolean soft)
{
    SAY("nHdpSetMainSurface(%lld, %s, software=%d)", H(h), surface ? "surface" : "null", soft);
}
FN(void, nHdpRemoveMainSurface, jlong h) { SAY("nHdpRemoveMainSurface(%lld)", H(h)); }
FN(void, nHdpFetchCacheBitmap, jlong h, jobject bitmap, jint x, jint y, jboolean hot)
{
    SAY("nHdpFetchCacheBitmap(%lld, %d, %d, hot=%d): no frame", H(h), x, y, hot);
}
FN(void, nHdpEnableFps, jlong h, jboolean on) { SAY("nHdpEnableFps(%lld, %d)", H(h), on); }
FN(void, nHdpSendUsbEncoderBuffer, jbyteArray buf, jint encoder)
{
    SAY("nHdpSendUsbEncoderBuffer(%d bytes, %d)", buf ? (int) (*env)->GetArrayLength(env, buf) : -1,
        encoder);
}
FN(void, nHdpSendBackspace, jlong h, jint n) { SAY("nHdpSendBackspace(%lld, %d)", H(h), n); }
FN(void, nHdpInsertUnicode, jlong h, jshort u, jint n)
{
    SAY("nHdpInsertUnicode(%lld, U+%04X, %d)", H(h), (unsigned) (unsigned short) u, n);
}
FN(void, nHdpNotifyKeyboardMessage, jlong h, jint key, jint action)
{
    SAY("nHdpNotifyKeyboardMessage(%lld, key 0x%02x, action %d)", H(h), key, action);
}
FN(void, nHdpSendCtrlAltDel, jlong h) { SAY("nHdpSendCtrlAltDel(%lld)", H(h)); }
FN(void, nHdpInjectTouchToServer, jlong h, jobject list, jfloat sx, jfloat sy)
{
    SAY("nHdpInjectTouchToServer(%lld, %s, %.3f, %.3f)", H(h), list ? "points" : "null", sx, sy);
}
FN(void, nHdpNotifyMouseMessage, jlong h, jint x, jint y, jint pressed, jint buttons, jint present)
{
    SAY("nHdpNotifyMouseMessage(%lld, (%d,%d), pressed %d, buttons %d, present %d)", H(h), x, y,
        pressed, buttons, present);
}
FN(void, nHdpNotifyJoyPadMessage, jlong h, jint x, jint y1, jint z, jint y2, jint ry)
{
    SAY("nHdpNotifyJoyPadMessage(%lld, %d, %d, %d, %d, %d)", H(h), x, y1, z, y2, ry);
}
FN(void, nHdpNotifyJoyStickInfo, jint lx, jint ly, jint rx, jint ry, jint l, jint r, jint dpad)
{
    SAY("nHdpNotifyJoyStickInfo(left (%d,%d), right (%d,%d), buttons %d %d, dpad %d)", lx, ly, rx,
        ry, l, r, dpad);
}
FN(void, nHdpSendWindowStatusToServer, jlong h, jboolean shown)
{
    SAY("nHdpSendWindowStatusToServer(%lld, shown=%d)", H(h), shown);
}
FN(jboolean, nHdpSendPrinterList, jint len, jstring data)
{
    SAY("nHdpSendPrinterList(%d, %s)", len, S(data));
    return JNI_TRUE;
}
FN(jboolean, nHdpSendCameraList, jint len, jstring data)
{
    SAY("nHdpSendCameraList(%d, %s)", len, S(data));
    return JNI_TRUE;
}
FN(void, nHdpSendCameraBuffer, jint w, jint h, jbyteArray data)
{
    SAY("nHdpSendCameraBuffer(%dx%d, %d bytes)", w, h,
        data ? (int) (*env)->GetArrayLength(env, data) : -1);
}
FN(void, nHdpSetEnableHwDecode, jboolean on) { SAY("nHdpSetEnableHwDecode(%d)", on); }
FN(void, nHdpClearLastBitmap) { SAY("nHdpClearLastBitmap()"); }
FN(void, nHdpRequestCaretStatus, jlong h, jint delay) { SAY("nHdpRequestCaretStatus(%lld, %d)", H(h), delay); }
FN(void, nHdpRequestCaretInfo, jlong h, jint interval) { SAY("nHdpRequestCaretInfo(%lld, %d)", H(h), interval); }
FN(jboolean, nHdpChangeResolution, jlong h, jint w, jint ht)
{
    SAY("nHdpChangeResolution(%lld, %dx%d)", H(h), w, ht);
    return h != 0;
}
FN(void, nHdpSetMountPathList, jobjectArray list) { say_list(env, "nHdpSetMountPathList", list); }
FN(void, nHdpSetPingLogPath, jstring path) { SAY("nHdpSetPingLogPath(%s)", S(path)); }
FN(void, nHdpSetHdpSettings, jboolean ipv6, jint threshold)
{
    SAY("nHdpSetHdpSettings(ipv6=%d, frame threshold %d)", ipv6, threshold);
}
FN(void, nHdpSendInternalStorageName, jstring name) { SAY("nHdpSendInternalStorageName(%s)", S(name)); }
FN(void, nHdpSendUnmountPathInfo, jstring path) { SAY("nHdpSendUnmountPathInfo(%s)", S(path)); }
FN(void, nHdpSendDeviceName, jstring name) { SAY("nHdpSendDeviceName(%s)", S(name)); }
FN(void, nHdpSetReconnectFlag, jboolean on) { SAY("nHdpSetReconnectFlag(%d)", on); }
FN(void, nHdpClipboardChanged, jstring data, jint type) { SAY("nHdpClipboardChanged(%s, %d)", S(data), type); }
FN(void, nHdpSetClientInfo, jlong h, jstring type, jstring os, jstring version, jstring user,
   jstring password)
{
    SAY("nHdpSetClientInfo(%lld, %s, %s, %s, user %s, password %s)", H(h), S(type), S(os),
        S(version), S(user), password ? "set" : "null");
}
FN(void, nHdpSetDisplayInfo, jlong h, jint x, jint y, jdouble ratio)
{
    SAY("nHdpSetDisplayInfo(%lld, (%d,%d), %.3f)", H(h), x, y, ratio);
}
FN(void, nHdpSendClassifyTypeList, jobjectArray list) { say_list(env, "nHdpSendClassifyTypeList", list); }
FN(void, nHdpSendClassifyFile, jstring type, jboolean drag) { SAY("nHdpSendClassifyFile(%s, drag=%d)", S(type), drag); }
FN(void, nHdpSetAppInfo, jlong h) { SAY("nHdpSetAppInfo(%lld)", H(h)); }
FN(void, nHdpSetRailWindowActive, jlong h, jint window) { SAY("nHdpSetRailWindowActive(%lld, %d)", H(h), window); }
FN(void, nHdpSetVagCertPath, jstring path) { SAY("nHdpSetVagCertPath(%s)", S(path)); }
FN(void, nHdpShowRemoteAppCenter, jstring url) { SAY("nHdpShowRemoteAppCenter(%s)", S(url)); }
FN(void, nHdpGetRunningAppList, jlong h) { SAY("nHdpGetRunningAppList(%lld)", H(h)); }
FN(void, nHdpSendLanguageInfo, jlong h, jint language) { SAY("nHdpSendLanguageInfo(%lld, %d)", H(h), language); }
FN(void, nHdpStartRailApp, jlong h, jstring app) { SAY("nHdpStartRailApp(%lld, %s)", H(h), S(app)); }
FN(void, nHdpSetDeviceType, jint type) { SAY("nHdpSetDeviceType(%d)", type); }
