/*
 * Configures the payable settlement console, a class marked SdkDeprecated, by supplying the
 * payable bill, initial-balance and settle record entity ids to SettleConsoleBasePlugin. It also
 * keeps the captions of the bizdate and asst_bizdate date controls in step with the selected
 * settlement tab. After data binding and on each recognised tab, setBizDateName loads the metadata
 * of the main and counterpart bills. setCaption then copies each bill's own bizdate filter-field
 * caption onto the matching control.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.DateEdit;
import kd.fi.arapcommon.service.settleconsole.SettleConsoleBasePlugin;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ApSettleConsolePlugin extends SettleConsoleBasePlugin {

    @Override
    protected String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    protected String getInitEntityName() {
        return "ap_init";
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // This pair matches the appaysettle tab, so the captions are correct before the user
        // switches tabs.
        setBizDateName("ap_finapbill", "cas_paybill");
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        super.tabSelected(evt);
        String key = evt.getTabKey();

        // A tab key that is not listed leaves the captions from the previous selection unchanged.
        switch (key) {
            // 应付-付款
            case "appaysettle":
                setBizDateName("ap_finapbill", "cas_paybill");
                break;

            // 应付－应收
            case "aparsettle":
                setBizDateName("ap_finapbill", "ar_finarbill");
                break;

            // 付款－收款
            case "payrecsettle":
                setBizDateName("cas_paybill", "cas_recbill");
                break;

            // 收款－付款
            case "aprecsettle":
                setBizDateName("cas_recbill", "cas_paybill");
                break;

            // 应付单－应付单
            case "apself":
                // In the self-settlement tabs both sides use the same bill, so one metadata load
                // sets both captions.
                setBizDateName("ap_finapbill", "ap_finapbill");
                break;

            // 付款单－付款单
            case "payself":
                setBizDateName("cas_paybill", "cas_paybill");
                break;

            // 付款单－清算单
            case "payclearing":
                setBizDateName("cas_paybill", "ap_liquidation");
                break;

        }
    }

    /**
     * 设置bizdate作为字段的提示描述
     *
     * @param mainFormId 主单据标识
     * @param astFormId  对方单据标识
     */
    protected void setBizDateName(String mainFormId, String astFormId) {
        // For example, setBizDateName("ap_finapbill", "ar_finarbill") labels bizdate with the
        // payable bill's caption and asst_bizdate with the receivable bill's caption.
        if (mainFormId.equals(astFormId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            setCaption(entityType, true, true);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            setCaption(entityType, true, false);
            MainEntityType asstEntityType = EntityMetadataCache.getDataEntityType(astFormId);
            setCaption(asstEntityType, false, true);
        }
    }

    protected void setCaption(MainEntityType entityType, boolean isMain, boolean isAsst) {
        // The method scans the entity's filter fields for the full name bizdate. If the entity has
        // no such field, neither control changes.
        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
        for (FilterField field : filterFields) {
            if (!"bizdate".equals(field.getFullFieldName())) {
                continue;
            }
            // The caption is the field's value in the current locale, wrapped in a new
            // LocaleString, so the control shows that one text.
            String mainFiledCaption = field.getCaption().getLocaleValue();
            DateEdit mainEdit = getControl("bizdate");
            if (isMain) {
                mainEdit.setCaption(new LocaleString(mainFiledCaption));
            }
            DateEdit asstEdit = getControl("asst_bizdate");
            if (isAsst) {
                asstEdit.setCaption(new LocaleString(mainFiledCaption));
            }
            // The method stops at the first bizdate match, so each call sets the controls at most
            // once.
            break;
        }
    }

}
