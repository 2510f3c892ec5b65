// Stand-in for the shared AR/AP library (kd.fi.arapcommon): material types of physical goods (not fee "7", asset "8" or service "9").
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

public class MaterialFilterHelper {

    private static final String[] GOODS_TYPES = {"1", "2", "3", "4", "5", "6"};

    public static List<String> getMaterialTypes() {
        List<String> types = new ArrayList<>();
        for (String t : GOODS_TYPES) {
            types.add(t);
        }
        return types;
    }
}
