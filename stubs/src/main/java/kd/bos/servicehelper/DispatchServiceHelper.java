// Stand-in for the host platform (kd.bos): calls a service of an app by name. A service of the AP app
// ("fi"/"ap") is found through the AP app's own ServiceFactory (by reflection, getService(String)); a
// service of another app goes to its small replacement in stubs/, registered in registration.properties
// as service.<cloud>.<app>.<service>=<class>, or found as kd.bos.servicehelper.dispatch.<cloud>.<app>.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.framework.Registration;

/**
 * Finds the named service object and then calls the first public method whose name and argument
 * count match and whose non-null arguments fit its parameter types, turning checked reflection
 * failures into unchecked exceptions.
 */
public class DispatchServiceHelper {

    private static final String[] AP_FACTORIES = {"kd.fi.ap.servicehelper.ServiceFactory", "kd.fi.ap.mservice.ServiceFactory"};

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = findService(cloudId, appId, serviceName);
        return invoke(service, methodName, params == null ? new Object[0] : params);
    }

    private static Object findService(String cloudId, String appId, String serviceName) {
        if ("fi".equals(cloudId) && "ap".equals(appId)) {
            for (String factory : AP_FACTORIES) {
                try {
                    Method getService = Class.forName(factory).getMethod("getService", String.class);
                    return getService.invoke(null, serviceName);
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // try the next place the factory may live
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("no service factory of the AP app for " + serviceName);
        }
        String className = Registration.get("service." + cloudId + "." + appId + "." + serviceName);
        if (className == null) {
            className = "kd.bos.servicehelper.dispatch." + cloudId + "." + appId + "." + serviceName;
        }
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + serviceName + " of app " + cloudId + "/" + appId);
        }
        return Registration.newInstance(className);
    }

    private static Object invoke(Object service, String methodName, Object[] params) {
        Method found = null;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), params)) {
                found = method;
                break;
            }
        }
        if (found == null) {
            throw new IllegalStateException("no method " + methodName + " with " + params.length + " arguments on "
                    + service.getClass().getName());
        }
        try {
            return found.invoke(service, params);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !box(types[i]).isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause);
    }
}
