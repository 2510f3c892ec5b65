/*
 * Adds an "imagenotify" toolbar action to a bill, which asks the invoice cloud to pull the bill's
 * image. The invoice cloud config is looked up from the bill's organisation. A bill without an
 * image number is refused with a tip. When a serial number is present, three actions run in order:
 * save the serial number, then update, then pull the image. A success message follows.
 */
package kd.fi.ap.formplugin.piaozone;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.PullImageAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.SaveAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateAction;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class InvCloudNoticeImagePlugin extends AbstractBillPlugIn {
	
	public static final String IMAGE_NOTIFY = "imagenotify";
	
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(IMAGE_NOTIFY);
	}
	
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		 if(StringUtils.equals(IMAGE_NOTIFY, key)){
			 DynamicObject inv = this.getModel().getDataEntity();
			 //通知影像中心拉取
			 InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long)inv.getLong("org.id"));
			 String serialno = inv.getString("serialno");
			 // This check runs before the serial-number check, so a bill without an image code
			 // always gets this tip.
			 if(EmptyUtils.isEmpty(inv.getString("imageno"))) {
				 this.getView().showTipNotification(ResManager.loadKDString("单据无影像编码。","InvCloudNoticeImagePlugin_0", "fi-ap-formplugin"));
				 return;
			 }
			 // With an empty serial number, nothing is sent and no message is shown.
			 if(StringUtils.isNotEmpty(serialno)) {
				 String[] serialNos = new String[1];
				 serialNos[0] = inv.getString("serialno");
				 SaveAction save = new SaveAction(config, inv.getPkValue(), inv.getString("billno"), serialNos);
				 save.execute();
				 UpdateAction updateAction = new UpdateAction(config, inv.getPkValue(), inv.getString("billno"));
				 updateAction.execute();
				 PullImageAction pullImage = new PullImageAction(inv, config);
				 pullImage.execute();
				 this.getView().showSuccessNotification(ResManager.loadKDString("已通知拉取影像，请稍后查看。", "InvCloudNoticeImagePlugin_1", "fi-ap-formplugin"));
			 }
		 }
	}

}
