// Stand-in for the host platform (kd.bos): a pair of values.
package kd.bos.dataentity;

import java.io.Serializable;

public class Tuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A item1;
    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }
}
