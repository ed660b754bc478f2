/*
 * Wraps android.util.Log so each message gets a "[SPCK-tag]" tag and a prefix naming the calling
 * class, method and line, with one static switch that silences output. Each level (info, warn,
 * debug and error) has three forms: a plain message, a String.format pattern with arguments, and a
 * message plus a Throwable whose stack trace is appended. Each form captures the caller's frame by
 * creating a Throwable, then passes the text through tagTag and logStringFormat before handing it
 * to the platform logger.
 */
package com.garsadex.ssl.vpn.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志输出封装类
 */
public final class Log {
    private static final String TAG = "SPCK";

    /**
     * Every method here reads this flag, including forEvent; while it is false they return 0 or do
     * nothing, without formatting.
     */
    private static boolean sLogEnabled = true;

    public static void disable() {
        sLogEnabled = false;
    }

    public static void enable() {
        sLogEnabled = true;
    }

    /**
     * INFO级别显示
     */
    public static int info(String tag, String msg) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            // Frame 0 of this new Throwable is info itself and frame 1 is its caller, so the
            // printed location is where info was called from. Calling through another wrapper
            // would report that wrapper instead.
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            // This returns whatever android.util.Log.i returns; the disabled branch returns 0.
            return android.util.Log.i(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * INFO级别显示
     */
    public static int info(String tag, String format, Object... args) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            // Formatting happens only in the enabled branch, so disabled logging skips the
            // String.format cost. A pattern that does not match its arguments throws here.
            String msg = String.format(format, args);
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            return android.util.Log.i(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * INFO级别显示
     */
    public static int info(String tag, String msg, Throwable ex) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            StringWriter sw = new StringWriter();
            // ex must not be null. Its stack trace is printed into the StringWriter and appended
            // straight after msg with no separator.
            ex.printStackTrace(new PrintWriter(sw));
            String inmsg = msg + sw.toString();
            Throwable t = new Throwable();
            msg = logStringFormat(tag, inmsg, t.getStackTrace()[1]);
            return android.util.Log.i(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * WARN级别显示
     */
    public static int warn(String tag, String msg) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            return android.util.Log.w(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * WARN级别显示
     */
    public static int warn(String tag, String format, Object... args) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            String msg = String.format(format, args);
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            return android.util.Log.w(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * WARN级别显示
     */
    public static int warn(String tag, String msg, Throwable tr) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            msg = msg + sw.toString();
            Throwable t = new Throwable();
            msg = logStringFormat(tag, msg, t.getStackTrace()[1]);
            return android.util.Log.w(tag, msg);
        } else {
            return 0;
        }
    }


    /**
     * debug级别显示
     */
    public static int debug(String tag, String msg) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            return android.util.Log.d(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * debug级别显示
     */
    public static int debug(String tag, String format, Object... args) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            String msg = String.format(format, args);
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            return android.util.Log.d(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * debug级别显示
     */
    public static int debug(String tag, String msg, Throwable tr) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            String inmsg = msg + sw.toString();
            Throwable t = new Throwable();
            msg = logStringFormat(tag, inmsg, t.getStackTrace()[1]);
            return android.util.Log.d(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * error级别显示
     */
    public static int error(String tag, String msg) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            return android.util.Log.e(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * error级别显示
     */
    public static int error(String tag, String format, Object... args) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            String msg = String.format(format, args);
            Throwable tr = new Throwable();
            msg = logStringFormat(tag, msg, tr.getStackTrace()[1]);
            return android.util.Log.e(tag, msg);
        } else {
            return 0;
        }
    }

    /**
     * error级别显示
     */
    public static int error(String tag, String msg, Throwable tr) {
        if (sLogEnabled) {
            tag = tagTag(tag);
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            String inmsg = msg + sw.toString();
            Throwable t = new Throwable();
            msg = logStringFormat(tag, inmsg, t.getStackTrace()[1]);
            return android.util.Log.e(tag, msg);
        } else {
            return 0;
        }
    }

    private static String tagTag(String tag) {
        // For the tag "Net" this gives "[SPCK-Net]".
        return String.format("[%s-%s]", TAG, tag);
    }

    private static String logStringFormat(String tag, String msg,
                                          StackTraceElement stack) {
        String className = stack.getClassName();
        // This keeps only the simple class name. In "com.x.Foo" the last dot is at index 5, so the
        // substring starts at 6 and gives "Foo". A name with no dot gives -1 + 1 = 0 and stays
        // whole, and a nested class keeps its "$" part.
        className = className.substring(className.lastIndexOf('.') + 1);
        msg = String.format("[%s:%s:%d] %s\r\n", className, stack.getMethodName(),
                stack.getLineNumber(), msg);

        return msg;
    }

    /**
     * Unlike the other methods, this uses the fixed tag "Event" without tagTag or a caller
     * location, and logs only at info level. For example, 3 and "up" give "[emmerror3] up".
     */
    public static void forEvent(int emmerror, String msg) {
        if (sLogEnabled) {
            String  tag = "Event";
            msg = "[emmerror" + emmerror + "] " + msg;
            android.util.Log.i(tag, msg);
        }
    }
}
