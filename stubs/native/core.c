/*
 * Stand-in for libAhdpCore, the product's remote-desktop protocol engine and renderer, which
 * cannot be had. It holds the natives of model/HdpNatives. What it does:
 * - nStartHdpClient(launch string) / nStartHdpApp: reads the desktop address from the launch
 *   string ("hwcloud://localhost/k=v&...": gwIp/gwPort, else vmIp/vmPort; loginTicket, vmName)
 *   and, on a worker thread attached to the JVM, opens a TCP connection to it. It then answers
 *   through the Java callbacks of model/HdpNativeCall as the engine does: onStartVmWindow when
 *   connected; every second onUpdateNetworkDelay (the time a new connection takes), onUpdateFps
 *   (screen updates: one per input event, one per new surface or resolution) and onDisplayUpdate
 *   after a new surface or resolution; onReconnectVm(true) when the address stops answering and
 *   onReconnectVm(false) when it answers again. A launch string it cannot use, an address that
 *   does not answer, or one lost for RECONNECT_TRIES seconds gives onHdpClose(1, errno value).
 * - nStopHdpClient stops the worker quietly: no callback is made after it, onHdpClose included.
 * - Nothing is drawn: surface calls keep the surface given and return.
 * - An application session (sessionType=2) keeps the list of its app windows: the first when it
 *   connects, one more for each nStartHdpApp inside it, each named after the application its
 *   launch string starts; nPostAppWindowEvent brings one to the front. Each change is reported
 *   through onUpdateRunningAppList(0, list of wi.cs.AppModel).
 * - Input calls print what they received; nHdpStartSharedSpace answers a shared space made from
 *   the config and token given.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include "hdp_stub.h"

#define TAG "HdpNatives"
#define SESSION_TAG "HdpSession"
#define RECONNECT_TRIES 20
#define MAX_APPS 16

struct app {
    int id;
    char name[256];
};

struct session {
    JavaVM *vm;
    jclass calls;           /* model/HdpNativeCall, global ref */
    jmethodID on_start, on_close, on_reconnect, on_display, on_fps, on_delay, on_apps;
    jclass app_model;       /* wi/cs/AppModel, global ref; NULL unless an application session */
    jmethodID app_new, app_name, app_window, app_state;
    struct app apps[MAX_APPS];
    int napps, front;       /* front: id of the window in front */
    char host[256], port[16], name[256];
    int error;              /* errno value for a launch string that cannot be used */
    int stop;               /* set by nStopHdpClient */
    pthread_cond_t wake;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct session *current;     /* the running session, NULL when none */
static char vm_address[300], gw_address[300];
static jobject main_surface, video_surface;
static int display_dirty, frames, shared_space_open;

/* ---------------------------------------------------------------- session */

/* Copies the value of key out of a launch string "hwcloud://localhost/k=v&k=v" or "k=v&k=v". */
static int config_get(const char *config, const char *key, char *out, size_t size)
{
    size_t klen = strlen(key);
    const char *p = config;

    out[0] = 0;
    if (strncmp(p, "hwcloud://", 10) == 0 && (p = strchr(p + 10, '/')) != NULL) {
        p++;
    }
    for (; p != NULL; p = strchr(p, '&') ? strchr(p, '&') + 1 : NULL) {
        if (strncmp(p, key, klen) == 0 && p[klen] == '=') {
            size_t n = strcspn(p + klen + 1, "&");
            snprintf(out, size, "%.*s", (int) n, p + klen + 1);
            return n > 0;
        }
    }
    return 0;
}

/* Prints the launch string with tickets, tokens and passwords left out. */
static void print_config(const char *what, const char *config)
{
    char text[2048] = "";
    const char *p = config;

    while (*p && strlen(text) < sizeof text - 64) {
        size_t n = strcspn(p, "&");
        const char *eq = memchr(p, '=', n);
        size_t used = strlen(text);
        if (eq && (memmem(p, eq - p, "icket", 5) || memmem(p, eq - p, "oken", 4)
                   || memmem(p, eq - p, "assw", 4))) {
            snprintf(text + used, sizeof text - used, "%.*s=***", (int) (eq - p), p);
        } else {
            snprintf(text + used, sizeof text - used, "%.*s", (int) n, p);
        }
        p += n;
        if (*p == '&') {
            strcat(text, "&");
            p++;
        }
    }
    hdp_log(HDP_INFO, TAG, "%s(%s)", what, text);
}

