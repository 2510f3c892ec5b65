/*
 * Prepares a match relation for saving. Entry rows without a match object are dropped before the
 * transaction. Inside the transaction, a relation saved as default takes the default flag from the
 * relation that held it, and the relation itself is always stored enabled.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 匹配字段对应关系保存时处理数据
 */

public class MatchRelationSaveOp extends AbstractOperationServicePlugIn{
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 去除为空的数据
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only the first entity in the operation is cleaned; any other entities keep their empty
		// rows.
		DynamicObject dataEntity = dataEntities[0];
		DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entry");
		entries.removeIf(entry->entry.getDynamicObject("e_matchobject") == null);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObject dataEntity = dataEntities[0];
		boolean isDefault = dataEntity.getBoolean("isdefault");
		if(isDefault) {
			// Finds a relation already flagged as default, clears its flag and saves it, so the
			// relation being saved becomes the default in its place.
			DynamicObject defaultDO =BusinessDataServiceHelper.loadSingle("ap_matchrelation", "isdefault",
					new QFilter[] {new QFilter("isdefault", "=", "1")});
			if(defaultDO != null) {
				defaultDO.set("isdefault", "0");
				SaveServiceHelper.save(new DynamicObject[] {defaultDO});
			}
		}
		String enable = dataEntity.getString("enable");
		if(!"1".equals(enable)) {
			dataEntity.set("enable", "1");
		}
	}
}
