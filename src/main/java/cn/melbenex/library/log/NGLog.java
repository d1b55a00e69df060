/*
 * Gives each module a logger whose threshold comes from a shared table that maps module names or
 * prefixes to level names. The loadConfig overloads fill the table from a map or from a
 * "module=level" text file. createNGLog then resolves a module name by exact key, or else by the
 * longest key that is a prefix of it, and returns one of seven shared instances, each fixed to one
 * threshold. Every logging call compares its own level with that threshold, formats the message
 * and tags it with the calling class, method and line. The instance is chosen at creation, so
 * configuration must be loaded before createNGLog is called for it to take effect.
 */
package cn.melbenex.library.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NGLog {
    /**
     * Tag used only for the message the constructor logs.
     */
    private static final String TAG = "NGLog";

    private static final String TRACE_NAME = "TRACE";
    private static final String DEBUG_NAME = "DEBUG";
    private static final String INFO_NAME = "INFO";
    private static final String WARN_NAME = "WARN";
    private static final String ERROR_NAME = "ERROR";
    private static final String FATAL_NAME = "FATAL";
    private static final String NO_LOG_NAME = "NO_LOG";

    /**
     * Levels rise as powers of two, so a plain >= comparison orders them; LEVEL_NO_LOG, at 255, is
     * above every other level, so a logger set to it lets no call through.
     */
    private static final int LEVEL_ALL = 0;
    private static final int LEVEL_TRACE = 1;
    private static final int LEVEL_DEBUG = 1 << 1;
    private static final int LEVEL_INFO = 1 << 2;
    private static final int LEVEL_WARN = 1 << 3;
    private static final int LEVEL_ERROR = 1 << 4;
    private static final int LEVEL_FATAL = 1 << 5;
    private static final int LEVEL_NO_LOG = 0xFF;

    /**
     * Module name or prefix mapped to the raw level name as read from config; every read and write
     * synchronizes on this map itself.
     */
    private static final Map<String, String> moduleLevels = new HashMap<String, String>();

    /**
     * Threshold set once by the constructor; a call logs only when its own level is at least this
     * value.
     */
    private int minLevel;

    /**
     * Logs the new threshold at debug level whatever that threshold is.
     */
    protected NGLog(int level) {
        minLevel = level;
        Log.d(TAG, "new NGLog level=" + level);
    }

    /**
     * LEVEL_ALL and LEVEL_TRACE both give "TRACE"; a value that matches no constant gives the
     * empty string.
     */
    private static String levelToName(int level) {
        String ret = "";

        if (level == LEVEL_ALL) {
            ret = TRACE_NAME;
        } else if (level == LEVEL_TRACE) {
            ret = TRACE_NAME;
        } else if (level == LEVEL_DEBUG) {
            ret = DEBUG_NAME;
        } else if (level == LEVEL_INFO) {
            ret = INFO_NAME;
        } else if (level == LEVEL_WARN) {
            ret = WARN_NAME;
        } else if (level == LEVEL_ERROR) {
            ret = ERROR_NAME;
        } else if (level == LEVEL_FATAL) {
            ret = FATAL_NAME;
        } else if (level == LEVEL_NO_LOG) {
            ret = NO_LOG_NAME;
        }

        return ret;
    }

    /**
     * Matching is case-sensitive, so "debug" gives -1, as does any unknown name; no name maps back
     * to LEVEL_ALL.
     */
    private static int nameToLevel(String name) {
        int ret = -1;
        if (TRACE_NAME.equals(name)) {
            ret = LEVEL_TRACE;
        } else if (DEBUG_NAME.equals(name)) {
            ret = LEVEL_DEBUG;
        } else if (INFO_NAME.equals(name)) {
            ret = LEVEL_INFO;
        } else if (WARN_NAME.equals(name)) {
            ret = LEVEL_WARN;
        } else if (ERROR_NAME.equals(name)) {
            ret = LEVEL_ERROR;
        } else if (FATAL_NAME.equals(name)) {
            ret = LEVEL_FATAL;
        } else if (NO_LOG_NAME.equals(name)) {
            ret = LEVEL_NO_LOG;
        }

        return ret;
    }

    // 创建/获取一个NGLog对象
    public static NGLog createNGLog(String module_name) {
        // A null or empty result means no key matched, and the method then returns the NO_LOG
        // instance.
        String level = findLongestPrefixLevel(module_name);

        NGLog ret = NO_LOG.logger;
        if (!TextUtils.isEmpty(level)) {
            // Upper-casing lets config values such as "debug" or "Warn" match; any other name,
            // including "NO_LOG", reaches the final else and also gives NO_LOG.
            level = level.toUpperCase();

            if (level.equals(TRACE_NAME)) {
                ret = TRACE_LOG.logger;
            } else if (level.equals(DEBUG_NAME)) {
                ret = DEBUG_LOG.logger;
            } else if (level.equals(INFO_NAME)) {
                ret = INFO_LOG.logger;
            } else if (level.equals(WARN_NAME)) {
                ret = WARN_LOG.logger;
            } else if (level.equals(ERROR_NAME)) {
                ret = ERROR_LOG.logger;
            } else if (level.equals(FATAL_NAME)) {
                ret = FATAL_LOG.logger;
            } else {
                ret = NO_LOG.logger;
            }
        }

        return ret;
    }

    /**
     * Resolves the module the same way as createNGLog and returns true for "DEBUG" or "TRACE" in
     * any letter case, without picking a logger.
     */
    public static boolean isDebug(String module_name) {
        String level = findLongestPrefixLevel(module_name);
        return DEBUG_NAME.equalsIgnoreCase(level) || TRACE_NAME.equalsIgnoreCase(level);
    }

    /**
     * Uses the same exact-then-prefix lookup as findLongestPrefixLevel but stops at the first
     * matching key in HashMap iteration order, which is unspecified. With keys "com" and "com.a",
     * the module "com.a.b" may get either key's level.
     */
    private static String findLevelByPrefix(String module_name) {
        String level = "";
        synchronized (moduleLevels) {
            level = moduleLevels.get(module_name);

            if (TextUtils.isEmpty(level)) {
                for (Map.Entry<String, String> entry : moduleLevels
                        .entrySet()) {
                    String path = entry.getKey();

                    if (module_name.startsWith(path)) {
                        level = entry.getValue();
                        break;
                    }
                }
            }
        }
        return level;
    }

    /**
     * Returns null when the table holds nothing to match. Example: with keys "com" and "com.a",
     * the module "com.a.b" has no exact entry, both keys are prefixes, and "com.a" wins because
     * its length 5 beats 3. Two different keys can never tie, since prefixes of one string that
     * have equal length are the same string.
     */
    private static String findLongestPrefixLevel(String module_name) {
        String longestPath = "";
        String level = "";

        synchronized (moduleLevels) {
            level = moduleLevels.get(module_name);

            // 如果精确匹配失败, 则模糊匹配
            if (TextUtils.isEmpty(level)) {
                for (Map.Entry<String, String> entry : moduleLevels
                        .entrySet()) {
                    String path = entry.getKey();

                    if (module_name.startsWith(path)) {
                        if (path.length() > longestPath.length()) {
                            longestPath = path;
                            level = entry.getValue();
                        }
                    }
                }
            }
        }

        return level;
    }

    /**
     * Keys and values are trimmed, and entries left empty are skipped. Existing keys are
     * overwritten and the table is never cleared, so repeated calls add up. Returns true for any
     * non-empty map, even if every entry was skipped. Keys and values must be non-null, because
     * trim is called before the emptiness check.
     */
    public static boolean loadConfig(Map<String, String> config) {
        if (config == null || config.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, String> entry : config.entrySet()) {
            String key = entry.getKey().trim();
            String value = entry.getValue().trim();

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                synchronized (moduleLevels) {
                    moduleLevels.put(key, value);
                }
            }
        }

        return true;
    }

    /**
     * Returns false at once when the name is empty or does not name an existing regular file.
     */
    public static boolean loadConfig(String filename) {
        boolean ret = false;
        if (!TextUtils.isEmpty(filename)) {
            File configFile = new File(filename);
            if (!configFile.exists() || !configFile.isFile()) {
                return ret;
            }
        } else {
            return ret;
        }

        BufferedReader buffer = null;
        try {
            buffer = new BufferedReader(new FileReader(filename));

            String line = "";
            while ((line = buffer.readLine()) != null) {
                line = line.trim();

                // A line counts as a comment only after trimming, so spaces before '#' are
                // allowed.
                if (line.startsWith("#"))
                    continue;

                // The split is at the first '=', so "a=b=c" stores module "a" with level "b=c";
                // lines without '=' are ignored.
                int index = line.indexOf('=');
                if (index != -1) {
                    String module = line.substring(0, index).trim();
                    String level = line.substring(index + 1).trim();
                    if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(level)) {
                        synchronized (moduleLevels) {
                            moduleLevels.put(module, level);
                        }
                    }
                }
            }

            // True only when the whole file has been read; if reading throws partway, the lines
            // already stored stay in the table and false is returned.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when reading fails.
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Example: an INFO logger has threshold 4, so d (level 2) is dropped while w (level 8) passes.
     */
    private boolean isLoggable(int level) {
        return level >= minLevel;
    }

    public void d(String strFormat, Object... args) {
        if (isLoggable(LEVEL_DEBUG)) {
            String msg = formatMessage(strFormat, args);
            Log.d(getCallerTag(), msg);
        }
    }

    public void i(String strFormat, Object... args) {
        if (isLoggable(LEVEL_INFO)) {
            String msg = formatMessage(strFormat, args);
            Log.i(getCallerTag(), msg);
        }
    }

    public void w(String strFormat, Object... args) {
        if (isLoggable(LEVEL_WARN)) {
            String msg = formatMessage(strFormat, args);
            Log.w(getCallerTag(), msg);
        }
    }

    /**
     * Log.w prints the throwable's stack trace after the fixed text "Throwable:".
     */
    public void w(Throwable e) {
        if (isLoggable(LEVEL_WARN)) {
            Log.w(getCallerTag(), "Throwable:", e);
        }
    }

    public void e(String strFormat, Object... args) {
        if (isLoggable(LEVEL_ERROR)) {
            String msg = formatMessage(strFormat, args);
            Log.e(getCallerTag(), msg);
        }
    }

    public void e(Throwable e) {
        if (isLoggable(LEVEL_ERROR)) {
            Log.e(getCallerTag(), "Throwable:", e);
        }
    }

    /**
     * v and t both log at trace level through Log.v, so only TRACE loggers emit them.
     */
    public void v(String msg, Object... args) {
        if (isLoggable(LEVEL_TRACE)) {
            String logmessage = formatMessage(msg, args);
            Log.v(getCallerTag(), logmessage);
        }
    }

    public void t(String msg, Object... args) {
        if (isLoggable(LEVEL_TRACE)) {
            Log.v(getCallerTag(), formatMessage(msg, args));
        }
    }

    /**
     * Fatal messages go out through Log.e, and every logger except NO_LOG emits them.
     */
    public void f(String msg, Object... args) {
        if (isLoggable(LEVEL_FATAL)) {
            String logmessage = formatMessage(msg, args);
            Log.e(getCallerTag(), logmessage);
        }
    }

    /**
     * A null format gives "". With no arguments the format is returned unchanged, so a literal "%"
     * prints as is. If String.format throws, as for "%d" given "x", the stack trace is printed and
     * the raw format string is logged instead.
     */
    private String formatMessage(String strFormat, Object... args) {
        String msg = "";
        if (null == strFormat) {
            msg = "";
        } else {
            if (null != args && args.length > 0) {
                try {
                    msg = String.format(strFormat, args);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = strFormat;
                }
            } else {
                msg = strFormat;
            }
        }
        return msg;
    }

    /**
     * True for the TRACE and DEBUG instances, whose thresholds are 1 and 2.
     */
    public boolean isDebug() {
        return (minLevel <= LEVEL_DEBUG);
    }

    // Tag built from the frame of the code that called the public log method
    private String getCallerTag() {
        int offset = 4;

        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        StackTraceElement caller = traceElements[offset];
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName
                .substring(callerClazzName.lastIndexOf('.') + 1);
        return callerClazzName + "." + caller.getMethodName() + "#"
                + caller.getLineNumber();
    }

    /**
     * Gated at debug level but written with Log.v. The tag is the full class name of frame 4, and
     * the text lists every frame from index 4 on, each on its own "at" line.
     */
    public void trace(String tag) {
        if (isLoggable(LEVEL_DEBUG)) {
            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
            StackTraceElement[] elements = map.get(Thread.currentThread());
            // The lookup gives null when the map holds no entry for the current thread, and then
            // nothing is logged.
            if (elements != null) {
                String tagName = elements[4].getClassName();
                StringBuilder traceStr = new StringBuilder();
                traceStr.append("#StackTrace of : ").append(tag).append('\n');
                int index = 0;
                for (StackTraceElement x : elements) {
                    if (index >= 4) {
                        traceStr.append("at ").append(x.toString())
                                .append('\n');
                    }
                    index++;
                }
                Log.v(tagName, traceStr.toString());
            }
        }
    }

    /**
     * Unlike trace, this ignores the threshold, and it returns "" when the map has no entry for
     * the current thread.
     */
    public String dumpCurrentTrace() {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        StackTraceElement[] elements = map.get(Thread.currentThread());
        String traceStr = "";
        if (elements != null) {
            StringBuilder s = new StringBuilder();
            int index = 0;
            for (StackTraceElement x : elements) {
                if (index >= 4) {
                    s.append("at ").append(x.toString()).append('\n');
                }
                index++;
            }
            traceStr = s.toString();
        }
        return traceStr;
    }

    /**
     * The JVM initializes each holder class on its first access, so an instance is built only when
     * createNGLog first returns it, and only once even across threads.
     */
    private static class FATAL_LOG {
        static final NGLog logger = new NGLog(LEVEL_FATAL);
    }

    private static class ERROR_LOG {
        static final NGLog logger = new NGLog(LEVEL_ERROR);
    }

    private static class WARN_LOG {
        static final NGLog logger = new NGLog(LEVEL_WARN);
    }

    private static class INFO_LOG {
        static final NGLog logger = new NGLog(LEVEL_INFO);
    }

    private static class DEBUG_LOG {
        static final NGLog logger = new NGLog(LEVEL_DEBUG);
    }

    private static class TRACE_LOG {
        static final NGLog logger = new NGLog(LEVEL_TRACE);
    }

    private static class NO_LOG {
        static final NGLog logger = new NGLog(LEVEL_NO_LOG);
    }
}
