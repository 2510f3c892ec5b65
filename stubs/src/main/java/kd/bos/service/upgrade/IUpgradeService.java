// Stand-in for the host platform (kd.bos): an upgrade step; the host calls it after running the version's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
