// Stand-in for the host platform (kd.bos): makes loggers; log lines go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            private void write(String level, String message, Throwable t) {
                System.err.println(level + " " + name + " - " + message);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }

            @Override
            public void info(String message) {
                write("INFO", message, null);
            }

            @Override
            public void info(String format, Object... args) {
                String msg = format;
                for (Object a : args) {
                    msg = msg.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
                write("INFO", msg, null);
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message, t);
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), t);
            }

            // In this stub debug lines are always dropped and isDebugEnabled always gives false,
            // whatever is configured, whereas the platform's logger follows its configured level.
            @Override
            public void debug(String message) {
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
