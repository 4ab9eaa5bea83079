package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.MemberManagerListHelper;

/**
 * Builds the tree of the dimension member list, ahead of MemberManagerListPlugin. The list opens
 * on the first body system the user may see; a search with a body system in the filter panel
 * takes that one. Its id is kept in page cache "bodysystem" and the tree loads again. The root's children are the system's dimensions ("root/Org#&lt;dimension id&gt;"), a
 * dimension's children its top members and a member's children its sub-members
 * ("root/Org#70/Org#&lt;member id&gt;"). The list shows the system's, the dimension's or the
 * member's members.
 */
public class MemberTreeListPlugin extends AbstractTmcTreeList {

    /** The list opens on the first body system the user may see. */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<Long> systemIds = ModelHelper.getAuthModelId();
        if (this.getPageCache().get("bodysystem") == null && !systemIds.isEmpty()) {
            this.getPageCache().put("bodysystem", systemIds.get(0).toString());
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        QFilter systemFilter = FpmHelper.containQFilterByKey(
                filterContainer.getContext().getClientQueryFilterParameter().getQFilters(), "bodysystem.id");
        if (systemFilter == null) {
            return;
        }
        this.getPageCache().put("bodysystem", systemFilter.getValue().toString());
        this.getTreeModel().getRoot().setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren("", this.getTreeModel().getRoot().getId());
        this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
    }

    @Override
    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        String numbers = dimensions().stream().map(dimension -> dimension.getString("number")).collect(Collectors.joining(","));
        return MemberManagerListHelper.buildByDimensionNumbers(numbers);
    }

    @Override
    protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode) {
        List<TmcTreeNodeRefProp> nodes = new ArrayList<>();
        if (TmcTreeNodeTypeProp.ROOT.equals(currNode.getNodeType())) {
            for (DynamicObject dimension : dimensions()) {
                nodes.add(node(dimension.getString("number"), dimension.get("id"), dimension.getString("name")));
            }
            return nodes;
        }
        Object ref = currNode.getRefEntityPkValue();
        QFilter filter = isDimension(ref) ? new QFilter("dimension", "=", Long.valueOf(ref.toString())).and("parent", "=", 0L)
                : new QFilter("parent", "=", Long.valueOf(ref.toString()));
        for (DynamicObject member : QueryServiceHelper.query("fpm_member", "id,number,name", new QFilter[]{filter})) {
            nodes.add(node(currNode.getNodeType().getName(), member.get("id"), member.getString("number") + " " + member.getString("name")));
        }
        return nodes;
    }

    @Override
    protected QFilter getBillListFilter(TmcTreeNodeProp currNode) {
        Object ref = currNode.getRefEntityPkValue();
        if (ref == null) {
            String systemId = this.getPageCache().get("bodysystem");
            return new QFilter("bodysystem", "=", systemId == null ? 0L : Long.valueOf(systemId));
        }
        Long id = Long.valueOf(ref.toString());
        return isDimension(ref) ? new QFilter("dimension", "=", id) : new QFilter("id", "=", id).or("parent", "=", id);
    }

    /** The dimensions of the body system in the page cache, in the order they were made. */
    private DynamicObjectCollection dimensions() {
        String systemId = this.getPageCache().get("bodysystem");
        if (systemId == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("fpm_dimension", "id,number,name",
                new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(systemId))});
    }

    private static boolean isDimension(Object id) {
        return QueryServiceHelper.exists("fpm_dimension", new QFilter[]{new QFilter("id", "=", Long.valueOf(id.toString()))});
    }

    private TmcTreeNodeRefProp node(String typeName, Object refId, String name) {
        TmcTreeNodeRefProp node = new TmcTreeNodeRefProp();
        node.setNodeType(getTreeNodeTypeList().stream().filter(type -> type.getName().equals(typeName)).findFirst()
                .orElse(TmcTreeNodeTypeProp.ROOT));
        node.setRefEntityPkValue(refId);
        node.setNodeName(name);
        return node;
    }
}
