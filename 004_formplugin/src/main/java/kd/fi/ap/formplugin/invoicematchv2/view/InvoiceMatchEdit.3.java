package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;

public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Opens the match detail list for the current match record.
     */
    private void clickViewDetailBar() {
        // Matching by total opens no detail list.
        if (isTotalMatch()) return;

        long id = getModel().getDataEntity().getLong("id");
        // Runs before the list is shown, so the list opened for this id comes after the detail
        // rows for it are rebuilt.
        deleteAndInsertViewDetail(id);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_invoicematch_detail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The detail list receives this record's id through the "invoicematchid" parameter.
        parameter.setCustomParam("invoicematchid", id);
        this.getView().showForm(parameter);
    }

    /**
     * Rejects matching by total when blue invoices and red invoices without a blue invoice are mixed.
     *
     * @return whether the check passed
     */
    private boolean validateMatchByTotal() {
        IDataModel model = getModel();

        boolean isExistBlue = false;
        boolean isExistRedWithoutBlue = false;
        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        for (DynamicObject invRow : invEntry) {
            BigDecimal priceTaxTotal = invRow.getBigDecimal("pricetaxtotal_i");
            // Rows with a zero amount count as neither blue nor red.
            if(priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
                isExistBlue = true;
            } else if (priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) {
                // A blue invoice entry id of 0 means the red row has no blue invoice.
                long blueId = invRow.getLong("blueinventryid_i");
                if(blueId == 0L) {
                    isExistRedWithoutBlue = true;
                }
            }
            // Checked inside the loop, so it fails at the first row where both kinds have been
            // seen. The tip stays for 8000 ms.
            if(isExistBlue && isExistRedWithoutBlue) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\u7ea2\u7968\u548c\u84dd\u7968\u4e00\u8d77\u5339\u914d\u65f6\uff0c\u82e5\u7ea2\u7968\u662f\u84dd\u7968\u7684\u7ea2\u51b2\u53d1\u7968\uff0c\u8bf7\u9009\u62e9\u7ea2\u7968\u7684\u201c\u5bf9\u5e94\u84dd\u7968\u201d\uff1b\u82e5\u7ea2\u7968\u4e0d\u662f\u84dd\u7968\u7684\u7ea2\u51b2\u53d1\u7968\uff0c\u8bf7\u5220\u9664\u53d1\u7968\u5339\u914d\u8bb0\u5f55\u540e\u5c06\u7ea2\u7968\u548c\u84dd\u7968\u5206\u5f00\u8fdb\u884c\u5339\u914d\u3002",
                        "InvoiceMatchEdit_20", "fi-ap-formplugin"), 8000);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the selected invoice entry rows before matching by detail.
     *
     * @param clickKey
     * @return whether the check passed
     */
    private boolean validateMatchByDetail(String clickKey) {
        IDataModel model = getModel();
        EntryGrid entryGrid = this.getControl("invoice_e");

        int[] selectRows = entryGrid.getSelectRows();
        // At least one invoice row must be selected.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6536\u7968\u5355\u660e\u7ec6\u884c\u3002",
                    "InvoiceMatchEdit_09", "fi-ap-formplugin"));
            return false;
        }

        // purchase rows need a material, other rows an expense item; rows with a blue invoice are not allowed
        for (int selectRowIndex : selectRows) {
            // Any business type other than "PUR", including null, is checked for an expense item.
            String bizType = (String) model.getValue("biztype_i", selectRowIndex);
            if ("PUR".equals(bizType)) {
                String billNo = (String) model.getValue("billno_i", selectRowIndex);
                DynamicObject material = (DynamicObject) this.getModel().getValue("material_i", selectRowIndex);
                if (material == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u6536\u7968\u5355\uff08\u7f16\u53f7\uff1a%1$s\uff09\u660e\u7ec6\u884c\u7684\u7269\u6599\u3002",
                            "InvoiceMatchEdit_07", "fi-ap-formplugin"), billNo));
                    return false;
                }
            } else {
                String billNo = (String) model.getValue("billno_i", selectRowIndex);
                DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem_i", selectRowIndex);
                if (expenseitem == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u6536\u7968\u5355\u201c%1$s\u201d\u660e\u7ec6\u884c\u7684\u8d39\u7528\u9879\u76ee\u3002",
                            "InvoiceMatchEdit_24", "fi-ap-formplugin"), billNo));
                    return false;
                }
            }

            Long blueEntryId = (Long) this.getModel().getValue("blueinventryid_i", selectRowIndex);
            // Both null and 0 mean no blue invoice is chosen.
            if (blueEntryId != null && blueEntryId != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6536\u7968\u5355\u660e\u7ec6\u884c\u5df2\u9009\u62e9\u201c\u5bf9\u5e94\u84dd\u7968\u201d\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\u3002",
                        "InvoiceMatchEdit_08", "fi-ap-formplugin"));
                return false;
            }
        }

        // blue invoice entry ids that some red row refers to
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");
        // Built from every invoice row, not only the selected ones, because the red row that
        // refers to a selected blue row may itself be unselected.
        Map<Long, Boolean> blueEntryIdToRed = new HashMap<>(8);
        for (DynamicObject invRow : invEntries) {
            long blueEntryId = invRow.getLong("blueinventryid_i");
            if (blueEntryId != 0L) {
                blueEntryIdToRed.putIfAbsent(blueEntryId, true);
            }
        }
        // 1: blue referenced by a red row, 0: blue not referenced, -1: red without blue; all selected rows must share one kind
        Set<Integer> amtSignSet = new HashSet<>(1);
        String message = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u591a\u9009\u6536\u7968\u5355\u5206\u5f55\u65f6\uff0c\u6536\u7968\u5355\u5206\u5f55\u5e94\u6ee1\u8db3\u4ee5\u4e0b\u6761\u4ef6\u4e4b\u4e00\uff1a1\u3001\u201c\u4ef7\u7a0e\u5408\u8ba1\u201d\u5747\u5927\u4e8e0\u5e76\u4e14\u5747\u4e0d\u5b58\u5728\u4e8e\u7ea2\u7968\u7684\u201c\u5bf9\u5e94\u84dd\u7968\u201d\u4e2d\uff1b2\u3001\u201c\u4ef7\u7a0e\u5408\u8ba1\u201d\u5747\u5927\u4e8e0\u5e76\u4e14\u5747\u5b58\u5728\u4e8e\u7ea2\u7968\u7684\u201c\u5bf9\u5e94\u84dd\u7968\u201d\u4e2d\uff1b3\u3001\u201c\u4ef7\u7a0e\u5408\u8ba1\u201d\u5747\u5c0f\u4e8e0\u5e76\u4e14\u201c\u5bf9\u5e94\u84dd\u7968\u201d\u5747\u4e3a\u7a7a\u3002",
                "InvoiceMatchEdit_27", "fi-ap-formplugin");
        for (int selectRowIndex : selectRows) {
            Long invoiceEntryId = (Long) model.getValue("entryid_i", selectRowIndex);
            BigDecimal invEntryAmt = (BigDecimal) model.getValue("e_pricetaxtotal_i", selectRowIndex);

            // A zero amount counts on the blue side: kind 1 if a red row refers to it, otherwise
            // 0.
            if (invEntryAmt.signum() >= 0) {
                // The map only ever holds true, so this test is the same as containsKey.
                if (blueEntryIdToRed.get(invoiceEntryId) != null && blueEntryIdToRed.get(invoiceEntryId)) {
                    amtSignSet.add(1);
                } else {
                    amtSignSet.add(0);
                }
            } else {
                // Unboxed directly, so the field must be non-null on negative-amount rows.
                long blueInvEntryId = (Long) model.getValue("blueinventryid_i", selectRowIndex);
                if (blueInvEntryId != 0L) {
                    this.getView().showTipNotification(message);
                    return false;
                }
                amtSignSet.add(-1);
            }
        }
        // For example, one referenced blue row and one unreferenced blue row give {1, 0}, size 2,
        // and are rejected; two red rows without a blue invoice give {-1} and pass.
        if (amtSignSet.size() > 1) {
            this.getView().showTipNotification(message);
            return false;
        }

        return true;
    }

    /**
     * Checks that a match scheme is chosen and enabled and that its match relation, if any, is enabled.
     *
     * @return whether the check passed
     */
    private boolean validateMatchScheme() {
        DynamicObject matchScheme = getMatchScheme();
        if (matchScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5339\u914d\u65b9\u6848\u3002",
                    "InvoiceMatchEdit_03", "fi-ap-formplugin"));
            return false;
        }
        String enable = matchScheme.getString("enable");
        // Only "1" counts as enabled; null or any other value is treated as disabled.
        if (!"1".equals(enable)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5339\u914d\u65b9\u6848\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u5206\u914d\u3002",
                    "InvoiceMatchEdit_15", "fi-ap-formplugin"));
            return false;
        }

        DynamicObject matchRelation = getMatchRelation();
        // Having no match relation is allowed; only a disabled one is rejected.
        if (matchRelation != null && !"1".equals(matchRelation.getString("enable"))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5339\u914d\u5173\u7cfb\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u5206\u914d\u3002",
                    "InvoiceMatchEdit_16", "fi-ap-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Sets the labels of the match object entries to the names of the match relation's match objects.
     */
    private void setMatchObjectEntryDisplayName() {
        DynamicObject matchRelation = getMatchRelation();
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // Entry 0 is never labelled; labelling starts at index 1. The loop stops at the first
        // missing label control, so later labels keep their old text. A match relation must exist,
        // since it is used without a null check.
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = getSuffix(i);
            String matchObjectName = "matchobjectname_" + suffix;
            Label matchObjectLabel = this.getControl(matchObjectName);
            if (matchObjectLabel == null) {
                return;
            }
            matchObjectLabel.setText(matchObjects.get(i).getDynamicObject("e_matchobject").getString("name"));
        }

    }
}
