/*
 * Lets a user view and clear entries of the paysecurity application cache from a form. Picking a
 * business type shows the key selector and, for paysecurity, offers three cache keys. The query
 * toolbar item copies the cached JSON text for the chosen key into the content field, and the
 * clear item removes bill entries from that cache. Clearing reads the displayed content to decide
 * which bill ids to drop, edits the cache under a distributed lock, and queries again so that the
 * content field shows what remains.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.util.StringUtils;

/**
 * AP缓存管理插件
 */
public class RedisCachePlugin extends ArApBaseAllocationPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        if ("biz".equals(key)) {
            // The key selector is shown for any business type, but only paysecurity gets combo
            // items.
            this.getView().setVisible(Boolean.TRUE, new String[]{"selectkey"});
            this.initFieldColumn(newValue);
        }
    }

    public void initFieldColumn(Object bizType) {
        if ("paysecurity".equals(bizType)) {
            ComboEdit fields = (ComboEdit)this.getControl("cachekey");
            List<ComboItem> items = new ArrayList<ComboItem>(64);
            LocaleString finCaption = new LocaleString(ResManager.loadKDString("财务应付订单总额管控缓存", "RedisCachePlugin_0", "fi-ap-formplugin", new Object[0]));
            String finKey = "fincache";
            ComboItem finItem = new ComboItem(finCaption, finKey);
            LocaleString busCaption = new LocaleString(ResManager.loadKDString("暂估应付订单总额管控缓存", "RedisCachePlugin_1", "fi-ap-formplugin", new Object[0]));
            String busKey = "buscache";
            ComboItem busItem = new ComboItem(busCaption, busKey);
            LocaleString payCaption = new LocaleString(ResManager.loadKDString("付款申请订单总额管控缓存", "RedisCachePlugin_2", "fi-ap-formplugin", new Object[0]));
            String payKey = "applycache";
            ComboItem payItem = new ComboItem(payCaption, payKey);
            items.add(finItem);
            items.add(busItem);
            items.add(payItem);
            // The list replaces the combo's items; fincache, buscache and applycache are the cache
            // keys that query and removeCache later read.
            fields.setComboItems(items);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("query".equals(itemKey)) {
            this.query();
        } else if ("clear".equals(itemKey)) {
            this.clear();
        }
    }

    private void clear() {
        String clearKey = (String) this.getModel().getValue("clearkey");
        String biz = (String)this.getModel().getValue("biz");
        if ("paysecurity".equals(biz)) {
            String content = (String)this.getModel().getValue("content");
            // An empty content field means either no query has been run or the cache is empty, so
            // nothing is cleared.
            if (StringUtils.isEmpty(content)) {
                this.getView().showErrorNotification(ResManager.loadKDString("缓存内容为空，请先查询，若查询结果为空，无需清理", "RedisCachePlugin_3", "fi-ap-formplugin", new Object[0]));
                return;
            }

            List<Map<String, Object>> coreBillInfos = SerializationUtils.fromJsonStringToList(content, Map.class);
            Set<Long> billIds = new HashSet(16);
            // Without a clear key, every coreBillId found in the displayed content is removed;
            // with one, only that id is removed, and the key must parse as a long.
            if (StringUtils.isEmpty(clearKey)) {
                for (Map<String, Object> coreBillInfo : coreBillInfos) {
                    billIds.add((Long)coreBillInfo.get("coreBillId"));
                }
            } else {
                billIds.add(Long.valueOf(clearKey));
            }

            this.removeCache(billIds);
        }
    }

    private void removeCache(Set<Long> billIds) {
        String biz = (String) this.getModel().getValue("biz");
        IAppCache iAppCache = AppCache.get(biz);
        String cacheKey = (String) this.getModel().getValue("cachekey");
        // The lock is scoped to the cache key and the account, so two clears of the same key in
        // one account cannot overwrite each other's edits.
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
        DLock lock = DLock.create(lockKey);
        Throwable primaryError = null;

        try {
            // tryLock does not wait: if another holder has the lock, nothing is removed and the
            // content is not queried again.
            if (lock.tryLock()) {
                try {
                    // The cache is read again under the lock instead of relying on the displayed
                    // content, so entries added since the query survive unless their id is in
                    // billIds.
                    String value = (String)iAppCache.get(cacheKey, String.class);
                    if (StringUtils.isEmpty(value)) {
                        return;
                    }
                    List<Map<String, Object>> coreBillInfos = SerializationUtils.fromJsonStringToList(value, Map.class);
                    Iterator<Map<String, Object>> iterator = coreBillInfos.iterator();

                    while(iterator.hasNext()) {
                        Map<String, Object> info = (Map)iterator.next();
                        Long coreBillId = (Long)info.get("coreBillId");
                        if (billIds.contains(coreBillId)) {
                            iterator.remove();
                        }
                    }

                    // Once all entries are gone, the key is set to null instead of an empty JSON
                    // list.
                    if (coreBillInfos.size() == 0) {
                        iAppCache.put(cacheKey, (String)null);
                    } else {
                        iAppCache.put(cacheKey, SerializationUtils.toJsonString(coreBillInfos));
                    }
                } finally {
                    lock.unlock();
                    // Runs even on the early return for an empty cache, so after any locked
                    // attempt the content field reflects the cache.
                    this.query();
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            // On the error path a failure to close the lock cannot hide the original error; it is
            // attached to it as suppressed.
            if (lock != null) {
                if (primaryError != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    lock.close();
                }
            }

        }
    }

    private void query() {
        String biz = (String)this.getModel().getValue("biz");
        // Only paysecurity is read; any other business type leaves content unchanged.
        if ("paysecurity".equals(biz)) {
            IAppCache iAppCache = AppCache.get("paysecurity");
            String cacheKey = (String)this.getModel().getValue("cachekey");
            String value = (String)iAppCache.get(cacheKey, String.class);
            this.getModel().setValue("content", value);
        }

    }
}
