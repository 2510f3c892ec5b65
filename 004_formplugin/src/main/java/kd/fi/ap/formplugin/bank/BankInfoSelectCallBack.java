package kd.fi.ap.formplugin.bank;

/**
 * 银行信息选择回调处理接口
 *
 * @param <T> 回调数据类型
 */
public interface BankInfoSelectCallBack<T> {

    /**
     * 回调处理接口
     *
     * @param returnData       返回数据
     * @param bankInfoConsumer 银行信息消费者
     */
    void callBack(T returnData, BankInfoConsumer bankInfoConsumer);
}
