/*
 * Stand-in for the product's native libraries (protocol engine, renderer, keystore), which cannot
 * be had. Helpers that libAhdpBase exports and libAhdpCore uses.
 */
#ifndef HDP_STUB_H
#define HDP_STUB_H

#include <jni.h>

/* utils/Log levels */
enum { HDP_VERBOSE, HDP_DEBUG, HDP_INFO, HDP_WARN, HDP_ERROR, HDP_ASSERT };

/* Prints "L/tag: message" to standard output and appends it to the open log files. */
void hdp_log(int level, const char *tag, const char *fmt, ...) __attribute__((format(printf, 3, 4)));

/* The text of a Java string for printing ("(null)" for null), in one of a few per-thread buffers. */
const char *hdp_str(JNIEnv *env, jstring s);

/* Fills buf with n random bytes; returns 0 on success. */
int hdp_random(unsigned char *buf, size_t n);

/* Prints and clears a pending Java exception; returns 1 if there was one. */
int hdp_check_exception(JNIEnv *env, const char *tag, const char *what);

#endif
