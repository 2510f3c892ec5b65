/*
 * Reads three invoice-match switches from StdConfig by key and turns the raw strings into typed
 * values. The first is true unless the value is exactly "false", and the second is false unless it
 * is exactly "true". The third splits a comma-separated list of bill types, giving an empty list
 * when unset.
 */
package kd.fi.ap.business.invoicematchv2.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 读取发票匹配的全局配置
 */
public class InvoiceMatchGlobalConfigHelper {
    /**
     * 订单查询是否根据匹配对象过滤单据
     */
    private static final String ISORDERFINDMATCHOBJECT = "isOrderFindMatchObject";
    /**
     * 查询/添加匹配单据 是否使用匹配单据查询数据
     */
    private static final String ISSELECTMATCHBILLQUERY = "isFireQueryBySelectMatchBill";

    /**
     * 查询/添加匹配单据 使用除默认查询数据外的单据类型，逗号分隔
     */
    private static final String ISUSEOTHERSELECTHANDLER = "isUseOtherSelectHandler";

    /**
     * 获取配置当前匹配的搜索结果是否与匹配对象相关
     * @return 仅当配置为false时返回false
     */
    public static boolean getIsOrderFindMatchObject() {
        String result = StdConfig.get(ISORDERFINDMATCHOBJECT);
        return !"false".equals(result);
    }

    /**
     * 获取配置参数：查询/添加匹配单据 是否使用匹配单据查询数据
     * @return 仅当配置为true时返回true
     */
    public static boolean isFireQueryBySelectMatchBill() {
        String result = StdConfig.get(ISSELECTMATCHBILLQUERY);
        return "true".equals(result);
    }

    /**
     * 获取配置参数：查询/添加匹配单据 使用除默认查询数据外的单据类型
     * @return 单据类型列表，未配置时为空列表
     */
    public static List<String> getUseOtherSelectHandlerBill() {
        String billStr = StdConfig.get(ISUSEOTHERSELECTHANDLER);
        // Split parts are not trimmed, so "a, b" yields " b". Copying into an ArrayList gives
        // callers a list they can add to.
        return new ArrayList<>(Arrays.asList(billStr != null ? billStr.split(",") : new String[]{}));
    }
}
