/*
 * Turns a service mark (BOTP, CORE or SELF) into a class name and builds that
 * IToleranceCheckService by reflection, passing the VoTest to its constructor; failures are logged
 * and give null.
 */
package kd.fi.ap.business.tolerance;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToleranceCheckFactory {

    private static final Log logger = LogFactory.getLog(ToleranceCheckFactory.class);

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<String, String> checkServiceMap = new HashMap();

    static {
        checkServiceMap.put("BOTP", "kd.fi.ap.business.tolerance.ToleranceCheckBOTP");
        checkServiceMap.put("CORE", "kd.fi.ap.business.tolerance.ToleranceCheckCORE");
        checkServiceMap.put("SELF", "kd.fi.ap.business.tolerance.ToleranceCheckSELF");
    }

    /**
     * 根据传入参数的类型serviceMark生成不同处理不同值差异单的实例
     */
    public static IToleranceCheckService createCheckService(String serviceMark, VoTest votest) {
        String classPath = checkServiceMap.get(serviceMark);

        IToleranceCheckService checkService = null;

        // 取得指定类
        try {
            Class<?> clazz = Class.forName(classPath);
            // getConstructor finds only a public constructor taking exactly one VoTest.
            Constructor<?> constructor = clazz.getConstructor(new Class[]{VoTest.class});
            checkService = (IToleranceCheckService)constructor.newInstance(new Object[]{votest});

        } catch (Exception e) {
            logger.info(e.getMessage());
        }

        return checkService;

    }

}
