// Stand-in of the Kingdee Cosmic platform: builds the field tree of an entity for field pickers.
// Root: the entity; its children: "billhead" (header fields), then every entry and sub-entry by key.
// A field node's id is the field key; the fields of a base-data field are its children, with ids "<field>.<subfield>".
package kd.bos.metadata.treebuilder;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        option = option == null ? new PropTreeBuildOption() : option;
        TreeNode root = new TreeNode("", type.getName(), text(type.getDisplayName(), type.getName()));
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            EntityType entityType = entity.getValue();
            boolean head = entityType == type;
            String nodeId = head ? "billhead" : entity.getKey();
            TreeNode entityNode = new TreeNode(root.getId(), nodeId,
                    head ? "单据头" : text(entityType.getDisplayName(), entity.getKey()));
            for (IDataEntityProperty field : entityType.getFields().values()) {
                if (!option.isOnlyPhysicsField() || !field.isDbIgnore()) {
                    entityNode.addChild(fieldNode(nodeId, field, option));
                }
            }
            root.addChild(entityNode);
        }
        return root;
    }

    private static TreeNode fieldNode(String parentId, IDataEntityProperty field, PropTreeBuildOption option) {
        TreeNode node = new TreeNode(parentId, field.getName(), text(field.getDisplayName(), field.getName()));
        IDataEntityType refType = null;
        if (field instanceof DynamicComplexProperty) {
            refType = ((DynamicComplexProperty) field).getComplexType();
        } else if (field instanceof MulBasedataProp && ((MulBasedataProp) field).getRefBaseProp() != null) {
            refType = ((MulBasedataProp) field).getRefBaseProp().getComplexType();
        }
        if (refType instanceof EntityType && option.isIncludeRefProps()) {
            for (IDataEntityProperty sub : ((EntityType) refType).getFields().values()) {
                if (!(sub instanceof DynamicComplexProperty)) {
                    node.addChild(new TreeNode(node.getId(), field.getName() + "." + sub.getName(),
                            text(field.getDisplayName(), field.getName()) + "." + text(sub.getDisplayName(), sub.getName())));
                }
            }
        }
        return node;
    }

    private static String text(LocaleString caption, String key) {
        return caption == null || caption.getLocaleValue() == null ? key : caption.getLocaleValue();
    }
}
