// Stand-in for the shared AR/AP library (kd.fi.arapcommon): formats an instant in the local time zone.
package kd.fi.arapcommon.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class InstantUtils {

    public static String getInstantString(Instant instant, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
