// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the initial setting of an organisation (entity ap_init / ar_init) and the close / reopen of the initial period.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.AbstractOpService;
import kd.fi.arapcommon.util.StdConfig;

public class InitHelper {

    private final Long orgId;
    private final String initEntity;
    private final DynamicObject init;

    public InitHelper(Long orgId, String initEntity) {
        this.orgId = orgId;
        this.initEntity = initEntity;
        this.init = orgId == null ? null : BusinessDataServiceHelper.loadSingle(initEntity,
                "org,standardcurrency,exratetable,startdate,currentdate,isfinishinit,periodtype,startperiod,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** The initial setting row, or null when the organisation has none. */
    public DynamicObject getInit() {
        return init;
    }

    public Long getInitId() {
        return init == null ? null : Long.valueOf(init.getPkValue().toString());
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    /** Refuses an organisation without an initial setting or whose setting lacks start date, currency or rate table. */
    public void checkInit() {
        if (init == null) {
            throw new KDBizException(ResManager.loadKDString("组织没有进行初始化设置，请维护。", "InitHelper_0", "fi-arapcommon"));
        }
        if (getStartDate() == null || getStandardCurrency() == null || getExrateTable() == null) {
            throw new KDBizException(ResManager.loadKDString("组织的初始化设置不完整（启用日期、本位币、汇率表），请维护。", "InitHelper_1", "fi-arapcommon"));
        }
    }

    /**
     * Closes (isClose) or reopens the initial period of the chosen settings: the app's close
     * service (e.g. kd.fi.ap.business.service.impl.InitCloseImpl for ap_init) checks and processes
     * each setting; the view shows the outcome.
     */
    public static void invokeInitializeOp(Set<Long> pks, String initEntity, String progressFormId, String opKey,
                                          boolean isClose, IFormView view, boolean isBackground) {
        String app = initEntity.substring(0, initEntity.indexOf('_'));
        String className = "kd.fi." + app + ".business.service.impl." + (isClose ? "InitCloseImpl" : "InitAntiCloseImpl");
        AbstractOpService service;
        try {
            service = (AbstractOpService) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No initial-period service " + className, e);
        }
        List<String> selector = service.getSelector();
        DynamicObject[] infos = BusinessDataServiceHelper.load(initEntity, String.join(",", selector),
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(pks))});
        List<String> errors = new ArrayList<>();
        for (DynamicObject info : infos) {
            try {
                service.validate(info);
                service.process(info);
            } catch (RuntimeException e) {
                errors.add(e.getMessage());
            }
        }
        if (view == null) {
            return;
        }
        if (!errors.isEmpty()) {
            view.showErrorNotification(String.join("\n", errors));
        } else if (isBackground) {
            view.showSuccessNotification(ResManager.loadKDString("后台执行完成。", "InitHelper_2", "fi-arapcommon"));
        } else {
            view.showSuccessNotification(isClose ? ResManager.loadKDString("结束初始化成功。", "InitHelper_3", "fi-arapcommon")
                    : ResManager.loadKDString("反结束初始化成功。", "InitHelper_4", "fi-arapcommon"));
        }
        view.invokeOperation("refresh");
    }

    /**
     * Counts the opening bills (finance payables and estimated payables with isperiod, and all
     * paid bills) of the organisations. isOver tells whether they exceed the limit for running in
     * the foreground (standard configuration initDataVolumeLimit, default 10000).
     */
    public static Map<String, Object> checkDataVolume(boolean isAr, boolean isClose, List<Long> orgIds) {
        String[] entities = isAr ? new String[]{"ar_finarbill", "ar_busbill", "ar_receivedbill"}
                : new String[]{"ap_finapbill", "ap_busbill", "ap_paidbill"};
        Map<String, Object> result = new HashMap<>();
        long total = 0;
        for (int i = 0; i < entities.length; i++) {
            QFilter filter = new QFilter("org", "in", orgIds);
            if (i < 2) {
                filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            }
            long count = QueryServiceHelper.query(entities[i], "id", new QFilter[]{filter}).size();
            result.put(entities[i], count);
            total += count;
        }
        String limitText = StdConfig.get("initDataVolumeLimit");
        long limit = limitText == null ? 10000L : Long.parseLong(limitText.trim());
        result.put("isOver", total > limit);
        return result;
    }
}
