/*
 * Subclasses choose single or multiple selection through isMulti. loadTreeData picks the base
 * entity that matches the assignment type and clears the tree. It then adds one root whose
 * children are every row of that entity, and caches a childless copy of the root for later reads
 * of the type name.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 容差方案分配界面的公共部分：按分配类型（assigntype：org 组织、sup 供应商、mat 物料）构建分配对象树 assigntree。
 * 树的根节点 id 为分配类型本身，子节点 id 为分配对象的 id（即分配记录的 typepk），
 * 根节点以 JSON 缓存在页面缓存的 "rootnode" 中，供提示中取分配类型名称。
 */
public abstract class AbstractToleranceSchemeAssign extends AbstractFormPlugin {

    private static final String TREE = "assigntree";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the assign, query and cancel-assignment buttons are delivered to this plugin's
        // click events.
        this.addClickListeners("assign", "assign_query", "cancelassign");
    }

    /**
     * 分配对象树是否多选
     */
    public abstract boolean isMulti();

    /**
     * 按当前分配类型重新加载分配对象树
     */
    public void loadTreeData() {
        Object assignTypeValue = this.getModel().getValue("assigntype");
        // An empty assignment type is treated as organisation.
        String assignType = assignTypeValue == null ? "org" : assignTypeValue.toString();
        String entity;
        String rootText;
        if ("sup".equals(assignType)) {
            entity = "bd_supplier";
            rootText = ResManager.loadKDString("供应商", "AbstractToleranceSchemeAssign_1", "fi-ap-formplugin");
        } else if ("mat".equals(assignType)) {
            entity = "bd_material";
            rootText = ResManager.loadKDString("物料", "AbstractToleranceSchemeAssign_2", "fi-ap-formplugin");
        } else {
            // Any value other than sup or mat is also reset to org, so the root id and every
            // child's parent id are always one of the three types.
            assignType = "org";
            entity = "bos_org";
            rootText = ResManager.loadKDString("组织", "AbstractToleranceSchemeAssign_0", "fi-ap-formplugin");
        }
        TreeNode root = new TreeNode("", assignType, rootText);
        // An empty filter array applies no condition, so every row of the entity becomes a child,
        // for example all suppliers.
        for (DynamicObject item : QueryServiceHelper.query(entity, "id,name", new QFilter[0])) {
            // The parent id equals the root's id, which places each child under the root. The
            // child id is the row's long id as text, the form in which it is later read back as
            // the typepk.
            root.addChild(new TreeNode(assignType, String.valueOf(item.getLong("id")), item.getString("name")));
        }
        TreeView treeView = this.getControl(TREE);
        // Clearing first means that reloading after the type changes does not keep the previous
        // type's nodes.
        treeView.deleteAllNodes();
        treeView.setMulti(isMulti());
        treeView.addNode(root);
        // 缓存时不带子节点，只需要根节点的名称
        TreeNode cachedRoot = new TreeNode("", assignType, rootText);
        this.getPageCache().put("rootnode", SerializationUtils.toJsonString(cachedRoot));
    }
}
