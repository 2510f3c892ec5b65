/*
 * Reads the invoice serial numbers from the bill's invoice rows, finds the matching invoices,
 * copies their attachment-panel attachments onto the bill in one upload, and then refreshes the
 * panel. A set of name-and-url keys, seeded with the bill's current attachments, filters out both
 * attachments already on the bill and repeats across invoices. The method returns before any
 * upload when there is no form view, no serial number, no matching invoice or nothing new to add.
 */
package kd.fi.ap.business.invoice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 同步发票附件: after invoices are collected into the bill open in a form, the attachments of those
 * invoices (ap_invoice) are added to the bill's attachment panel, each one once (an attachment the
 * bill already holds, by name and url, is not added again).
 */
public class InvoiceSynAttachmentService {

    public static final String ATTACHMENT_PANEL = "attachmentpanel";

    public void synAttachment(InvoiceCollectParam collectParam) {
        IFormView view = collectParam.getFormView();
        if (view == null) {
            return;
        }
        DynamicObject bill = view.getModel().getDataEntity(true);
        Set<String> serialNos = new HashSet<>(8);
        for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
            String serialNo = invRow.getString("i_serialno");
            // Null and empty serial numbers are skipped so they never enter the in-filter, and the
            // set drops duplicate serial numbers.
            if (serialNo != null && !serialNo.isEmpty()) {
                serialNos.add(serialNo);
            }
        }
        if (serialNos.isEmpty()) {
            return;
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id",
                new QFilter[]{new QFilter("serialno", "in", serialNos)});
        if (invoices.isEmpty()) {
            return;
        }
        String entityName = bill.getDataEntityType().getName();
        Object billPk = bill.getPkValue();
        Set<String> existKeys = new HashSet<>(8);
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(entityName, billPk, ATTACHMENT_PANEL)) {
            existKeys.add(attachmentKey(attachment));
        }
        List<Map<String, Object>> newAttachments = new ArrayList<>(8);
        for (DynamicObject invoice : invoices) {
            List<Map<String, Object>> invAttachments = AttachmentServiceHelper.getAttachments("ap_invoice",
                    invoice.get("id"), ATTACHMENT_PANEL);
            for (Map<String, Object> attachment : invAttachments) {
                // Set.add returns false for a key already seen, so an attachment shared by two
                // invoices is uploaded once.
                if (existKeys.add(attachmentKey(attachment))) {
                    newAttachments.add(attachment);
                }
            }
        }
        if (newAttachments.isEmpty()) {
            return;
        }
        AttachmentServiceHelper.upload(entityName, billPk, ATTACHMENT_PANEL, newAttachments);
        view.updateView(ATTACHMENT_PANEL);
    }

    private static String attachmentKey(Map<String, Object> attachment) {
        // A missing name or url becomes the text "null" in the key, so two attachments that lack
        // both compare as equal.
        return attachment.get("name") + "|" + attachment.get("url");
    }
}
