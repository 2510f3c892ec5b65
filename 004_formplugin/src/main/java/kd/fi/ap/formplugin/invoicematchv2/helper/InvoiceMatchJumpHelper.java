/*
 * Checks a selection of payable invoices (ap_invoice) before opening the invoice matching page,
 * and opens the existing match record for one invoice. openInvoiceMatch loads the invoices and,
 * when several are selected, requires them to share settlement org, currency and receivable
 * supplier. It then checks each invoice's statuses, counterparty, pending replacement requests
 * (via ReplaceInvoiceHelper), entry amounts and matched flag. Failures from all invoices are
 * gathered into one message; if there are none, openInvMatch opens ap_invoicematch in a new tab
 * with the invoice ids. viewInvoiceMatch requires exactly one id, looks up match records that
 * reference it and opens the first one through viewInvMatch.
 */
package kd.fi.ap.formplugin.invoicematchv2.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;

public class InvoiceMatchJumpHelper {
    // 跳转到发票匹配
    public static void openInvoiceMatch(Set<Object> invIds, IFormView view) {
        // An empty selection returns silently with no message, unlike viewInvoiceMatch, which
        // shows a tip.
        if (invIds.size() == 0) {
            return;
        }
        // Loads only the fields the checks below read; the entry amounts are needed for the
        // unrelated-amount comparison.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "id,billno,ismatched,billstatus,invoicestatus,asstacttype,org,currency,receivablessupp," +
                        "entry.e_pricetaxtotal,entry.e_unrelatedamt",
                new QFilter[]{new QFilter("id", "in", invIds)});
        // 多条需要检查结算组织、结算币、供应商
        if (invIds.size() > 1) {
            // The first loaded invoice is the reference, and every invoice is compared with it by
            // org, currency and supplier id. The first mismatch shows a 5-second tip and stops, so
            // nothing opens. Example: two invoices with the same org and supplier but different
            // currency ids produce the tip.
            Long orgId = invoices[0].getLong("org.id");
            Long currencyId = invoices[0].getLong("currency.id");
            Long asstactId = invoices[0].getLong("receivablessupp.id");
            for (DynamicObject invoice : invoices) {
                Long billOrgId = invoice.getLong("org.id");
                Long billCurrencyId = invoice.getLong("currency.id");
                Long billAsstactId = invoice.getLong("receivablessupp.id");
                if (!(orgId.equals(billOrgId) && currencyId.equals(billCurrencyId) && asstactId.equals(billAsstactId))) {
                    view.showTipNotification(
                            ResManager.loadKDString("所选单据的结算币、结算组织、供应商需一致。", "InvoiceMatchJumpHelper_3", "fi-ap-formplugin", new Object[0]), 5000);
                    return;
                }
            }
        }

