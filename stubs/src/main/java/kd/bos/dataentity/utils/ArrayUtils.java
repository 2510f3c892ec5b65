// Stand-in for the host platform (kd.bos): array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
