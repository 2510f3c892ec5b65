/*
 * Adds MatchMappingSaveValidator to the save operation; the plug-in overrides only
 * onAddValidators, so that validator is its whole contribution.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.ap.opplugin.invoicematchv2.validator.MatchMappingSaveValidator;

public class MatchMappingSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 检查配置
        args.addValidator(new MatchMappingSaveValidator());
    }
}
