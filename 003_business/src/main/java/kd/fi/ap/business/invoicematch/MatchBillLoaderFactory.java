/*
 * Builds match-bill loader plugins from the chain data that MatchBillChainHelper reads from the
 * view's page cache. getLoader finds the first chain node whose bill entity equals the given one
 * and builds only that plugin. getChainLoaders builds the plugin for the given entity, then walks
 * the sibling nodes in the parameter's direction and links each new loader into the previous
 * parameter's sibling-loader slot. Both methods build loaders through createLoaderInstance, which
 * turns any reflection failure into a KDBizException.
 */
package kd.fi.ap.business.invoicematch;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchBillChain;

/**
 * @description 匹配分录构建工厂类，用于创建并返回基础分录插件。<br/>
 *              该工厂类根据单据实体和matchBillLoaderParam，通过反射实例化链路中登记的插件。<br/>
 *              找不到注册信息或实例化失败时抛出KDBizException。
 */
public class MatchBillLoaderFactory {
    private static final Log logger = LogFactory.getLog(MatchBillLoaderFactory.class);

    /**
     * @param billEntity 单据实体标识
     * @param matchBillLoaderParam 匹配分录构建的基础分录
     * @return 返回并初始化后的基础分录插件
     */
    public static IMatchBillLoader getLoader(String billEntity, MatchBillLoaderParam matchBillLoaderParam) {
        // 1.查询链路数据
        MatchBillChain billChainData =
                MatchBillChainHelper.getChainData(matchBillLoaderParam.getView().getPageCache());
        // 2.操作节点链路定义
        LinkedList<MatchBillChain.MatchChain> chains = billChainData.getChains();
        // 3.查找当前单据实体对应的链路节点
        Optional<MatchBillChain.MatchChain> matchPluginMetaFind = chains.stream()
                .filter(meta -> meta.getBillEntity().equals(billEntity)).findFirst();
        // Only the first node in chain order whose entity matches is used, so any later duplicates
        // for the same entity are ignored.
        if (matchPluginMetaFind.isPresent()) {
            MatchBillChain.MatchChain matchPluginMeta = matchPluginMetaFind.get();
            // 4.创建实例
            return createLoaderInstance(matchBillLoaderParam, matchPluginMeta);
        } else {
            // When no node matches, the caller gets a localized business error under the key
            // MatchBillLoaderFactory_0 instead of an empty result.
            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u6e32\u67d3\u63d2\u4ef6\u6ce8\u518c\u4fe1\u606f\u3002", "MatchBillLoaderFactory_0", "fi-ap-business", new Object[0]));
        }
    }
    
    /**
     * 根据 billEntity、matchBillLoaderParam 构建关联节点树
     * 
     * @param billEntity 单据实体标识
     * @param matchBillLoaderParam 匹配分录构建参数
     * @return 最上层节点的插件，兄弟节点通过参数的siblingLoader串联
     */
    public static IMatchBillLoader getChainLoaders(String billEntity, MatchBillLoaderParam matchBillLoaderParam) {
        // 1.查询链路数据
        MatchBillChain billChainData =
                MatchBillChainHelper.getChainData(matchBillLoaderParam.getView().getPageCache());
        // The top node comes from getChain, not from the stream search used in getLoader.
        MatchBillChain.MatchChain matchPluginMeta = billChainData.getChain(billEntity);
        // 2.1 最上层对象
        IMatchBillLoader loader = createLoaderInstance(matchBillLoaderParam, matchPluginMeta);
        // 2.2.构建兄弟节点数据
        String currentBillEntity = billEntity;
        MatchBillLoaderParam currentMatchBillLoaderParam = matchBillLoaderParam;
        // The direction is read once from the caller's parameter and stays fixed for the whole
        // walk.
        EnumDirection direction = matchBillLoaderParam.getDirection();
        // The walk ends only when getSibling returns null; each step moves the current entity to
        // the sibling just built.
        while (billChainData.getSibling(currentBillEntity, direction) != null) {
            MatchBillChain.MatchChain sibling = billChainData.getSibling(currentBillEntity, direction);
            // 2.1.构建新的
            MatchBillLoaderParam siblingParam = MatchBillLoaderParam.copy(matchBillLoaderParam);
            siblingParam.setMatchChain(sibling);
            IMatchBillLoader siblingLoader = createLoaderInstance(siblingParam, sibling);
            currentBillEntity = sibling.getBillEntity();
            // For entities A, then sibling B, then C, the caller's parameter gets loader B and B's
            // parameter gets loader C, while loader A is returned.
            currentMatchBillLoaderParam.setSiblingLoader(siblingLoader);
            currentMatchBillLoaderParam = siblingParam;
        }
        return loader;
    }

    private static IMatchBillLoader createLoaderInstance(MatchBillLoaderParam matchBillLoaderParam,
            MatchBillChain.MatchChain matchPluginMeta) {
        // 1.初始化插件
        Class<?> forName;
        try {
            // The plugin string must be a fully qualified class name that has a public constructor
            // taking a single MatchBillLoaderParam.
            forName = Class.forName(matchPluginMeta.getPlugin());
            Constructor<?> constructor = forName.getConstructor(MatchBillLoaderParam.class);
            // A class that does not implement IMatchBillLoader fails this cast with
            // ClassCastException, which the catch below does not list.
            return (IMatchBillLoader) constructor.newInstance(matchBillLoaderParam);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
                | SecurityException | IllegalArgumentException | InvocationTargetException e) {
            // Every listed reflection failure maps to the same localized message under the key
            // MatchBillLoaderFactory_1.
            throw new KDBizException(ResManager.loadKDString("\u5b9e\u4f8b\u5316\u63d2\u4ef6\u5931\u8d25\u3002", "MatchBillLoaderFactory_1", "fi-ap-business", new Object[0]));
        }
    }
}