/* Opens a TCP connection to host:port; gives the milliseconds it took, or -errno. */
static int probe(const char *host, const char *port, int timeout_ms)
{
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *list, *ai;
    struct timespec t0, t1;
    int rc = -EHOSTUNREACH;

    clock_gettime(CLOCK_MONOTONIC, &t0);
    if (getaddrinfo(host, port, &hints, &list) != 0) {
        return rc;
    }
    for (ai = list; ai != NULL; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) {
            rc = -errno;
            continue;
        }
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            rc = 0;
        } else if (errno != EINPROGRESS) {
            rc = -errno;
        } else {
            struct pollfd pfd = { .fd = fd, .events = POLLOUT };
            int err = 0;
            socklen_t len = sizeof err;
            int r = poll(&pfd, 1, timeout_ms);
            if (r == 0) {
                rc = -ETIMEDOUT;
            } else if (r < 0) {
                rc = -errno;
            } else {
                getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
                rc = -err;
            }
        }
        close(fd);
        if (rc == 0) {
            break;
        }
    }
    freeaddrinfo(list);
    if (rc != 0) {
        return rc;
    }
    clock_gettime(CLOCK_MONOTONIC, &t1);
    long us = (t1.tv_sec - t0.tv_sec) * 1000000L + (t1.tv_nsec - t0.tv_nsec) / 1000;
    return (int) ((us + 999) / 1000);
}

static int alive(struct session *s)
{
    pthread_mutex_lock(&lock);
    int on = !s->stop;
    pthread_mutex_unlock(&lock);
    return on;
}

/* Waits ms milliseconds unless the session is stopped first; gives 1 while it goes on. */
static int wait_ms(struct session *s, int ms)
{
    struct timespec until;

    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += ms / 1000;
    until.tv_nsec += (ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&lock);
    while (!s->stop && pthread_cond_timedwait(&s->wake, &lock, &until) != ETIMEDOUT) {
    }
    int on = !s->stop;
    pthread_mutex_unlock(&lock);
    return on;
}

