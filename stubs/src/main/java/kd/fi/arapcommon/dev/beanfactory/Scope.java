// Stand-in for the shared AR/AP library (kd.fi.arapcommon): life time of a bean made by BeanFactory.
package kd.fi.arapcommon.dev.beanfactory;

public enum Scope {
    Singleton,
    Prototype
}
