/*
 * String keys of the "ap_matchrelation" entity. The header fields are number, name and
 * description, plus the preset, default and enable flags. An "entry" holds a match object, preset
 * and custom filters with their descriptions, and a business type.
 */
package kd.fi.ap.business.invoicematchv2.consts;

public class MatchRelationConst {
    public static final String ENTITYNAME = "ap_matchrelation";
    public static final String CONENTPANEL = "conentpanel";
    public static final String NUMBNER = "number";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    // 预置数据
    public static final String ISPRESET = "ispreset";

    // 默认方案
    public static final String ISDEFAULT = "isdefault";

    // 启用
    public static final String ENABLE = "enable";

    public static final String ENTRY = "entry";

    // 匹配对象
    public static final String E_MATCHOBJECT = "e_matchobject";

    // 预置过滤方案
    public static final String E_PRESETFILTER = "e_presetfilter";

    // 预置过滤方案描述
    public static final String E_PRESETFILTERDESC = "e_presetfilterdesc";

    /**
     * Each of the two _tag keys is the matching description key with "_tag" appended, one for the
     * preset filter and one for the custom filter.
     */
    public static final String E_PRESETFILTERDESC_TAG = "e_presetfilterdesc_tag";

    // 自定义过滤方案
    public static final String E_CUSTOMERFILTER = "e_customerfilter";

    // 自定义过滤方案描述
    public static final String E_CUSTOMERFILTERDESC = "e_customerfilterdesc";

    public static final String E_CUSTOMERFILTERDESC_TAG = "e_customerfilterdesc_tag";

    // 业务类型
    public static final String E_BIZTYPE = "e_biztype";

}
