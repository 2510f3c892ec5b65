// Stand-in for the host platform (kd.bos): records the commands sent to the client's controls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class ClientViewProxy implements IClientViewProxy {

    private final List<String> calls = new ArrayList<String>();

    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(key + "." + methodName);
    }

    public List<String> getCalls() {
        return calls;
    }
}
