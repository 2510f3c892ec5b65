// Stand-in for the host platform (kd.bos): builds the field tree of an entity: the root is the entity, its
// children are the header and each entry, their children the fields (entry fields keyed "entry.field" when
// the option asks for it; only fields of the matched property's class when one is given).
package kd.bos.metadata.treebuilder;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        boolean prefix = option != null && option.isIncludeEntryEntityAsKeyPrefix();
        IDataEntityProperty matched = option == null ? null : option.getMatchedProperty();
        String root = entityType.getName();
        TreeNode rootNode = new TreeNode(null, root, text(entityType.getDisplayName(), root));
        for (Map.Entry<String, EntityType> e : entityType.getAllEntities().entrySet()) {
            EntityType type = e.getValue();
            boolean isHead = type == entityType;
            TreeNode typeNode = new TreeNode(root, isHead ? root : e.getKey(), text(type.getDisplayName(), e.getKey()));
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    continue;
                }
                if (matched != null && !matched.getClass().equals(p.getClass())) {
                    continue;
                }
                String key = isHead || !prefix ? p.getName() : e.getKey() + "." + p.getName();
                typeNode.addChild(new TreeNode(typeNode.getId(), key, text(p.getDisplayName(), p.getName())));
            }
            rootNode.addChild(typeNode);
        }
        return rootNode;
    }

    private static String text(Object displayName, String fallback) {
        return displayName == null ? fallback : displayName.toString();
    }
}
