/*
 * Helpers for building log text: logError appends the throwable's message to the caller's builder,
 * which it changes in place, and logs the result as an error under the tag.
 */
package app.outline.text.util;

import com.huawei.ahdp.utils.Log;

/**
 * Small string helpers for log messages.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static void logError(Throwable e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e.getMessage()).toString());
    }
}
