/*
 * String keys for the fields of a field mapping between a source bill and a target object.
 * Starting from COLS_MAP, the keys name a target column, a select value, a source column, and a
 * formula with its description.
 */
package kd.fi.ap.business.invoicematchv2.consts;

/**
 * 对应map Field
 */
public class MatchFieldMappingConst {
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String SOURCEBILL = "sourcebill";
    public static final String TARGETOBJ = "targetobj";
    public static final String ISENABLE = "isenable";
    public static final String ISSYSINIT = "issysinit";

    public static final String TARGETOBJCOLNO = "targetobjcolno";

    public static final String COLS_MAP = "colsmap";
    public static final String TARGETOBJCOL = "targetobjcol";
    public static final String SELECTVALUE = "selectvalue";
    public static final String SOURCEBILLCOLNO = "sourcebillcolno";
    public static final String SOURCEBILLCOL = "sourcebillcol";
    public static final String FORMULADESC = "formuladesc";
    public static final String FORMULA = "formula";
}
