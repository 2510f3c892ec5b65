/*
 * Reads the match scheme's "matchobjectalgo_e" rows and looks up their pairs in either direction.
 * Each row pairs one invoice field (e_invoicefield) with a comma-separated list of match object
 * keys (e_matchobjectalgo). The scheme is set once through the constructor and every lookup reads
 * it, so it must be given before any method is called.
 */
package kd.fi.ap.business.invoicematchv2.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class MatchAlgoFieldMappingHelper {

    DynamicObject matchScheme;

    public MatchAlgoFieldMappingHelper() {
    }

    public MatchAlgoFieldMappingHelper(DynamicObject matchScheme) {
        this.matchScheme = matchScheme;
    }

    /**
     * 匹配对象-发票字段映射获取匹配发票字段
     * @param matchObjectKey
     * @return
     */
    public List<String> getInvoiceFieldOfMatchObject(String matchObjectKey) {
        // Each row whose list holds the exact key adds its invoice field, so one key can map to
        // several fields. For example, rows with lists "A,B" and "B" and fields f1 and f2 give
        // [f1, f2] for key "B".
        List<String> invoiceFieldList = new ArrayList<>(2);
        DynamicObjectCollection algoEntry = matchScheme.getDynamicObjectCollection("matchobjectalgo_e");
        for (DynamicObject algoRow : algoEntry) {
            String matchObjectStr = algoRow.getString("e_matchobjectalgo");
            String[] matchObjects = matchObjectStr.split(",");
            for (String matchObject : matchObjects) {
                if (matchObject.equals(matchObjectKey)) {
                    invoiceFieldList.add(algoRow.getString("e_invoicefield"));
                }
            }
        }
        return invoiceFieldList;
    }

    /**
     * 匹配对象-发票字段映射获取匹配对象
     * @param invoiceField
     * @return
     */
    public List<String> getMatchObjectOfInvoiceField(String invoiceField) {
        // Collects the keys of every row whose invoice field matches and skips empty pieces, such
        // as the one a leading comma leaves in ",A". Keys from several rows are appended, so
        // duplicates are kept.
        List<String> matchObjectKeys = new ArrayList<>(2);
        DynamicObjectCollection algoEntry = matchScheme.getDynamicObjectCollection("matchobjectalgo_e");
        for (DynamicObject algoRow : algoEntry) {
            String algoInvoiceField = algoRow.getString("e_invoicefield");
            if (algoInvoiceField.equals(invoiceField)) {
                String matchObjectStr = algoRow.getString("e_matchobjectalgo");
                String[] matchObjects = matchObjectStr.split(",");
                for (String matchObject : matchObjects) {
                    if(!StringUtils.isEmpty(matchObject)){
                        matchObjectKeys.add(matchObject);
                    }
                }
            }
        }
        return matchObjectKeys;
    }

    /**
     * 匹配方案映射得到匹配对象和对应的发票字段
     * @return
     */
    public Map<String, List<String>> getMatchObjectAndInvoiceFields(){
        // Inverts the rows: each non-empty key maps to the invoice fields of all rows that list
        // it, in row order. The put after getOrDefault stores the new list the first time a key is
        // seen.
        Map<String, List<String>> matchObject2InvoiceFieldsMap = new HashMap<>(2);
        DynamicObjectCollection algoEntry = matchScheme.getDynamicObjectCollection("matchobjectalgo_e");
        for (DynamicObject algoRow : algoEntry) {
            String algoInvoiceField = algoRow.getString("e_invoicefield");
            String matchObjectStr = algoRow.getString("e_matchobjectalgo");
            String[] matchObjects = matchObjectStr.split(",");
            for (String matchObject : matchObjects) {
                if(!StringUtils.isEmpty(matchObject)){
                    List<String> invoiceFields = matchObject2InvoiceFieldsMap.getOrDefault(matchObject,
                        new ArrayList<String>(1));
                    invoiceFields.add(algoInvoiceField);
                    matchObject2InvoiceFieldsMap.put(matchObject,invoiceFields);
                }
            }
        }
        return matchObject2InvoiceFieldsMap;
    }

}
