package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityTreeUtil;

/**
 * The field trees the expression and formula editors of a smart collection scheme offer.
 */
public class ExpressionFormHelper {

    /**
     * The field tree of a source bill as JSON: the bill's node with its header fields and, when
     * the link entity is one of its entries, that entry's node with the entry's fields. An entry
     * field is named by its own key, as the scheme's source fields are. The tree is kept in the
     * plug-in's page cache under the key, so it is built once per bill and link entity.
     */
    public static String getSourceBillFieldNode(String bill, String cacheKey, AbstractFormPlugin plugin, String linkEntity) {
        String json = plugin.getPageCache().get(cacheKey);
        if (json != null) {
            return json;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(bill);
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(type);
        Set<String> entities = type.getAllEntities().keySet();
        String prefix = linkEntity + ".";
        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode node : EntityTreeUtil.getEntityFieldNodes(option).getNodes()) {
            String parent = node.getParentid();
            boolean entryNode = !parent.isEmpty() && entities.contains(node.getId());
            if (parent.isEmpty() || (entryNode ? node.getId().equals(linkEntity) : parent.equals(bill) || parent.equals(linkEntity))) {
                if (node.getId().startsWith(prefix)) {
                    node.setId(node.getId().substring(prefix.length()));
                }
                nodes.add(node);
            }
        }
        json = SerializationUtils.toJsonString(EntityTreeUtil.buildBillTree(nodes));
        plugin.getPageCache().put(cacheKey, json);
        return json;
    }
}
