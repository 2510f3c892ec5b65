/*
 * Opens the invoice cloud company authorisation page inside the form before data is bound. The
 * page's sign is the MD5 hash of the client id, the client secret and the current millisecond
 * timestamp. A websocket iframe is pointed at a client page, and that page's address travels in
 * the redirect parameter. Events raised by the front end are received in customEvent and only
 * logged.
 */
package kd.fi.ap.formplugin.piaozone;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.MD5;

public class InvCloudPagePlugin extends AbstractFormPlugin  {
    private static final Log logger = LogFactory.getLog(InvCloudPagePlugin.class);

    private static final String IFRAME_WEB_SOCKET = "iframewebsocket";



    /**
     * These two fixed values set the host of the authorisation URL and the taxNo sent to it.
     * taxRegNum is also the key used to load the client credentials.
     */
    private static String domain = "api-dev.invoicecloud.example/test";

    private static String taxRegNum = "000000000000000000";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getAuth();
    }


    /**
     * 拼接授权页面地址并打开
     */
    private String getAuth() {
        String auth = null;

        String url = "https://" + domain + "/portal-web-h5/public/company/auth";
        String taxNo = taxRegNum;

        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(taxRegNum,null);
        String appKey = config.getClientId();
        String appSecret = config.getClientSecret();
        long timestamp = new Date().getTime();

        String sign = MD5.md5crypt(appKey + appSecret + timestamp);

        // This is the websocket page under the client's context path. It becomes both the iframe
        // source and the "url_ws" entry of the redirect parameter.
        String url_websocket = RequestContext.get().getClientFullContextPath() + "invcloud/ws.html?actionType=getAuth";

        // 初始化Iframe
        IFrame iframe_websocket = getView().getControl(IFRAME_WEB_SOCKET);
        iframe_websocket.setSrc(url_websocket);

        // 参数拼接
        Map<String, Object> callbackParam = new HashMap<>();
        callbackParam.put("url_ws", url_websocket);
        callbackParam.put("state", "1111");
        // The redirect parameter is a JSON object, not a plain URL. Only this value is URL-encoded
        // with UTF-8, while the other query values are appended as they are.
        String redirectUri = JSON.toJSONString(callbackParam);
        // 固定参数
        url = url + "?appKey=" + appKey;
        url = url + "&taxNo=" + taxNo;
        url = url + "&timestamp=" + timestamp;
        url = url + "&sign=" + sign;
        // The "state" parameter carries the same value as "sign".
        url = url + "&state=" + sign;

        try {
            url = url + "&redirectUri=" + URLEncoder.encode(redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Java must support UTF-8, so this exception is not expected here. If it does occur,
            // it is rethrown unchecked.
            throw new IllegalStateException(ex);
        }

        // 打开页面
        showURL(url);

        return auth;

    }

    private void showURL(String url) {
        logger.info("展示URL: " + url);

        Html htmlap = getControl("htmlap");
        // The URL is placed inside a full-width, borderless iframe written into the "htmlap" HTML
        // control.
        String htmlContent = "<iframe id='invoicepageframe' style='width:100%;border:0px;' src='" + url + "' ></iframe>";
        htmlap.setConent(htmlContent);

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 接收前端的调用
        String eventName = e.getEventName();
        String msg = e.getEventArgs();
        logger.info("【接收前端的调用】eventName=" + eventName + ",msg=" + msg);
    }

}
