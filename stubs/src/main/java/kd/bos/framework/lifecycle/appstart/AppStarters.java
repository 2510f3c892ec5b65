// Stand-in for the host platform (kd.bos): the boot step that runs the registered app starters in order.
package kd.bos.framework.lifecycle.appstart;

import java.util.List;

import kd.bos.framework.Registration;

public final class AppStarters {

    private AppStarters() {
    }

    /** Runs every starter registered under "appstart"; gives back how many ran. */
    public static int startAll() {
        List<AppStarter> starters = Registration.newInstances("appstart", AppStarter.class);
        for (AppStarter starter : starters) {
            starter.start();
        }
        return starters.size();
    }
}
