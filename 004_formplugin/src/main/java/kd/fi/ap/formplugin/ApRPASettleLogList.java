/*
 * Supplies the list form of the payable RPA settlement log with its caption texts, its entity ids
 * and its panel click handling. When new data is created, six model fields get localized caption
 * texts. rpaSttleEntityMap hands the base class the entity ids it works with. A click on a
 * statistics panel opens the ap_settlerecord list with a set of settlement relation codes, and the
 * refresh label re-runs the refresh operation.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.fi.arapcommon.form.BaseRPASettleLogList;

public class ApRPASettleLogList extends BaseRPASettleLogList {

    /**
     * Each text is looked up by its resource id in the fi-ap-formplugin project, with the Chinese
     * literal as the default. Note that fields named like amounts here receive both count and
     * amount captions.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // 设置各统计面板的标题文本
        getModel().setValue("accounted_amount",
                ResManager.loadKDString("财务应付单结算笔数", "ApRPASettleLogList_0", "fi-ap-formplugin"));
        getModel().setValue("noaccounted_amount",
                ResManager.loadKDString("财务应付单结算金额", "ApRPASettleLogList_1", "fi-ap-formplugin"));
        getModel().setValue("all_amount", ResManager.loadKDString("付款处理结算笔数", "ApRPASettleLogList_2", "fi-ap-formplugin"));
        getModel().setValue("all_amount1",
                ResManager.loadKDString("付款处理结算金额", "ApRPASettleLogList_3", "fi-ap-formplugin"));
        getModel().setValue("all_amount2", ResManager.loadKDString("结算记录数", "ApRPASettleLogList_4", "fi-ap-formplugin"));
        getModel().setValue("all_amount3", ResManager.loadKDString("主方结算金额", "ApRPASettleLogList_5", "fi-ap-formplugin"));
    }

    /**
     * The base class reads the entity ids by these role keys. A capacity of 8 holds the five
     * entries without a resize, because the threshold is 8 × 0.75 = 6.
     */
    @Override
    protected Map<String, String> rpaSttleEntityMap() {
        Map<String, String> rpaSettleMap = new HashMap<>(8);
        rpaSettleMap.put("rpaSttleLogEntity", "ap_rpa_settlelog");
        rpaSettleMap.put("finBillEntity", "ap_finapbill");
        rpaSettleMap.put("casBillEntity", "cas_paybill");
        rpaSettleMap.put("schemeBillEntity", "ap_rpa_settlescheme");
        rpaSettleMap.put("settleRecord", "ap_settlerecord");
        return rpaSettleMap;
    }

    @Override
    public void click(EventObject evt) {
        // The base click handling runs first, before any panel-specific action.
        super.click(evt);
        // The cast assumes every click source reaching this handler is a Control.
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        // The empty value is kept for settlenum_panel and settleamt_panel, so those two open the
        // settle record list with no relation codes.
        String settleRelations = "";
        switch (key) {
            // 财务应付单结算笔数
            case "finnum_panel":
                // The count and amount panels for finance payables pass the same five relation
                // codes.
                settleRelations = "appaysettle,aparsettle,apself,liqsettle,aprecsettle";
                openSettleRecordList(settleRelations, "ap_settlerecord");
                break;
            // 财务应付单结算金额
            case "finamt_panel":
                settleRelations = "appaysettle,aparsettle,apself,liqsettle,aprecsettle";
                openSettleRecordList(settleRelations, "ap_settlerecord");
                break;
            // 付款处理结算笔数
            case "casnum_panel":
                // The count and amount panels for payment processing share these four relation
                // codes, and appaysettle is also in the finance payables set.
                settleRelations = "appaysettle,payself,payrecsettle,payclearing";
                openSettleRecordList(settleRelations, "ap_settlerecord");
                break;

            // 付款处理结算金额
            case "casamt_panel":
                settleRelations = "appaysettle,payself,payrecsettle,payclearing";
                openSettleRecordList(settleRelations, "ap_settlerecord");
                break;
            // 结算记录数
            case "settlenum_panel":
                openSettleRecordList(settleRelations, "ap_settlerecord");
                break;
            // 主方结算金额
            case "settleamt_panel":
                openSettleRecordList(settleRelations, "ap_settlerecord");
                break;

            // Keys not matched by any case fall through the switch and do nothing beyond the base
            // handling.
            case "font_refresh":
                getView().invokeOperation("refresh");
                break;
        }
    }
}
