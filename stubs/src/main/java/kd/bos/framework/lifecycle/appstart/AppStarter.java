// Stand-in for the host platform (kd.bos): an app's start hook; the host runs every registered starter
// (registration.properties, appstart=<class>,...) when it boots (see AppStarters).
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
