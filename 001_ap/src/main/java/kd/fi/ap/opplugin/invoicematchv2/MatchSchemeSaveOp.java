/*
 * Handles saving a match scheme, with MatchSchemeSaveValidator registered as the save check.
 * Inside the transaction, a scheme saved as default clears the default flag on another scheme of
 * the same match relation. The scheme is then forced to enabled.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.opplugin.invoicematchv2.validator.MatchSchemeSaveValidator;

/**
 * 匹配方案保存时处理数据
 */
public class MatchSchemeSaveOp extends AbstractOperationServicePlugIn{
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MatchSchemeSaveValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		 DynamicObject[] dataEntities = e.getDataEntities();
		 DynamicObject dataEntity = dataEntities[0];
		 boolean isDefault = dataEntity.getBoolean("isdefault");
		 long matchSchemeId = dataEntity.getLong("id");
		 // The default flag is tracked per match relation, and the scheme's own id is excluded, so
		 // re-saving a scheme that is already default does not clear itself. The match relation
		 // must be filled, because its id is read here.
		 if(isDefault) {
			 DynamicObject defaultDO = BusinessDataServiceHelper.loadSingle("ap_matchscheme_v2", "isdefault",
					 new QFilter[] {new QFilter("isdefault", "=", "1"), 
							 new QFilter("matchrelation", "=", dataEntity.getDynamicObject("matchrelation").getLong("id")),
							 new QFilter("id", "!=", matchSchemeId)
					 });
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
