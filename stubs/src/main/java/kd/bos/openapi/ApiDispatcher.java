// Stand-in for the host platform (kd.bos): runs a web API as the host does. The API is registered in
// registration.properties as webapi.<name>=<class>. A controller's method annotated ApiPostMapping gets each
// ApiParam argument from the JSON body by its name (converted to the parameter's type); a bill web API
// plug-in without such a method gets the whole body through doCustomService(Map).
package kd.bos.openapi;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.framework.Registration;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public final class ApiDispatcher {

    private ApiDispatcher() {
    }

    /** Runs the API registered under the name with the body; gives back what the API returns. */
    public static Object invoke(String name, Map<String, Object> body) {
        String className = Registration.get("webapi." + name);
        if (className == null) {
            throw new IllegalArgumentException("no web API " + name);
        }
        Object api = Registration.newInstance(className);
        try {
            for (Method method : api.getClass().getMethods()) {
                if (method.getAnnotation(ApiPostMapping.class) == null || !fits(method, body)) {
                    continue;
                }
                Type[] types = method.getGenericParameterTypes();
                Annotation[][] annotations = method.getParameterAnnotations();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String param = null;
                    boolean required = false;
                    for (Annotation annotation : annotations[i]) {
                        if (annotation instanceof ApiParam) {
                            param = ((ApiParam) annotation).value();
                            required = ((ApiParam) annotation).required();
                        }
                    }
                    Object value = param == null ? null : body.get(param);
                    if (value == null && required) {
                        throw new IllegalArgumentException("the body lacks the parameter " + param);
                    }
                    args[i] = value == null ? null : JSON.parseObject(JSON.toJSONString(value), types[i]);
                }
                return method.invoke(api, args);
            }
            for (Method method : api.getClass().getMethods()) {
                if (method.getAnnotation(ApiPostMapping.class) != null) {
                    throw new IllegalArgumentException("the body lacks a required parameter of every mapping of " + name);
                }
            }
            Method custom = api.getClass().getMethod("doCustomService", Map.class);
            return custom.invoke(api, plainBody(body));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(className + " has no API entry", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body as the host hands it to doCustomService: plain maps (LinkedHashMap) and lists (ArrayList). */
    private static Object plainBody(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plainBody(e.getValue()));
            }
            return map;
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<Object>();
            for (Object o : (java.util.List<?>) value) {
                list.add(plainBody(o));
            }
            return list;
        }
        return value;
    }

    /** Whether the body holds every required parameter of the mapped method (a controller may map several). */
    private static boolean fits(Method method, Map<String, Object> body) {
        for (Annotation[] annotations : method.getParameterAnnotations()) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof ApiParam && ((ApiParam) annotation).required()
                        && body.get(((ApiParam) annotation).value()) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
