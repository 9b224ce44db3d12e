/*
 * Logging entry points for the downloader: info, debug and error discard their message, and only
 * the exception overload prints a stack trace.
 */
package com.raldelia.gongjudashi.lib.downloader;

public class DownloadLog {

    public static void info(Class<?> tag, String message) {
    }

    public static void debug(Class<?> tag, String message) {
    }

    public static void error(Class<?> tag, String message) {
    }

    public static void error(Class<?> tag, String message, Exception exception) {
        exception.printStackTrace();
    }

}
