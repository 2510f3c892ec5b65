// Stand-in for the host platform (kd.bos): entry point of the data set engine (in memory here).
package kd.bos.algo;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public String getKey() {
        return key;
    }
}
