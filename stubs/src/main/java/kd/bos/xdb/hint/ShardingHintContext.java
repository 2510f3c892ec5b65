// Stand-in for the host platform (kd.bos): routes statements to a table's shard; the one H2 database
// here has no shards, so the hint only marks the scope.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public String getTable() {
        return table;
    }

    public HintCondition[] getConditions() {
        return conditions;
    }

    @Override
    public void close() {
    }
}
