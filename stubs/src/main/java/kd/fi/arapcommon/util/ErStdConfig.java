// Stand-in for the shared AR/AP library (kd.fi.arapcommon): reads a switch of the invoice-side standard configuration.
package kd.fi.arapcommon.util;

public class ErStdConfig {

    /** The configured value of the key (a JVM system property here), or null when not configured. */
    public static String get(String key) {
        return System.getProperty(key);
    }
}
