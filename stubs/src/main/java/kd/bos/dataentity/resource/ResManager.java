// Stand-in for the host platform (kd.bos): language resources; gives back the text it is handed,
// with %s-style (String.format) or {0}-style placeholders filled from the arguments when some are given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        if (text.indexOf('%') >= 0) {
            try {
                result = String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                result = text;
            }
        }
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public static String loadKDStringExt(String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }
}
