/*
 * Builds TreeNode hierarchies for a bill entity's fields and for attachment template fields,
 * rewriting node ids into dotted paths. buildBillFieldNode takes the platform's dynamic property
 * tree and hangs it under an optional parent. updateTreeNode then names the root prefix + bill
 * number + "_billObj" and prefixes each direct child with that id, adding the parent entry name
 * for sub-entries. updateTreeNodeChild recurses below that, replacing the "billhead" segment for
 * header fields and inserting ".fbasedataid" after multi-select base data entity names.
 * buildAttachFieldNode instead creates one node per template and nests fields under nodes for
 * their tables.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

public class FieldTreeBuilder {

    /**
     * 动态属性转树形
     * @param billEntityType 实体类型
     * @param parentNode     树
     * @return 生成好的树
     */
    public static TreeNode buildBillFieldNode(MainEntityType billEntityType, TreeNode parentNode) {
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(billEntityType, new PropTreeBuildOption());
        // Same as the prefixed overload with empty id and name prefixes.
        updateTreeNode(parentNode, billTreeNode, billEntityType, "", "");
        return billTreeNode;
    }

    /**
     * 动态属性转树形，节点id与名称带前缀
     * @param billEntityType 实体类型
     * @param parentNode     树
     * @param prefix         前缀
     * @param namePrefix     配置名称前缀
     * @return 生成好的树
     */
    public static TreeNode buildBillFieldNode(MainEntityType billEntityType, TreeNode parentNode, String prefix, String namePrefix) {
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(billEntityType, new PropTreeBuildOption());
        updateTreeNode(parentNode, billTreeNode, billEntityType, prefix, namePrefix);
        return billTreeNode;
    }

    /**
     * 主表字段树添加关联树进行覆盖更新
     * @param parentNode        树
     * @param treeNode          新的一级分录的树字段
     * @param billEntityType    主表的实体类型
     * @param prefix            前缀
     * @param namePrefix        配置名称前缀
     */
    private static void updateTreeNode(TreeNode parentNode, TreeNode treeNode, MainEntityType billEntityType, String prefix, String namePrefix) {
        // With a null parent the tree stays standalone and the root gets an empty parent id.
        if (parentNode != null) {
            parentNode.addChild(treeNode);
        }
        String billNumber = billEntityType.getName();
        // Prefix "p_" and bill "sale" give the root id "p_sale_billObj"; its text gets namePrefix
        // in front.
        treeNode.setId(prefix + billNumber + "_billObj");

        treeNode.setParentid(parentNode == null ? "" : parentNode.getId());

        String newName = namePrefix + treeNode.getText();
        treeNode.setText(newName);

        // A root without children is only renamed.
        if (treeNode.getChildren() == null) {
            return;
        }

        Set<String> mulBaseDataEntitySet = ExecutorHelper.getMulBaseDataEntity(billNumber);
        Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
        for (TreeNode node : treeNode.getChildren()) {
            node.setParentid(treeNode.getId());
            // Child ids at this level are looked up among all the bill's entities; an id that
            // names no entity gives null, fails the instanceof check and takes the plain branch.
            EntityType entityType = entityTypeMap.get(node.getId());
            String newNodeId;
            if (entityType instanceof SubEntryType) {
                // A sub-entry "sub" under entry "entry" in bill "sale" becomes
                // "sale_billObj.entry.sub"; a plain child "billhead" becomes
                // "sale_billObj.billhead".
                newNodeId = treeNode.getId() + "." + entityType.getParent().getName() + "." + node.getId();
            } else {
                newNodeId = treeNode.getId() + "." + node.getId();
            }

            node.setId(newNodeId);
            if (node.getChildren() != null) {
                updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    /**
     * 递归更新子节点id
     * @param parentNode            树
     * @param mulBaseDataEntitySet  多选基础资料实体标识
     */
    private static void updateTreeNodeChild(TreeNode parentNode, Set<String> mulBaseDataEntitySet) {
        // Under a header node each child replaces the "billhead" text with its own id:
        // "sale_billObj.billhead" with child "amount" gives "sale_billObj.amount", so header
        // fields sit directly under the bill root.
        boolean isHeadField = parentNode.getId().endsWith("billhead");
        for (TreeNode node : parentNode.getChildren()) {
            node.setParentid(parentNode.getId());
            String newNodeId;
            if (isHeadField) {
                newNodeId = parentNode.getId().replace("billhead", node.getId());
            } else {
                // A child id that already holds dots keeps only its last segment, dot included:
                // parent "x.entry" and child "a.b" give "x.entry.b".
                if (node.getId().indexOf('.') > -1) {
                    newNodeId = parentNode.getId() + node.getId().substring(node.getId().lastIndexOf('.'));
                } else {
                    newNodeId = parentNode.getId() + "." + node.getId();
                }
            }

            if (!mulBaseDataEntitySet.isEmpty()) {
                for (String mulEntityNumber : mulBaseDataEntitySet) {
                    // Compares the child's old id, which is not yet replaced, with each
                    // multi-select entity name; child "tags" under "x.entry" turns "x.entry.tags"
                    // into "x.entry.tags.fbasedataid", and the contains check stops a second
                    // insertion.
                    if (node.getId().equals(mulEntityNumber) && !newNodeId.contains(mulEntityNumber + ".fbasedataid")) {
                        newNodeId = newNodeId.replace(mulEntityNumber, mulEntityNumber + ".fbasedataid");
                    }
                }
            }
            node.setId(newNodeId);
            if (node.getChildren() != null) {
                // Recursion uses the rewritten id as the parent id, so descendants build on the
                // new path.
                updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    /**
     * 根据模板分类构建模板字段树
     *
     * @param fieldClassifyMap  分类fields
     * @param parentNode        根节点
     * @param userTemplateNumber 是否使用编号
     * @return 模板节点列表
     */
    public static List<TreeNode> buildAttachFieldNode(
            Map<AITemplate, List<AttachmentField>> fieldClassifyMap,
            TreeNode parentNode, boolean userTemplateNumber) {
        // Returns one template node per map entry in the map's iteration order; each node is also
        // attached to parentNode when given.
        List<TreeNode> treeNodeList = new ArrayList<>(fieldClassifyMap.size());

        fieldClassifyMap.forEach((templateData, fields) -> {
            // Every field id is this full prefix plus the field's full name, while the template
            // node id is the prefix without its final character.
            String templatePrefix = userTemplateNumber ?
                    IDIStringUtils.templatePrefix(templateData.getNumber()) :
                            IDIStringUtils.templatePrefix(templateData.getId());

            // 模板节点id为前缀去掉最后一个字符
            TreeNode templateNode = new TreeNode(
                    parentNode == null ? "" : parentNode.getId(),
                    templatePrefix.substring(0, templatePrefix.length() - 1),
                    templateData.getName());
            if (parentNode != null) {
                parentNode.addChild(templateNode);
            }
            treeNodeList.add(templateNode);


            // Per template, caches nodes of table fields so a table and the fields inside it share
            // one node whichever is met first.
            Map<AttachmentField, TreeNode> tableNodeMap = new HashMap<>(fields.size());

            // 字段和树
            for (AttachmentField attachmentField : fields) {

                // 先判断表头或表体
                TreeNode currentNode = tableNodeMap.get(attachmentField);
                // A table already met as a parent reuses its node; non-table fields get a fresh
                // node that is never cached.
                if (currentNode == null) {
                    currentNode = new TreeNode(templateNode.getId(), templatePrefix + attachmentField.getFullName(), attachmentField.getFullDisplayName());
                    if (attachmentField.isTable()) {
                        tableNodeMap.put(attachmentField, currentNode);
                    }
                }

                AttachmentField attachmentFieldParent = attachmentField.getParent();
                if (attachmentFieldParent != null) {
                    TreeNode tableNode = tableNodeMap.get(attachmentFieldParent);

                    // A child seen before its table creates and caches the table node here; that
                    // node is added to the template only when the table field itself is processed
                    // with no parent of its own.
                    if (tableNode == null) {
                        tableNode = new TreeNode(templateNode.getId(), templatePrefix + attachmentFieldParent.getFullName(), attachmentFieldParent.getFullDisplayName());
                        tableNodeMap.put(attachmentFieldParent, tableNode);
                    }

                    // Overrides the template node id given in the constructor, since the field now
                    // hangs under its table.
                    currentNode.setParentid(tableNode.getId());
                    tableNode.addChild(currentNode);
                } else {
                    templateNode.addChild(currentNode);
                }
            }
        });

        return treeNodeList;
    }
}
