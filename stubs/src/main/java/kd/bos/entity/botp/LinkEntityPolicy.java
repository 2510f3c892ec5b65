// Stand-in for the host platform (kd.bos): at which level a convert rule links source and target
// (the source entry, or the header when the key is empty).
package kd.bos.entity.botp;

public class LinkEntityPolicy {

    private final String sourceEntryKey;
    private final String targetEntryKey;

    public LinkEntityPolicy(String sourceEntryKey, String targetEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
        this.targetEntryKey = targetEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }
}
