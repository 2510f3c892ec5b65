/*
 * Maps verification relation keys to implementation class names and instantiates them on request.
 * One table serves automatic verification templates and the other serves manual verification
 * services. Both are filled once in the static initializer and then only read by the two lookup
 * methods. Those methods throw a localized RuntimeException when a key has no entry. Several
 * relation keys share one manual implementation class.
 */
package kd.fi.ap.mservice.verify;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ap.mservice.IManualVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

public class VerifyServiceFactory {
    /**
     * Keyed by VerifyRelationEnum value, it holds twelve entries after static init: five
     * purchase-side relations, three om-side relations and four written-off relations.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    /**
     * Holds eight entries. The written-off relations have no manual entry, so getManualService
     * rejects them.
     */
    private static Map<String, String> manualServiceMap = new HashMap<>();

    static {
        // 采购入库单-应付单
        serviceMap.put(VerifyRelationEnum.APPURIN.getValue(), "kd.fi.ap.mservice.verify.ApPurinVerifyService");
        // 采购退货单-应付单
        serviceMap.put(VerifyRelationEnum.APPURRETURN.getValue(), "kd.fi.ap.mservice.verify.ApPurreturnVerifyService");
        // 应付单-应付单
        serviceMap.put(VerifyRelationEnum.APFINSELF.getValue(), "kd.fi.ap.mservice.verify.ApSelfVerifyService");
        //采购入库退货单-采购入库单
        serviceMap.put(VerifyRelationEnum.PURSELF.getValue(), "kd.fi.ap.mservice.verify.PurSelfVerifyService");
        //退货通知单-应付单
        serviceMap.put(VerifyRelationEnum.APPURRECED.getValue(), "kd.fi.ap.mservice.verify.ApPurRecedVerifyService");
        // 采购入库单-应付单
        manualServiceMap.put(VerifyRelationEnum.APPURIN.getValue(), "kd.fi.ap.mservice.verify.ApPurManualVrifyService");
        // 采购退货单-应付单(采购退货单-应付单 与 采购入库单-应付单 共用一个手工核销服务实现类)
        manualServiceMap.put(VerifyRelationEnum.APPURRETURN.getValue(), "kd.fi.ap.mservice.verify.ApPurManualVrifyService");
		// 退货通知单-应付单
        manualServiceMap.put(VerifyRelationEnum.APPURRECED.getValue(), "kd.fi.ap.mservice.verify.ApPurManualVrifyService");
        // 采购入库退货单 -采购入库单
        manualServiceMap.put(VerifyRelationEnum.PURSELF.getValue(), "kd.fi.ap.mservice.verify.PurSelfManualVerifyService");

        // 应付单-应付单
        manualServiceMap.put(VerifyRelationEnum.APFINSELF.getValue(), "kd.fi.ap.mservice.verify.ApSelfManualVerifyService");

        // The om-side relations get both an automatic and a manual entry, like the purchase-side
        // relations above.
        serviceMap.put(VerifyRelationEnum.APOMIN.getValue(), "kd.fi.ap.mservice.verify.ApOminVerifyService");
        serviceMap.put(VerifyRelationEnum.APOMINRETURN.getValue(), "kd.fi.ap.mservice.verify.ApOminreturnVerifyService");
        serviceMap.put(VerifyRelationEnum.OMINSELF.getValue(), "kd.fi.ap.mservice.verify.OminSelfVerifyService");
        manualServiceMap.put(VerifyRelationEnum.APOMIN.getValue(), "kd.fi.ap.mservice.verify.ApOminManualVrifyService");
        // APOMINRETURN 与 APOMIN 共用一个手工核销服务实现类
        manualServiceMap.put(VerifyRelationEnum.APOMINRETURN.getValue(), "kd.fi.ap.mservice.verify.ApOminManualVrifyService");
        manualServiceMap.put(VerifyRelationEnum.OMINSELF.getValue(), "kd.fi.ap.mservice.verify.OminSelfManualVerifyService");
        //应付单冲销 服务实现类
        serviceMap.put(VerifyRelationEnum.FINAPWRITTENOFF.getValue(), "kd.fi.ap.mservice.writtenoffverify.ApFinWrittenOffVerifyService");
        //采购入库单 冲销 服务实现类
        serviceMap.put(VerifyRelationEnum.PURWRITTENOFF.getValue(),"kd.fi.ap.mservice.writtenoffverify.PurWrittenOffVerifyService");
        //采购退货单 冲销 服务实现类
        serviceMap.put(VerifyRelationEnum.PURRETURNWRITTENOFF.getValue(),"kd.fi.ap.mservice.writtenoffverify.PurReturnWrittenOffVerifyService");
        //退货通知单 冲销 服务实现类
        serviceMap.put(VerifyRelationEnum.PURRECEDWRITTENOFF.getValue(),"kd.fi.ap.mservice.writtenoffverify.PurRecedWrittenOffVerifyService");
    }

    /**
     * Looks up the class name for serviceName, lets TypesContainer create the object from that
     * name and casts it to AbstractVerifyTemplate. Class names are plain strings, so a name that
     * cannot be loaded, or a class of the wrong type, only fails at this call and not during
     * static init.
     */
    public static AbstractVerifyTemplate getService(String serviceName){
        String className = serviceMap.get(serviceName);
        // A null or unregistered key ends here. String.format puts serviceName into the localized
        // template, so an unknown key "x" is quoted in the error text.
        if (className == null){
            throw new RuntimeException(String.format(ResManager.loadKDString("\u201c%s\u201d对应的服务实现未找到。", "VerifyServiceFactory_0", "fi-ap-mservice",
                    new Object[0]), serviceName));
        }
        return  (AbstractVerifyTemplate) TypesContainer.createInstance(className);
    }

    /**
     * Same lookup as getService, but it reads manualServiceMap and casts to IManualVerifyService.
     * For example, APPURIN, APPURRETURN and APPURRECED all resolve to the same class name, so the
     * returned type does not tell the caller which relation was asked for.
     */
    public static IManualVerifyService getManualService(String serviceName){
        String className = manualServiceMap.get(serviceName);
        if (className == null){
            throw new RuntimeException(String.format(ResManager.loadKDString("\u201c%s\u201d对应的服务实现未找到。", "VerifyServiceFactory_0", "fi-ap-mservice",
                    new Object[0]), serviceName));
        }
        return (IManualVerifyService) TypesContainer.createInstance(className);
    }
}
