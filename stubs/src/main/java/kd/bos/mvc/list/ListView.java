// Stands in for the host platform: the list of an entity, run with the entity's list plug-ins; with a "tree" control it is a tree list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import host.FormView;
import host.Metadata;
import host.Session;
import host.Values;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Rows are loaded, by the data provider a plug-in gives or the host's own, with the show
 * parameter's list filters, the filter panel's values (one "=" or "in" filter a field path; setting one is a search) and what the plug-ins add in setFilter,
 * in the order setFilter gives; the selected rows still loaded stay selected. The columns are
 * the metadata's "listColumns" (else the entity's fields) as beforeCreateListColumns leaves them. Operations work on the selected rows; a lookup list returns the row picked. A
 * list whose metadata has a "tree" control has a tree: its root is "root", the plug-ins give the
 * children of a node in refreshNode, and clicking a node loads the rows again.
 */
public class ListView extends FormView implements ITreeListView {

    private final Map<String, Object> filterValues = new LinkedHashMap<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<String> columns = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private final TreeNode root = new TreeNode("", "root", "root");
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Object currentNodeId = "root";

    public ListView(Session session, Metadata meta, ListShowParameter parameter, FormView parent) {
        super(session, meta, parameter, parent, meta.getListPlugins());
    }

    private ListFilterParameter listFilter() {
        return ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** Whether the list was opened as the lookup of a base data field. */
    public boolean isLookUp() {
        return ((ListShowParameter) getFormShowParameter()).isLookUp();
    }

    private boolean hasTree() {
        return "tree".equals(meta.getControlType("treeview"));
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList(key, this);
        }
        if ("tree".equals(meta.getControlType(key))) {
            return new TreeView(key, this);
        }
        if ("filtercontainer".equals(meta.getControlType(key))) {
            return new FilterContainer(key, this);
        }
        return super.createControl(key);
    }

