// Stand-in for the host platform (kd.bos): the host's registration of plug-ins, read from every classpath
// resource named registration.properties (format: stubs/README.md, "Registration format").
package kd.bos.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Registration {

    public static final String RESOURCE = "registration.properties";

    private static Map<String, String> entries;

    private Registration() {
    }

    private static synchronized Map<String, String> entries() {
        if (entries == null) {
            Map<String, String> all = new LinkedHashMap<>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = Registration.class.getClassLoader();
                }
                Enumeration<URL> urls = loader.getResources(RESOURCE);
                while (urls.hasMoreElements()) {
                    Properties props = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    for (String key : props.stringPropertyNames()) {
                        String value = props.getProperty(key).trim();
                        String old = all.get(key);
                        all.put(key, old == null || old.isEmpty() ? value : old + "," + value);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + RESOURCE, e);
            }
            entries = all;
        }
        return entries;
    }

    public static String get(String key) {
        return entries().get(key);
    }

    /** The comma separated class names under the key, in order; empty when none. */
    public static List<String> getClasses(String key) {
        List<String> names = new ArrayList<>();
        String value = get(key);
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /** Keys that start with the prefix, in file order. */
    public static List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : entries().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** New instances of the classes registered under the key. */
    public static <T> List<T> newInstances(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (String name : getClasses(key)) {
            list.add(type.cast(newInstance(name)));
        }
        return list;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** Forgets what was read, so the next call reads the resources again. */
    public static synchronized void reset() {
        entries = null;
    }
}
