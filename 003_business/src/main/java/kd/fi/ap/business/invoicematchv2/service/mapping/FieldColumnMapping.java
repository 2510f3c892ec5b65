/*
 * Wraps one column-mapping row and parses it on build. The dotted source and target keys are each
 * split into full key, last segment and segment count, and formula rows keep their formula_tag
 * text. The CRCondition for that text is deserialized on first request and cached, and
 * getExpression and getFunction are derived from it. Source and target properties and the source
 * bill type do not come from the row; MatchFieldMapping sets them after build.
 */
package kd.fi.ap.business.invoicematchv2.service.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;

/***
 * <p> 字段映射对象
 */
public class FieldColumnMapping extends AbstractFiledMapping{

    //取值类型 取源字段
    public static final String SRC_KEY = "0";
    //取值类型 公式
    public static final String FORMULA = "1";

    private String srcBillType;

    private String srcFieldKey;
    private String srcSimpleFieldKey;
    /**
     * Number of dot-separated segments in the source key. It stays 0 when the key is empty;
     * srcFieldIsHead tests it for 1 and srcFieldIsEntry for 2.
     */
    private int srcKeyloc = 0;
    private IDataEntityProperty srcProp;

    private String tgtFieldKey;
    private String tgtSimpleFieldKey;
    private int tgtKeyloc = 0;
    private IDataEntityProperty tgtProp;

    private String expression;
    private CRCondition condition;


    public FieldColumnMapping(DynamicObject obj){
        super(obj);
    }


    /**
     * Only build runs init, so a mapping made with the constructor alone has null keys and no
     * expression.
     */
    public static FieldColumnMapping build(DynamicObject obj){
        FieldColumnMapping info = new FieldColumnMapping(obj);
        info.init();
        return info;
    }

    private void init(){
        String srcbillFieldKey = this.getObj().getString("sourcebillcol");
        if(StringUtils.isNotEmpty(srcbillFieldKey)){
            // For "entry.price" the split gives [entry, price], so the simple key is "price" and
            // the location is 2. A header key "price" gives location 1. A key made only of dots
            // splits to an empty array and leaves all three fields unset.
            String[] splitKey = srcbillFieldKey.split("\\.");
            if(splitKey.length>0){
                srcFieldKey = srcbillFieldKey;
                srcSimpleFieldKey=splitKey[splitKey.length-1];
                srcKeyloc=splitKey.length;
            }
        }
        String tgtbillFieldKey = this.getObj().getString("targetobjcol");
        if(StringUtils.isNotEmpty(tgtbillFieldKey)){
            String[] splitKey = tgtbillFieldKey.split("\\.");
            if(splitKey.length>0){
                tgtFieldKey = tgtbillFieldKey;
                tgtSimpleFieldKey=splitKey[splitKey.length-1];
                tgtKeyloc=splitKey.length;
            }
        }
        // The raw formula text is captured only when selectvalue is FORMULA; for source-key rows
        // getCondition returns null.
        if (FORMULA.equals(getSelectValue())){
            expression=this.getObj().getString("formula_tag");
        }
    }


    public String getSelectValue(){
        return getObj().getString("selectvalue");
    }

    public String getSourceColumn() {
        return this.srcFieldKey;
    }
    public String getSimpleSourceColumn() {
        return this.srcSimpleFieldKey;
    }

    public String getTargetColumn() {
        return this.tgtFieldKey;
    }
    public String getSimpleTargetColumn() {
        return this.tgtSimpleFieldKey;
    }

    /**公式*/
    public String getExpression() {
        // Returns the expression held by the parsed CRCondition, not the stored JSON, or an empty
        // string when there is no formula.
        CRCondition condition = getCondition();
        if (condition == null) {
            return "";
        }
        return this.condition.getExpression();
    }
    public CRCondition getCondition() {
        if (this.condition != null) {
            return this.condition;
        }
        if (StringUtils.isEmpty(this.expression)) {
            return null;
        }
        // The JSON is parsed on the first call only, and later calls reuse the cached object.
        this.condition = (CRCondition)SerializationUtils.fromJsonString(this.expression, CRCondition.class);
        return this.condition;
    }
    public BOSExpression getFunction() {
        CRCondition condition = getCondition();
        if (condition == null) {
            return null;
        }
        // A new BOSExpression is built from the condition's expression on each call.
        return new BOSExpression(getExpression());
    }


    /**
     * 源字段是否为头字段或单头多行字段
     */
    public boolean srcFieldIsHead(){
        return 1==this.srcKeyloc;
    }
    /**
     * 源字段是否为实体分录字段
     */
    public boolean srcFieldIsEntry(){
        // Keys with three or more segments pass neither the head test nor the entry test.
        return 2==this.srcKeyloc;
    }

    /**
     * 目标字段是否为头字段或单头多行字段
     */
    public boolean tgtFieldIsHead(){
        return 1==this.tgtKeyloc;
    }
    /**
     * 目标字段是否为实体分录字段
     */
    public boolean tgtFieldIsEntry(){
        return 2==this.tgtKeyloc;
    }

    /**
     * 获取引用属性字段
     */
    public IDataEntityProperty getSrcProp() {
        return srcProp;
    }

    /**
     * Filled by MatchFieldMapping.initColumns after build, from the source entity's fields looked
     * up by the simple source key.
     */
    void setSrcProp(IDataEntityProperty srcProp) {
        this.srcProp = srcProp;
    }

    /**
     * 获取引用属性字段
     */
    public IDataEntityProperty getTgtProp() {
        return tgtProp;
    }

    void setTgtProp(IDataEntityProperty tgtProp) {
        this.tgtProp = tgtProp;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }
}
