/*
 * Maps short settlement-scenario keys to fully qualified class names and creates an instance of
 * the matching class on request. The static initializer fills two maps once, one for automatic
 * settlement and one for manual settlement. getService reads the first map and getManualService
 * reads the second. Each looks up the key, throws a RuntimeException with a localized message when
 * the key is absent, and otherwise passes the class name to TypesContainer.createInstance. A key
 * can map to different classes in the two maps: "appaysettle" gives ApPaySettleService when
 * automatic and ApPayManualSettleService when manual.
 */
package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.sdk.annotation.SdkDeprecated;

public class SettleServiceFactory {

    /**
     * Registry of automatic settlement classes, keyed by scenario. Only the static block writes to
     * it; both methods only read from it.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    /**
     * Registry of manual settlement classes. Its six keys are all also in serviceMap, but most
     * automatic keys, such as "liqsettle", have no manual entry.
     */
    private static Map<String, String> manualServiceMap = new HashMap<>();

    static {
        // 自动结算服务 ======
        // 应付与付款结算
        serviceMap.put("appaysettle", "kd.fi.ap.mservice.ApPaySettleService");

        // 应付退补当前单据结算
        serviceMap.put("apself", "kd.fi.ap.mservice.ApSelfSettleService");

        // 付款退补当前单据结算
        serviceMap.put("payself", "kd.fi.ap.mservice.PaySelfSettleService");

        // 应付结算
        serviceMap.put("apverify", "kd.fi.ap.mservice.ApVerifyService");

        // 清算结算
        serviceMap.put("liqsettle", "kd.fi.ap.mservice.LiquidationSettleService");

        // 预付转结算
        serviceMap.put("paytrans", "kd.fi.ap.mservice.TranspaySettleService");

        // 应付与应收结算
        serviceMap.put("aparsettle", "kd.fi.ap.mservice.ApArSettleService");

        // 付款单与收款单结算
        serviceMap.put("payrecsettle", "kd.fi.ap.mservice.PayRecSettleService");

        // 收款退款与应付、应收结算（先退后付）
        serviceMap.put("recpaysettle", "kd.fi.ap.mservice.RecPay4UnAutoSettleService");

        // 应付应收结算（先付后收）
        serviceMap.put("arapsettle", "kd.fi.ap.mservice.ArAp4UnAutoSettleService");
        
        //应付调整结算(自动结算)
        serviceMap.put("apwriteoff", "kd.fi.ap.mservice.ApFinWriteOffSettleService");

        // 应付退补与应收结算
        serviceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRec4UnAutoSettleService");

        // 应付退补与收款单结算
        serviceMap.put("apreceivesettle", "kd.fi.ap.mservice.ApRecSettleService");

        // 保费结算
        serviceMap.put("transwar", "kd.fi.ap.mservice.PremSettleService");
        
        // 付款退补与应付结算
        serviceMap.put("arpaysettle","kd.fi.ap.mservice.ArPay4UnAutoSettleService");
        
        // 付款清账结算
        serviceMap.put("payclearing","kd.fi.ap.mservice.PayClearingSettleService");
        
        // 手工结算服务 ======
        // 应付与付款结算
        manualServiceMap.put("appaysettle", "kd.fi.ap.mservice.ApPayManualSettleService");
        // 应付与应收结算
        manualServiceMap.put("aparsettle", "kd.fi.ap.mservice.ApArManualSettleService");
        // 应收与付款结算
        manualServiceMap.put("payrecsettle", "kd.fi.ap.mservice.PayRecManualSettleService");
        // 应收与应付结算
        manualServiceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRecManualSettleService");

        // 应付退补当前单据结算
        manualServiceMap.put("apself", "kd.fi.ap.mservice.ApSelfManualSettleService");
        // 付款退补当前单据结算
        manualServiceMap.put("payself", "kd.fi.ap.mservice.PaySelfManualSettleService");
        
    }

    /**
     * Creates a new instance on every call; nothing is cached or shared between callers.
     */
    public static AbstractSettleTemplate getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A null serviceName also lands here, because neither map stores a null key, and the
        // message then shows "null".
        if (className == null) {
            throw new RuntimeException(String
                    .format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "SettleServiceFactory_0", "fi-ap-mservice", new Object[0]), serviceName));
        }
        return TypesContainer.createInstance(className);
    }

    @SdkDeprecated
    public static IManualSettleService getManualService(String serviceName) {
        // Only the manual map is searched, so a key registered only for automatic settlement, such
        // as "apverify", throws here.
        String className = manualServiceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String
                    .format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "SettleServiceFactory_0", "fi-ap-mservice", new Object[0]), serviceName));
        }
        return TypesContainer.createInstance(className);
    }
}
