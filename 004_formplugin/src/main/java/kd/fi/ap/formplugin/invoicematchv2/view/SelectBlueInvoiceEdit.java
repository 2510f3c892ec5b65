/*
 * Lets the user pick one blue invoice, either a whole invoice or a single invoice line, and hands
 * that choice back to the calling form. The caller passes the ids and an "istotalmatch" flag as
 * custom parameters. When new data is created, the matching invoice rows are queried and written
 * into the "entry" grid. Columns are then shown or hidden to fit the mode. Both steps derive their
 * column list from the same match field mapping, and keep only keys that have a "_s" field on the
 * entry. Confirming with "btnok" returns the first selected row and closes the form.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;

public class SelectBlueInvoiceEdit extends AbstractFormPlugin{


    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addClickListeners("btn_cancel", "btnok");
    }

    /**
     * Runs before binding, so the grid is already filled by the time afterBindData sets column
     * visibility. In whole-invoice mode the ids are invoice header ids. Otherwise they are invoice
     * line ids. With no ids the grid stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        Boolean isTotalMatch = (Boolean)customParams.get("istotalmatch");
        List<Long> ids;
        if(isTotalMatch){
            ids = (List<Long>)customParams.get("invoiceids");
        }else{
            ids = (List<Long>)customParams.get("invoiceentryids");
        }
        if(ids == null){
            return;
        }
        // The ids go into a set, so duplicates passed in by the caller become a single filter
        // value.
        fillGridData(new HashSet<>(ids), isTotalMatch);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        Boolean isTotalMatch = (Boolean)customParams.get("istotalmatch");
        ctrlEntryVisible(isTotalMatch);
    }

    /**
     * Only "btnok" is acted on here. Any other registered key falls through without effect.
     */
    @Override
    public void click(EventObject evt)
    {
        Control c = (Control)evt.getSource();
        String clickKey = c.getKey().toLowerCase();
        if("btnok".equals(clickKey))
        {
            returnDataToParent();
        }
    }

    /**
     * Shows only the grid columns that fillGridData can populate for this mode, then force-hides a
     * fixed set of mode-specific columns.
     */
    private void ctrlEntryVisible(boolean isTotalMatch)
    {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        //获取需要赋值的字段
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        List<String> needSetAndShowInvoiceKeys = loadNeedShowInvoiceKey(matchFieldMapping, isTotalMatch);//需要显示和设置是精确匹配字段

        //判断单据上是否有同名的字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("entry")).getFields();
        // Drops mapping keys that have no "<key>_s" field on the entry entity, so setVisible is
        // never given a field that does not exist.
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next + "_s") == null);
        //所有需要显示的字段_s后缀
        for(int i = 0; i < needSetAndShowInvoiceKeys.size(); i++){
            needSetAndShowInvoiceKeys.set(i, needSetAndShowInvoiceKeys.get(i) + "_s");
        }
        // Hiding every entry field first and then showing the kept keys means any field outside
        // the mapping stays hidden. The fixed lists below run last, so they win over the
        // mapping-driven show.
        view.setVisible(Boolean.FALSE, metadataFields.keySet().toArray(new String[0]));
        view.setVisible(Boolean.TRUE, needSetAndShowInvoiceKeys.toArray(new String[0]));

        if(isTotalMatch){
            view.setVisible(Boolean.FALSE, new String[]{
                "material_s",
                "materialversion_s",
                "spectype_s",
                "measureunit_s",
                "baseunit_s",
                "invname_s",
                "quantity_s",
                "baseqty_s",
                "buyername_s",
                "seq_s",
                "e_amount_s",
                "e_tax_s",
                "e_pricetaxtotal_s"});
            view.setVisible(Boolean.FALSE, new String[]{"materialname_s"});
        }else{
            view.setVisible(Boolean.FALSE, new String[]{"amount_s", "tax_s", "pricetaxtotal_s"});
        }
    }

    /**
     * Loads the invoices named by ids and rebuilds the whole "entry" grid from them, one grid row
     * per query row.
     */
    private void fillGridData(Set<Long> ids, boolean isTotalMatch){
        IDataModel model = getModel();

        //获取需要赋值的字段
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");

        //查询需要的发票上需要的字段
        Set<String> invoiceFields = new HashSet<>(8);
        invoiceFields.add("id");
        invoiceFields.add("entry.id as entryid");
        invoiceFields.add("entry.seq as entryseq");
        // The mapping's source columns are added to the fixed id, line id and line sequence, so
        // each query row carries every value a grid column may need.
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());//所有需要搜索的维度、即必有值

        //查询条件
        String idField = isTotalMatch? "id": "entry.id";
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice", String.join(",", invoiceFields),
                new QFilter[]{new QFilter(idField, "in", ids)});
        if(invoiceEntryDatas == null || invoiceEntryDatas.size() == 0){
            return;
        }
        //去重获取发票主键
        if(isTotalMatch){
            Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
            Set<Long> entryIdSet = new HashSet<>(8);
            while (iterator.hasNext()){
                DynamicObject next = iterator.next();
                Long entryId = next.getLong("id");
                if(!entryIdSet.add(entryId)){
                    iterator.remove();
                }
            }
        }

        //直接使用_s后缀的curColumn的字段
        List<String> needSetAndShowInvoiceKeys = loadNeedShowInvoiceKey(matchFieldMapping, isTotalMatch);//需要显示和设置是精确匹配字段
        //判断单据上是否有同名的字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("entry")).getFields();
        // This filter must match the one in ctrlEntryVisible, so that the columns filled here are
        // the same as the columns shown there.
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next + "_s") == null);

        TableValueSetter vs = new TableValueSetter();
        // count is the grid row index for each query row. It advances even when no value was set
        // for that row, so row positions follow the query order.
        int count = 0;
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        for(DynamicObject invoiceEntryData : invoiceEntryDatas){
            for(String needSetAndShowInvoiceKey : needSetAndShowInvoiceKeys){
                if("id".equals(needSetAndShowInvoiceKey)){
                    vs.set(needSetAndShowInvoiceKey + "_s", invoiceEntryData.get("id"), count);
                    continue;
                }else if("entryid".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey + "_s", invoiceEntryData.get("entryid"), count);
                    continue;
                }else if("seq".equals(needSetAndShowInvoiceKey)){
                    vs.set(needSetAndShowInvoiceKey + "_s", invoiceEntryData.get("entryseq"), count);
                    continue;
                }
                // Each remaining key is mapped back to its invoice source column through its "_i"
                // target column. For example, key "price" looks up "price_i" and writes that
                // mapping's source column value into "price_s". Keys without a mapping leave their
                // cell empty.
                FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(needSetAndShowInvoiceKey + "_i");
                if(ObjectUtils.isEmpty(fieldColumnMapping)){
                    continue;
                }
                String sourceColumn = fieldColumnMapping.getSourceColumn();
                vs.set(needSetAndShowInvoiceKey + "_s", invoiceEntryData.get(sourceColumn), count);
            }
            count++;
        }

        // Old rows are cleared first, so refilling replaces the grid instead of appending to it.
        model.deleteEntryData("entry");

        // The rows are created between beginInit and endInit, and the grid is then refreshed with
        // updateView so the client shows the new rows.
        model.beginInit();
        ((AbstractFormDataModel) model).batchCreateNewEntryRow("entry", vs);
        model.endInit();
        this.getView().updateView("entry");
    }

    /**
     * Reads the first selected grid row and returns its bill number. It also returns the invoice
     * id in whole-invoice mode, or the line sequence and line id in line mode. With no selection
     * it shows a tip and keeps the form open.
     */
    private void returnDataToParent()
    {
        IDataModel model = getModel();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        Boolean isTotalMatch = (Boolean)customParams.get("istotalmatch");
        EntryGrid entryGrid = (EntryGrid)getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length == 0){
            getView().showTipNotification(ResManager.loadKDString("请选择单条数据。", "SelectBlueInvoiceEdit_01", "fi-ap-formplugin"));
            return;
        }

        int row = selectRows[0];
        String billno = (String)model.getValue("billno_s", row);
        Map<String, Object> result = new HashMap<>(3);
        result.put("billno", billno);
        if(isTotalMatch) {
            long invoiceId = (Long)model.getValue("id_s", row);
            result.put("id", invoiceId);
        }else{
            String seq = (String)model.getValue("seq_s", row);
            Long entryId = (Long)model.getValue("entryid_s", row);
            result.put("seq", seq);
            result.put("entryId", entryId);
        }

        this.getView().returnDataToParent(result);
        this.getView().close();
    }


    /**
     * Builds the key list shared by fill and visibility: "id", then "entryid" and "seq" only in
     * line mode, then one key per source mapping.
     */
    private List<String> loadNeedShowInvoiceKey(MatchFieldMapping matchFieldMapping, boolean isTotalMatch){
        List<String> needSetAndShowInvoiceKeys = new ArrayList<>(8);
        needSetAndShowInvoiceKeys.add("id");//发票的id
        if(!isTotalMatch){
            needSetAndShowInvoiceKeys.add("entryid");//发票分录id
            needSetAndShowInvoiceKeys.add("seq");//发票分录序列号
        }
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        // 目标字段去掉两位后缀
        srcColumnMapping.forEach(
            (srcKey, mapping) -> needSetAndShowInvoiceKeys.add( mapping.getSimpleTargetColumn().substring(0, mapping.getSimpleTargetColumn().length() - 2))
        );
        return needSetAndShowInvoiceKeys;
    }

}
