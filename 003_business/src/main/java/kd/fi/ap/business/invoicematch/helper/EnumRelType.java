/*
 * Acts as a one-constant factory for relation converters. BOTP creates a BotpRelationConverter by
 * reflection and picks the public constructor whose parameter types equal the runtime classes of
 * the given arguments.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.ap.business.invoicematch.botp.BotpRelationConverter;
import kd.fi.ap.business.invoicematch.botp.IRelationConverter;

/**
 * @description 关系类型。
 */
public enum EnumRelType {
    /**
     * botp。
     */
    BOTP {
        @Override
        public IRelationConverter getRelationConverter(Object... args) {
            try {
                // getConstructor needs exact types, so a subclass argument or a boxed Integer
                // meant for an int parameter finds no match, and a null argument throws
                // NullPointerException here, which is not caught.
                Class<?>[] parameterTypes = Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
                Constructor<BotpRelationConverter> constructor =
                        BotpRelationConverter.class.getConstructor(parameterTypes);
                // 初始化
                return constructor.newInstance(args);
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                // Reflection failures are wrapped with the error code INV-MATCH, and the original
                // exception is kept as the cause.
                throw new KDException(e,
                        new ErrorCode("INV-MATCH", ResManager.loadKDString("\u53cd\u5c04\u6784\u9020\u5f02\u5e38\u3002", "EnumRelType_0", "fi-ap-business", new Object[0])), new Object[0]);
            }
        }
    };

    /**
     * 工厂模式，按参数类型反射创建关系转换器。
     * 
     * @param args 转换器构造参数
     * @return 关系转换器
     */
    public abstract IRelationConverter getRelationConverter(Object... args);
}
