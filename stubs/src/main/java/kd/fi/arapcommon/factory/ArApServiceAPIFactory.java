// Stand-in for the shared AR/AP library (kd.fi.arapcommon): creates a service by the class name its enum value carries (ApInvoiceServiceEnum, InvoiceMatchServiceEnum).
package kd.fi.arapcommon.factory;

public class ArApServiceAPIFactory {

    public static Object getService(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service " + className, e);
        }
    }
}