        // Distinct org ids, used to scope the lookup of in-progress replacement requests.
        Set<Long> orgIds = new HashSet<>(2);
        for (DynamicObject invoice : invoices) {
            orgIds.add(invoice.getDynamicObject("org").getLong("id"));
        }
        // The result is keyed by invoice id, and any invoice present as a key fails the
        // replacement-request condition below. Ids are parsed through toString, so both Long and
        // String ids convert.
        Map<Long, Set<Long>> replaceInvMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, new ArrayList<>(invIds).stream().map(id -> {
            return Long.parseLong(id.toString());
        }).collect(Collectors.toList()));

        // 检查单据状态，记录报错信息
        List<String> errInfos = new ArrayList<>(2);

        for (DynamicObject invoice : invoices) {
            long invoiceId = invoice.getLong("id");
            String billNo = invoice.getString("billno");
            String billStatus = invoice.getString("billstatus");
            String invoiceStatus = invoice.getString("invoicestatus");
            String asstactType = invoice.getString("asstacttype");
            DynamicObject asstact = invoice.getDynamicObject("receivablessupp");
            boolean isMatched = invoice.getBoolean("ismatched");

            //未关联金额是否等于价税合计
            boolean isEqual = true;
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal unRelationAmt = row.getBigDecimal("e_unrelatedamt");
                BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                if (unRelationAmt.compareTo(priceTaxTotal) != 0) {
                    isEqual = false;
                    break;
                }
            }

            // Each failed condition appends text that states the condition that must hold. A
            // full-width semicolon is added only when text is already present, so the result never
            // starts with a separator.
            StringBuilder errInfo = new StringBuilder();
            if (!"C".equals(billStatus)) {
                errInfo.append(ResManager.loadKDString("单据状态为“已审核”", "InvoiceMatchJumpHelper_4", "fi-ap-formplugin", new Object[0]));
            }

            // An empty string passes, as do "0" and "7". A null status fails, because each
            // literal's equals returns false for null.
            if (!("0".equals(invoiceStatus) || "".equals(invoiceStatus) || "7".equals(invoiceStatus))) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("发票状态为空/正常/部分红冲。", "InvoiceMatchJumpHelper_5", "fi-ap-formplugin", new Object[0]));
            }

            if (!"bd_supplier".equals(asstactType)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("往来类型为“供应商”", "InvoiceMatchJumpHelper_6", "fi-ap-formplugin", new Object[0]));
            }

            // A missing (null or empty) supplier reference fails this condition.
            if (ObjectUtils.isEmpty(asstact)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("供应商不为空", "InvoiceMatchJumpHelper_7", "fi-ap-formplugin", new Object[0]));
            }
            if (replaceInvMap.containsKey(invoiceId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联“换票申请”或关联的“换票申请”状态均为已审核。", "InvoiceMatchJumpHelper_8", "fi-ap-formplugin", new Object[0]));
            }

            if (!isEqual) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联金额=价税合计", "InvoiceMatchJumpHelper_9", "fi-ap-formplugin", new Object[0]));
            }

            if (isMatched) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联发票匹配记录", "InvoiceMatchJumpHelper_10", "fi-ap-formplugin", new Object[0]));
            }
            // Prefixes the bill number only to invoices that failed at least one check. Example:
            // bill AP-001 failing only the counterparty type gives "收票单AP-001：往来类型为“供应商”".
            if (errInfo.length() > 0) {
                errInfo.insert(0, String.format(
                        ResManager.loadKDString("收票单%1$s：", "InvoiceMatchJumpHelper_11", "fi-ap-formplugin", new Object[0]), billNo));
                errInfos.add(errInfo.toString());
            }
        }
        // Any single failing invoice blocks the whole selection. Entries are joined with a
        // semicolon and newline, and the last one ends with a full stop.
        if (errInfos.size() > 0) {
            String errTitle = ResManager.loadKDString("收票单满足以下条件，才允许参与匹配。", "InvoiceMatchJumpHelper_12", "fi-ap-formplugin", new Object[0]);
            StringBuilder errContent = new StringBuilder();
            for (int i = 0; i < errInfos.size(); i++) {
                errContent.append(errInfos.get(i));
                if (i == errInfos.size() - 1) {
                    errContent.append("。");
                } else {
                    errContent.append("；\n");
                }
            }
            view.showMessage(errTitle, errContent.toString(), MessageTypes.Default);
        } else {
            // Reached only when every invoice passed. The ids passed on are the original
            // selection, cast to Long.
            openInvMatch(invIds.stream().map(obj -> (Long) obj).collect(Collectors.toList()), view);
        }

    }

    //查看发票匹配记录
    public static void viewInvoiceMatch(Set<Object> invIds, IFormView view) {
        if (invIds.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceMatchJumpHelper_0", "fi-ap-formplugin", new Object[0]));
            return;
        } else if (invIds.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据查看。", "InvoiceMatchJumpHelper_1", "fi-ap-formplugin", new Object[0]));
            return;
        } else {
            // Matches records whose invoice entry field id_i holds the selected id. If several
            // records match, only the first row's id is used.
            DynamicObjectCollection matchRecord = QueryServiceHelper.query(InvoiceMatchConst.ENTITY(), "id",
                    new QFilter[]{new QFilter("invoice_e.id_i", "in", invIds)});
            if (matchRecord.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("未进行发票匹配，无发票匹配记录。", "InvoiceMatchJumpHelper_2", "fi-ap-formplugin", new Object[0]));
            } else {
                viewInvMatch(matchRecord.get(0).getLong("id"), view);
            }
        }
    }

    private static void openInvMatch(List<Long> invIds, IFormView view) {
        // Guard against an empty list. The matching form reads the ids from the "invoiceids"
        // custom parameter and opens in edit status in a new main tab.
        if (ObjectUtils.isEmpty(invIds)) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_invoicematch");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("invoiceids", invIds);
        parameter.setStatus(OperationStatus.EDIT);

        view.showForm(parameter);
    }

    private static void viewInvMatch(long matchRecordId, IFormView view) {
        // Opens the existing match record by primary key, in edit status, in a new main tab.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(InvoiceMatchConst.ENTITY());
        billShowParameter.setStatus(OperationStatus.EDIT);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setPkId(matchRecordId);
        view.showForm(billShowParameter);
    }

}
