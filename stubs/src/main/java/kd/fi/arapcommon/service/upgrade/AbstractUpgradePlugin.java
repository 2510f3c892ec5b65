// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a data upgrade run after the version's SQL: the ids of
// the bills of the business object (table t_<entity>) are read from the database and handed in batches to the
// upgrade handle named in the parameters.
package kd.fi.arapcommon.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.vo.BatchUpdateParam;

public abstract class AbstractUpgradePlugin implements IUpgradeService {

    protected static final int BATCH = 1000;

    protected abstract BatchUpdateParam getPluginParamVO();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        BatchUpdateParam param = getPluginParamVO();
        try {
            AbstractUpgradeHandle handle = TypesContainer.createInstance(param.getPlugin());
            String dateField = handle.getDateFieldName();
            List<Long> ids = new ArrayList<>();
            String sql = "select fid from t_" + param.getBizObj() + (dateField == null ? "" : " order by " + dateField);
            try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRouteConst.AP, sql)) {
                for (Row row : ds) {
                    ids.add(row.getLong("fid"));
                }
            }
            for (int i = 0; i < ids.size(); i += BATCH) {
                handle.handle(new ArrayList<>(ids.subList(i, Math.min(ids.size(), i + BATCH))));
            }
            result.setSuccess(true);
            result.setLog(param.getBizObj() + ": " + ids.size() + " bills upgraded by " + param.getPlugin());
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setEl(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
