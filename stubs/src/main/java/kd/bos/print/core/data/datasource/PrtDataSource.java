// Stand-in for the host platform (kd.bos): the data source of a print template (its name).
package kd.bos.print.core.data.datasource;

public class PrtDataSource {

    private final String dsName;

    public PrtDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
