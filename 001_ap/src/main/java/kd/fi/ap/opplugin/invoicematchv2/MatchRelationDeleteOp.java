/*
 * Refuses deletion of a match relation while a record of ap_matchscheme_v2 still points to it
 * through its matchrelation field. onAddValidators registers an anonymous validator. Its validate
 * method gathers the ids of all selected records, loads every referencing scheme with one
 * in-filter query, and then flags each selected record that appears among the referenced ids.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 匹配字段对应关系删除检测 
 */

public class MatchRelationDeleteOp extends AbstractOperationServicePlugIn{
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				List<Long> matchRealtionIds = new ArrayList<>(1); 
				for(ExtendedDataEntity extendDataEntity :dataEntities) {
					DynamicObject dataEntity = extendDataEntity.getDataEntity();
					matchRealtionIds.add(dataEntity.getLong("id"));
				}
				DynamicObject[] matchSchemes =BusinessDataServiceHelper.load("ap_matchscheme_v2","id,matchrelation",
						new QFilter[] {new QFilter("matchrelation", "in", matchRealtionIds)});
				// Keyed by relation id. When several schemes share one relation, the last one
				// loaded overwrites the others, but only the presence of the key is checked below.
				Map<Long,Long> mRIdTomSId = new HashMap<>(1);
				for(DynamicObject matchScheme :matchSchemes) {
					mRIdTomSId.put(matchScheme.getDynamicObject("matchrelation").getLong("id"), matchScheme.getLong("id"));
				}
				for(ExtendedDataEntity extendDataEntity :dataEntities) {
					DynamicObject dataEntity = extendDataEntity.getDataEntity();
					long matchRelationId = dataEntity.getLong("id");
					// Example: deleting relations 10 and 11 while scheme 5 uses 10 gives the map
					// {10=5}, so only relation 10 gets the message.
					if(mRIdTomSId.get(matchRelationId) != null) {
						addMessage(extendDataEntity, ResManager.loadKDString("“匹配方案”引用了此数据，不允许删除。", "MatchRelationDeleteOp_0", "fi-ap-opplugin", new Object[0]));
					}
				}
				
			 }
		});
		
	}

}
