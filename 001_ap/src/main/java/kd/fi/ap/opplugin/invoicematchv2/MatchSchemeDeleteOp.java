/*
 * Refuses deletion of a match scheme that invoice match records still use. onAddValidators
 * registers an anonymous validator. It gathers the selected scheme ids and queries the matchscheme
 * field of the entity named by InvoiceMatchConst.ENTITY() for those ids. It then flags each
 * selected scheme found in the result with a referenced-data message.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;

/**
 * 匹配方案删除检测 
 */

public class MatchSchemeDeleteOp extends AbstractOperationServicePlugIn{
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				List<Long> matchSchemeIds = new ArrayList<>(1); 
				for(ExtendedDataEntity extendDataEntity :dataEntities) {
					DynamicObject dataEntity = extendDataEntity.getDataEntity();
					matchSchemeIds.add(dataEntity.getLong("id"));
				}
				// A single query covers every selected scheme id, so the database is hit
				// once however many schemes are selected.
				Set<Long> usedSchemeIds = new HashSet<>();
				for(DynamicObject row : QueryServiceHelper.query(InvoiceMatchConst.ENTITY(), "matchscheme",
						new QFilter[] {new QFilter("matchscheme", "in", matchSchemeIds)})) {
					usedSchemeIds.add(row.getLong("matchscheme"));
				}
				for(ExtendedDataEntity extendDataEntity :dataEntities) {
					// Example: deleting schemes 3 and 4 when only scheme 3 is used yields the set
					// {3}, so scheme 4 passes.
					if(usedSchemeIds.contains(extendDataEntity.getDataEntity().getLong("id"))) {
						addMessage(extendDataEntity, ResManager.loadKDString("“发票匹配”引用了此数据，不允许删除。", "MatchSchemeDeleteOp_0", "fi-ap-opplugin", new Object[0]));
					}
				}
			}
		});
		
	}
}
