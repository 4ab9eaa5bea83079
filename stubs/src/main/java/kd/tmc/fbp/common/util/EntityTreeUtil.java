// Stands in for the TMC library: the field tree of an entity, read from its metadata.
package kd.tmc.fbp.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {

    /**
     * A node for the entity (id: its key), one under it for each captioned field of the header
     * (id: the field key) and, when the option reads entries, one for each entry with its captioned
     * fields ("entry.field"). The entity and entry nodes are no fields; for a condition, neither
     * are fields of several base data.
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        MainEntityType type = option.getEntityType();
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        for (EntityType entity : type.getAllEntities().values()) {
            boolean header = entity == type;
            if (!header && !option.isReadEntryEntity()) {
                continue;
            }
            result.getNodes().add(new TreeNode(header ? "" : type.getName(), entity.getName(), entity.getDisplayName().getLocaleValue()));
            result.getNonFields().add(entity.getName());
            entity.getFieldTypes().forEach((key, fieldType) -> {
                if (entity.getCaption(key) == null) {
                    return;
                }
                String id = header ? key : entity.getName() + "." + key;
                result.getNodes().add(new TreeNode(entity.getName(), id, entity.getCaption(key)));
                if (option.getExprType() == ExpressionType.Condition && fieldType.startsWith("mulbasedata:")) {
                    result.getNonFields().add(id);
                }
            });
        }
        return result;
    }

    /** Links the nodes to their parents; gives the node without a parent. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            List<TreeNode> children = nodes.stream().filter(child -> node.getId().equals(child.getParentid())).collect(Collectors.toList());
            node.setChildren(children.isEmpty() ? null : children);
        }
        return nodes.stream().filter(node -> node.getParentid().isEmpty()).findFirst().orElse(null);
    }
}
