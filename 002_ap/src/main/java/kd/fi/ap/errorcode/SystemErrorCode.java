/*
 * Builds the error codes raised around initializing an organization's payables. They cover adding
 * bills before initialization ends, ending it twice, reversing it when it is unfinished or the
 * books are closed, and ending it while saved opening bills remain. Each method passes its own
 * name as the code, plus a message loaded from the fi-ap-common resources, to
 * ErrorCodeUtils.create. They are methods rather than constants, so the message text is loaded on
 * each call.
 */
package kd.fi.ap.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

public class SystemErrorCode {

    /**
     * The message has a %s placeholder for the organization. No arguments are passed to
     * loadKDString here, so the caller must fill it in.
     */
    public static ErrorCode ORGNAME_NOT_FINISHINIT() {
        return ErrorCodeUtils.create("ORGNAME_NOT_FINISHINIT", ResManager.loadKDString(
                "组织“%s”未结束初始化，系统尚未正式启用，无法新增单据。请先结束初始化的工作。",
                "SystemErrorCode_0", "fi-ap-common", new Object[0]));
    }

    @SdkDeprecated
    public static ErrorCode ORGNAME_NOT_FINISHSET() {
        return ErrorCodeUtils.create("ORGNAME_NOT_FINISHSET", ResManager.loadKDString(
                "组织“%s”没有进行初始化设置，请维护。",
                "SystemErrorCode_1", "fi-ap-common", new Object[0]));
    }

    public static ErrorCode REFINISHINIT() {
        return ErrorCodeUtils.create("REFINISHINIT", ResManager.loadKDString(
                "结算组织“%s”已结束初始化。",
                "SystemErrorCode_6", "fi-ap-common", new Object[0]));
    }

    public static ErrorCode ANTIFINISH_WITHOUT_FINISHINIT() {
        return ErrorCodeUtils.create("ANTIFINISH_WITHOUT_FINISHINIT", ResManager.loadKDString(
                "结算组织“%s”未结束初始化，无法反初始化。",
                "SystemErrorCode_7", "fi-ap-common", new Object[0]));
    }

    public static ErrorCode EXISTS_SAVE_INITFINAPBILL() {
        return ErrorCodeUtils.create("EXISTS_SAVE_INITFINAPBILL", ResManager.loadKDString(
                "存在暂存期初财务应付单，无法结束初始化。",
                "SystemErrorCode_2", "fi-ap-common", new Object[0]));
    }

    public static ErrorCode EXISTS_SAVE_INITBUSAPBILL() {
        return ErrorCodeUtils.create("EXISTS_SAVE_INITBUSAPBILL", ResManager.loadKDString(
                "存在暂存期初暂估应付单，无法结束初始化。",
                "SystemErrorCode_3", "fi-ap-common", new Object[0]));
    }

    public static ErrorCode EXISTS_SAVE_INITPAIDBILL() {
        return ErrorCodeUtils.create("EXISTS_SAVE_INITPAIDBILL", ResManager.loadKDString(
                "存在暂存期初预付单，无法结束初始化。",
                "SystemErrorCode_4", "fi-ap-common", new Object[0]));
    }

    /**
     * Uses positional placeholders, %1$s for the organization and %2$s for its enabling date, so
     * callers must supply both in that order.
     */
    public static ErrorCode EXISTS_CLOSEACC_CANNOT_ANITCLOSE() {
        return ErrorCodeUtils.create("EXISTS_CLOSEACC_CANNOT_ANITCLOSE", ResManager.loadKDString(
                "反初始化失败，组织“%1$s”已经关账。（月末关账的当前日期大于组织的启用日期“%2$s”）",
                "SystemErrorCode_5", "fi-ap-common", new Object[0]));
    }
}
