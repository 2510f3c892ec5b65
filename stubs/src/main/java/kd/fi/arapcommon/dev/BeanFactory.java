// Stand-in for the shared AR/AP library (kd.fi.arapcommon): creates beans; a class marked @Service(scope = Prototype) is new on every call, any other is kept once made.
package kd.fi.arapcommon.dev;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;

public class BeanFactory {

    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> clazz, Object... args) {
        Service service = clazz.getAnnotation(Service.class);
        boolean prototype = service != null && service.scope() == Scope.Prototype;
        if (prototype || (args != null && args.length > 0)) {
            return (T) create(clazz, args);
        }
        Object bean = SINGLETONS.get(clazz);
        if (bean == null) {
            bean = create(clazz, args);
            SINGLETONS.put(clazz, bean);
        }
        return (T) bean;
    }

    private static Object create(Class<?> clazz, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        try {
            for (Constructor<?> c : clazz.getDeclaredConstructors()) {
                if (c.getParameterCount() == a.length) {
                    c.setAccessible(true);
                    return c.newInstance(a);
                }
            }
            throw new IllegalArgumentException("No constructor of " + clazz.getName() + " takes " + a.length + " arguments");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
