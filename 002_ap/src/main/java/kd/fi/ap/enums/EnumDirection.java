package kd.fi.ap.enums;

/**
 * 匹配链上查找相邻匹配项的方向：UP 取上一个，DOWN 取下一个
 */
public enum EnumDirection {

    UP,

    DOWN
}
