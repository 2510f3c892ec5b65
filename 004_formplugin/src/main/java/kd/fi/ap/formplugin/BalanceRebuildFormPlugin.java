/*
 * Checks and rebuilds payable journals and balances for the orgs chosen in a multi-select org
 * field, using the form's date and app values. Three buttons (check journals, rebuild balances,
 * rebuild journals) arrive through click. The repair toolbar item arrives through itemClick. Each
 * button action first calls requireOrgNotNull, which throws a business exception when no org is
 * chosen. checkJournal fills the errorentry grid with check results, and repair walks those rows
 * and acts on each error type. This means repair only has work after a check has filled the grid.
 */
package kd.fi.ap.formplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.journal.CheckJournalService;
import kd.fi.arapcommon.journal.JournalCheckResult;
import kd.fi.arapcommon.journal.JournalRebuildService;
import kd.fi.arapcommon.journal.JournalService;

public class BalanceRebuildFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{
                "checkjournal", "rebuildbalance", "rebuildjournal", "repair"
        });

        // The toolbar needs its own item listener because repair is a toolbar item handled in
        // itemClick, not a button handled in click.
        Toolbar control = (Toolbar) this.getControl("advcontoolbarap");
        control.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("repair".equals(itemKey)) {
            this.repair();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // repair has no case here, so a click event with that key falls to default and does
        // nothing. Repair runs only through itemClick.
        switch (key) {
            case "checkjournal": {
                this.checkJournal();
                break;
            }
            case "rebuildbalance": {
                this.rebuildBalance();
                break;
            }
            case "rebuildjournal": {
                this.rebuildJournal();
                break;
            }
            default:
                break;
        }
    }

    private void repair() {
        // These rows are the ones checkJournal wrote, carrying billtype, billno and errortype per
        // result.
        DynamicObjectCollection errorEntry = this.getModel().getEntryEntity("errorentry");
        JournalService journalService = new JournalService();
        for (DynamicObject errRow : errorEntry) {
            String errType = errRow.getString("errortype");
            String entityKey = errRow.getString("billtype");
            String billno = errRow.getString("billno");
            // For NoJournal, the bills with that number are loaded by entity key and journals are
            // pushed again from them.
            if ("NoJournal".equals(errType)) {
                // 流水丢失，根据单据再推生成流水
                QFilter[] filters = {new QFilter("billno", "=", billno)};
                DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "id", filters);
                journalService.pushAndSaveJournals(bills);
            } else if ("RepetitiveJournals".equals(errType)) {
                // 流水重复，删掉再生成流水
                QFilter[] filters = {new QFilter("billno", "=", billno)};
                DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "id", filters);
                // 删除流水再刷
                journalService.deleteJournals(bills);
                journalService.pushAndSaveJournals(bills);
            } else if ("NoSourceBill".equals(errType)) {
                // 流水无对应单据，直接删除流水
                long journalId = Long.parseLong(billno);
                QFilter[] filters = {new QFilter("id", "=", journalId)};
                DeleteServiceHelper.delete(entityKey, filters);
            }
        }

        // 处理完错误后，清空列表
        this.getModel().deleteEntryData("errorentry");
        this.getView().showSuccessNotification(ResManager.loadKDString("修复成功。", "BalanceRebuildFormPlugin_2", "fi-ap-formplugin", new Object[0]));

    }


    private Long[] getOrgIds() {
        // org is a multi-select base-data field. Each row's fbasedataid holds the org, whose
        // primary key is cast to Long.
        DynamicObjectCollection orgCollection = (DynamicObjectCollection) this.getModel().getValue("org");
        if (orgCollection.isEmpty()) {
            // An empty selection yields a zero-length array, which requireOrgNotNull treats as
            // missing orgs.
            return new Long[]{};
        }
        Long[] orgIds = new Long[orgCollection.size()];
        for (int i = 0; i < orgCollection.size(); i++) {
            Long orgId = (Long) orgCollection.get(i).getDynamicObject("fbasedataid").getPkValue();
            orgIds[i] = orgId;
        }
        return orgIds;
    }

    private void rebuildJournal() {
        this.requireOrgNotNull();
        Date date = (Date) this.getModel().getValue("date");
        String app = (String) this.getModel().getValue("app");
        Long[] orgIds = getOrgIds();
        // One service call covers every chosen org, over the span from the form date to the
        // current time.
        JournalRebuildService journalRebuildService = new JournalRebuildService(Arrays.asList(orgIds), date, new Date());
        journalRebuildService.rebuild(app);
        this.getView().showSuccessNotification(ResManager.loadKDString("流水重建成功。", "BalanceRebuildFormPlugin_3", "fi-ap-formplugin", new Object[0]));

    }

    private void rebuildBalance() {
        this.requireOrgNotNull();
        Date date = (Date) this.getModel().getValue("date");
        String app = (String) this.getModel().getValue("app");
        Long[] orgIds = getOrgIds();

        // Balances are rebuilt one org at a time. An exception for one org stops the later orgs
        // and skips the success tip.
        for (Long org : orgIds) {
            BalanceRebuildService service = new BalanceRebuildService(org, date, app);
            service.rebuild();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("余额重算成功。", "BalanceRebuildFormPlugin_1", "fi-ap-formplugin", new Object[0]));
    }

    private void checkJournal() {
        this.requireOrgNotNull();
        Date date = (Date) this.getModel().getValue("date");
        String app = (String) this.getModel().getValue("app");
        Long[] orgIds = getOrgIds();
        // app is passed both to the constructor and to check.
        CheckJournalService checkService = new CheckJournalService(orgIds, date, new Date(),app);
        List<JournalCheckResult> results = checkService.check(app);
        // 此处最好清空分录
        this.clearEntryValue("errorentry");
        if (results.size() != 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are created in one batch between beginInit and endInit.
            model.beginInit();

            TableValueSetter vs = new TableValueSetter(new String[]{"billtype", "billno", "errortype", "supplement"});

            // Results are added from last to first. For example, results A, B, C appear in the
            // grid as C, B, A.
            for (int i = results.size() - 1; i >= 0; i--) {
                String billType = results.get(i).getBillType();
                String billNo = results.get(i).getBillNo();
                String errorType = results.get(i).getErrorType();
                String supplement = results.get(i).getSupplement();

                vs.addRow(new Object[]{billType, billNo, errorType, supplement});
            }
            model.batchCreateNewEntryRow("errorentry", vs);
            model.endInit();

            // The grid is refreshed on the client once its rows exist in the model.
            this.getView().updateView("errorentry");

        }
        // The completion tip also shows when the check finds no errors.
        this.getView().showSuccessNotification(ResManager.loadKDString("检查流水完成。", "BalanceRebuildFormPlugin_0", "fi-ap-formplugin", new Object[0]));
    }


    private void requireOrgNotNull() {
        // This reads the same org field that getOrgIds reads again in the calling method.
        Long[] orgIds = getOrgIds();
        if (orgIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空。", "BalanceRebuildFormPlugin_4", "fi-ap-formplugin", new Object[0]));
        }
    }

    private void clearEntryValue(String entryEntity) {
        this.getModel().deleteEntryData(entryEntity);
    }
}
