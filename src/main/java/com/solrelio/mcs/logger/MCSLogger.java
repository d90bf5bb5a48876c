/*
 * Every overload ends in write, which maps ELogType to the matching android.util.Log call, using
 * debug for a null type and the text "null" for a null message. Overloads that take a pattern go
 * through format first, which returns the pattern unchanged when String.format rejects the
 * arguments.
 */
package com.solrelio.mcs.logger;

import android.util.Log;

/**
 * Logging shared by the whole tree, written to android.util.Log. A message is formatted only when
 * arguments are given, so a plain message may contain '%'.
 */
public final class MCSLogger {

    private static final String DEFAULT_TAG = "MCS";

    public enum ELogType {eDebug, eInfo, eWarning, eError}

    public static final ELogType eDebug = ELogType.eDebug;
    public static final ELogType eInfo = ELogType.eInfo;
    public static final ELogType eWarning = ELogType.eWarning;
    public static final ELogType eError = ELogType.eError;

    private MCSLogger() {
    }

    public static void log(String tag, String msg) {
        write(eDebug, tag, msg, null);
    }

    public static void log(String tag, String fmt, Object... args) {
        log(eDebug, tag, fmt, args);
    }

    /**
     * Java picks this overload over the varargs one when the third argument is a Throwable, so
     * log(TAG, "x %s", e) logs at error and leaves the %s unfilled.
     */
    public static void log(String tag, String msg, Throwable t) {
        write(eError, tag, msg, t);
    }

    public static void log(ELogType type, String msg) {
        write(type, DEFAULT_TAG, msg, null);
    }

    /**
     * A trailing Throwable among the arguments is logged as the exception.
     */
    public static void log(ELogType type, String tag, String fmt, Object... args) {
        Throwable t = null;
        // The Throwable also stays in args, so log(eWarning, TAG, "failed %s", e) puts e's text in
        // the message and its stack trace in the log; String.format ignores surplus arguments.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        write(type, tag, format(fmt, args), t);
    }

    public static void log(ELogType type, String tag, Throwable t, String fmt, Object... args) {
        write(type, tag, format(fmt, args), t);
    }

    public static void printStackTrace(String tag, Throwable t) {
        write(eError, tag, String.valueOf(t), t);
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null || args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }

    private static void write(ELogType type, String tag, String msg, Throwable t) {
        if (msg == null) {
            msg = "null";
        }
        switch (type == null ? eDebug : type) {
            case eError:
                Log.e(tag, msg, t);
                break;
            case eWarning:
                Log.w(tag, msg, t);
                break;
            case eInfo:
                Log.i(tag, msg, t);
                break;
            default:
                Log.d(tag, msg, t);
                break;
        }
    }
}
