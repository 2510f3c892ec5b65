/*
 * Hides two fixed submenus of the payables navigation tree when the "isHiddenManualSettle"
 * configuration reads exactly "true". With any other value, or none, no listener is added and the
 * tree keeps every node.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.util.StdConfig;

/**
 * @Description 应付应用面板插件
 */
public class FinApAppHomePlugin extends AbstractFormPlugin {
    private static final String NAV_KEY = "navigationbar";

    public void createNewData(BizDataEventArgs e) {
        TreeMenu navigationBar = (TreeMenu) this.getView().getControl("navigationbar");
        String hiddenManualSettle = StdConfig.get("isHiddenManualSettle");
        if (!"true".equals(hiddenManualSettle)){
            return;
        }
        // Runs as nodes are added and prunes only the children of each added node. Nodes without
        // children are left alone, and the added nodes themselves are never removed.
        navigationBar.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
            List<TreeMenuNode> nodes = treeMenuAddNodesEvent.getNodes();
            for (TreeMenuNode treeMenuNode : nodes) {
                if (treeMenuNode.getChildren() != null) {
                    treeMenuNode.getChildren().removeIf(node ->
                            StringUtils.equals(node.getId(), "17YT6DKI8X5M")
                                    // 配置隐藏手工核销时，移除对应的子菜单
                                    || StringUtils.equals(node.getId(), "/NTH7EGJJ9A+")
                    );
                }
            }
        });

    }
}
