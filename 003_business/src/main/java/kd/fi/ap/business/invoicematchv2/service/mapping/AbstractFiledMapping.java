/*
 * Base for the mapping wrappers: holds the DynamicObject given to the constructor and exposes it
 * and its primary key.
 */
package kd.fi.ap.business.invoicematchv2.service.mapping;

import kd.bos.dataentity.entity.DynamicObject;

/***
 * <p> 抽象字段映射配置基类
 */
public abstract class AbstractFiledMapping {
    //存储原始数据
    private DynamicObject dynaObj=null;

    public AbstractFiledMapping(DynamicObject obj){
        dynaObj=obj;
    }

    public DynamicObject getObj(){
        return this.dynaObj;
    }

    public Object getObjId(){
        return this.dynaObj.getPkValue();
    }
}
