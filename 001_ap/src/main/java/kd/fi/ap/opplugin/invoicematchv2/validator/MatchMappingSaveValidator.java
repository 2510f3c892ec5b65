/*
 * Supplies the save check for match mappings as a one-item list holding MatchMappingValidator, run
 * through the shared invoice match validator base.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.List;

import kd.fi.ap.opplugin.invoicematchv2.validator.sub.MatchMappingValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

/**
 * 匹配项对应关系保存 校验
 */
public class MatchMappingSaveValidator extends AbstractInvoiceMatchValidator {

    @Override
    protected void addValidators(List<IInvoiceMatchValidator> validators) {
    	validators.add(new MatchMappingValidator());
    }

}
