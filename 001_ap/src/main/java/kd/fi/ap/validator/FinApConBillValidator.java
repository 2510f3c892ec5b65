/*
 * Rejects payable bills whose purchase-order lines have an upstream purchase contract but carry no
 * contract id, and throws one business exception that lists every offending bill number. The check
 * runs only when the execution-control record is enabled. A first pass gathers order and
 * order-line ids from rows without a contract id, and the conversion-link helper then loads the
 * contracts upstream of those lines. A second pass emits at most one message per bill.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

import org.apache.commons.lang.StringUtils;

public class FinApConBillValidator {

    public void validate (DynamicObject[] bills){
        // A missing control record counts as switched off, so nothing is checked.
        boolean validatorOpen = validataOpen();
        if (!validatorOpen){
            return;
        }
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> coreBillEntryIds = new HashSet<>(16);
        for(DynamicObject bill : bills){
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");

            for(DynamicObject row : entry){
                String coreBillType = row.getString("corebilltype");
                if(!"pm_purorderbill".equals(coreBillType)){
                    continue;
                }
                long coreBillId = row.getLong("corebillid");
                long coreBillEntryId = row.getLong("corebillentryid");
                // Rows with a zero order or line id cannot be traced upstream and are left out of
                // the lookup.
                if(coreBillId == 0 || coreBillEntryId == 0){
                    continue;
                }
                long conBillId = row.getLong("e_conbillid");
                if(conBillId != 0){
                    continue;
                }
                coreBillIds.add(coreBillId);
                coreBillEntryIds.add(coreBillEntryId);
            }
        }
        // Skips the link lookup when no row qualifies, for example when every order row already
        // has a contract id.
        if(coreBillIds.size() == 0 || coreBillEntryIds.size() == 0){
            return;
        }

        Map<Long, List<Long>> purBillIdToconBillIds = BOTPNewHelper.loadNearSourceBillIds("pm_purorderbill",
                "billentry", coreBillIds.toArray(new Long[0]), coreBillEntryIds.toArray(new Long[0]), "conm_purcontract");
        if(purBillIdToconBillIds.size() == 0){
            return;
        }
        List<String> messages = new ArrayList<>(8);
        for(DynamicObject bill : bills){
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for(DynamicObject row : entry){
                String expenseBillIds = row.getString("e_expensebillids_tag");
                // Rows tagged with expense bill ids are exempt even when they point at a purchase
                // order that has a contract.
                boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
                if(isExpenseBill){
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                if(!"pm_purorderbill".equals(coreBillType)){
                    continue;
                }
                long coreBillId = row.getLong("corebillid");
                long conBillId = row.getLong("e_conbillid");
                // Only rows whose order id appears in the contract map are reported.
                if(conBillId != 0 || purBillIdToconBillIds.get(coreBillId) == null){
                    continue;
                }
                String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：上游存在采购合同时，当前单据须记录“合同ID”信息，请前往“开发服务云>单据转换开发>转换规则>字段映射”检查明细行“合同ID”字段映射的配置。",
                        "FinApConBillValidator_0", "fi-ap-opplugin"), billNo);
                messages.add(msg);
                // One message per bill is enough, so the remaining rows of that bill are not
                // scanned.
                break;

            }
        }
        if(messages.size() > 0){
            // Throwing instead of adding per-entity errors aborts the whole operation for the
            // batch, with one message per line.
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }
    private boolean validataOpen(){
        // Looks up a single control record by its number and returns its enable flag.
        DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable",
                new QFilter[]{ new QFilter("number", "in", new String[]{"SZJK-PRE-0081"})
                });
        if(execcontrol == null){
            return false;
        }
        return execcontrol.getBoolean("enable");
    }
}
