// Stand-in for the shared AR/AP library (kd.fi.arapcommon): marks a class that BeanFactory creates, with its scope.
package kd.fi.arapcommon.dev.beanfactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    Scope scope() default Scope.Singleton;
}
