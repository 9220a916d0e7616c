/*
 * Sends app log messages to android.util.Log under one tag and, when a static switch is on, also
 * writes them to a text file through the nested FileLogger. Each level method first asks
 * Log.isLoggable about that level, so nothing is formatted when the level is off. Trace and debug
 * put the caller's file, line and method before the message, taken from a fixed frame of a new
 * exception's stack. Info, warn and error pass the text through unchanged. Each file line starts
 * with a one-letter level code.
 */
package com.draratro.filemgr.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * debug log utility.
 */
public class LogMgr {

    /**
     * Every call here uses this one tag, and each isXxxEnabled check reads the level set for it,
     * so changing that level changes what every method emits.
     */
    public static final String TAG = "FileManager";

    // FOR DEBUG
    static boolean LOGFILE_ENABLED = false;
    /**
     * LOG_PATH and the switch above are declared before fileLogger so that, in static
     * initialization order, they already hold their values when the FileLogger constructor reads
     * them.
     */
    static String LOG_PATH = "/sdcard/log.txt";
    /**
     * Built once when the class loads. With the file switch off, its writer stays null and every
     * print does nothing, and turning the switch on later does not change this instance.
     */
    static FileLogger fileLogger = new FileLogger();

    /**
     * Output looks like "(Foo.java:42 load) msg". The caller's location is looked up only after
     * the level check passes.
     */
    public static void trace(String msg) {
        if (isTraceEnabled()) {
            StackTraceElement elem = getStackTraceElement();
            String s = createMessage(elem, msg);
            Log.v(TAG, s);
            fileLogger.print("T", s);
        }
    }

    /**
     * The arguments follow after a space in Arrays.toString form: trace("called.", "/a", 3) logs
     * "called. [/a, 3]" after the location prefix.
     */
    public static void trace(String msg, Object... args) {
        if (isTraceEnabled()) {
            String message = msg + " " + Arrays.toString(args);
            StackTraceElement elem = getStackTraceElement();
            String s = createMessage(elem, message);
            Log.v(TAG, s);
            fileLogger.print("T", s);
        }
    }

    public static void debug(String msg) {
        if (isDebugEnabled()) {
            StackTraceElement elem = getStackTraceElement();
            String s = createMessage(elem, msg);
            Log.d(TAG, s);
            fileLogger.print("D", s);
        }
    }

    public static void debug(String msg, Object... args) {
        if (isDebugEnabled()) {
            StackTraceElement elem = getStackTraceElement();
            String message = msg + " " + Arrays.toString(args);
            String s = createMessage(elem, message);
            Log.d(TAG, s);
            fileLogger.print("D", s);
        }
    }

    /**
     * Unlike trace and debug, info, warn and error add no caller location.
     */
    public static void info(String msg) {
        if (isInfoEnabled()) {
            Log.i(TAG, msg);
            fileLogger.print("I", msg);
        }
    }

    public static void warn(String msg) {
        if (isWarnEnabled()) {
            Log.w(TAG, msg);
            fileLogger.print("W", msg);
        }
    }

    public static void warn(String msg, Throwable t) {
        if (isWarnEnabled()) {
            // The throwable goes to the platform log and also to the file, where its full stack
            // trace follows the message line.
            Log.w(TAG, msg, t);
            fileLogger.print("W", msg, t);
        }
    }

    public static void error(String msg) {
        if (isErrorEnabled()) {
            Log.e(TAG, msg);
            fileLogger.print("E", msg);
        }
    }

    public static void error(String msg, Throwable t) {
        if (isErrorEnabled()) {
            Log.e(TAG, msg, t);
            fileLogger.print("E", msg, t);
        }
    }

    public static boolean isTraceEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isInfoEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static boolean isWarnEnabled() {
        return Log.isLoggable(TAG, Log.WARN);
    }

    public static boolean isErrorEnabled() {
        return Log.isLoggable(TAG, Log.ERROR);
    }

    public static String toString(Object... args) {
        return Arrays.toString(args);
    }

    /**
     * Builds "(File.java:line method) msg" in an 80-char builder. If the frame has no file name,
     * StringBuilder appends "null" in its place.
     */
    private static String createMessage(StackTraceElement elem, String msg) {
        StringBuilder b = new StringBuilder(80);
        b.append('(');
        b.append(elem.getFileName());
        b.append(':');
        b.append(elem.getLineNumber());
        b.append(' ');
        b.append(elem.getMethodName());
        b.append(')');
        b.append(' ');
        b.append(msg);
        return b.toString();
    }

    private static StackTraceElement getStackTraceElement() {
        // Index 2 is the caller of the public logging method: frame 0 is this method, frame 1 is
        // trace or debug, and frame 2 is the code that called them. A call from any other depth
        // would report the wrong location.
        return new Exception().getStackTrace()[2];
    }

    public static void dumpStackTrace(String message) {
        if (isDebugEnabled()) {
            Log.d(TAG, message);
            // Starts at 1 to skip this method's own frame. These lines go only to the platform
            // log, not the file, and each is indented two spaces.
            StackTraceElement[] elems = new Exception().getStackTrace();
            for (int i = 1; i < elems.length; i++) {
                String s = createMessage(elems[i], "");
                Log.d(TAG, "  " + s);
            }
        }
    }

    public static String getDateTime() {
        // The pattern gives time to the millisecond plus a numeric zone offset. A new formatter on
        // each call means no instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Writes "LEVEL message" lines to LOG_PATH as UTF-8. If opening the file fails, the error is
     * printed and out stays null, which makes every print a no-op.
     */
    public static class FileLogger {

        PrintWriter out;

        public FileLogger() {
            if (LOGFILE_ENABLED) {
                try {
                    // FileOutputStream without append truncates any existing log, so each class
                    // load starts a fresh file.
                    FileOutputStream fo = new FileOutputStream(LOG_PATH);
                    OutputStreamWriter w = new OutputStreamWriter(fo, "UTF-8");
                    out = new PrintWriter(w);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        public void print(String level, String message) {
            if (out != null) {
                out.println(level + " " + message);
            }
        }

        public void print(String level, String message, Throwable t) {
            if (out != null) {
                out.println(level + " " + message);
                t.printStackTrace(out);
            }
        }
    }
}
