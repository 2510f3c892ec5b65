/*
 * Relays invoice-match operation events to the extension plugins bound to the operation extension
 * key: validator removal, and the step after finance payables are confirmed. invokeMethod skips
 * the call when no plugin is loaded.
 */
package kd.fi.ap.business.invoicematchv2.service.proxy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.ap.extpoint.invoicematch.IInvoiceMatchOpHandler;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

public class InvoiceMatchOpProxy {
    private final PluginProxy<IInvoiceMatchOpHandler> pluginProxy = PluginProxy.create(IInvoiceMatchOpHandler.class, "FI_AP_INVOICEMATCH_OP_EXT");

    /**
     * Plugins receive the caller's own list object, so any change they make to subValidators is
     * seen by the caller.
     */
    public void fireRemoveValidator(AbstractValidator parentValidator, List<IInvoiceMatchValidator> subValidators) {
        invokeMethod(pluginProxy -> pluginProxy.callReplace(iPlugin -> {
            iPlugin.removeValidator(parentValidator, subValidators);
            return null;
        }));
    }

    public void fireAfterConfirmAp(List<Long> finApBillIds){
        invokeMethod(pluginProxy -> pluginProxy.callReplace(iPlugin -> {
            iPlugin.afterConfirmFinAp(finApBillIds);
            return null;
        }));
    }

    private void invokeMethod(Consumer<PluginProxy<IInvoiceMatchOpHandler>> consumer) {
        int size = pluginProxy.getPlugins().size();
        if (size > 0) {
            consumer.accept(pluginProxy);
        }
    }
}
