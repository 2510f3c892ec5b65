// Stand-in for the shared AR/AP library (kd.fi.arapcommon): text of an exception with its stack trace, for logs.
package kd.fi.arapcommon.service.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class SettleLogHelper {

    private SettleLogHelper() {
    }

    public static String getStackTraceMessage(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
