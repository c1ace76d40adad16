// Stands in for the logging facade of the maker's cloud libraries: the libraries log through it,
// and it hands each line to the loggers that the app registered.
package com.cloud.basic.log;

import com.nip.s.LogLevel;

import java.util.concurrent.CopyOnWriteArrayList;

public final class TLog {

    /** Prints one line; the app supplies it. */
    public interface ISimpleLogger {
        void print(LogLevel level, String tag, String message);
    }

    public interface ILogger {
        void log(LogLevel level, String tag, String message, Throwable throwable);
    }

    private static final CopyOnWriteArrayList<ILogger> sLoggers = new CopyOnWriteArrayList<>();

    public static void registerLogger(ILogger logger) {
        sLoggers.addIfAbsent(logger);
    }

    public static void d(String tag, String message) {
        log(LogLevel.DEBUG, tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(LogLevel.WARN, tag, message, throwable);
    }

    private static void log(LogLevel level, String tag, String message, Throwable throwable) {
        for (ILogger logger : sLoggers) {
            logger.log(level, tag, message, throwable);
        }
    }
}
