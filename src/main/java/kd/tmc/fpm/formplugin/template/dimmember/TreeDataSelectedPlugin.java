package kd.tmc.fpm.formplugin.template.dimmember;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

/**
 * The two-tree selection dialog: the left tree ("lefttree") holds the records to choose from,
 * the right tree ("righttree") those chosen before, as the TreeDataSelectedPluginParam of the
 * custom params says. On "removeop" the nodes the person checked in the right tree leave it. On
 * "confirmop" the right tree's nodes, with the left nodes the person checked (and with a DOWN
 * cascade the nodes below them) added as new ones, go back to the parent as
 * TreeDataSelectedReturnData and the dialog closes. With SETPARENT a node keeps its parent,
 * level and leaf state from the left tree; with NOTREESTRU it becomes a top-level leaf.
 */
public class TreeDataSelectedPlugin extends AbstractFormPlugin {

    private static final String LEFT_NODES = "leftNodes";
    private static final String RIGHT_NODES = "rightNodes";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshLeftTreeData();
        refreshRightTreeData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("removeop".equals(args.getOperateKey())) {
            List<String> removed = ((TreeView) this.getControl("righttree")).getTreeState().getCheckedNodeIds();
            show("righttree", RIGHT_NODES, nodes(RIGHT_NODES).stream().filter(node -> !removed.contains(node.getId())).collect(Collectors.toList()));
            return;
        }
        if (!"confirmop".equals(args.getOperateKey())) {
            return;
        }
        TreeDataSelectedPluginParam param = getPluginParam();
        List<TreeDataSelectedNode> rightNodes = new ArrayList<>(nodes(RIGHT_NODES));
        // A node the right tree started with and no longer holds was taken off it: checked again, it is new.
        List<String> held = rightNodes.stream().map(TreeDataSelectedNode::getId).collect(Collectors.toList());
        List<Object> takenOffPks = param.getRightPkList().stream().filter(pk -> !held.contains(String.valueOf(pk))).collect(Collectors.toList());
        // A right record of another entity than the left's stands for the left record its sourceid names.
        List<String> takenOff = (param.getLeftTreeEntityName().equals(param.getRightTreeEntityName()) || takenOffPks.isEmpty() ? takenOffPks.stream()
                : QueryServiceHelper.query(param.getRightTreeEntityName(), "sourceid", new QFilter[]{new QFilter("id", "in", takenOffPks)})
                .stream().map(row -> row.get("sourceid"))).map(String::valueOf).collect(Collectors.toList());
        List<String> chosen = param.getRightSourcePkList().stream().map(String::valueOf).filter(id -> !takenOff.contains(id)).collect(Collectors.toList());
        List<String> checked = new ArrayList<>(((TreeView) this.getControl("lefttree")).getTreeState().getCheckedNodeIds());
        List<TreeDataSelectedNode> leftNodes = nodes(LEFT_NODES);
        for (int i = 0; param.getCascadeType() == TreeDataSelectedCascadeType.DOWN && i < checked.size(); i++) {
            String parentId = checked.get(i);
            leftNodes.stream().filter(node -> parentId.equals(node.getParentId()) && !checked.contains(node.getId())).forEach(node -> checked.add(node.getId()));
        }
        for (TreeDataSelectedNode node : leftNodes) {
            if (checked.contains(node.getId()) && !chosen.contains(node.getId())) {
                node.setNew(true);
                rightNodes.add(node);
            }
        }
        TreeDataSelectedReturnData returnData = new TreeDataSelectedReturnData();
        returnData.setRightNodeList(rightNodes);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /** Loads the left tree: the records of the left entity the filter holds for. */
    protected void refreshLeftTreeData() {
        TreeDataSelectedPluginParam param = getPluginParam();
        List<TreeDataSelectedNode> nodes = load(param.getLeftTreeEntityName(), param.getLeftTreeProp(), getLeftQFilter(),
                param.getTreeDataSelectedType());
        show("lefttree", LEFT_NODES, nodes);
    }

    /** Loads the right tree: the records chosen before. */
    protected void refreshRightTreeData() {
        TreeDataSelectedPluginParam param = getPluginParam();
        List<TreeDataSelectedNode> nodes = load(param.getRightTreeEntityName(), param.getRightTreeProp(),
                new QFilter("id", "in", param.getRightPkList()), TreeDataSelectedType.SETPARENT);
        show("righttree", RIGHT_NODES, nodes);
    }

    /** The filter of the left tree's records. */
    protected QFilter getLeftQFilter() {
        String filter = getPluginParam().getLeftTreeQFilterStr();
        return filter == null || filter.isEmpty() ? new QFilter("1", "=", 1) : QFilter.fromSerializedString(filter);
    }

    protected TreeDataSelectedPluginParam getPluginParam() {
        String json = this.getView().getFormShowParameter().getCustomParam(TreeDataSelectedPluginParam.class.getName());
        return JSON.parseObject(json, TreeDataSelectedPluginParam.class);
    }

    private List<TreeDataSelectedNode> load(String entity, TreeDataSelectedPluginParam.TreeProp prop, QFilter filter,
                                            TreeDataSelectedType type) {
        boolean tree = type == TreeDataSelectedType.SETPARENT && !isBlank(prop.getParentIdPropName());
        String select = String.join(",", prop.getIdPropName() + " as id", prop.getNumberPropName() + " as number",
                prop.getNamePropName() + " as name") + (tree ? "," + prop.getParentIdPropName() + " as parentid" : "");
        Map<String, TreeDataSelectedNode> byId = new HashMap<>();
        List<TreeDataSelectedNode> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, select, new QFilter[]{filter})) {
            TreeDataSelectedNode node = new TreeDataSelectedNode();
            node.setId(row.getString("id"));
            node.setNumber(row.getString("number"));
            node.setName(row.getString("name"));
            String parentId = tree ? row.getString("parentid") : null;
            node.setParentId(parentId == null || "0".equals(parentId) ? null : parentId);
            byId.put(node.getId(), node);
            nodes.add(node);
        }
        for (TreeDataSelectedNode node : nodes) {
            int level = 1;
            for (TreeDataSelectedNode up = byId.get(node.getParentId()); up != null && level < 99; up = byId.get(up.getParentId())) {
                level++;
            }
            node.setLevel(level);
            node.setLeaf(nodes.stream().noneMatch(other -> node.getId().equals(other.getParentId())));
        }
        return nodes;
    }

    private void show(String tree, String cacheKey, List<TreeDataSelectedNode> nodes) {
        this.getPageCache().put(cacheKey, JSON.toJSONString(nodes));
        List<TreeNode> treeNodes = new ArrayList<>();
        nodes.forEach(node -> treeNodes.add(new TreeNode(node.getParentId(), node.getId(), node.getNumber() + " " + node.getName())));
        ((TreeView) this.getControl(tree)).setRootNodes(treeNodes);
    }

    private List<TreeDataSelectedNode> nodes(String cacheKey) {
        String json = this.getPageCache().get(cacheKey);
        return json == null ? new ArrayList<>() : JSON.parseArray(json, TreeDataSelectedNode.class);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
