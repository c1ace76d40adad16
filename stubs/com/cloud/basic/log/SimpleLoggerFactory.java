// Stands in for the logging facade of the maker's cloud libraries: a logger made of a printer,
// that prints a throwable's stack trace after its message.
package com.cloud.basic.log;

import android.util.Log;

public final class SimpleLoggerFactory {

    public static TLog.ILogger createSimpleLogger(final TLog.ISimpleLogger printer) {
        return (level, tag, message, throwable) -> printer.print(level, tag,
                throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
    }
}
