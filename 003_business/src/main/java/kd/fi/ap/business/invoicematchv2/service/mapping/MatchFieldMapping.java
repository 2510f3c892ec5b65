/*
 * Wraps a match-field-mapping record that ties a source bill to a target object, and indexes its
 * colsmap rows. build resolves both entity numbers to metadata, turns each row into a
 * FieldColumnMapping with its bill type and properties set, and files it in a target-key map and a
 * source-key map. Callers can then look up a column from either side. They can also ask for every
 * source field path a query must select: plain columns as stored, and for formula columns the
 * expression variables prefixed with their parent entity path, found by walking up the metadata
 * tree.
 */
package kd.fi.ap.business.invoicematchv2.service.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.servicehelper.MetadataServiceHelper;

/***
 * <p> 匹配字段映射对象
 */
public class MatchFieldMapping  extends AbstractFiledMapping {

    private String srcEntity=null;
    private String tgtEntity=null;

    /**
     * Keyed by the full target key and also by its last segment, so "entry.price" and "price" find
     * the same mapping. When rows share a key, the later row wins.
     */
    private final Map<String, FieldColumnMapping> tarColumnMapping = new HashMap(16);
    private final Map<String, FieldColumnMapping> srcColumnMapping = new HashMap(16);


    public MatchFieldMapping(DynamicObject obj){
      super(obj);
    }


    public static MatchFieldMapping build(DynamicObject billFieldMappingObj){
        MatchFieldMapping mapping = new MatchFieldMapping(billFieldMappingObj);
        mapping.initColumns();
        return mapping;
    }


    /**
     * The record must carry sourcebill and targetobj references, since their numbers are read
     * before any row is handled.
     */
    private void initColumns(){
        DynamicObject obj = getObj();
        DynamicObject srcObj = obj.getDynamicObject("sourcebill");
        srcEntity = srcObj.getString("number");
        MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntity);
        DynamicObject tgtObj = obj.getDynamicObject("targetobj");
        tgtEntity = tgtObj.getString("number");
        MainEntityType tgtEntityType = MetadataServiceHelper.getDataEntityType(tgtEntity);

        DynamicObjectCollection colsMapEntries = obj.getDynamicObjectCollection("colsmap");
        for (DynamicObject colsMapEntry : colsMapEntries) {
            String targetCol = colsMapEntry.getString("targetobjcol");
            String srcCol = colsMapEntry.getString("sourcebillcol");

            FieldColumnMapping columnConfig = FieldColumnMapping.build(colsMapEntry);
            columnConfig.setSrcBillType(srcEntity);
            // Properties are looked up by the simple key, so for "entry.price" the field named
            // price is taken from the entity's fields.
            columnConfig.setSrcProp((IDataEntityProperty)srcEntityType.getAllFields().get(columnConfig.getSimpleSourceColumn()));
            columnConfig.setTgtProp((IDataEntityProperty)tgtEntityType.getAllFields().get(columnConfig.getSimpleTargetColumn()));
            tarColumnMapping.put(targetCol, columnConfig);
            // For a header key both puts use the same key, e.g. "price", so one map entry results.
            // For "entry.price" two entries point at one object.
            tarColumnMapping.put(columnConfig.getSimpleTargetColumn(), columnConfig);
            // The source map uses only the full source key.
            srcColumnMapping.put(srcCol, columnConfig);
        }
    }

    /**获取所有目标列*/
    public Map<String, FieldColumnMapping> getTarColumnMapping() {
        return this.tarColumnMapping;
    }

    /**获取目标列配置对象*/
    public FieldColumnMapping getColumnsByTargetCol(String tgtCol){
        return this.tarColumnMapping.get(tgtCol);
    }

    /**获取所有源列*/
    public Map<String, FieldColumnMapping> getSrcColumnMapping() {
        return this.srcColumnMapping;
    }

    /**获取源列配置对象*/
    public FieldColumnMapping getColumnsBySrcCol(String srcCol){
        return this.srcColumnMapping.get(srcCol);
    }

    /**来源实体*/
    public String getSrcEntity(){
        return this.srcEntity;
    }
    /**目标实体*/
    public String getTgtEntity(){
        return this.tgtEntity;
    }

    /**
     * Values come from the target map, where an entry-field mapping sits under two keys, so the
     * same object can appear twice in this list.
     */
    public List<FieldColumnMapping> getSrcAllColumns() {
        List<FieldColumnMapping> configs = new ArrayList(16);
        configs.addAll(this.tarColumnMapping.values());
        return configs;
    }
    /**
     *  获取所有需要查询的字段列表
     */
    public Set<String> getSrcAllColumnKeys(){
        Set<String> fields=new HashSet<>(16);
        // Each distinct full source key contributes once. Rows whose selectvalue is neither
        // SRC_KEY nor FORMULA add nothing.
        for (Map.Entry<String, FieldColumnMapping> columnMappingEntry : this.srcColumnMapping.entrySet()) {
            FieldColumnMapping value = columnMappingEntry.getValue();
            String selectValue = value.getSelectValue();
            if (FieldColumnMapping.SRC_KEY.equals(selectValue)) {
                fields.add(value.getSourceColumn());
            } else if (FieldColumnMapping.FORMULA.equals(selectValue)){
                // Formula variables are resolved as field paths of the source entity, not the
                // target.
                String expression = value.getExpression();
                BOSExpression expr=new BOSExpression(expression);
                Set<String> exprFields = getExprFields(this.srcEntity,expr.getVars());
                fields.addAll(exprFields);
            }
        }
        return fields;
    }


    private Set<String> getExprFields(String billType,Collection<String> fieldList){
        Set<String> allFieldPathList = new HashSet<>(16);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        for (String field : fieldList) {
            // Only the first segment of a variable is looked up. For a variable "price" whose
            // property sits on entry "entry" directly under the bill, the parent path is "entry.",
            // so "entry.price" is added. A header field has an empty path and keeps its name. A
            // variable with no matching property is added unchanged.
            String[] split=field.split("\\.");
            if(split.length>0){
                String spitField=split[0];
                IDataEntityProperty property = dataEntityType.findProperty(spitField);
                if (property != null) {
                    String parentPath = getFieldParentPath(billType, property);
                    allFieldPathList.add(parentPath + field);
                } else {
                    allFieldPathList.add(field);
                }
            }
        }
        return allFieldPathList;
    }
    private String getFieldParentPath(String billType, IDataEntityProperty property) {
        StringBuilder builder = new StringBuilder();
        IDataEntityType parent = property.getParent();
        return getFieldPath(parent, builder, billType).toString();
    }
    private StringBuilder getFieldPath(IDataEntityType property, StringBuilder fieldPath, String billType) {
        // Walks up from the property's owning type, prepending "name." for each level until it
        // reaches the type named billType or runs out of parents. For a field on subentry "sub"
        // inside entry "entry", the result is "entry.sub.". The bill's own name is never part of
        // the path.
        if (property != null && !billType.equals(property.getName())) {
            fieldPath.insert(0, ".");
            fieldPath.insert(0, property.getName());
            IDataEntityType parent = property.getParent();
            getFieldPath(parent, fieldPath, billType);
        }
        return fieldPath;
    }
}
