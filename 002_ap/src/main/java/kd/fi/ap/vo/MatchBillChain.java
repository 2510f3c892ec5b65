/*
 * Builds an ordered, doubly linked chain of match items for bill matching. A static item for the
 * invoice entity serves as the head but sits outside the list. addChain appends items and links
 * each one to the previous tail. getChain, contains and the sibling lookups search the list by
 * bill entity, and getSibling withholds hidden neighbours. chainMap and activeMatchTab are only
 * stored and returned here.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ap.enums.EnumDirection;

public class MatchBillChain implements Serializable {

    private static final long serialVersionUID = 3207403266420969603L;
    /**
     * 发票是匹配链的头
     */
    public final static MatchChain mainChain = MatchBillChain.NewChain().setBillEntity("ap_invoice").setEntryEntity("detailentry").setEntryIdentifyPrefix("").setPlugin("kd.fi.ap.business.invoicematch.ApInvoiceMatchBillLoader");
    private String activeMatchTab; //当前正在匹配的单据tab

    private Map<String, MatchChain> chainMap;

    public static MatchChain NewChain() {
        return new MatchChain();
    }

    private LinkedList<MatchChain> chains = new LinkedList<>();

    /**
     * Each item becomes the new tail and is linked to the old tail. Adding A, then B and C gives
     * A.next=B, B.prev=A, B.next=C and C.prev=B; the first item gets no prev.
     */
    public void addChain(MatchChain... chainArr) {

        for (MatchChain chain : chainArr) {
            if (chains.size() == 0) {
                chains.add(chain);
            } else {
                MatchChain last = chains.getLast();
                last.setNext(chain);
                chain.setPrev(last);
                chains.add(chain);
            }
        }
    }


    public MatchChain getChain(String billEntity) {
        if (billEntity.equals(MatchBillChain.mainChain.getBillEntity())) {
            return MatchBillChain.mainChain;
        }
        MatchChain chain = null;
        // The first item with an equal entity wins. An unknown entity throws KDBizException, so a
        // listed entity never yields null.
        Optional<MatchChain> first = chains.stream().filter(c -> c.getBillEntity().equals(billEntity)).findFirst();
        if (first.isPresent()) {
            chain = first.get();
        } else if (!MatchBillChain.mainChain.getBillEntity().equals(billEntity)) {
            throw new KDBizException(ResManager.loadKDString("匹配链信息配置错误。", "MatchBillChain_0", "fi-ap-common", new Object[0]));
        }
        return chain;
    }

    public boolean contains(String billEntity) {
        // Searches the list only, so ap_invoice counts only if it was added.
        Optional<MatchChain> first = chains.stream().filter(c -> c.getBillEntity().equals(billEntity)).findFirst();
        return first.isPresent();
    }


    /**
     * 根据当前匹配的实体名称，找对应list中的上一个或下一个未隐藏的匹配项
     *
     * @param billEntity
     * @param direction
     * @return 相邻的未隐藏匹配项，没有则为null
     */
    public MatchChain getSibling(String billEntity, EnumDirection direction) {
        MatchChain sibling = null;
        // Follows the stored prev/next links, not list positions. Any direction other than DOWN
        // goes up. A hidden neighbour gives null rather than the item past it: with A, hidden B
        // and C, DOWN from A returns null.
        Optional<MatchChain> first = chains.stream().filter(chain -> chain.getBillEntity().equals(billEntity)).findFirst();
        if (first.isPresent()) {
            if (direction == EnumDirection.DOWN) {
                sibling = first.get().getNext();
            } else {
                sibling = first.get().getPrev();
            }
        }
        return (sibling != null && !sibling.isHide()) ? sibling : null;
    }

    /**
     * 根据当前匹配的实体名称，找对应list中的上一个或下一个匹配项，不判断是否隐藏
     *
     * @param billEntity
     * @param direction
     * @return 相邻的匹配项，没有则为null
     */
    public MatchChain getSiblingWithOutHide(String billEntity, EnumDirection direction) {
        MatchChain sibling = null;
        // Same lookup as getSibling, but hidden neighbours are returned too.
        Optional<MatchChain> first = chains.stream().filter(chain -> chain.getBillEntity().equals(billEntity)).findFirst();
        if (first.isPresent()) {
            if (direction == EnumDirection.DOWN) {
                sibling = first.get().getNext();
            } else {
                sibling = first.get().getPrev();
            }
        }
        return sibling;
    }


    public LinkedList<MatchChain> getChains() {
        return chains;
    }

    public void setChains(LinkedList<MatchChain> chains) {
        // Replaces the list without rewriting the prev/next links on its items.
        this.chains = chains;
    }

    public String getActiveMatchTab() {
        return activeMatchTab;
    }

    public void setActiveMatchTab(String activeMatchTab) {
        this.activeMatchTab = activeMatchTab;
    }

    public Map<String, MatchChain> getChainMap() {
        return chainMap;
    }

    public void setChainMap(Map<String, MatchChain> chainMap) {
        this.chainMap = chainMap;
    }

    /**
     * 匹配链上的一个匹配项：参与匹配的单据实体、其分录、分录标识前缀和构建匹配分录的插件类。
     * 前后相邻的匹配项由 MatchBillChain.addChain 串联。
     */
    public static class MatchChain implements Serializable {

        private static final long serialVersionUID = -2185036271458342617L;

        /**
         * Key compared with equals in every lookup.
         */
        private String billEntity;

        private String entryEntity;

        private String entryIdentifyPrefix;

        /**
         * 匹配分录构建插件的类全名
         */
        private String plugin;

        /**
         * 隐藏的匹配项不作为相邻匹配项返回
         */
        private boolean hide;

        /**
         * prev and next are set by addChain and read by the sibling lookups.
         */
        private MatchChain prev;

        private MatchChain next;

        public String getBillEntity() {
            return billEntity;
        }

        /**
         * The setters return this, so an item can be built in one chained expression, as mainChain
         * is.
         */
        public MatchChain setBillEntity(String billEntity) {
            this.billEntity = billEntity;
            return this;
        }

        public String getEntryEntity() {
            return entryEntity;
        }

        public MatchChain setEntryEntity(String entryEntity) {
            this.entryEntity = entryEntity;
            return this;
        }

        public String getEntryIdentifyPrefix() {
            return entryIdentifyPrefix;
        }

        public MatchChain setEntryIdentifyPrefix(String entryIdentifyPrefix) {
            this.entryIdentifyPrefix = entryIdentifyPrefix;
            return this;
        }

        public String getPlugin() {
            return plugin;
        }

        public MatchChain setPlugin(String plugin) {
            this.plugin = plugin;
            return this;
        }

        public boolean isHide() {
            return hide;
        }

        public MatchChain setHide(boolean hide) {
            this.hide = hide;
            return this;
        }

        public MatchChain getPrev() {
            return prev;
        }

        public MatchChain setPrev(MatchChain prev) {
            this.prev = prev;
            return this;
        }

        public MatchChain getNext() {
            return next;
        }

        public MatchChain setNext(MatchChain next) {
            this.next = next;
            return this;
        }
    }
}
