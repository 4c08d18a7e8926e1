/*
 * Stand-in for libAhdpBase, the product's native logger, keystore and device-redirection side,
 * which cannot be had. It holds the natives of utils/Log and model/HdpPluginNatives (libhdp.c adds
 * service/LibHDP) and the helpers that libAhdpCore uses:
 * - Log: every line goes to standard output; nHdpStartLog and nInit also append it to the file
 *   they are given.
 * - Keystore: nHdpSetKeystorePath keeps the path. nHdpCbbEncode/nHdpCbbDecode are a reversible
 *   transform keyed by a random key file "keystore" (copy "keystoreback") made there on first
 *   use. A keyed scrambling with a check value, not real cryptography. Output layout:
 *   "HDPK", version 1, 12-byte nonce, the text XORed with a key stream, 8-byte check value.
 *   Bytes not made so (or made under another key) decode to null.
 * - Device calls print what they get and return plain values.
 * - nUploadClientLog sends the client log over HTTPS with libcurl.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include <curl/curl.h>

#include "hdp_stub.h"

#define TAG "HdpPluginNatives"
#define ANSWER_LEN 512

/* ---------------------------------------------------------------- helpers */

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;      /* nHdpStartLog: the client log */
static char *log_path;
static long log_capacity;   /* bytes; the file starts over when it grows past this */
static FILE *engine_file;   /* nInit: the engine's own log */

static void write_line(int level, const char *tag, const char *msg, int engine)
{
    static const char levels[] = "VDIWEA";
    char c = (level >= HDP_VERBOSE && level <= HDP_ASSERT) ? levels[level] : '?';
    struct timeval tv;
    struct tm tm;
    char when[32];

    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", &tm);

    pthread_mutex_lock(&log_lock);
    printf("%c/%s: %s\n", c, tag, msg);
    fflush(stdout);
    FILE *files[2] = { log_file, engine ? engine_file : NULL };
    for (int i = 0; i < 2; i++) {
        if (files[i]) {
            fprintf(files[i], "%s.%03ld %d %ld %c %s: %s\n", when, (long) tv.tv_usec / 1000,
                    (int) getpid(), (long) syscall(SYS_gettid), c, tag, msg);
            fflush(files[i]);
        }
    }
    if (log_file && log_capacity > 0 && ftell(log_file) > log_capacity) {
        log_file = freopen(log_path, "w", log_file);
    }
    pthread_mutex_unlock(&log_lock);
}

void hdp_log(int level, const char *tag, const char *fmt, ...)
{
    char msg[2048];
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    write_line(level, tag, msg, 1);
}

