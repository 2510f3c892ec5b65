/*
 * Re-queries the bills behind the input rows, limited to their header and entry ids. It returns
 * billid and billentryid, the context's query fields, and each source column of the loaded field
 * mapping aliased to its target name. Columns are gathered in a set, so duplicates collapse. Rows
 * are sorted by bill id, descending by default or ascending when ordering by business date, then
 * by entry id.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;

public class DefaultSelectMatchBillHandler extends AbstractSelectMatchBillHandler {

    public DefaultSelectMatchBillHandler(SelectMatchBillContext context) {
        super(context);
    }

    @Override
    public boolean isFireHandle() {
        return true;
    }

    /**
     * 查询dataset字段设置
     * 加工查询字段，用于后面的查询数据
     */
    @Override
    public DataSet fieldHandle(DataSet inputDataSet) {

        // 单据的entityName
        String matchObjectKey = context.getEntityName();
        // 获取匹配字段映射
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectKey);

        String entryName = context.getMatchBillEntryName();
        // 获取主表ID，分录ID
        Set<Long> billIds = new HashSet<>(8);
        Set<Long> entryIds = new HashSet<>(8);
        // Input rows must carry id and the entry's id column; both id sets feed the in filters of
        // the final query.
        for (Row row : inputDataSet) {
            billIds.add(row.getLong("id"));
            entryIds.add(row.getLong(entryName + ".id"));
        }

        // 查询字段, 字段需要支持 唯一
        Set<String> billFields = new HashSet<>(8);
        // The billid and billentryid aliases are the id column names that
        // OrderSelectMatchBillHandler reads from its input.
        billFields.add("id as billid");
        billFields.add(entryName + ".id as billentryid");

        // 从上下文中获取查询字段，并写入查询字段
        List<String> queryFields = context.getQueryFields();
        // Identity map that lets a mapping target name find the query field of the same name so
        // that field can be dropped.
        Map<String, String> queryFieldsMap = new HashMap<>(8);
        if (queryFields != null) {
            billFields.addAll(queryFields);
            for (String queryField : queryFields) {
                queryFieldsMap.put(queryField, queryField);
            }
        }

        // 生成查询字段
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        for (Map.Entry<String, FieldColumnMapping> tarColumn : tarColumnMapping.entrySet()) {
            FieldColumnMapping value = tarColumn.getValue();
            // Only the part before the first underscore is used as the alias, so a target of
            // "amt_x" becomes "amt". A query field with that same name is then removed so it is
            // not selected next to the alias.
            String[] targetKey = value.getSimpleTargetColumn().split("_");
            billFields.add(value.getSourceColumn() + " as " + targetKey[0]);
            if (queryFieldsMap.get(targetKey[0]) != null) {
                billFields.remove(queryFieldsMap.get(targetKey[0]));
            }
        }

        // 排序，用于按单据维度查询，方便后面数据处理
        String orderByConditon = "id desc," + entryName + ".id";
        if (context.isOrderByBizDate()) {
            orderByConditon = "id asc," + entryName + ".id";
        }

        // 查询单据数据
        return QueryServiceHelper.queryDataSet(
                "querybill_match",
                matchObjectKey,
                String.join(",", billFields),
                new QFilter[]{
                        new QFilter("id", "in", billIds),
                        new QFilter(entryName + ".id", "in", entryIds)},
                orderByConditon);
    }

}
