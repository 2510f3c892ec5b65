// Stand-in for the host platform (kd.bos): the attachments of bills (per form, bill and attachment panel),
// kept in memory for the run; each attachment is a map with at least "name" and "url".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new HashMap<>();

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }

    /** Copies of the attachments of the bill's panel, in upload order. */
    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> attachment : ATTACHMENTS.getOrDefault(key(formId, pkId, attachKey), new ArrayList<>())) {
            copies.add(new LinkedHashMap<>(attachment));
        }
        return copies;
    }

    /** Adds the attachments to the bill's panel. */
    public static synchronized void upload(String formId, Object pkId, String attachKey,
            List<Map<String, Object>> attachments) {
        List<Map<String, Object>> list = ATTACHMENTS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>());
        for (Map<String, Object> attachment : attachments) {
            list.add(new LinkedHashMap<>(attachment));
        }
    }
}
