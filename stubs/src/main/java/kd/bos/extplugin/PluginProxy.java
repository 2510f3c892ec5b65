// Stand-in for the host platform (kd.bos): calls the extension plug-ins registered for an extension point
// (registration.properties, ext.<point>=<class>,...), or a default implementation when none is registered.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.framework.Registration;

public class PluginProxy<T> {

    private final T defaultPlugin;
    private final List<T> plugins;

    private PluginProxy(T defaultPlugin, Class<T> type, String extensionPoint) {
        this.defaultPlugin = defaultPlugin;
        this.plugins = Registration.newInstances("ext." + extensionPoint, type);
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>(null, type, extensionPoint);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint) {
        return new PluginProxy<>(defaultPlugin, type, extensionPoint);
    }

    /** The registered extension plug-ins (not the default). */
    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every registered plug-in, in order, and gives their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    /** Calls the registered plug-ins; when none is registered, calls the default implementation. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        if (!plugins.isEmpty()) {
            return callReplace(call);
        }
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
