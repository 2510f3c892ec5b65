// Stand-in for the shared AR/AP library (kd.fi.arapcommon): how its op plug-ins of the payment apply bill reach the
// AP app's services and their parameter objects, by class name (as ArApServiceAPIFactory finds the services); a
// refusal of the service (a RuntimeException) fails the operation with its message.
package kd.fi.arapcommon.opplugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

final class ApServiceCalls {

    private ApServiceCalls() {
    }

    /** A new object of the AP app's class (a service or a parameter object). */
    static Object create(String className) {
        return ArApServiceAPIFactory.getService(className);
    }

    /** Calls the public method of that name and number of arguments. */
    static Object call(Object target, String method, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + method + " on " + target.getClass().getName());
    }
}
