/*
 * Blocks the "modify" toolbar action when more than one list row is selected, by throwing a
 * localized business exception; other operation keys pass through unchanged.
 */
package kd.fi.ap.formplugin.tolerance;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 容差场景登记列表插件
 *
 */
public class ToleranceServiceRegisterList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        switch (key) {
            case "modify":
                // Only more than one row is rejected, so zero or one selected row lets the modify
                // action go ahead.
                int size = this.getSelectedRows().size();
                if (size > 1) {
                    throw new KDBizException(ResManager.loadKDString("请选择单条数据。", "ToleranceServiceRegisterList_0", "fi-ap-formplugin"
                            ));
                }
                break;
        }
    }


}