    /**
     * Opening, before the data is bound: the filter panel (a column a base data field, on its
     * "id") and the compare types of combo columns (the items the metadata gives the combo) are set up.
     */
    public void initFilter() {
        List<FilterColumn> filterColumns = new ArrayList<>();
        meta.getEntityType().getFieldTypes().forEach((key, type) -> {
            if (type.startsWith("basedata:")) {
                filterColumns.add(new FilterColumn(key + ".id", this));
            }
        });
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(new FilterContainerInitArgs(this, filterColumns));
            }
        });
        meta.getEntityType().getFieldTypes().forEach((key, type) -> {
            if ("combo".equals(type)) {
                ListColumnCompareTypesSetEvent event = new ListColumnCompareTypesSetEvent(this, key, meta.getComboItems(key));
                fireList(plugin -> plugin.listColumnCompareTypesSet(event));
                if (!event.getComboItems().isEmpty()) {
                    setClientProperty(key, "compareItems", event.getComboItems());
                }
            }
        });
    }

    /** Opening, after the data is bound: the tree, then the rows. */
    public void open() {
        if (hasTree()) {
            ((TreeView) getControl("treeview")).getTreeState().setFocusNode(root);
            queryTreeNodeChildren("", root.getId());
        }
        refresh();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    /** Sets (or, with null, clears) a value in the filter panel and searches. */
    public void setFilterValue(String path, Object value) {
        presetFilterValue(path, value);
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        filterValues.forEach((field, fieldValue) -> {
            Map<String, List<Object>> column = new LinkedHashMap<>();
            column.put("FieldName", Collections.singletonList(field));
            column.put("Value", fieldValue instanceof List ? new ArrayList<>((List<?>) fieldValue) : Collections.singletonList(fieldValue));
            custom.add(column);
        });
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, Collections.singletonMap("customfilter", custom));
        fireList(plugin -> plugin.filterContainerSearchClick(args));
        fireList(plugin -> plugin.filterContainerAfterSearchClick(args));
        refresh();
    }

    /** Sets (or, with null, clears) a value in the filter panel without searching. */
    public void presetFilterValue(String path, Object value) {
        if (value == null) {
            filterValues.remove(path);
        } else {
            filterValues.put(path, value instanceof List ? value : Values.toId(value));
        }
        record("filter", path + " " + Values.text(filterValues.get(path)));
    }

    /** The filters of the filter panel, as the filter container holds them; a date field's list is a range. */
    public ListFilterParameter getClientQueryFilterParameter() {
        ListFilterParameter parameter = new ListFilterParameter();
        filterValues.forEach((path, value) -> {
            if (value instanceof List && "date".equals(meta.getEntityType().getFieldType(path))) {
                List<?> range = (List<?>) value;
                parameter.getQFilters().add(new QFilter(path, ">=", range.get(0)));
                parameter.getQFilters().add(new QFilter(path, "<=", range.get(range.size() - 1)));
            } else {
                parameter.getQFilters().add(new QFilter(path, value instanceof List ? "in" : "=", value));
            }
        });
        return parameter;
    }

    /** A person opens the lookup of a filter-panel column ("orgid.id"): the plug-ins may limit it; a row picked there is searched with. */
    @Override
    public void f7(String key, int row) {
        ListShowParameter lookup = lookupParameter(meta.getEntityType().getRefEntity(key.replaceAll("\\.id$", "")), key, row);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, key);
        fireList(plugin -> plugin.filterContainerBeforeF7Select(event));
        lookup.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        showForm(lookup);
    }

    @Override
    public void refresh() {
        List<IListColumn> all = new ArrayList<>();
        List<String> keys = new ArrayList<>(meta.getListColumns());
        if (keys.isEmpty()) {
            keys.addAll(meta.getEntityType().getFieldTypes().keySet());
            keys.remove("id");
        }
        keys.forEach(key -> all.add(() -> key));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(all);
        fireList(plugin -> plugin.beforeCreateListColumns(columnArgs));
        columns = new ArrayList<>();
        columnArgs.getListColumns().forEach(column -> columns.add(column.getListFieldKey()));

        List<QFilter> filters = new ArrayList<>(listFilter().getQFilters());
        if (listFilter().getFilter() != null) {
            filters.add(listFilter().getFilter());
        }
        filters.addAll(getClientQueryFilterParameter().getQFilters());
        SetFilterEvent event = new SetFilterEvent(this, filters);
        fireList(plugin -> plugin.setFilter(event));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        this.<BillList>getControl("billlistap").beforeLoad(providerArgs);
        fireList(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(getBillFormId(), filters.toArray(new QFilter[0]), columns);
        rows = provider.getData(0, -1);
        if (event.getOrderBy() != null) {
            for (String order : reversed(event.getOrderBy().split(","))) {
                String[] parts = order.trim().split("\\s+");
                Comparator<DynamicObject> comparator = Comparator.comparing(row -> Values.text(row.get(parts[0])));
                rows.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? comparator.reversed() : comparator);
            }
        }
        selected.removeIf(row -> rows.stream().noneMatch(object -> object.getPkValue().equals(row.getPrimaryKeyValue())));
        List<String> texts = new ArrayList<>();
        rows.forEach(row -> fireList(plugin -> plugin.packageData(new PackageDataEvent(row))));
        rows.forEach(row -> texts.add(Values.text(row)));
        record("rows", rows.size() + " " + texts);
    }

    private static List<String> reversed(String[] items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.add(0, item);
        }
        return list;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The fields the list shows, after beforeCreateListColumns. */
    public List<String> getColumns() {
        return columns;
    }

    /** Selects rows by their index in the list (0 first); in a lookup, returns the first row picked and closes. */
    public void select(List<Integer> indexes) {
        selected.clear();
        for (int index : indexes) {
            DynamicObject row = rows.get(index);
            ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue());
            selectedRow.setBillNo(row.containsProperty("billno") ? row.getString("billno") : row.containsProperty("number") ? row.getString("number") : null);
            selected.add(selectedRow);
        }
        currentRow = selected.isEmpty() ? null : selected.get(selected.size() - 1);
        record("selected", String.valueOf(indexes));
        if (isLookUp()) {
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            picked.addAll(selected);
            returnDataToParent(picked);
            close();
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    /** A person clicks the link of a field in a row: unless a plug-in cancels, the record's form opens. */
    public void link(String field, int row) {
        currentRow = new ListSelectedRow(rows.get(row).getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, field, row);
        fireList(plugin -> plugin.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(currentRow.getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fireList(plugin -> plugin.beforeShowBill(event));
        showForm(event.getParameter());
    }

    @Override
    protected void saved(Object pk) {
        // the rows are loaded again after the operation
    }

    /** The list's "new": the entity's form opens for a new record. */
    public void addNew() {
        BillShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setAppId(getFormShowParameter().getAppId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(parameter);
    }

    // ---- the tree

    @Override
    public ITreeView getTreeView() {
        return new ITreeView() {
            @Override
            public void queryTreeNodeChildren(String parentId, String nodeId) {
                ListView.this.queryTreeNodeChildren(parentId, nodeId);
            }

            @Override
            public void treeNodeClick(String parentId, String nodeId) {
                ListView.this.treeNodeClick(nodeId);
            }
        };
    }

    /** The tree model, or null for a list without a tree. */
    @Override
    public ITreeModel getTreeModel() {
        return !hasTree() ? null : new ITreeModel() {
            @Override
            public TreeNode getRoot() {
                return root;
            }

            @Override
            public Object getCurrentNodeId() {
                return currentNodeId;
            }

            @Override
            public void setCurrentNodeId(Object nodeId) {
                currentNodeId = nodeId;
            }

            @Override
            public List<QFilter> getTreeFilter() {
                return treeFilter;
            }
        };
    }

    /** Whether the list has a tree; the tree list plug-ins reach it as the tree list view. */
    public boolean isTreeList() {
        return hasTree();
    }

    private void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNode node = root.getTreeNode(nodeId, 99);
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        fire(plugin -> {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(event);
            }
        });
        if (node != null) {
            node.setChildren(event.getChildNodes() == null ? new ArrayList<>() : event.getChildNodes());
            List<String> texts = new ArrayList<>();
            node.getChildren().forEach(child -> texts.add(child.getId() + " " + child.getText()));
            record("tree", nodeId + " " + texts);
        }
    }

    /** A person clicks a tree node (a "*" in the id stands for any text): it gets the focus, its children are loaded and the rows follow it. */
    public void treeNodeClick(String nodeId) {
        TreeNode node = find(root, Pattern.quote(nodeId).replace("*", "\\E.*\\Q"));
        if (node == null) {
            throw new IllegalArgumentException("No tree node " + nodeId);
        }
        currentNodeId = node.getId();
        queryTreeNodeChildren(node.getParentid(), node.getId());
        ((TreeView) getControl("treeview")).getTreeState().setFocusNode(node);
        refresh();
    }

    /** The first node of the subtree whose id matches the pattern. */
    private static TreeNode find(TreeNode node, String pattern) {
        if (node.getId().matches(pattern)) {
            return node;
        }
        for (TreeNode child : node.getChildren() == null ? Collections.<TreeNode>emptyList() : node.getChildren()) {
            TreeNode found = find(child, pattern);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
