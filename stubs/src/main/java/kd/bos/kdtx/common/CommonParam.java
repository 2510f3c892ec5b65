// Stand-in for the host platform (kd.bos): the named parameters handed to a registered distributed
// transaction service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
