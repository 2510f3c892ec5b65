// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one initial balance row: its key and its amounts (the app's own amount pair).
package kd.fi.arapcommon.init.info;

public class InitEntryInfo {

    private final MergeKey mergeKey;
    private final Object amtPair;

    public InitEntryInfo(MergeKey mergeKey, Object amtPair) {
        this.mergeKey = mergeKey;
        this.amtPair = amtPair;
    }

    public MergeKey getMergeKey() {
        return mergeKey;
    }

    public Object getAmtPair() {
        return amtPair;
    }
}
