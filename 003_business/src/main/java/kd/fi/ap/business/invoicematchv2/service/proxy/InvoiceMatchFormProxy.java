/*
 * Relays invoice-match form events to the extension plugins bound to the form extension key,
 * through one PluginProxy created per instance. The two void events go through invokeMethod, which
 * skips the call when no plugin is loaded. fireAddSelectMatchBillHandlers calls the plugins
 * directly and merges the handler lists they return.
 */
package kd.fi.ap.business.invoicematchv2.service.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.sdk.fi.ap.extpoint.invoicematch.IInvoiceMatchFormHandler;
import kd.sdk.fi.ap.extpoint.invoicematch.service.ISelectMatchBillHandler;

public class InvoiceMatchFormProxy {
    private final PluginProxy<IInvoiceMatchFormHandler> pluginProxy = PluginProxy.create(IInvoiceMatchFormHandler.class, "FI_AP_INVOICEMATCH_FORM_EXT");

    public void fireAfterFillInvoiceData(IFormView view) {
        // callReplace takes a function, so the lambda returns null and the result is ignored.
        invokeMethod(pluginProxy -> pluginProxy.callReplace(iPlugin -> {
            iPlugin.afterFillInvoiceData(view);
            return null;
        }));
    }

    public void fireAfterLoadInvoiceData(IFormView view) {
        invokeMethod(pluginProxy -> pluginProxy.callReplace(iPlugin -> {
            iPlugin.afterLoadInvoiceData(view);
            return null;
        }));
    }

    /**
     * Returns an empty list, never null, when callReplace gives null or no lists; otherwise each
     * returned list is appended in the order callReplace gives them.
     */
    public List<ISelectMatchBillHandler> fireAddSelectMatchBillHandlers(){
        List<List<ISelectMatchBillHandler>> callReplace = pluginProxy.callReplace(iPlugin -> iPlugin.addSelectMatchBillHandlers());
        List<ISelectMatchBillHandler> results = new ArrayList<>(1);
        if(callReplace != null && callReplace.size() > 0){
            for(List<ISelectMatchBillHandler> handler : callReplace){
                results.addAll(handler);
            }
        }
        return results;
    }

    private void invokeMethod(Consumer<PluginProxy<IInvoiceMatchFormHandler>> consumer) {
        int size = pluginProxy.getPlugins().size();
        if (size > 0) {
            consumer.accept(pluginProxy);
        }
    }
}
