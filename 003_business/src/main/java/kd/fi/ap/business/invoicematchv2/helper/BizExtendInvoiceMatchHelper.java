/*
 * Looks up the extension plugins registered for the invoice-matching base interface and returns
 * the first key they supply. When no plugin is registered, or a plugin call returns no results,
 * the methods return an empty string so that callers fall back to their own defaults. Both methods
 * follow the same steps and differ only in which interface method they call.
 */
package kd.fi.ap.business.invoicematchv2.helper;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.ap.extpoint.invoicematch.IInvoiceMatchBase;

/**
 * @Description 调用扩展插件方法帮助类
 */
public class BizExtendInvoiceMatchHelper {

    public static String invokeGetShowInvoiceMatchKey() {
        PluginProxy<IInvoiceMatchBase> pluginProxy = PluginProxy.create(IInvoiceMatchBase.class, "FI_AP_INVOICEMATCHBASE_EXT");
        // Skipping callReplace when no plugin is registered avoids calling plugins that do not
        // exist.
        if (pluginProxy.getPlugins().size() == 0)
            return "";
        List<String> result = pluginProxy.callReplace(IInvoiceMatchBase::getShowInvoiceMatchKey);
        // A null or empty result list is treated the same as having no plugin.
        if (result == null || result.size() == 0)
            return "";
        // When several plugins answer, only the first result is used.
        return result.get(0);
    }

    public static String invokeGetSelectMatchBillKey() {
        PluginProxy<IInvoiceMatchBase> pluginProxy = PluginProxy.create(IInvoiceMatchBase.class, "FI_AP_INVOICEMATCHBASE_EXT");
        if (pluginProxy.getPlugins().size() == 0)
            return "";
        List<String> result = pluginProxy.callReplace(IInvoiceMatchBase::getShowSelectMatchBillKey);
        if (result == null || result.size() == 0)
            return "";
        return result.get(0);
    }
}