/* Calls a static void callback of HdpNativeCall unless the session was stopped. */
#define CALLBACK(env, s, method, ...)                                                      \
    do {                                                                                   \
        if (alive(s)) {                                                                    \
            hdp_log(HDP_DEBUG, SESSION_TAG, "-> HdpNativeCall." #method);                  \
            (*env)->CallStaticVoidMethod(env, (s)->calls, (s)->on_##method, ##__VA_ARGS__); \
            hdp_check_exception(env, SESSION_TAG, #method);                                \
        }                                                                                  \
    } while (0)

/* Reports the app windows of an application session through onUpdateRunningAppList. */
static void report_apps(JNIEnv *env, struct session *s)
{
    if (s->app_model == NULL) {
        return;
    }
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID list_new = (*env)->GetMethodID(env, list_class, "<init>", "()V");
    jmethodID list_add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    jclass integer_class = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID box = (*env)->GetStaticMethodID(env, integer_class, "valueOf", "(I)Ljava/lang/Integer;");
    jobject list = (*env)->NewObject(env, list_class, list_new);

    pthread_mutex_lock(&lock);
    int napps = s->napps, front = s->front;
    struct app apps[MAX_APPS];
    memcpy(apps, s->apps, sizeof apps);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < napps; i++) {
        jobject app = (*env)->NewObject(env, s->app_model, s->app_new);
        (*env)->CallVoidMethod(env, app, s->app_name, (*env)->NewStringUTF(env, apps[i].name));
        (*env)->CallVoidMethod(env, app, s->app_window,
                               (*env)->CallStaticObjectMethod(env, integer_class, box, apps[i].id));
        (*env)->CallVoidMethod(env, app, s->app_state,
                               (*env)->NewStringUTF(env, apps[i].id == front ? "0" : "1"));
        (*env)->CallBooleanMethod(env, list, list_add, app);
    }
    hdp_log(HDP_INFO, SESSION_TAG, "running apps: %d, in front: %d", napps, front);
    CALLBACK(env, s, apps, 0, list);
}

/* Adds a window of the application that the launch string starts to the application session and
 * brings it to the front. The application server starts the application its login ticket names
 * after a '.' (as the stand-in WI server's app tickets do); the window is named after it, else
 * after vmName. */
static void add_app(struct session *s, const char *config)
{
    char ticket[512], name[256], *named;

    config_get(config, "vmName", name, sizeof name);
    if (config_get(config, "loginTicket", ticket, sizeof ticket) && (named = strchr(ticket, '.')) != NULL) {
        snprintf(name, sizeof name, "%s", named + 1);
    }
    pthread_mutex_lock(&lock);
    if (s->napps < MAX_APPS) {
        struct app *app = &s->apps[s->napps++];
        app->id = s->napps;
        snprintf(app->name, sizeof app->name, "%s", name[0] ? name : "app");
        s->front = app->id;
    }
    pthread_mutex_unlock(&lock);
}

static void *session_main(void *arg)
{
    struct session *s = arg;
    JavaVMAttachArgs attach = { JNI_VERSION_1_6, "hdp-session", NULL };
    JNIEnv *env = NULL;
    int lost = 0, rc;

    if ((*s->vm)->AttachCurrentThread(s->vm, (void **) &env, &attach) != JNI_OK) {
        hdp_log(HDP_ERROR, SESSION_TAG, "cannot attach to the JVM");
        goto out;
    }
    if (s->error) {
        hdp_log(HDP_ERROR, SESSION_TAG, "launch string unusable: %s", strerror(s->error));
        CALLBACK(env, s, close, 1, s->error);
        goto done;
    }
    hdp_log(HDP_INFO, SESSION_TAG, "connecting to %s at %s:%s", s->name, s->host, s->port);
    rc = probe(s->host, s->port, 3000);
    if (rc < 0) {
        hdp_log(HDP_ERROR, SESSION_TAG, "%s:%s: %s", s->host, s->port, strerror(-rc));
        CALLBACK(env, s, close, 1, -rc);
        goto done;
    }
    hdp_log(HDP_INFO, SESSION_TAG, "connected to %s in %d ms", s->name, rc);
    CALLBACK(env, s, start);
    CALLBACK(env, s, delay, rc);
    report_apps(env, s);
    while (wait_ms(s, 1000)) {
        pthread_mutex_lock(&lock);
        int on = !s->stop;
        int update = display_dirty;
        int count = frames + update;
        if (on) {
            display_dirty = 0;
            frames = 0;
        }
        pthread_mutex_unlock(&lock);
        if (!on) {
            break;
        }
        if (update) {
            CALLBACK(env, s, display, 0);
        }
        CALLBACK(env, s, fps, count);
        rc = probe(s->host, s->port, 1000);
        if (rc >= 0) {
            if (lost) {
                hdp_log(HDP_INFO, SESSION_TAG, "%s:%s answers again", s->host, s->port);
                CALLBACK(env, s, reconnect, JNI_FALSE);
                CALLBACK(env, s, display, 0);
                lost = 0;
            }
            CALLBACK(env, s, delay, rc);
        } else if (lost++ == 0) {
            hdp_log(HDP_WARN, SESSION_TAG, "%s:%s lost (%s), reconnecting", s->host, s->port,
                    strerror(-rc));
            CALLBACK(env, s, reconnect, JNI_TRUE);
        } else if (lost > RECONNECT_TRIES) {
            hdp_log(HDP_ERROR, SESSION_TAG, "%s:%s gone: %s", s->host, s->port, strerror(-rc));
            CALLBACK(env, s, close, 1, -rc);
            break;
        }
    }
done:
    hdp_log(HDP_INFO, SESSION_TAG, "session %s ended", s->name);
    (*env)->DeleteGlobalRef(env, s->calls);
    if (s->app_model != NULL) {
        (*env)->DeleteGlobalRef(env, s->app_model);
    }
    (*s->vm)->DetachCurrentThread(s->vm);
out:
    pthread_mutex_lock(&lock);
    if (current == s) {
        current = NULL;
        vm_address[0] = gw_address[0] = 0;
    }
    pthread_mutex_unlock(&lock);
    pthread_cond_destroy(&s->wake);
    free(s);
    return NULL;
}

/*
 * Finds HdpNativeCall through the class loader of the calling class: under Robolectric that is a
 * sandbox loader, which FindClass on the worker thread would not use.
 */
static jclass load_class(JNIEnv *env, jclass caller, const char *dotted, const char *slashed)
{
    jclass class_class = (*env)->FindClass(env, "java/lang/Class");
    jmethodID get_loader = (*env)->GetMethodID(env, class_class, "getClassLoader",
                                               "()Ljava/lang/ClassLoader;");
    jobject loader = (*env)->CallObjectMethod(env, caller, get_loader);

    if (loader == NULL) {
        return (*env)->FindClass(env, slashed);
    }
    jclass loader_class = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID load = (*env)->GetMethodID(env, loader_class, "loadClass",
                                         "(Ljava/lang/String;)Ljava/lang/Class;");
    return (jclass) (*env)->CallObjectMethod(env, loader, load, (*env)->NewStringUTF(env, dotted));
}

static int find_callbacks(JNIEnv *env, jclass caller, struct session *s, int app_session)
{
    jclass calls = load_class(env, caller, "com.huawei.ahdp.model.HdpNativeCall",
                              "com/huawei/ahdp/model/HdpNativeCall");
    if (hdp_check_exception(env, TAG, "loading HdpNativeCall") || calls == NULL) {
        return -1;
    }
    if (app_session) {
        jclass model = load_class(env, caller, "com.huawei.ahdp.wi.cs.AppModel",
                                  "com/huawei/ahdp/wi/cs/AppModel");
        if (hdp_check_exception(env, TAG, "loading AppModel") || model == NULL) {
            return -1;
        }
        s->app_new = (*env)->GetMethodID(env, model, "<init>", "()V");
        s->app_name = (*env)->GetMethodID(env, model, "setName", "(Ljava/lang/String;)V");
        s->app_window = (*env)->GetMethodID(env, model, "setAppWindowsId", "(Ljava/lang/Integer;)V");
        s->app_state = (*env)->GetMethodID(env, model, "setState", "(Ljava/lang/String;)V");
        s->on_apps = (*env)->GetStaticMethodID(env, calls, "onUpdateRunningAppList",
                                               "(ILjava/util/List;)V");
        if (hdp_check_exception(env, TAG, "finding the AppModel setters")) {
            return -1;
        }
        s->app_model = (jclass) (*env)->NewGlobalRef(env, model);
    }
    s->on_start = (*env)->GetStaticMethodID(env, calls, "onStartVmWindow", "()V");
    s->on_close = (*env)->GetStaticMethodID(env, calls, "onHdpClose", "(II)V");
    s->on_reconnect = (*env)->GetStaticMethodID(env, calls, "onReconnectVm", "(Z)V");
    s->on_display = (*env)->GetStaticMethodID(env, calls, "onDisplayUpdate", "(I)V");
    s->on_fps = (*env)->GetStaticMethodID(env, calls, "onUpdateFps", "(I)V");
    s->on_delay = (*env)->GetStaticMethodID(env, calls, "onUpdateNetworkDelay", "(I)V");
    if (hdp_check_exception(env, TAG, "finding the HdpNativeCall callbacks")) {
        return -1;
    }
    s->calls = (jclass) (*env)->NewGlobalRef(env, calls);
    return 0;
}

/* Stops the running session, if any; called with the lock held. */
static int stop_locked(void)
{
    if (current == NULL) {
        return 0;
    }
    current->stop = 1;
    pthread_cond_signal(&current->wake);
    current = NULL;
    vm_address[0] = gw_address[0] = 0;
    return 1;
}

static void start_session(JNIEnv *env, jclass cls, jstring jconfig, const char *what)
{
    struct session *s = calloc(1, sizeof *s);
    const char *utf = jconfig ? (*env)->GetStringUTFChars(env, jconfig, NULL) : NULL;
    const char *config = utf ? utf : "";
    char vm_host[256], vm_port[16], gw_host[256], gw_port[16], ticket[2], type[8];
    pthread_t thread;

    if (s == NULL) {
        goto out;
    }
    print_config(what, config);
    config_get(config, "vmName", s->name, sizeof s->name);
    config_get(config, "vmIp", vm_host, sizeof vm_host);
    config_get(config, "vmPort", vm_port, sizeof vm_port);
    config_get(config, "gwIp", gw_host, sizeof gw_host);
    config_get(config, "gwPort", gw_port, sizeof gw_port);
    if (gw_host[0] && gw_port[0]) {
        snprintf(s->host, sizeof s->host, "%s", gw_host);
        snprintf(s->port, sizeof s->port, "%s", gw_port);
    } else {
        snprintf(s->host, sizeof s->host, "%s", vm_host);
        snprintf(s->port, sizeof s->port, "%s", vm_port);
    }
    if (!s->host[0] || !s->port[0]) {
        s->error = EINVAL;
    } else if (!config_get(config, "loginTicket", ticket, sizeof ticket)) {
        s->error = EACCES;
    }
    config_get(config, "sessionType", type, sizeof type);
    if (find_callbacks(env, cls, s, strcmp(type, "2") == 0) != 0) {
        free(s);
        goto out;
    }
    if (s->app_model != NULL) {
        add_app(s, config);
    }
    (*env)->GetJavaVM(env, &s->vm);
    pthread_cond_init(&s->wake, NULL);

    pthread_mutex_lock(&lock);
    if (stop_locked()) {
        hdp_log(HDP_INFO, TAG, "previous session stopped");
    }
    current = s;
    if (vm_host[0]) {
        snprintf(vm_address, sizeof vm_address, "%s:%s", vm_host, vm_port);
    }
    if (gw_host[0]) {
        snprintf(gw_address, sizeof gw_address, "%s:%s", gw_host, gw_port);
    }
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&thread, &attr, session_main, s);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        current = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (rc != 0) {
        hdp_log(HDP_ERROR, TAG, "cannot start the session thread: %s", strerror(rc));
        (*env)->DeleteGlobalRef(env, s->calls);
        pthread_cond_destroy(&s->wake);
        free(s);
    }
out:
    if (utf) {
        (*env)->ReleaseStringUTFChars(env, jconfig, utf);
    }
}

/* One more screen update for the fps count, while a session runs. */
static void count_frame(void)
{
    pthread_mutex_lock(&lock);
    if (current != NULL) {
        frames++;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nStartHdpClient(JNIEnv *env,
                                                                              jclass cls,
                                                                              jstring config)
{
    start_session(env, cls, config, "nStartHdpClient");
}

/* An application starts inside the running session; without one it starts a session. */
JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nStartHdpApp(JNIEnv *env, jclass cls,
                                                                           jstring info)
{
    pthread_mutex_lock(&lock);
    struct session *s = current;
    pthread_mutex_unlock(&lock);
    if (s == NULL) {
        start_session(env, cls, info, "nStartHdpApp");
        return;
    }
    const char *text = info ? (*env)->GetStringUTFChars(env, info, NULL) : NULL;
    print_config("nStartHdpApp in the running session", text ? text : "");
    count_frame();
    if (s->app_model != NULL) {
        add_app(s, text ? text : "");
        report_apps(env, s);
    }
    if (text) {
        (*env)->ReleaseStringUTFChars(env, info, text);
    }
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nStopHdpClient(JNIEnv *env,
                                                                             jclass cls)
{
    pthread_mutex_lock(&lock);
    int stopped = stop_locked();
    pthread_mutex_unlock(&lock);
    hdp_log(HDP_INFO, TAG, "nStopHdpClient: %s", stopped ? "session stopped" : "no session");
}

/* ---------------------------------------------------------------- display */

static void keep_surface(JNIEnv *env, jobject *slot, jobject surface)
{
    pthread_mutex_lock(&lock);
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    display_dirty = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpChangeResolution(
    JNIEnv *env, jclass cls, jint width, jint height)
{
    pthread_mutex_lock(&lock);
    int running = current != NULL;
    display_dirty = 1;
    pthread_mutex_unlock(&lock);
    hdp_log(HDP_INFO, TAG, "resolution %dx%d%s", width, height, running ? "" : " (no session)");
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpCreateMainSurface(
    JNIEnv *env, jclass cls, jobject surface, jint mode)
{
    hdp_log(HDP_INFO, TAG, "main surface %s, mode 0x%x", surface ? "set" : "null", mode);
    keep_surface(env, &main_surface, surface);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpCreateVideoSurface(
    JNIEnv *env, jclass cls, jobject surface, jint mode)
{
    hdp_log(HDP_INFO, TAG, "video surface %s, mode 0x%x", surface ? "set" : "null", mode);
    keep_surface(env, &video_surface, surface);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpReleaseMainSurface(JNIEnv *env,
                                                                                     jclass cls)
{
    hdp_log(HDP_INFO, TAG, "main surface released");
    keep_surface(env, &main_surface, NULL);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpReleaseVideoSurface(JNIEnv *env,
                                                                                      jclass cls)
{
    hdp_log(HDP_INFO, TAG, "video surface released");
    keep_surface(env, &video_surface, NULL);
}

/* ---------------------------------------------------------------- settings */

/* The field of an object, read whatever its access (the Java classes keep them private). */
static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *type)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, c, name, type);

    (*env)->DeleteLocalRef(env, c);
    return hdp_check_exception(env, TAG, name) ? NULL : id;
}

static jint int_field(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID id = field(env, obj, name, "I");
    return id ? (*env)->GetIntField(env, obj, id) : 0;
}

static int bool_field(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID id = field(env, obj, name, "Z");
    return id ? (*env)->GetBooleanField(env, obj, id) : 0;
}

static jstring string_field(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID id = field(env, obj, name, "Ljava/lang/String;");
    return id ? (jstring) (*env)->GetObjectField(env, obj, id) : NULL;
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpSetDisplaySettings(
    JNIEnv *env, jclass cls, jobject d)
{
    if (d == NULL) {
        hdp_log(HDP_WARN, TAG, "display settings: null");
        return;
    }
    hdp_log(HDP_INFO, TAG, "display %dx%d density %d, hw h264 %d, hw h265 %d, media codec %d",
            int_field(env, d, "width"), int_field(env, d, "height"), int_field(env, d, "density"),
            bool_field(env, d, "useHwH264Decode"), bool_field(env, d, "useHwH265Decode"),
            bool_field(env, d, "useMediaCodec"));
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpSetHdpSettings(JNIEnv *env,
                                                                                 jclass cls,
                                                                                 jobject h)
{
    if (h == NULL) {
        hdp_log(HDP_WARN, TAG, "hdp settings: null");
        return;
    }
    hdp_log(HDP_INFO, TAG, "settings: fps %d, net delay %d, tracker %d, media codec %d, net type %d",
            bool_field(env, h, "enableFps"), bool_field(env, h, "enableNetDelay"),
            bool_field(env, h, "enableTrackerDecoder"), bool_field(env, h, "enableMediaCodec"),
            int_field(env, h, "netType"));
    hdp_log(HDP_INFO, TAG, "settings: files %s, log %s, sdcard %s, vag cert %s",
            hdp_str(env, string_field(env, h, "filesPath")),
            hdp_str(env, string_field(env, h, "logPath")),
            hdp_str(env, string_field(env, h, "sdcardPath")),
            hdp_str(env, string_field(env, h, "vagCertPath")));
    hdp_log(HDP_INFO, TAG, "settings: proxy %d %s:%d (credentials %s), teacher %s, share screen "
            "autoconn %d encrypted %d recep %d reuse %d",
            int_field(env, h, "proxyEnable"), hdp_str(env, string_field(env, h, "proxyHostname")),
            int_field(env, h, "proxyPort"),
            string_field(env, h, "proxyCredentials") ? "set" : "none",
            hdp_str(env, string_field(env, h, "teacherTcIp")),
            int_field(env, h, "shareScreenAutoconnEnable"),
            int_field(env, h, "shareScreenEncryptedEnable"),
            int_field(env, h, "shareScreenRecepEnable"), int_field(env, h, "shareScreenReuse"));
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpSendLanguageInfo(JNIEnv *env,
                                                                                   jclass cls,
                                                                                   jint language)
{
    hdp_log(HDP_INFO, TAG, "local keyboard %s (%d)", language ? "shown" : "hidden", language);
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nPostAppWindowEvent(JNIEnv *env,
                                                                                  jclass cls,
                                                                                  jint window,
                                                                                  jint event)
{
    hdp_log(HDP_INFO, TAG, "app window %d event %d", window, event);
    count_frame();
    pthread_mutex_lock(&lock);
    struct session *s = current;
    int known = 0;
    if (s != NULL && event == 0) {
        for (int i = 0; i < s->napps; i++) {
            known |= s->apps[i].id == window;
        }
        if (known) {
            s->front = window;
        }
    }
    pthread_mutex_unlock(&lock);
    if (known) {
        report_apps(env, s);
    }
}

/* ---------------------------------------------------------------- input */

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpInputBackSpace(JNIEnv *env,
                                                                                 jclass cls,
                                                                                 jint count)
{
    hdp_log(HDP_INFO, TAG, "backspace x%d", count);
    count_frame();
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpInputCtrlAltDel(JNIEnv *env,
                                                                                  jclass cls)
{
    hdp_log(HDP_INFO, TAG, "ctrl-alt-del");
    count_frame();
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpInputInsertUnicode(
    JNIEnv *env, jclass cls, jshort unicode, jint count)
{
    hdp_log(HDP_INFO, TAG, "unicode U+%04X (%d)", (unsigned) (unsigned short) unicode, count);
    count_frame();
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpInputKeyboardEvent(
    JNIEnv *env, jclass cls, jint key, jint action, jint lock_state)
{
    hdp_log(HDP_INFO, TAG, "key vk 0x%02x %s (action %d), locks %d", key,
            action == 5 ? "down" : action == 6 ? "up" : "", action, lock_state);
    count_frame();
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpInputMouseEvent(JNIEnv *env,
                                                                                  jclass cls,
                                                                                  jobject m)
{
    if (m == NULL) {
        hdp_log(HDP_WARN, TAG, "mouse: null");
        return;
    }
    hdp_log(HDP_INFO, TAG, "mouse event %d button %d data %d mode %d pos (%d,%d) rel (%d,%d)",
            int_field(env, m, "mouseEvent"), int_field(env, m, "mouseButton"),
            int_field(env, m, "mouseData"), int_field(env, m, "mousePosMode"),
            int_field(env, m, "posX"), int_field(env, m, "posY"), int_field(env, m, "relPosX"),
            int_field(env, m, "relPosY"));
    count_frame();
}

JNIEXPORT void JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpInputTouchEvent(
    JNIEnv *env, jclass cls, jobject points, jfloat scale_x, jfloat scale_y)
{
    jclass list_class = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, list_class, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list_class, "get", "(I)Ljava/lang/Object;");
    jint n = points ? (*env)->CallIntMethod(env, points, size) : 0;

    hdp_log(HDP_INFO, TAG, "touch: %d point(s), scale %.3f x %.3f", n, scale_x, scale_y);
    for (jint i = 0; i < n && !hdp_check_exception(env, TAG, "touch list"); i++) {
        jobject p = (*env)->CallObjectMethod(env, points, get, i);
        if (p != NULL) {
            hdp_log(HDP_INFO, TAG, "  point %d flag %d pressure %d type %d at (%d,%d)",
                    int_field(env, p, "pointID"), int_field(env, p, "pointFlag"),
                    int_field(env, p, "pressure"), int_field(env, p, "pointerType"),
                    int_field(env, p, "x"), int_field(env, p, "y"));
            (*env)->DeleteLocalRef(env, p);
        }
    }
    count_frame();
}

/* ---------------------------------------------------------------- shared space */

static void json_escape(const char *in, char *out, size_t size)
{
    size_t o = 0;

    for (; *in && o + 7 < size; in++) {
        unsigned char c = (unsigned char) *in;
        if (c == '"' || c == '\\') {
            out[o++] = '\\';
            out[o++] = (char) c;
        } else if (c < 0x20) {
            o += (size_t) snprintf(out + o, size - o, "\\u%04x", c);
        } else {
            out[o++] = (char) c;
        }
    }
    out[o] = 0;
}

static void random_code(char *out, size_t len)
{
    static const char chars[] = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    unsigned char r[32];

    hdp_random(r, len);
    for (size_t i = 0; i < len; i++) {
        out[i] = chars[r[i] % (sizeof chars - 1)];
    }
    out[len] = 0;
}

JNIEXPORT jstring JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpStartSharedSpace(
    JNIEnv *env, jclass cls, jobject config, jstring token)
{
    if (config == NULL) {
        hdp_log(HDP_WARN, TAG, "shared space: no config");
        return NULL;
    }
    jclass c = (*env)->GetObjectClass(env, config);
    jmethodID get_name = (*env)->GetMethodID(env, c, "getSharedSpaceName", "()Ljava/lang/String;");
    jmethodID get_password = (*env)->GetMethodID(env, c, "getIsPasswordEnable", "()Z");
    jmethodID get_remote = (*env)->GetMethodID(env, c, "getIsRemoteCtlEnable", "()Z");
    jmethodID get_anonymous = (*env)->GetMethodID(env, c, "getIsAllowAnonymous", "()Z");
    jmethodID get_media = (*env)->GetMethodID(env, c, "getMediaType", "()I");
    jmethodID get_input = (*env)->GetMethodID(env, c, "getInputMode", "()I");
    if (hdp_check_exception(env, TAG, "HdpSharedConfig getters")) {
        return NULL;
    }
    const char *name = hdp_str(env, (jstring) (*env)->CallObjectMethod(env, config, get_name));
    int password = (*env)->CallBooleanMethod(env, config, get_password);
    int remote = (*env)->CallBooleanMethod(env, config, get_remote);
    int anonymous = (*env)->CallBooleanMethod(env, config, get_anonymous);
    int media = (*env)->CallIntMethod(env, config, get_media);
    int input = (*env)->CallIntMethod(env, config, get_input);
    if (hdp_check_exception(env, TAG, "HdpSharedConfig getters")) {
        return NULL;
    }
    const char *tok = hdp_str(env, token);
    struct timeval tv;
    gettimeofday(&tv, NULL);
    long long now = tv.tv_sec * 1000LL + tv.tv_usec / 1000;

    /* The id comes from the token, the name and the time; the token itself is not shown. */
    uint64_t id = 0xcbf29ce484222325ULL;
    char seed[2200];
    snprintf(seed, sizeof seed, "%s|%s|%lld", tok, name, now);
    for (const char *p = seed; *p; p++) {
        id = (id ^ (unsigned char) *p) * 0x100000001b3ULL;
    }
    char space_id[17], code[9], passwd[7] = "", escaped[2100];
    snprintf(space_id, sizeof space_id, "%016llx", (unsigned long long) id);
    random_code(code, 8);
    if (password) {
        random_code(passwd, 6);
    }
    json_escape(name, escaped, sizeof escaped);

    char private_link[400] = "", internet_link[400] = "";
    pthread_mutex_lock(&lock);
    if (vm_address[0]) {
        snprintf(private_link, sizeof private_link, "https://%s/share/%s", vm_address, space_id);
    }
    if (gw_address[0]) {
        snprintf(internet_link, sizeof internet_link, "https://%s/share/%s", gw_address, space_id);
    }
    shared_space_open = 1;
    pthread_mutex_unlock(&lock);

    hdp_log(HDP_INFO, TAG, "shared space \"%s\" %s: password %d, remote control %d, anonymous %d, "
            "media %d, input %d", name, space_id, password, remote, anonymous, media, input);
    char json[3200];
    snprintf(json, sizeof json,
             "{\"create_time\":%lld,\"share_space_id\":\"%s\",\"share_space_name\":\"%s\","
             "\"internet_share_link\":\"%s\",\"private_share_link\":\"%s\","
             "\"invitation_code\":\"%s\",\"share_space_passwd\":\"%s\"}",
             now, space_id, escaped, internet_link, private_link, code, passwd);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_com_huawei_ahdp_model_HdpNatives_nHdpStopSharedSpace(JNIEnv *env,
                                                                                 jclass cls)
{
    pthread_mutex_lock(&lock);
    int was_open = shared_space_open;
    shared_space_open = 0;
    pthread_mutex_unlock(&lock);
    hdp_log(HDP_INFO, TAG, "shared space %s", was_open ? "closed" : "was not open");
    return was_open ? 0 : -1;
}
