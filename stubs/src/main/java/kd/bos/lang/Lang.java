// Stand-in for the host platform (kd.bos): the language of the session.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return zh_CN;
    }
}
