// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "audit" and "unaudit" operations of the liquidation
// bill (ap_liquidation). Auditing settles each liquidation row against the payable row it came from (sourcebillid,
// sourceentryid) by the AP app's settle service of the relation liqsettle (kd.fi.ap.mservice.SettleServiceFactory):
// the payables' open amounts are lowered by the rows' amounts and a settle record is kept. A row that finds no open
// payable row to settle refuses the audit. Unauditing undoes the liquidation's liqsettle records.
package kd.fi.arapcommon.opplugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SettleEngine;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class LiquidationAuditOp extends AbstractOperationServicePlugIn {

    private static final String RELATION = "liqsettle";

    private static AbstractSettleTemplate service() {
        try {
            return (AbstractSettleTemplate) Class.forName("kd.fi.ap.mservice.SettleServiceFactory")
                    .getMethod("getService", String.class).invoke(null, RELATION);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("No settle service for " + RELATION, ex);
        }
    }

    /** Unaudit: the records are undone before the bills are saved, which then keep the amounts given back. */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!e.getOperationKey().endsWith("unaudit")) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            service().unSettle(SettleEngine.loadRecords(new QFilter("settlerelation", "=", RELATION),
                    new QFilter("entry.e_billentity", "=", "ap_liquidation"),
                    new QFilter("entry.billid", "=", bill.getPkValue())), false);
        }
        AbsAutoSettleService.refresh(e.getDataEntities());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (e.getOperationKey().endsWith("unaudit")) {
            return;
        }
        AbstractSettleTemplate service = service();
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject liq = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_liquidation");
            Set<Long> ids = new HashSet<>();
            for (DynamicObject row : liq.getDynamicObjectCollection("entryentity")) {
                ids.add(row.getLong("sourcebillid"));
            }
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setLiquidateSettle(true);
            scheme.setSettleDate(liq.getDate("liquidationdate"));
            List<BillSettleVO> mains = FinApBillHandleHelper.getMainListVO(
                    FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", ids)}), scheme);
            for (BillSettleVO asst : SettleEngine.toVOs(new DynamicObject[]{liq}, scheme)) {
                // the row clears its own payable row, whatever party the liquidation's header names
                asst.setAsstActId(0L);
                for (BillSettleVO main : mains) {
                    if (main.getEntryId() == asst.getEntry().getLong("sourceentryid")) {
                        service.settleByVO(Collections.singletonList(main), Collections.singletonList(asst), scheme,
                                SettleTypeEnum.AUTO.getValue());
                    }
                }
                if (asst.getUnSettleAmt().signum() != 0) {
                    throw new KDBizException(String.format("%s: row %d finds no open payable row to settle.",
                            liq.getString("billno"), asst.getEntry().getInt("seq")));
                }
            }
        }
    }
}