const char *hdp_str(JNIEnv *env, jstring s)
{
    static __thread char ring[8][1024];
    static __thread unsigned next;
    char *buf = ring[next++ % 8];

    if (s == NULL) {
        return "(null)";
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) {
        return "(null)";
    }
    snprintf(buf, sizeof ring[0], "%s", utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return buf;
}

int hdp_random(unsigned char *buf, size_t n)
{
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    size_t got = 0;

    while (fd >= 0 && got < n) {
        ssize_t r = read(fd, buf + got, n - got);
        if (r <= 0) {
            break;
        }
        got += (size_t) r;
    }
    if (fd >= 0) {
        close(fd);
    }
    return got == n ? 0 : -1;
}

int hdp_check_exception(JNIEnv *env, const char *tag, const char *what)
{
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    hdp_log(HDP_ERROR, tag, "%s threw:", what);
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* ---------------------------------------------------------------- utils/Log */

JNIEXPORT void JNICALL Java_com_huawei_ahdp_utils_Log_nInit(JNIEnv *env, jclass cls, jstring dir,
                                                             jstring file)
{
    const char *path = hdp_str(env, file);

    pthread_mutex_lock(&log_lock);
    if (engine_file) {
        fclose(engine_file);
    }
    engine_file = file ? fopen(path, "a") : NULL;
    pthread_mutex_unlock(&log_lock);
    hdp_log(HDP_INFO, "HdpLog", "engine log in %s: %s (%s)", hdp_str(env, dir), path,
            engine_file ? "open" : strerror(errno));
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_utils_Log_nPrintBuildTime(JNIEnv *env, jclass cls)
{
    hdp_log(HDP_INFO, "HdpLog", "native stand-in built %s %s", __DATE__, __TIME__);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_utils_Log_nPrint(JNIEnv *env, jclass cls, jint level,
                                                              jstring tag, jstring content)
{
    const char *msg = content ? (*env)->GetStringUTFChars(env, content, NULL) : NULL;

    write_line(level, hdp_str(env, tag), msg ? msg : "(null)", 0);
    if (msg) {
        (*env)->ReleaseStringUTFChars(env, content, msg);
    }
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_utils_Log_nHdpStartLog(JNIEnv *env, jclass cls,
                                                                    jint count, jint capacity,
                                                                    jstring file)
{
    const char *path = hdp_str(env, file);

    pthread_mutex_lock(&log_lock);
    if (log_file) {
        fclose(log_file);
    }
    free(log_path);
    log_path = strdup(path);
    log_capacity = capacity * 1024L;
    log_file = file ? fopen(path, "a") : NULL;
    pthread_mutex_unlock(&log_lock);
    hdp_log(HDP_INFO, "HdpLog", "log file %s (%d file(s) of %d KB): %s", path, count, capacity,
            log_file ? "open" : strerror(errno));
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_utils_Log_nHdpStopLog(JNIEnv *env, jclass cls)
{
    hdp_log(HDP_INFO, "HdpLog", "log file closed");
    pthread_mutex_lock(&log_lock);
    if (log_file) {
        fclose(log_file);
        log_file = NULL;
    }
    pthread_mutex_unlock(&log_lock);
}

/* ---------------------------------------------------------------- keystore */

#define KEY_LEN 32
#define NONCE_LEN 12
#define HEAD_LEN (4 + 1 + NONCE_LEN)
#define CHECK_LEN 8
#define FNV_BASIS 0xcbf29ce484222325ULL

static pthread_mutex_t key_lock = PTHREAD_MUTEX_INITIALIZER;
static char *keystore_dir;

static int read_key(const char *file, unsigned char *key)
{
    int fd = open(file, O_RDONLY | O_CLOEXEC);
    ssize_t n = fd >= 0 ? read(fd, key, KEY_LEN) : -1;

    if (fd >= 0) {
        close(fd);
    }
    return n == KEY_LEN ? 0 : -1;
}

/*
 * Reads the key kept under the keystore path, read anew each time so that a key the Java side
 * deletes (KmcEncrypter.updateBusinessKey) is replaced. With create, a missing key is made from
 * random bytes; links make it appear whole, and a key made first by another process wins.
 */
static int load_key(unsigned char *key, int create)
{
    char main_file[4096], back_file[4096], tmp_file[4096];
    int rc = -1;

    pthread_mutex_lock(&key_lock);
    if (keystore_dir == NULL) {
        goto out;
    }
    snprintf(main_file, sizeof main_file, "%s/keystore", keystore_dir);
    snprintf(back_file, sizeof back_file, "%s/keystoreback", keystore_dir);
    if (read_key(main_file, key) == 0) {
        rc = 0;
    } else if (read_key(back_file, key) == 0) {
        link(back_file, main_file);
        rc = 0;
    } else if (create) {
        snprintf(tmp_file, sizeof tmp_file, "%s/keystore.%d.tmp", keystore_dir, (int) getpid());
        int fd = open(tmp_file, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
        if (fd >= 0) {
            if (hdp_random(key, KEY_LEN) == 0 && write(fd, key, KEY_LEN) == KEY_LEN) {
                link(tmp_file, main_file);
                link(tmp_file, back_file);
            }
            close(fd);
            unlink(tmp_file);
        }
        rc = read_key(main_file, key);
    }
out:
    pthread_mutex_unlock(&key_lock);
    return rc;
}

static uint64_t fnv1a(uint64_t h, const unsigned char *p, size_t n)
{
    while (n--) {
        h ^= *p++;
        h *= 0x100000001b3ULL;
    }
    return h;
}

/* XORs data with a key stream drawn from the key and the nonce (splitmix64). */
static void xor_stream(const unsigned char *key, const unsigned char *nonce, unsigned char *data,
                       size_t n)
{
    uint64_t s = fnv1a(fnv1a(FNV_BASIS, key, KEY_LEN), nonce, NONCE_LEN);
    uint64_t z = 0;

    for (size_t i = 0; i < n; i++) {
        if (i % 8 == 0) {
            s += 0x9e3779b97f4a7c15ULL;
            z = s;
            z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9ULL;
            z = (z ^ (z >> 27)) * 0x94d049bb133111ebULL;
            z ^= z >> 31;
        }
        data[i] ^= (unsigned char) (z >> (8 * (i % 8)));
    }
}

static uint64_t check_value(const unsigned char *key, const unsigned char *nonce,
                            const unsigned char *text, size_t n)
{
    return fnv1a(fnv1a(fnv1a(FNV_BASIS, key, KEY_LEN), nonce, NONCE_LEN), text, n);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpSetKeystorePath(
    JNIEnv *env, jclass cls, jstring path)
{
    const char *dir = hdp_str(env, path);

    pthread_mutex_lock(&key_lock);
    free(keystore_dir);
    keystore_dir = path ? strdup(dir) : NULL;
    pthread_mutex_unlock(&key_lock);
    hdp_log(HDP_INFO, TAG, "keystore path %s", dir);
}

JNIEXPORT jbyteArray JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpCbbEncode(
    JNIEnv *env, jclass cls, jstring name, jint num)
{
    unsigned char key[KEY_LEN];

    if (name == NULL) {
        return NULL;
    }
    if (load_key(key, 1) != 0) {
        hdp_log(HDP_ERROR, TAG, "nHdpCbbEncode: no key under the keystore path");
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    if (text == NULL) {
        return NULL;
    }
    size_t n = strlen(text);
    size_t total = HEAD_LEN + n + CHECK_LEN;
    unsigned char *out = malloc(total);
    jbyteArray result = NULL;

    if (out && hdp_random(out + 5, NONCE_LEN) == 0) {
        memcpy(out, "HDPK", 4);
        out[4] = 1;
        memcpy(out + HEAD_LEN, text, n);
        uint64_t check = check_value(key, out + 5, out + HEAD_LEN, n);
        xor_stream(key, out + 5, out + HEAD_LEN, n);
        for (int i = 0; i < CHECK_LEN; i++) {
            out[HEAD_LEN + n + i] = (unsigned char) (check >> (8 * i));
        }
        result = (*env)->NewByteArray(env, (jsize) total);
        if (result) {
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) total, (const jbyte *) out);
        }
        hdp_log(HDP_DEBUG, TAG, "nHdpCbbEncode: %d chars -> %zu bytes", num, total);
    }
    free(out);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpCbbDecode(
    JNIEnv *env, jclass cls, jbyteArray val, jint num)
{
    unsigned char key[KEY_LEN];
    jsize len = val ? (*env)->GetArrayLength(env, val) : 0;
    jstring result = NULL;

    if (num >= 0 && num < len) {
        len = num;
    }
    if (len < HEAD_LEN + CHECK_LEN) {
        hdp_log(HDP_DEBUG, TAG, "nHdpCbbDecode: %d bytes, not encoded here", (int) len);
        return NULL;
    }
    unsigned char *buf = malloc((size_t) len + 1);
    if (buf == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, val, 0, len, (jbyte *) buf);
    size_t n = (size_t) len - HEAD_LEN - CHECK_LEN;
    if (memcmp(buf, "HDPK", 4) != 0 || buf[4] != 1) {
        hdp_log(HDP_DEBUG, TAG, "nHdpCbbDecode: %d bytes, not encoded here", (int) len);
    } else if (load_key(key, 0) != 0) {
        hdp_log(HDP_WARN, TAG, "nHdpCbbDecode: no key under the keystore path");
    } else {
        uint64_t stored = 0;
        for (int i = 0; i < CHECK_LEN; i++) {
            stored |= (uint64_t) buf[HEAD_LEN + n + i] << (8 * i);
        }
        xor_stream(key, buf + 5, buf + HEAD_LEN, n);
        if (stored == check_value(key, buf + 5, buf + HEAD_LEN, n)) {
            buf[HEAD_LEN + n] = 0;
            result = (*env)->NewStringUTF(env, (const char *) buf + HEAD_LEN);
        } else {
            hdp_log(HDP_WARN, TAG, "nHdpCbbDecode: %d bytes do not match the current key",
                    (int) len);
        }
    }
    free(buf);
    return result;
}

/* ---------------------------------------------------------------- device redirection */

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpSendCameraBuffer(
    JNIEnv *env, jclass cls, jint camera, jint size, jbyteArray data)
{
    hdp_log(HDP_DEBUG, TAG, "camera %d frame: %d bytes (array %d)", camera, size,
            data ? (int) (*env)->GetArrayLength(env, data) : -1);
}

JNIEXPORT jboolean JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpSendCameraList(
    JNIEnv *env, jclass cls, jint device, jstring devices)
{
    hdp_log(HDP_INFO, TAG, "camera list, device %d: %s", device, hdp_str(env, devices));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpSendPrinterList(
    JNIEnv *env, jclass cls, jint count, jstring data)
{
    hdp_log(HDP_INFO, TAG, "printer list %d: %s", count, hdp_str(env, data));
    return JNI_TRUE;
}

/* Keeps the start of the server's answer, as a string, for its error code. */
static size_t keep_answer(char *data, size_t size, size_t count, void *user)
{
    char *answer = user;
    size_t have = strlen(answer), n = size * count;

    if (n > ANSWER_LEN - 1 - have) {
        n = ANSWER_LEN - 1 - have;
    }
    memcpy(answer + have, data, n);
    answer[have + n] = 0;
    return size * count;
}

/*
 * Posts the zip to url as form data (fields "api" and "file"), with the token in X-Access-Token as
 * the client's other /v2 calls carry it. The server's certificate is not checked: the portal's
 * server may be self-signed, as the stand-in's is. Returns 0 when the server accepts the file, else
 * the server's error_code, else its HTTP status, or libcurl's error.
 */
JNIEXPORT jint JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nUploadClientLog(
    JNIEnv *env, jclass cls, jstring url, jstring token, jstring api, jstring file)
{
    const char *to = hdp_str(env, url), *path = hdp_str(env, file);
    char header[1100], answer[ANSWER_LEN] = "";
    long status = 0;
    int rc;
    CURL *curl = curl_easy_init();

    if (curl == NULL) {
        return CURLE_FAILED_INIT;
    }
    curl_mime *form = curl_mime_init(curl);
    curl_mimepart *part = curl_mime_addpart(form);
    curl_mime_name(part, "api");
    curl_mime_data(part, hdp_str(env, api), CURL_ZERO_TERMINATED);
    part = curl_mime_addpart(form);
    curl_mime_name(part, "file");
    curl_mime_filedata(part, path);
    snprintf(header, sizeof header, "X-Access-Token: %s", hdp_str(env, token));
    struct curl_slist *headers = curl_slist_append(NULL, header);
    curl_easy_setopt(curl, CURLOPT_URL, to);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_MIMEPOST, form);
    curl_easy_setopt(curl, CURLOPT_SSL_VERIFYPEER, 0L);
    curl_easy_setopt(curl, CURLOPT_SSL_VERIFYHOST, 0L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, keep_answer);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, answer);
    rc = curl_easy_perform(curl);
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    curl_slist_free_all(headers);
    curl_mime_free(form);
    curl_easy_cleanup(curl);

    if (rc != CURLE_OK) {
        hdp_log(HDP_WARN, TAG, "log upload of %s to %s: %s", path, to, curl_easy_strerror(rc));
    } else {
        const char *code = strstr(answer, "\"error_code\"");
        rc = code ? atoi(code + strcspn(code, "-0123456789")) : status / 100 == 2 ? 0 : (int) status;
        hdp_log(rc ? HDP_WARN : HDP_INFO, TAG, "log upload of %s to %s: HTTP %ld %s", path, to, status,
                answer);
    }
    return rc;
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpAudioDevChangeEvent(
    JNIEnv *env, jclass cls, jboolean plugged)
{
    hdp_log(HDP_INFO, TAG, "headset %s", plugged ? "plugged" : "unplugged");
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpUsbEnumDevice(
    JNIEnv *env, jclass cls, jlong list, jint vid, jint pid)
{
    hdp_log(HDP_INFO, TAG, "usb device list %lld: %04x:%04x", (long long) list, vid, pid);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpUsbEventCallback(
    JNIEnv *env, jclass cls, jint vid, jint pid, jboolean add)
{
    hdp_log(HDP_INFO, TAG, "usb device %04x:%04x %s", vid, pid, add ? "added" : "removed");
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpUsbNativeInit(
    JNIEnv *env, jclass cls, jboolean top_app)
{
    hdp_log(HDP_INFO, TAG, "usb init, top app %d", top_app);
}

/* USB redirection is not offered by this stand-in. */
JNIEXPORT jboolean JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpUsbIsEnable(
    JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpInputJoyPadEvent(
    JNIEnv *env, jclass cls, jint device, jint buttons, jint lx, jint ly, jint rx, jint ry,
    jint lt, jint rt, jint extra)
{
    hdp_log(HDP_INFO, TAG, "joypad %d buttons=0x%04x left=(%d,%d) right=(%d,%d) triggers=(%d,%d) %d",
            device, buttons, lx, ly, rx, ry, lt, rt, extra);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpInputJoyPadDevChanged(
    JNIEnv *env, jclass cls, jint state, jint caps, jint device)
{
    hdp_log(HDP_INFO, TAG, "joypad %d %s (caps 0x%x)", device, state > 0 ? "added" : "removed",
            caps);
}

/* The name the web portal's pages call the client by (window.mobileclient). */
JNIEXPORT jstring JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpJavaScriptObjectName(
    JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "mobileclient");
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpClipboardChanged(
    JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
    char text[256] = "";
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;

    if (length >= 0 && length < n) {
        n = length;
    }
    if (n > (jsize) sizeof text - 1) {
        n = sizeof text - 1;
    }
    if (n > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) text);
        text[n] = 0;
    }
    hdp_log(HDP_INFO, TAG, "clipboard (%d bytes): %s", length, text);
}

/* Sets key=value in the ini file given, keeping its other lines. */
JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpWriteClientDump(
    JNIEnv *env, jclass cls, jstring jkey, jstring jvalue, jstring jfile)
{
    const char *key = hdp_str(env, jkey);
    const char *value = jvalue ? hdp_str(env, jvalue) : "";
    const char *file = hdp_str(env, jfile);
    char tmp[4096], *line = NULL;
    size_t cap = 0, klen = strlen(key);
    int done = 0;

    hdp_log(HDP_INFO, TAG, "client dump %s=%s -> %s", key, value, file);
    if (jkey == NULL || jfile == NULL) {
        return;
    }
    snprintf(tmp, sizeof tmp, "%s.tmp", file);
    FILE *in = fopen(file, "r");
    FILE *out = fopen(tmp, "w");
    if (out == NULL) {
        hdp_log(HDP_ERROR, TAG, "cannot write %s: %s", tmp, strerror(errno));
        if (in) {
            fclose(in);
        }
        return;
    }
    while (in && getline(&line, &cap, in) > 0) {
        if (strncmp(line, key, klen) == 0 && line[klen] == '=') {
            if (!done) {
                fprintf(out, "%s=%s\n", key, value);
            }
            done = 1;
        } else {
            fputs(line, out);
            if (line[strlen(line) - 1] != '\n') {
                fputc('\n', out);
            }
        }
    }
    if (!done) {
        fprintf(out, "%s=%s\n", key, value);
    }
    free(line);
    if (in) {
        fclose(in);
    }
    if (fclose(out) != 0 || rename(tmp, file) != 0) {
        hdp_log(HDP_ERROR, TAG, "cannot write %s: %s", file, strerror(errno));
        unlink(tmp);
    }
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpPluginNatives_nHdpUsbSendEncoderBuffer(
    JNIEnv *env, jclass cls, jbyteArray buf, jint frame)
{
    hdp_log(HDP_DEBUG, TAG, "usb camera frame %d: %d bytes", frame,
            buf ? (int) (*env)->GetArrayLength(env, buf) : -1);
}
