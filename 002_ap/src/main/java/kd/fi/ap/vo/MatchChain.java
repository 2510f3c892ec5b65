package kd.fi.ap.vo;

import java.io.Serializable;

/**
 * 匹配链上的一个匹配项：参与匹配的单据实体、其分录、分录标识前缀和构建匹配分录的插件类。
 * 前后相邻的匹配项由 MatchBillChain.addChain 串联。
 */
public class MatchChain implements Serializable {

    private static final long serialVersionUID = -2185036271458342617L;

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

    private MatchChain prev;

    private MatchChain next;

    public String getBillEntity() {
        return billEntity;
    }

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
