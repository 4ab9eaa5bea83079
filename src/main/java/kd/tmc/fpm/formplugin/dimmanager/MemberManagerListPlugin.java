/*
 * Drives a tree-plus-list page: the left tree lists the dimensions of one planning system (体系),
 * and the right list shows the members of the chosen dimension. Toolbar actions add, edit and
 * delete dimensions, and add, import, enable, disable, delete and sync members. The current
 * system, dimension and parent member are held in a DimManagerInfo; it lives in a field for one
 * request and is serialized into the page cache under "dimInfo". Handlers call getDimManagerInfo
 * to restore it and cacheDimManagerInfo to save changes. Opened forms report back through
 * closedCallBack, where returned selections become saved member records or an asynchronous import
 * job before the tree is refreshed. Disable, enable and delete are widened in beforeDoOperation to
 * cover descendants, and a forced tree refresh leaves a one-shot page-cache flag that makes
 * refreshNode skip its own handling.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.basesetting.SummaryConfigSyncService;
import kd.tmc.fpm.business.task.DimMemberImportTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.CffDimensionEnum;
import kd.tmc.fpm.common.enums.DimMemberFromEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.InoutOpUserTypeEnum;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.OrgInfoUpdateResultEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.property.MemberManagerListProp;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.common.utils.DateTimeUtil;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.helper.CronGenerateHelper;
import kd.tmc.fpm.formplugin.helper.MemberManagerListHelper;
import kd.tmc.fpm.utils.AppIsolationHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p> 成员管理列表treelistview
 */
public class MemberManagerListPlugin extends AbstractTreeListPlugin {

    /**
     * 维度的系统定制限制数量
     */
    public static final Integer MAX_DIMENSION_CUSTOM_SIZE = 3;

    /**
     * 上次点击操作的编报主体和维度数据
     */
    private DimManagerInfo dimInfo = null;
    /**
     * Keys of the three labels in the duplicate-link warning panel. showNotifyFlex stores a record
     * id in the page cache under each label's key, and click reads that id back to open the
     * record.
     */
    private static final String CLICKTITLE_SUBJECT1 = "clicktitle_subject1";
    private static final String CLICKTITLE_SUBJECT2 = "clicktitle_subject2";
    private static final String CLICKTITLE_SUBJECT3 = "clicktitle_subject3";
    /**
     * Page-cache key that forceRefreshTree sets to the text "true". refreshNode removes it and
     * returns early once, so the node click that forceRefreshTree simulates does not re-derive the
     * dimension from the tree.
     */
    private static final String CACHE_FORCE_REFRESH_TREE_FLAG = "forceRefreshTreeFlag";

    /**
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode, where the list is opened to pick members, all buttons stay as
        // configured.
        boolean lookUp = listShowParameter.isLookUp();
        if (lookUp) {
            return;
        }
        // isNotCffSystem is true only when the page runs under the CFF app id while the cached
        // system's app type is not CFF. For such a system, the dimension new and delete buttons
        // are hidden.
        if (isNotCffSystem()) {
            this.getView().setVisible(false, "btnnew", "btndel");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three warning labels are plain controls, so their clicks arrive in click rather than
        // in itemClick.
        this.addClickListeners(CLICKTITLE_SUBJECT1, CLICKTITLE_SUBJECT2, CLICKTITLE_SUBJECT3);
        // The tree toolbar keys are registered for item clicks as well. treeToolbarClick is where
        // they act; for them itemClick only runs its shared system check, dimension setup and
        // caching.
        this.addItemClickListeners(MemberManagerListProp.ALLBTNKEYS);
        this.addItemClickListeners("btnnew", "btnedit", "btndel", "btn_disable", "btn_enable");
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Adds an extra option to the update-result filter combo for records whose update result
        // is empty. Its value is the NONE number, which setFilter swaps for a single space before
        // the query runs.
        if (Objects.equals("updateresult", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            ValueMapItem newItem = new ValueMapItem();
            newItem.setValue(OrgInfoUpdateResultEnum.NONE.getNumber());
            newItem.setName(new LocaleString(ResManager.loadKDString("为空",
                    "MemberManagerListPlugin_13", "tmc-fpm-formplugin", new Object[0])));
            newItem.setItemVisible(true);
            comboItems.add(newItem);
        }
        // The option is added before the superclass call, so the base implementation already sees
        // the extended item list.
        super.listColumnCompareTypesSet(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);

        IFormView iFormView = this.getView();
        // 编报主体和业务元素需排除维度类型为主体、计量的数据
        if (iFormView instanceof ListView && Objects.equals(((ListView) iFormView).getBillFormId(), "fpm_member_default")) {
            List<String> dimType = new ArrayList<>();
            dimType.add(DimsionEnums.SUBJECT.getNumber());
            dimType.add(DimsionEnums.METRIC.getNumber());
            e.getQFilters().add(new QFilter("dimtype", "not in", dimType));
        }

        // Collects every filter the user built on the update-result column. Each one carries the
        // list of values chosen in the combo that listColumnCompareTypesSet extended.
        List<QFilter> updateResultFilter = e.getQFilters().stream()
                .filter(qFilter -> Objects.equals(qFilter.getProperty(), "updateresult"))
                .collect(Collectors.toList());
        updateResultFilter.forEach(qFilter -> {
            List<String> valList = (List<String>) qFilter.getValue();
            // Finds the position of the NONE value, if it was picked. Example: the values [NONE's
            // number, x] give index 0, which is overwritten with a single space, so the list
            // becomes [" ", x]. The old value returned by set is not used.
            OptionalInt idxOpt = IntStream.range(0, valList.size())
                    .filter(i -> Objects.equals(valList.get(i), OrgInfoUpdateResultEnum.NONE.getNumber()))
                    .findAny();
            idxOpt.ifPresent(i -> {
                // 持久化层空字符串即空值
                String s = valList.set(i, " ");
            });
        });

        // Keeps period members apart per app. A period row passes only when its appid equals this
        // page's converted app id, and every non-period row passes through the OR branch. In
        // short: (period AND appid matches) OR not period.
        QFilter periodFilter = new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("appid", "=", AppIsolationHelper.convertAppId(this.getView().getFormShowParameter().getAppId()));
        QFilter filter = periodFilter.or("dimtype", "!=", DimsionEnums.PERIOD.getNumber());
        e.getQFilters().add(filter);
        // String.join with a single element simply yields "sortcode", so members are ordered by
        // sort code alone.
        e.setOrderBy(String.join(",", "sortcode"));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The "bodysystem" page-cache value holds the selected system id. With no system there is
        // nothing to check, so the warning panel is hidden.
        String modelId = this.getPageCache().get("bodysystem");
        if (EmptyUtil.isEmpty(modelId)) {
            this.getView().setVisible(false, "notifyflexpanel");
            return;
        }

        showNotifyFlex(modelId);
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Clearing both the field and the cached copy makes getDimManagerInfo build a fresh
        // DimManagerInfo. Its model comes only from the page-cache "bodysystem" value, so any
        // dimension or member picked under the previous search is dropped.
        this.dimInfo = null;
        this.getPageCache().remove("dimInfo");
        this.dimInfo = getDimManagerInfo();
        // The fresh object has no model when no system is cached; the panel then keeps whatever
        // state it had.
        if (dimInfo == null || dimInfo.getModel() == null) {
            return;
        }
        showNotifyFlex(dimInfo.getModel().getId());
    }

    /**
     * Shows a warning when more than one end-term member of the given system links to the same
     * subject. It runs only on the plain and CFF subject member forms and never in lookup mode. It
     * groups the end-term members by linked subject number and takes the first group with two or
     * more entries. Label one shows the linked subject, and labels two and three show the first
     * two members of that group. Example: if members A, B and C all link subject S, the labels
     * read S, A and B, and C is not shown.
     */
    private void showNotifyFlex(String bodySystemId) {
        IListView view = (IListView) this.getView();
        Object billFormId = view.getBillFormId();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();
        if (Arrays.asList(DimsionEnums.SUBJECT.getMetadata(), CffDimensionEnum.SUBJECT.getMetadata()).contains(billFormId)
                && !lookUp) {
            // Long.parseLong throws on a non-numeric value, so callers must pass the numeric
            // system id text.
            long bodySysId = Long.parseLong(bodySystemId);
            // Hidden first so that a warning from an earlier search disappears when no duplicate
            // remains. It is shown again only at the end, once a duplicate group is found.
            this.getView().setVisible(false, "notifyflexpanel");
            String prop = String.join(",", "id", "number", "name", "ways",
                    "linksubject.id",
                    "linksubject.number",
                    "linksubject.name");
            DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_member", prop,
                    new QFilter[]{new QFilter("bodysysmanage", "=", bodySysId),
                            new QFilter("beginorendmark", "=", BeginOrEndMarkEnum.END_TERM.getValue())});
            if (CollectionUtils.isEmpty(queryResult)) {
                return;
            }
            // Members with no linked subject number are dropped before grouping, so they never
            // count as duplicates.
            Map<String, List<DynamicObject>> endSubjectGroupMap = queryResult.stream()
                    .filter(item -> EmptyUtil.isNoEmpty(item.getString("linksubject.number")))
                    .collect(Collectors.groupingBy(i -> i.getString("linksubject.number")));
            // Stays empty when every linked subject has a single end-term member; the check below
            // then returns early.
            List<DynamicObject> repeatInfo = new ArrayList<>(1);
            for (Map.Entry<String, List<DynamicObject>> enSubjectMapEntry : endSubjectGroupMap.entrySet()) {
                List<DynamicObject> endSubjects = enSubjectMapEntry.getValue();
                int linkEndSubjectNum = endSubjects.size();
                if (linkEndSubjectNum > 1) {
                    repeatInfo = endSubjects;
                    break;
                }
            }
            if (CollectionUtils.isEmpty(repeatInfo) || repeatInfo.size() <= 1) {
                return;
            }
            Map<String, String> clickValueMap = new HashMap<>(3);
            // Every member in the group links the same subject, so the first one is enough to
            // label that subject and find its id.
            DynamicObject beginObj = repeatInfo.get(0);

            Label beginLabel = (Label) (this.getView().getControl(CLICKTITLE_SUBJECT1));
            String beginName = "“"
                    + beginObj.getString("linksubject.number")
                    + beginObj.getString("linksubject.name")
                    + "”";

            beginLabel.setText(beginName);
            // The linked subject's id goes under the first label's key, so clicking that label
            // opens the subject rather than a member.
            clickValueMap.put(CLICKTITLE_SUBJECT1, String.valueOf(beginObj.getLong("linksubject.id")));
            // Labels two and three take the members in group order. Once index passes 3 the loop
            // stops, so a group of more than two shows only its first two members.
            int index = 2;
            for (DynamicObject dynamicObject : repeatInfo) {
                if (index > 3) {
                    break;
                }
                String clickName = "clicktitle_subject" + index;
                Label endLabel = (Label) (this.getView().getControl(clickName));
                String endName = "“"
                        + dynamicObject.getString("number")
                        + dynamicObject.getString("name")
                        + "”";
                endLabel.setText(endName);
                clickValueMap.put(clickName, String.valueOf(dynamicObject.getLong("id")));
                index++;
            }
            // All label keys and ids are written to the page cache in one call, for click to read
            // later.
            this.getPageCache().put(clickValueMap);
            this.getView().setVisible(true, "notifyflexpanel");
            this.getView().updateView("notifyflexpanel");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case CLICKTITLE_SUBJECT1:
            case CLICKTITLE_SUBJECT2:
            case CLICKTITLE_SUBJECT3:
                // Reads the id that showNotifyFlex stored under this label's key. The subject form
                // opens in edit mode in a new main tab, using the CFF form when the page runs
                // under the CFF app id.
                String pkId = this.getPageCache().get(key);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(pkId);
                showParameter.setFormId(isCff() ? "cff_membersubject" : "fpm_membersubject");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // These two buttons are not handled past this point here. afterDoOperation reacts to the
        // batchadd and sysimport operations instead.
        if ("btn_batchadd".equals(key)
                || "btn_sysimport".equals(key)) {
            return;
        }
        // dimInfo is rebuilt from the page cache each request, and its model comes from the
        // "bodysystem" value. Without a system, no member action can run.
        dimInfo = getDimManagerInfo();
        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // Fills in the dimension from the focused tree node when none is cached yet. The cases
        // below all read dimInfo.getDimension().
        setDimension();
        switch (key) {
            case "btn_addmember":
                // The first selected list row, if any, becomes the parent of the new member;
                // addNewMember then passes its id and level to the form.
                setMemberId();
                addNewMember(key);
                break;
            case "btn_sysimport":
                systemImport();
                break;
            case "btn_disable":
                // 对选中数据执行禁用操作
                Object[] selectedIds = getSelectedIds(false);
                // getSelectedIds returns null when no row is selected, and then nothing is
                // disabled.
                if (selectedIds == null || dimInfo.getDimension() == null) {
                    break;
                }
                // Computes the selected ids plus all their descendants in this dimension. For
                // Subjects and Period, a list longer than the selection means children would be
                // disabled too, so the user is asked first. Example: two rows are selected and one
                // has three children, giving five ids; five is more than two, so the confirm
                // opens. Its "disabledimconfirm" answer is handled in confirmCallBack.
                List<Long> allChildNodeID = getAllChildNodeID(selectedIds);
                if (Arrays.asList("Subjects", "Period").contains(dimInfo.getDimension().getNumber())
                        && (allChildNodeID.size() > selectedIds.length)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disabledimconfirm", this);
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("确认是否禁用所选“%1$s”及其下级所有%2$s成员信息。",
                                    "DimensionMemberEdit_11",
                                    "tmc-fpm-formplugin",
                                    new Object[0])
                            , dimInfo.getDimension().getName(), dimInfo.getDimension().getName())
                            , MessageBoxOptions.OKCancel, confirmCallBacks);
                    break;
                }
                // No descendants are affected, so disable runs straight away; beforeDoOperation
                // still widens the selection to the same expanded id list.
                this.getView().invokeOperation("disable");
                break;
            default:
                break;
        }
        // Saves the dimension and parent member set above, so the close callbacks of the opened
        // forms find them in the page cache.
        cacheDimManagerInfo();
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        super.treeToolbarClick(e);
        // Same system check as itemClick: dimension buttons need a system to add to or edit in.
        dimInfo = getDimManagerInfo();
        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case "btnnew": // 新增
                addNewDim();
                break;
            case "btnedit": // 修改
                editDim();
                break;
            // 删除维度
            case "btndel":
                // The dimension comes from the cached state only; the tree is not read here when
                // it is missing.
                if (dimInfo.getDimension() == null) {
                    // 请先选中维度
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择维度",
                            "DimensionManagerList_30",
                            "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                // 选中的不是维度节点时不允许删除维度
                if (checkDim()) {
                    // Reached when checkDim finds the focused node is not a direct child of the
                    // root, such as a member node. Only a dimension node can be deleted from here.
                    this.getView().showTipNotification(ResManager.loadKDString("删除维度成员信息，请选择具体的执行数据，再点击“删除”按钮。",
                            "MemberManagerListPlugin_2",
                            "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                // The answer comes back to confirmCallBack under "callBackId", where Yes runs
                // delDim.
                this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                        "MemberManagerListPlugin_3",
                        "tmc-fpm-formplugin", new Object[0]) , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBackId", this));
                break;
            default:
                break;
        }
    }

    /**
     * 焦点节点不是根节点的直接下级（即不是维度节点）时返回true
     *
     * @return 焦点节点是否不是维度节点
     */
    private boolean checkDim() {
        // Returns true when the focused tree node is not a direct child of the root, that is, not
        // a dimension node. With no focused node it returns false, so callers fall back to the
        // cached dimension. The lookup searches the root's subtree to depth 99 for the focused id.
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = (TreeView) this.getControl("treeview");
        if (treeview.getTreeState().getFocusNodeId() == null) {
            return false;
        }
        TreeNode tFocusDimNode = tRefreshTreeNode.getTreeNode(treeview.getTreeState().getFocusNodeId(), 99);
        if (!tRefreshTreeNode.getId().equals(tFocusDimNode.getParentid())) {
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // Confirmation for the dimension delete opened in treeToolbarClick.
            case "callBackId":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.delDim();
                }
                break;

            // Runs the summary-config sync inside this request rather than through an operation.
            // systemId names the system, and currentId is the list model's data-entity primary
            // key, or an empty string when there is none. The result is shown through
            // CronGenerateHelper.
            case "syncsumconfig":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    dimInfo = getDimManagerInfo();
                    String systemId = dimInfo.getModel().getId();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("systemId", systemId);

                    Object pkValue = this.getModel().getDataEntity().getPkValue();
                    operateOption.setVariableValue("currentId", EmptyUtil.isEmpty(pkValue) ? "" : pkValue.toString());
                    SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
                    summaryConfigSyncService.setOperationResult(new OperationResult());
                    summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
                    summaryConfigSyncService.process(null);
                    CronGenerateHelper.showMessage(getView(), summaryConfigSyncService.getOperationResult());
                }
                break;

            // Second step of the disable flow from itemClick, once the user accepts that child
            // members are disabled too.
            case "disabledimconfirm":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getView().invokeOperation("disable");
                }
                break;

            // Runs on both answers. Yes performs the real update. Any other answer still calls
            // syncOrgInfo with confirm false, which sends cancel_sync_org_info as "true" and
            // reports zero updated rows.
            case "callback_syncorginfo":
                // 实际执行更新
                syncOrgInfo(true, MessageBoxResult.Yes == messageBoxClosedEvent.getResult());
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "disable":
            case "enable":
            case "delete":
                // Disable, enable and delete act on the selected members and all their descendants
                // (or, for period deletes, on every period of the same report type). They do this
                // by replacing the selection in args.
                addAllMemberIntoSelectedList(args);
                break;

            case "syncorginfo":
                // May cancel the operation and ask the user first when member names or numbers
                // differ from the organisation records.
                showConfirmInSyncOrgInfoIfNeed(args);
                break;

            case "refresh":
                // Reloads the dimension tree and clicks its first dimension before the list
                // refresh runs.
                refreshTree();
                break;

            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs event) {
        super.billListHyperLinkClick(event);

        // The clicked member's id is read from the list's current row, not from the event.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = selectRow.getPrimaryKeyValue();

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("id", "=", Long.valueOf(primaryKeyValue.toString())));
        // Only the dimension type is needed to decide how to open the member; a missing record
        // cancels the click.
        DynamicObject memberObj = QueryServiceHelper.queryOne("fpm_member", "dimtype", qFilters.toArray(new QFilter[0]));
        if (memberObj == null) {
            event.setCancel(true);
            return;
        }

        String dimType = memberObj.getString("dimtype");
        DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimType);
        // 只有编报主体成员另行打开
        if (DimsionEnums.ORG != dimsionByNumber) {
            return;
        }
        // For org members, the default hyperlink action is cancelled and a modal form opens
        // instead: cff_member_default under CFF, fpm_member_org otherwise. The caption uses the
        // dimension's name (its CFF name under CFF).
        event.setCancel(true);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(primaryKeyValue);
        String name = dimsionByNumber.getName();
        if (isCff()) {
            name = CffDimensionEnum.getDimsionByNumber(dimsionByNumber.getNumber()).getName();
        }
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3",
                "tmc-fpm-formplugin",
                new Object[0]), name));
        if (isCff()) {
            showParameter.setFormId("cff_member_default");
        } else {
            showParameter.setFormId("fpm_member_org");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the form goes through refreshMemberNew, which refreshes the list and may offer
        // the summary-config sync for org members.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        this.getView().showForm(showParameter);
    }

    /**
     * 将选中成员及其下级成员加入选中行
     *
     * @param args 参数
     */
    private void addAllMemberIntoSelectedList(BeforeDoOperationEventArgs args) {
        // The dimension is needed for both the type check and the child query, so setDimension
        // fills it from the tree if the cache has none.
        dimInfo = this.getDimManagerInfo();
        this.setDimension();
        String dimType = dimInfo.getDimension().getNumber();
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        List<Long> allMemberIdList;
        // Deleting a period member removes every period of the same report type in this system and
        // dimension. All other cases take the selected members plus their descendants.
        if (Objects.equals("delete", key)
                && Objects.equals(DimsionEnums.PERIOD.getNumber(), dimType)) {
            allMemberIdList = getReportTypeAllPeriodNodeID(getSelectedIds(false));
        } else {
            allMemberIdList = getAllChildNodeID(getSelectedIds(false));
        }
        // With no selected rows the id list is empty, and the framework's own selection is left
        // untouched.
        if (allMemberIdList.size() < 1) {
            return;
        }
        // The framework's selection is replaced, not extended, so the operation runs on exactly
        // the expanded ids. For the child expansion, repeats were already removed in
        // getAllChildNodeID.
        args.getListSelectedData().clear();
        for (Long memberId : allMemberIdList) {
            args.getListSelectedData().add(new ListSelectedRow(memberId));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "dimmap":
                // After a successful dimmap operation, the dimension-member list opens in a new
                // main tab, with the CFF bill form under the CFF app id.
                if (args.getOperationResult().isSuccess()) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setFormId("bos_list");
                    listShowParameter.setBillFormId(isCff() ? "cff_dimensionmember" : "fpm_dimensionmember");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(listShowParameter);
                }
                break;

            // Same service call as the confirmed path in confirmCallBack, but without the
            // currentId variable.
            case "syncsumconfig":
                dimInfo = getDimManagerInfo();
                String systemId = dimInfo.getModel().getId();
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systemId", systemId);
                SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
                summaryConfigSyncService.setOperationResult(new OperationResult());
                summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
                summaryConfigSyncService.process(null);
                CronGenerateHelper.showMessage(getView(), summaryConfigSyncService.getOperationResult());
                break;

            case "syncorginfo":
                // Reached when showConfirmInSyncOrgInfoIfNeed did not cancel: either no valid org
                // member differs from its organisation record, or there are no valid org members.
                // syncOrgInfo then runs without a confirmation and only speaks up when nothing
                // changed.
                syncOrgInfo(false, false);
                break;

            case "delete":
                if (args.getOperationResult().isSuccess()) {
                    // 开启多维同步时同步维度
                    if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                        // dimInfo must already hold a dimension here; addAllMemberIntoSelectedList
                        // set it before the delete ran. The sync runs on the current dimension's
                        // fpm_dimension record.
                        OperationServiceHelper.executeOperate("syncdim_mdd",
                                "fpm_dimension",
                                new Object[]{Long.valueOf(dimInfo.getDimension().getId())},
                                OperateOption.create());
                    }
                    refreshMember();
                }
                break;

            case "enable":
                if (args.getOperationResult().isSuccess()) {
                    refreshMember();
                }
                break;

            case "disable":
                if (args.getOperationResult().isSuccess()) {
                    refreshMember();
                }
                break;

            case "batchadd":
                if (args.getOperationResult().isSuccess()) {
                    // batchAddDim opens the period batch-add form; its result returns through
                    // "batchaddperiod" in closedCallBack.
                    batchAddDim();
                }
                break;

            case "sysimport":
                if (args.getOperationResult().isSuccess()) {
                    systemImport();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 获取所有勾选节点和对应的子节点ID
     */
    private List<Long> getAllChildNodeID(Object[] parentIDs) {
        // Loads, in a single query, every member of the same system and dimension type except the
        // selected ones, then walks the parent links in memory. Each selected id is added first,
        // followed by all its descendants. Null input returns an empty list. Example: selected
        // [10], with rows 11 (parent 10) and 12 (parent 11), gives [10, 11, 12].
        List<Long> childItems = new ArrayList<>();
        if (parentIDs != null) {
            dimInfo = getDimManagerInfo();
            // Excluding the selected ids stops a selected node from being reached again as the
            // child of another selected node. Its own subtree is still collected in its own pass.
            // Example: selecting 10 and its child 11 gives 10 from the first pass, then 11 and 12
            // from the second.
            DynamicObjectCollection col = QueryServiceHelper.query("fpm_member", String.join(",", "id", "parent"),
                    new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                            .and("dimtype", "=", dimInfo.getDimension().getNumber())
                            .and("id", "not in", parentIDs)
                            .toArray());
            for (Object parentID : parentIDs) {
                childItems.add(Long.valueOf(parentID.toString()));
                //将子节点和下级子节点加入
                childItems.addAll(getChildNodeID(col, Long.valueOf(parentID.toString())));
            }
            // 上面会有重复子节点，所以去重
            childItems = childItems.stream().distinct().collect(Collectors.toList());
        }
        return childItems;
    }

    /**
     * 根据父节点查询所有级别的子节点
     */
    private List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
        // Depth-first scan of the whole collection at every level. Each row whose parent equals
        // parentID is added, and its own children are appended right after it. A row that names
        // itself as parent is skipped; following it would recurse without end.
        List<Long> childItems = new ArrayList<>();
        for (DynamicObject dynamicObject : col) {
            if (parentID.compareTo(Long.valueOf(dynamicObject.getLong("parent"))) == 0
                    // 排除自身
                    && parentID.compareTo(Long.valueOf(dynamicObject.getLong("id"))) != 0) {
                Long par1 = dynamicObject.getLong("id");
                childItems.add(par1);
                // 获取所有级别的子节点
                childItems.addAll(getChildNodeID(col, par1));
            }
        }
        return childItems;
    }

    /**
     * 查询所选期间所属报表类型下的全部期间ID
     */
    private List<Long> getReportTypeAllPeriodNodeID(Object[] periodIds) {
        // Starts empty, so no selected ids means an empty result.
        List<Long> allPeriodIds = new ArrayList<>(0);
        String appId = AppIsolationHelper.convertAppId(this.getView().getFormShowParameter().getAppId());
        if (EmptyUtil.isNoEmpty(periodIds)) {
            dimInfo = getDimManagerInfo();
            // The first query reads the report type of each selected period member; only the set
            // of distinct report type ids is kept.
            DynamicObjectCollection periodDyColl = QueryServiceHelper.query("fpm_member",
                    String.join(",", "id", "reporttype.id"),
                    new QFilter[]{
                            new QFilter("id", "in", periodIds)
                    });
            Set<Long> reportTypeIdSet = periodDyColl.stream()
                    .map(dy -> dy.getLong("reporttype.id")).collect(Collectors.toSet());
            if (!reportTypeIdSet.isEmpty()) {
                // The second query takes every member of this system and dimension whose report
                // type is in that set and whose appid matches this page's app, so periods of
                // another app are untouched. Example: selecting one period under report type R
                // returns every period member under R.
                List<Object> allPeriodPKs = QueryServiceHelper.queryPrimaryKeys(
                        "fpm_member",
                        new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                                .and("dimension", "=", Long.valueOf(dimInfo.getDimension().getId()))
                                .and("reporttype.id", "in", reportTypeIdSet)
                                .and("appid", "=", appId).toArray(),
                        null,
                        -1
                );

                // The cast requires member primary keys to be Long.
                allPeriodIds = allPeriodPKs.stream()
                        .map(pk -> (Long) pk).collect(Collectors.toList());
            }
        }
        return allPeriodIds;
    }

    /**
     * 删除这个树节点对应的维度信息
     */
    private void delDim() {
        // Removes the cached dimension together with its members. Organisation, period and
        // currency dimensions are fixed and are refused. Otherwise the member keys are found in
        // the dimension's own member entity and deleted through that entity's delete operation.
        // The fpm_dimension record is deleted next, all inside one new transaction that is marked
        // for rollback when either step throws.
        dimInfo = getDimManagerInfo();
        String dimensionNumber = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        if (dimEnums == DimsionEnums.ORG || dimEnums == DimsionEnums.PERIOD
                || dimEnums == DimsionEnums.CURRENCY) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s为固定维度，不可删除。",
                    "DimensionManagerList_7",
                    "tmc-fpm-formplugin",
                    new Object[0]), dimEnums.getName()));
            return;
        }
        QFilter[] qFilters = {new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId())),
                new QFilter("dimension", "=", Long.valueOf(dimInfo.getDimension().getId())),
                new QFilter("dimtype", "=", dimEnums.getNumber())};
        // deleteItems is empty when the dimension has no members. A successful result is then
        // created by hand, so the dimension record is still deleted.
        List<Object> deleteItems = QueryServiceHelper.queryPrimaryKeys(dimEnums.getMetadata(), qFilters, null, -1);
        OperationResult result = null;
        try(TXHandle h = TX.requiresNew("delete")) {
            if (EmptyUtil.isNoEmpty(deleteItems)) {
                try {
                    // getSelectDimName resolves to the same metadata as dimEnums.getMetadata
                    // above, so the keys and the entity match.
                    result = TmcOperateServiceHelper.execOperate("delete",
                            this.getSelectDimName(),
                            deleteItems.toArray(new Object[0]),
                            OperateOption.create());
                } catch (Exception e) {
                    h.markRollback();
                    this.getView().showErrorNotification(e.getMessage());
                }
            } else {
                result = new OperationResult();
                result.setSuccess(Boolean.TRUE);
            }
            // An exception or a failed result stops here, before the dimension record is touched;
            // messages inside a failed result are not shown by this method.
            if (result == null || !result.isSuccess()) {
                return;
            }
            try {
                // Cleared so that an exception in the second step leaves result null, and the tree
                // is then not refreshed.
                result = null;
                long dimId = Long.parseLong(dimInfo.getDimension().getId());
                result = TmcOperateServiceHelper.execOperate("delete",
                        "fpm_dimension",
                        new Object[]{Long.valueOf(dimId)},
                        OperateOption.create());
                if (result == null || !result.isSuccess()) {
                    h.markRollback();
                    return;
                }
                h.setRollback(false);
            } catch (Exception e) {
                h.markRollback();
                this.getView().showErrorNotification(e.getMessage());
            }
        }
        // The tree is reloaded only when both deletes succeeded.
        if (result != null && result.isSuccess()) {
            refreshTree();
        }
    }

    // 修改维度
    private void editDim() {
        // When no dimension is cached, the id comes from the focused tree node, whose id must
        // contain "/" and "#". The dimension number is the text between the first "/" and the
        // first "#". Example: focus id "r/D1#7" gives "D1", which getDimensionId looks up in
        // fpm_dimension for the system. With a cached dimension and a focused member node, editing
        // is refused.
        String id = "";
        if (dimInfo.getDimension() == null) {
            TreeView treeview = (TreeView) this.getControl("treeview");
            TreeView.TreeState state = treeview.getTreeState();
            Map<String, Object> focusNode = state.getFocusNode();
            if (focusNode == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度",
                        "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            String dimensionId = focusNode.get("id").toString();
            if (EmptyUtil.isEmpty(dimensionId) || !dimensionId.contains("/") || !dimensionId.contains("#")) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度",
                        "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            id = getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#")));
        } else if (checkDim()) {
            this.getView().showTipNotification(ResManager.loadKDString("若需要修改维度成员信息，请在右侧列表中点击相应的维度成员编码链接进行修改。",
                    "MemberManagerListPlugin_4", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // An empty id from the lookup falls back to the cached dimension's id.
        id = StringUtils.isNotBlank(id) ? id : dimInfo.getDimension().getId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(isCff() ? "cff_dimension" : "fpm_dimension");
        baseShowParameter.setPkId(id);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCaption(ResManager.loadKDString("维度-修改",
                "DimensionManagerList_27",
                "tmc-fpm-formplugin", new Object[0]));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
        // The form receives the system id. On close, "editdimclose" runs forceRefreshTree so the
        // edited dimension is reloaded.
        baseShowParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "editdimclose"));
        this.getView().showForm(baseShowParameter);
    }

    // 新增维度
    private void addNewDim() {
        // Counts the system's dimensions that carry a non-empty dimensionrel; null, "" and " " are
        // all excluded. With MAX_DIMENSION_CUSTOM_SIZE at 3, a system that already has three such
        // dimensions gets the tip instead of the form.
        QFilter qFilters = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()));
        qFilters.and(new QFilter("dimensionrel", "!=", ""));
        qFilters.and(new QFilter("dimensionrel", "!=", " "));
        qFilters.and(new QFilter("dimensionrel", "is not null", null));
        // 自定义维度数量已达上限时不允许新增
        boolean exists =
                TmcDataServiceHelper.load("fpm_dimension", "basedata", new QFilter[]{qFilters}).length >= MAX_DIMENSION_CUSTOM_SIZE;
        if (!exists) {

            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(isCff() ? "cff_dimension" : "fpm_dimension");
            showParameter.setCaption(ResManager.loadKDString("维度-新增",
                    "DimensionManagerList_1",
                    "tmc-fpm-formplugin", new Object[0]));
            showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            // "addDimCloseBack" runs refreshTree, which reloads the dimension list and clicks the
            // first dimension.
            CloseCallBack closeCallBack = new CloseCallBack(this, "addDimCloseBack");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("除了预置的编报主体、期间、币种维度，当前系统最多可新增3个维度。体系内已新增3个维度，不允许再新增维度。",
                    "DimensionManagerList_2",
                    "tmc-fpm-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 打开“系统导入”页面
     */
    private void systemImport() {
        // Needs a system. With no cached dimension, it takes the root's first child (the first
        // dimension in the tree) and caches that choice.
        dimInfo = getDimManagerInfo();
        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        if (Objects.isNull(dimInfo.getDimension())) {
            TreeNode root = this.getTreeModel().getRoot();
            if (root == null) {
                return;
            }
            // Parses the node id the same way as editDim: the text between "/" and "#" is the
            // dimension number.
            String rootId = ((TreeNode) root.getChildren().get(0)).getId();
            String dimensionId = getDimensionId(rootId.substring(rootId.indexOf("/") + 1, rootId.indexOf("#")));
            dimInfo.setDimension(dimensionId);
            cacheDimManagerInfo();
        }
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimInfo.getDimension().getNumber());
        // Period dimensions return here without opening a form.
        if (dimEnums == DimsionEnums.PERIOD) {
            return;
        }
        // The tree-selection parameters carry the candidate source records (left tree) and the
        // existing members (right tree).
        TreeDataSelectedPluginParam pluginData = getTreeDataParam(dimEnums);
        FormShowParameter showParameter = new FormShowParameter();
        String memberFrom = dimInfo.getDimension().getMemberFrom();
        // The CFF name of the dimension is used in captions when the page runs under the CFF app
        // id.
        String name = isCff() ? dimInfo.getDimension().getCffName() : dimInfo.getDimension().getName();
        // Chooses the form. No member source uses the dimension type's import form; a custom
        // dimension sourced from base info uses fpm_baseinfoimport; any other source also falls
        // back to the type's import form. valueOf throws for member-source text that is not an
        // enum constant name.
        if (StringUtils.isEmpty(memberFrom)) {
            showParameter.setFormId(dimEnums.getImportMatedata());
        } else if (DimMemberFromEnum.BASE_INFO == DimMemberFromEnum.valueOf(memberFrom)
                && DimsionEnums.CUSTOM == dimEnums) {
            showParameter.setFormId("fpm_baseinfoimport");
        } else {
            showParameter.setFormId(dimEnums.getImportMatedata());
        }

        showParameter.setCaption(String.format(ResManager.loadKDString("%s维度系统导入",
                "DimensionManagerList_34",
                "tmc-fpm-formplugin",
                new Object[0]), name));

        // Overwrites the "%s成员" title set in getTreeDataParam, so the selection dialog and the
        // window caption read the same.
        pluginData.setTitle(String.format(ResManager.loadKDString("%s维度系统导入",
                "DimensionManagerList_34",
                "tmc-fpm-formplugin",
                new Object[0]), name));
        // Under CFF the subject dimension gets a fixed window caption; the plugin title set above
        // stays unchanged.
        if (DimsionEnums.SUBJECT == dimEnums && isCff()) {
            showParameter.setCaption(ResManager.loadKDString("预测项目导入模板",
                            "DimensionManagerList_38",
                            "tmc-fpm-formplugin",
                            new Object[0]
                    )
            );
        }
        showParameter.setAppId(this.getView().getFormShowParameter().getAppId());
        // The parameter object travels as JSON, keyed by its class name, next to the plain
        // dimension id, number and system id values.
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        showParameter.setCustomParam("number", dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        // Closing returns through refreshMemberNew, which turns the new right-tree nodes into
        // members.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据维度类型，获取对应的树形选择控件参数
     *
     * @param dimEnums 维度
     */
    private TreeDataSelectedPluginParam getTreeDataParam(DimsionEnums dimEnums) {
        // Builds the two-tree selection setup. The right tree lists current members of this system
        // and dimension type; the left tree lists source records, configured per dimension type by
        // the updateTreeDataParamBy methods.
        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();
        QFilter rightFilter = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                .and(new QFilter("dimtype", "=", dimInfo.getDimension().getNumber()));
        DynamicObjectCollection tMembers =
                QueryServiceHelper.query("fpm_member", "id,sourceid,enable", new QFilter[]{rightFilter});
        List<Object> sourceIds = new ArrayList<>(tMembers.size());
        List<Object> memIds = new ArrayList<>(tMembers.size());
        // sourceIds takes every member, enabled or not, while memIds keeps only enabled members;
        // both are passed on for the right tree.
        for (DynamicObject tMember : tMembers) {
            sourceIds.add(Long.valueOf(tMember.getLong("sourceid")));
            if (tMember.getBoolean("enable")) {
                memIds.add(Long.valueOf(tMember.getLong("id")));
            }
        }

        // Dimension types without a branch here, such as period or metric, get no left-tree
        // entity.
        if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
            updateTreeDataParamByOrg(pluginData);
        } else if (DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
            updateTreeDataParamByCompany(pluginData);
        } else if (DimsionEnums.CURRENCY.getNumber().equals(dimEnums.getNumber())) {
            updateTreeDataParamByCurrency(pluginData);
        } else if (DimsionEnums.SETLTMENT.getNumber().equals(dimEnums.getNumber())) {
            updateTreeDataParamBySettlement(pluginData);
        } else if (DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
            updateTreeDataParamBySubject(pluginData);
        } else if (DimsionEnums.CUSTOM.getNumber().equals(dimEnums.getNumber())) {
            updateTreeDataParamByCustom(pluginData);
        }
        // 右侧树参数
        pluginData.setRightTreeEntityName("fpm_member");
        // The right tree is always fpm_member, built as a tree through parent.id.
        pluginData.getRightTreeProp().setParentIdPropName("parent.id");
        pluginData.setRightPkList(memIds);
        pluginData.setRightSourcePkList(sourceIds);

        String name = dimEnums.getName();
        if (isCff()) {
            name = CffDimensionEnum.getDimsionByNumber(dimEnums.getNumber()).getName();
        }
        pluginData.setTitle(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3",
                "tmc-fpm-formplugin",
                new Object[0]), name));
        return pluginData;
    }

    /**
     * 更新科目的参数设置
     *
     * @param pluginData 树形插件层参数
     */
    private void updateTreeDataParamBySubject(TreeDataSelectedPluginParam pluginData) {
        // The left tree holds enabled fund flow items with status "C" whose ctrlstrategy is not
        // "7".
        QFilter leftQFilter = new QFilter("enable", "=", "1")
                .and("status", "=", "C")
                .and("ctrlstrategy", "!=", "7");

        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                "id,number,org",
                new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(dimInfo.getModel().getId()))
                });
        if (Objects.nonNull(bodySysManager)) {
            Object org = bodySysManager.get("org");
            // A system with no org uses org id 0 when building the base-data filter for
            // cas_fundflowitem.
            Long orgId = org == null ? 0L : Long.parseLong(org.toString());
            leftQFilter.and(BaseDataServiceHelper.getBaseDataFilter("cas_fundflowitem", orgId));
        }
        pluginData.setLeftTreeEntityName("cas_fundflowitem");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        // SETPARENT keeps the source hierarchy; nodeToDynamicObjectList sets level and parent only
        // for org and subject members.
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        // 不删除源数据
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 更新自定义的参数设置
     *
     * @param pluginData 树形插件层参数
     */
    private void updateTreeDataParamByCustom(TreeDataSelectedPluginParam pluginData) {
        // Same enabled and status "C" conditions as for subjects. The entity, though, is whichever
        // base data the dimension relates to, and it must have parent.id, number and name fields.
        QFilter leftQFilter = new QFilter("enable", "=", "1")
                .and("status", "=", "C");
        // 左树从维度关联的基础资料中查询
        pluginData.setLeftTreeEntityName(dimInfo.getDimension().getRelBaseData());
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        // 不删除源数据
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 更新结算方式的参数设置
     *
     * @param pluginData 树形插件层参数
     */
    private void updateTreeDataParamBySettlement(TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_settlementtype");
        // Settlement types are flat: the tree property names are blanked and NOTREESTRU selects a
        // plain list.
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        // 不删除源数据
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 更新货币的参数设置
     *
     * @param pluginData 树形插件层参数
     */
    private void updateTreeDataParamByCurrency(TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        // Same flat setup as for settlement types, over enabled currencies.
        pluginData.setLeftTreeEntityName("bd_currency");
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        // 不删除源数据
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 更新公司的参数设置
     *
     * @param pluginData 树形插件层参数
     */
    private void updateTreeDataParamByCompany(TreeDataSelectedPluginParam pluginData) {
        // 默认组织视图类型
        String caporgtreetype = "08";
        // The organisation view type starts at "08" and is replaced by the fnumber of the
        // dimension's basedatabiz, read through a cached load by dimension id. The left tree then
        // shows unfrozen structure rows of that view whose org is enabled, keyed by org id.
        // NOTREESTRU imports them as a flat list.
        String dimensionId = dimInfo.getDimension().getId();
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache("fpm_dimension", "basedatabiz",
                new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(dimensionId))
                });
        if (dimMap != null && !dimMap.isEmpty()) {
            DynamicObject dimDy = dimMap.values().iterator().next();
            DynamicObject basedataBiz = dimDy.getDynamicObject("basedatabiz");
            if (basedataBiz != null && basedataBiz.getString("fnumber") != null) {
                caporgtreetype = basedataBiz.getString("fnumber");
            }
        }
        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and("view.treetype", "=", caporgtreetype);
        QFilter leftQFilter = qFilter.and("isfreeze", "!=", "1");
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        // 不删除源数据
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 更新编报主体的参数设置
     *
     * @param pluginData 树形插件层参数
     */
    private void updateTreeDataParamByOrg(TreeDataSelectedPluginParam pluginData) {
        // 默认组织视图类型
        String caporgtreetype = "08";
        // Unlike the company case, the dimension is found by system and by basedata equal to the
        // dimension number. The same "08" default applies when there is no basedatabiz fnumber,
        // and SETPARENT keeps the organisation hierarchy for the org members built later.
        DynamicObject tBasedataBiz = BusinessDataServiceHelper
                .loadSingle("fpm_dimension", "basedatabiz", new QFilter[]{
                        new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                                .and(new QFilter("basedata", "=", dimInfo.getDimension().getNumber()))});
        if (tBasedataBiz != null && tBasedataBiz.getDynamicObject("basedatabiz") != null && tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber") != null) {
            caporgtreetype = tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber");
        }
        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and("view.treetype", "=", caporgtreetype);
        QFilter leftQFilter = qFilter.and("isfreeze", "!=", "1");
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        // 编报主体主要是设置层次，所以不需要删除源数据
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 获取列表选中行的主键
     *
     * @param showMsg 未选中数据时是否提示
     * @return 选中行主键，未选中时为null
     */
    private Object[] getSelectedIds(boolean showMsg) {
        // Returns null rather than an empty array when nothing is selected; getAllChildNodeID
        // treats null as no selection. Every caller here passes false, so no tip appears.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "MemberManagerListPlugin_5",
                        "tmc-fpm-formplugin",
                        new Object[0]));
            }
            return null;
        }
        return selectedRows.getPrimaryKeyValues();
    }

    /**
     * 打开期间批量新增页面
     */
    private void batchAddDim() {
        // Same system check and dimension setup as itemClick; the dimension is cached before the
        // form opens.
        dimInfo = getDimManagerInfo();
        if (dimInfo.getModel() == null || dimInfo.getModel().getId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        setDimension();
        cacheDimManagerInfo();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(isCff() ? "cff_period_batchadd" : "fpm_period_batchadd");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The form receives the system and dimension ids. Its close result, a Pair of success flag
        // and message, comes back through "batchaddperiod".
        showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack(this, "batchaddperiod");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 新增一个成员
     */
    private void addNewMember(String key) {
        // Builds the new-member form. With a parent member cached, its id and the next level are
        // sent along; a parent at level 2 sends level "3". The subject dimension opens the subject
        // form in the "_submaintab_" target after checking the current tree node; other dimensions
        // open the default member form as a modal.
        BaseShowParameter showParameter = new BaseShowParameter();
        if (dimInfo.getMember() != null) {
            showParameter.setCustomParam("id", dimInfo.getMember().getId());
            showParameter.setCustomParam("level", String.valueOf(dimInfo.getMember().getLevel() + 1));
        }
        String dimensionName = dimInfo.getDimension().getName();

        // Under CFF the dimension's CFF name replaces the plain name in the parameter and the
        // caption.
        if (isCff()) {
            dimensionName = dimInfo.getDimension().getCffName();
        }

        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("memberKey", dimInfo.getDimension().getMembermodel());
        showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
        DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("dimensionNumber", dimsionByNumber.getNumber());
        showParameter.setCustomParam("isSysDim", dimInfo.getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
        showParameter.setCustomParam("addcontinue", "0");
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3",
                "tmc-fpm-formplugin",
                new Object[0]), dimensionName));
        // 科目维度打开科目成员页面，其他维度打开默认成员页面
        if (DimsionEnums.SUBJECT.getNumber().equals(dimInfo.getDimension().getNumber())) {
            if (isCff()) {
                showParameter.setFormId(CffDimensionEnum.SUBJECT.getMetadata());
            } else {
                showParameter.setFormId(DimsionEnums.SUBJECT.getMetadata());
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            ITreeModel tm = this.getTreeModel();
            // The member id is the text after the last "#" of the current tree node id; "r/D#42"
            // gives "42". For the root node this text is not used.
            Object node = tm.getCurrentNodeId();
            DynamicObject treeNode = null;
            // 当前节点对应的成员ID
            String nodeid = node.toString().substring(node.toString().lastIndexOf("#") + 1);
            // 非根节点时校验上级科目
            if (!tm.getRoot().getId().equals(node)) {
                // A non-root current node is the subject that would get a child. A detailed-report
                // subject and a disabled subject both stop with an error naming that subject.
                QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()))
                        .and(new QFilter("dimtype", "=", dimInfo.getDimension().getNumber()))
                        .and("id", "=", Long.valueOf(nodeid));
                treeNode = QueryServiceHelper.queryOne(
                        "fpm_member", "id,number,ways,name,enable", new QFilter[]{tQFilter});
                if (treeNode != null) {
                    String ways = treeNode.getString("ways");
                    if (WaysEnum.DETAILED_REPORT.getValue().equals(ways)) {
                        this.getView().showErrorNotification(
                                String.format(
                                        ResManager.loadKDString(
                                                "%1$s科目无法新增下级科目。%2$s科目填报方式为“明细填报”，默认已是叶子节点科目。",
                                                "SubjectMemberTreePlugin_02",
                                                "tmc-fpm-formplugin",
                                                new Object[0]),
                                        treeNode.getString("name"),
                                        treeNode.getString("name"))
                        );
                        return;
                    } else if ("0".equals(treeNode.getString("enable"))) {
                        this.getView().showErrorNotification(
                                String.format(
                                        ResManager.loadKDString(
                                                "%s科目当前为禁用状态，暂不可新增下级科目。",
                                                "SubjectMemberTreePlugin_03",
                                                "tmc-fpm-formplugin",
                                                new Object[0]),
                                        treeNode.getString("name"))
                        );
                        return;
                    }
                }
                // The found subject id, or null when no member matched, is put into this view's
                // page cache under cache_subjectmember_id.
                String treeNodeId = treeNode == null ? null : treeNode.getString("id");
                this.getView().getPageCache().put("cache_subjectmember_id", treeNodeId);
            }
        } else if (isCff()) {
            showParameter.setFormId("cff_member_default");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            showParameter.setFormId("fpm_member_default");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        // Every branch opens in add-new status and returns through refreshMemberNew.
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        this.getView().showForm(showParameter);
    }

    private boolean isNotCffSystem() {
        // The app type comes from the cached model when dimInfo holds one, otherwise from a
        // ModelInfo built on the page-cache system id. With no system id at all it returns false,
        // so buttons stay as configured.
        int appTypeVal;
        if ((dimInfo == null) || (dimInfo.getModel() == null)) {
            String systemId = this.getPageCache().get("bodysystem");
            if (systemId == null) {
                return false;
            }
            ModelInfo modelInfo = new ModelInfo(systemId);
            appTypeVal = modelInfo.getAppTypeValue();
        } else {
            appTypeVal = dimInfo.getModel().getAppTypeValue();
        }
        return isCff() && !AppTypeEnum.CFF.getValue().equals(appTypeVal);
    }

    /**
     * 是否是cff系统
     *
     * @return 当前应用是否为cff
     */
    private boolean isCff() {
        // 判断是否是cff系统
        return AppTypeEnum.CFF.getCode().equals(this.getView().getFormShowParameter().getAppId());
    }

    /**
     * 新增维度成员的关闭帧回调
     *
     * @param evt 关闭回调事件
     */
    private void refreshMemberNew(ClosedCallBackEvent evt) {
        // Handles every member form and import dialog that closes with "refreshMemberCloseBack".
        // No return data means nothing to do. Return data other than a tree selection triggers
        // only a list refresh and the summary-config prompt.
        Object tReturnData = evt.getReturnData();
        if (Objects.isNull(tReturnData)) {
            return;
        }
        if (!(tReturnData instanceof TreeDataSelectedReturnData)) {
            refreshMember();
            // 同步汇总表
            syncSummaryConfigIfNeed();
            return;
        }
        TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) tReturnData;
        dimInfo = getDimManagerInfo();
        String memberkey = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();
        OperationResult execOperate = null;
        // 编报主体成员走异步导入
        if (DimsionEnums.ORG == dimEnums) {
            // Org selections go to the background import job, whose end comes back through
            // "memberAsyncImportCallBack".
            memberAsyncImport(returnData);
            return;
        }

        // Only right-tree nodes flagged as new become records; an empty list means nothing was
        // added.
        List<DynamicObject> needSaveDynamicObjectLists = nodeToDynamicObjectList(returnData);
        if (CollectionUtils.isEmpty(needSaveDynamicObjectLists)) {
            return;
        }
        // 公司特殊走公司成员导入
        if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
            // Company and subject members first run a type-specific save. The common save below
            // runs only when that step succeeded or no such step ran, so a failed first step is
            // reported with its own errors.
            execOperate = OperationServiceHelper
                    .executeOperate(
                            "savecompany",
                            metadata,
                            needSaveDynamicObjectLists.toArray(new DynamicObject[0]),
                            OperateOption.create()
                    );
        } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
            // 科目先执行科目保存
            execOperate = OperationServiceHelper.executeOperate(
                    "savesubject",
                    metadata,
                    needSaveDynamicObjectLists.toArray(new DynamicObject[0]),
                    OperateOption.create()
            );
        }

        if (execOperate == null || execOperate.isSuccess()) {
            execOperate = OperationServiceHelper
                    .executeOperate(
                            "save",
                            metadata,
                            needSaveDynamicObjectLists.toArray(new DynamicObject[0]),
                            OperateOption.create()
                    );
        }
        if (!execOperate.isSuccess()) {
            ValidateResultCollection tValidateResult = execOperate.getValidateResult();
            List<String> errorMsgs = new ArrayList<>();
            tValidateResult.getValidateErrors()
                    .forEach(validateResult -> validateResult
                            .getAllErrorInfo()
                            .forEach(errorInfo -> {
                                // Each error message is split on ":". With two or more parts it is
                                // shown as "【first】second" and any further parts are dropped;
                                // "编码:已存在" becomes "【编码】已存在". Messages without a colon are shown
                                // unchanged, and all lines are joined with newlines into one
                                // message box.
                                String[] errMsg = errorInfo.getMessage().split(":");
                                if (errMsg.length > 1) {
                                    errorMsgs.add(
                                            String.format(
                                                    ResManager.loadKDString("【%1$s】%2$s",
                                                            "DimensionManagerList_28",
                                                            "tmc-fpm-formplugin",
                                                            new Object[0]),
                                                    errMsg[0],
                                                    errMsg[1].trim()
                                            )
                                    );
                                } else {
                                    errorMsgs.add(errorInfo.getMessage());
                                }
                            }));
            if (errorMsgs.size() > 0) {
                this.getView().showMessage(errorMsgs.stream().reduce((a, b) -> a + "\n" + b).orElse(""));
            }
        } else {
            // Saved members are submitted by primary key. syncdim_mdd then runs on the dimension
            // when the global startmutilsync flag is on, and the tree is reloaded.
            OperationServiceHelper
                    .executeOperate(
                            "submitop",
                            metadata,
                            execOperate.getSuccessPkIds().toArray(),
                            OperateOption.create()
                    );
            // 开启多维同步时同步维度
            if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                OperationServiceHelper.executeOperate("syncdim_mdd",
                        "fpm_dimension",
                        new Object[]{Long.valueOf(dimInfo.getDimension().getId())},
                        OperateOption.create());
            }

            refreshMember();
        }
        // 同步汇总表
        syncSummaryConfigIfNeed();
    }

    /**
     * 将节点转成成员对象
     *
     * @param returnData 参数
     * @return List<DynamicObject>
     */
    private List<DynamicObject> nodeToDynamicObjectList(TreeDataSelectedReturnData returnData) {
        // Builds unsaved member records for the new right-tree nodes. Node ids are source record
        // ids; each member gets a fresh id from DB.genLongIds, and a map from source id to new id
        // lets parents within the same batch be relinked. Org and company members also get the
        // matching bos_org record. Subject members get the system's org plus the fund flow item's
        // direction and property.
        List<DynamicObject> newMemberList = new ArrayList<>(0);
        List<TreeDataSelectedNode> tRightNodeList = returnData
                .getRightNodeList()
                .stream()
                .filter(TreeDataSelectedNode::isNew)
                .collect(Collectors.toList());
        if (tRightNodeList.size() < 1) {
            return newMemberList;
        }
        dimInfo = getDimManagerInfo();
        String modelId = dimInfo.getModel().getId();
        String memberkey = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();
        // 加载体系
        DynamicObject bodysystem = BusinessDataServiceHelper
                .loadSingleFromCache(Long.valueOf(modelId), "fpm_bodysysmanage");
        Map<String, DynamicObject> bosOrgMap = Collections.emptyMap();
        Map<String, DynamicObject> tFundFlowMap = Collections.emptyMap();
        DynamicObject bodySysManager = null;
        if (DimsionEnums.ORG.getNumber().equals(memberkey)
                || DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
            DynamicObject[] bosOrgs = BusinessDataServiceHelper
                    .load(tRightNodeList
                                    .stream()
                                    .map(item -> Long.valueOf(item.getId()))
                                    .toArray(),
                            EntityMetadataCache.getDataEntityType("bos_org")
                    );
            // Keyed by primary-key text to match node ids; a repeated key keeps the later record.
            bosOrgMap = Arrays
                    .stream(bosOrgs)
                    .collect(Collectors.toMap(
                            item -> item.getPkValue().toString(),
                            Function.identity(),
                            (key1, key2) -> key2
                    ))
            ;
        } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
            bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                    "id,number,org",
                    new QFilter[]{
                            new QFilter("id", "=", Long.valueOf(modelId))
                    });
            // 查询资金流量项目的方向和属性
            DynamicObjectCollection queryResult = QueryServiceHelper
                    .query(
                            "cas_fundflowitem",
                            "id,direction,property",
                            new QFilter[]{
                                    new QFilter("id", "in",
                                            tRightNodeList
                                                    .stream()
                                                    .map(item -> Long.valueOf(item.getId()))
                                                    .collect(Collectors.toList())
                                    )
                            })
            ;
            tFundFlowMap = queryResult
                    .stream()
                    .collect(Collectors.toMap(
                            item -> item.getString("id"), Function.identity(),
                            (key1, key2) -> key2
                    ))
            ;
        }

        // All members of one batch share the same creator, modifier and create and modify time.
        String userId = RequestContext.get().getUserId();
        Date curTime = new Date();
        // 预先生成成员ID
        long[] newIDArr = DB.genLongIds(EntityMetadataCache.getDataEntityType(metadata).getAlias(), tRightNodeList.size());
        Deque<Long> newIdQueue = Arrays.stream(newIDArr).boxed().collect(Collectors.toCollection(LinkedList::new));
        Map<Long, Long> realIdMap = new HashMap<>(newIdQueue.size());
        for (TreeDataSelectedNode tRightNode : tRightNodeList) {
            DynamicObject treeMem = BusinessDataServiceHelper
                    .newDynamicObject(metadata);
            // Ids are taken from the queue in generation order, one per node.
            Long realId = newIdQueue.poll();
            treeMem.set("id", realId);
            realIdMap.put(Long.valueOf(tRightNode.getId()), realId);
            treeMem.set("number", tRightNode.getNumber());
            treeMem.set("name", tRightNode.getName());
            treeMem.set("fullname", tRightNode.getName());
            // New members are created already audited and enabled.
            treeMem.set("status", BillStatusEnum.AUDIT.getValue());
            treeMem.set("creator", userId);
            treeMem.set("enable", "1");
            treeMem.set("modifier", userId);
            treeMem.set("masterid", Long.valueOf(tRightNode.getId()));
            treeMem.set("createtime", curTime);
            treeMem.set("modifytime", curTime);
            treeMem.set("bodysystem", bodysystem);
            treeMem.set("dimtype", dimEnums.getNumber());
            treeMem.set("serial", System.nanoTime());
            // 编报主体和科目是树形结构，所以设置层级和上级
            if (DimsionEnums.ORG.getNumber().equals(memberkey) || DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                treeMem.set("level", tRightNode.getLevel());
                treeMem.set("isleaf", tRightNode.isLeaf());
                if (tRightNode.getParentId() != null && tRightNode.getParentId().length() > 0) {
                    // The parent is first set to the source parent id, and the same value is kept
                    // in sourceparentid; the second pass below swaps in the new id.
                    DynamicObject parent = BusinessDataServiceHelper
                            .newDynamicObject(
                                    metadata
                            );
                    // 先把原始的丢进去，等落库前，再替换成新的，因为初始化的时候，父节点不在新单据内
                    parent.set("id", Long.valueOf(tRightNode.getParentId()));
                    treeMem.set("parent", parent);
                    // 父节点可能还没有生成，所以先把父节点记录在一个字段上，等后期处理
                    treeMem.set("sourceparentid", Long.valueOf(tRightNode.getParentId()));
                }
                // Only org members link the organisation record as caporg; company members use
                // relcaporg further down.
                if (DimsionEnums.ORG.getNumber().equals(memberkey)) {
                    treeMem.set("caporg", bosOrgMap.get(tRightNode.getId()));
                }
            } else {
                // Flat dimensions get level 1, leaf status and plus as the sum type.
                treeMem.set("level", 1);
                treeMem.set("isleaf", Boolean.TRUE);
                treeMem.set("sumtype", MemberSumEnum.PLUS.getCode());
            }
            treeMem.set("sourceid", Long.valueOf(tRightNode.getId()));
            treeMem.set("dimension", Long.valueOf(dimInfo.getDimension().getId()));
            if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
                treeMem.set("relcaporg", bosOrgMap.get(tRightNode.getId()));
            } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                treeMem.set("bodysysmanage", bodysystem);
                if (Objects.nonNull(bodySysManager)) {
                    treeMem.set("org", bodySysManager.get("org"));
                }

                DynamicObject fundflowitem = tFundFlowMap.get(tRightNode.getId());
                if (fundflowitem != null) {
                    treeMem.set("flow", fundflowitem.getString("direction"));
                    treeMem.set("cashflowattr", fundflowitem.getString("property"));
                }
                // 叶子节点才允许手工录入，非叶子节点默认只能是汇总项
                if (tRightNode.isLeaf()) {
                    treeMem.set("ways", WaysEnum.MANUAL_INPUT.getValue());
                } else {
                    treeMem.set("ways", WaysEnum.SUMMARY_ITEM.getValue());
                }
            }
            newMemberList.add(treeMem);
        }
        List<DynamicObject> updateMemberList = new ArrayList<>(newMemberList.size());
        // Second pass. Example: source node 100 at level 1 and node 101 with parent 100 at level 2
        // receive new ids 9001 and 9002, so member 9002 gets parent 9001. A member whose parent is
        // not in this batch finds no mapping and keeps the parent set in the first pass.
        for (DynamicObject newMember : newMemberList) {
            // 将原始id替换成生成的id
            Long realId = realIdMap.get(newMember.getLong("parent.id"));
            if (realId != null) {
                DynamicObject parent = BusinessDataServiceHelper
                        .newDynamicObject(
                                metadata
                        );
                parent.set("id", realId);
                newMember.set("parent", parent);
            }
            updateMemberList.add(newMember);
        }
        // 按层级排序，上级在前
        updateMemberList = updateMemberList
                .stream()
                .sorted(Comparator.comparingInt(v -> v.getInt("level")))
                .collect(Collectors.toList());
        // Every level-1 member comes before level 2 and so on, so parents precede their children;
        // the sort is stable, so members of one level keep node order.
        return updateMemberList;
    }

    /**
     * 刷新成员
     */
    private void refreshMember() {
        // Buttons are set first, so they match the current dimension before the tree reloads.
        setBtnVissible();
        // 强制刷新树
        forceRefreshTree();
    }

    /**
     * 强制刷新成员
     */
    private void forceRefreshTree() {
        // Without a tree list view there is no tree to refresh.
        if (EmptyUtil.isEmpty(this.getTreeListView())) {
            return;
        }

        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = (TreeView) this.getControl("treeview");
        // When the focus id has a "/" part, the root's children are reloaded and the dimension
        // node is found again by the first two "/" segments of the focus id; focus "a/b/c" looks
        // up "a/b". With no focus, the root itself is refreshed.
        if (treeview.getTreeState().getFocusNodeId() != null) {
            String tFocusDimNode = treeview.getTreeState().getFocusNodeId();
            String[] tFocusDimNodes = tFocusDimNode.split("/");
            if (tFocusDimNodes.length > 1) {
                tRefreshTreeNode.setChildren(null);
                this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
                tRefreshTreeNode = tRefreshTreeNode.getTreeNode(tFocusDimNodes[0] + "/" + tFocusDimNodes[1], 99);
            }
        }
        // Clearing the children forces the simulated click to reload them and the list. The flag
        // set next tells refreshNode to skip that click once, so dimInfo stays as it is.
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        this.getPageCache().put(CACHE_FORCE_REFRESH_TREE_FLAG, Boolean.TRUE.toString());
    }

    /**
     * 刷新维度列表
     */
    private void refreshTree() {
        // 避免在模板里使用的时候也走了这个逻辑
        if (EmptyUtil.isEmpty(this.getTreeListView())) {
            return;
        }

        // Clears and reloads the root's children, then clicks the first dimension, or the root
        // when the system has no dimensions.
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        // 模拟点击第一个维度节点
        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    /**
     * 框架回调函数
     *
     * @param evt 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Routes each opened form's close by its action id.
        switch (actionId) {
            case "addDimCloseBack":
                refreshTree();
                break;
            case "refreshMemberCloseBack":
            case "refreshMemberCloseBackSysImport":
                refreshMemberNew(evt);
                break;
            case "batchaddperiod":
                if (EmptyUtil.isEmpty(evt.getReturnData())) {
                    return;
                }
                // The batch-add form returns a Pair. The left side is the success flag, which
                // picks a success or a tip notification, and the right side is the message; the
                // list is refreshed either way.
                Pair<Boolean, String> returnData = (Pair<Boolean, String>) evt.getReturnData();
                if (returnData.getLeft()) {
                    this.getView().showSuccessNotification(returnData.getRight());
                } else {
                    this.getView().showTipNotification(returnData.getRight());
                }
                refreshMember();
                break;
            case "editdimclose":
                forceRefreshTree();
                break;
            case "memberAsyncImportCallBack":
                afterMemberAsyncImport(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 树形处理节点点击之后的事件
     *
     * @param e 点击事件
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Consumes the flag set by forceRefreshTree; that refresh already did what is needed, so
        // this event is ignored once.
        String forceRefreshTreeFlag = this.getPageCache().get(CACHE_FORCE_REFRESH_TREE_FLAG);
        if (Boolean.TRUE.toString().equals(forceRefreshTreeFlag)) {
            this.getPageCache().remove(CACHE_FORCE_REFRESH_TREE_FLAG);
            return;
        }

        super.refreshNode(e);
        TreeView treeview = (TreeView) this.getControl("treeview");
        TreeView.TreeState state = treeview.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();
        if (focusNode == null) {
            // 显示和禁用新增导入的按钮
            setBtnVissible();
            return;
        }
        // The dimension is worked out again when the refreshed node differs from the focused node
        // or has no children. A non-root node id is parsed between "/" and "#" into a dimension
        // number; the root keeps only the system.
        boolean nodeEmpty = CollectionUtils.isEmpty(e.getChildNodes());
        boolean nodeChange = !e.getNodeId().toString().equals(focusNode.get("id").toString());

        if (nodeChange || nodeEmpty) {
            dimInfo = getDimManagerInfo();
            String dimensionId = e.getNodeId().toString();
            if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
            } else {
                // 点击根节点时只保留体系
                DimManagerInfo tDimManagerInfo = new DimManagerInfo();
                if (dimInfo.getModel() != null) {
                    tDimManagerInfo.setModel(dimInfo.getModel().getId());
                }
                dimInfo = tDimManagerInfo;
            }
            cacheDimManagerInfo();
            // 树过滤为空时按体系和维度过滤
            List<QFilter> treeFilter = this.getTreeListView().getTreeModel().getTreeFilter();
            // The filter list is added to in place, so the tree queries only this system's rows,
            // narrowed to the dimension when one is set. The filter is built only when the list is
            // empty, so later calls keep the first one.
            if (CollectionUtils.isEmpty(treeFilter)) {
                QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()));
                DimensionInfo dimension = dimInfo.getDimension();
                if (Objects.nonNull(dimension)) {
                    tQFilter.and(new QFilter("dimension", "=", Long.valueOf(dimension.getId())));
                }
                treeFilter.add(tQFilter);
            }

        }
    }

    /**
     * 根据维度编码，查询fpm_dimension对应的id
     *
     * @param nodeNumber 节点number
     * @return fpm_dimension对应的id
     */
    private String getDimensionId(String nodeNumber) {
        // Returns the fpm_dimension id for the number within the cached system, or "" when none
        // matches.
        dimInfo = getDimManagerInfo();
        DynamicObject tDimension = queryDimension(dimInfo.getModel().getId(), nodeNumber);
        return tDimension != null ? tDimension.getString("id") : "";
    }

    /**
     * 根据体系和维度编码查询维度信息
     *
     * @param bodySystemId 体系id
     * @param nodeNumber   维度号
     * @return 结果对象
     */
    private DynamicObject queryDimension(String bodySystemId, String nodeNumber) {
        List<QFilter> filters = new ArrayList<>(2);
        // Matches by system id and dimension number; queryOne returns one row with id, number and
        // name.
        filters.add(new QFilter("bodysystem.id", "=", Long.valueOf(bodySystemId)));
        filters.add(new QFilter("number", "=", nodeNumber));
        String field = "id,number,name";
        return QueryServiceHelper.queryOne("fpm_dimension", field, filters.toArray(new QFilter[0]));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        super.beforeCreateListColumns(args);
        // Runs before the list columns are built. The dimension is taken from the focused node, or
        // from the root's first child when nothing is focused, and then cached. A non-root id
        // without "#" ends the method without changing columns or buttons.
        dimInfo = getDimManagerInfo();

        TreeView treeview = (TreeView) this.getControl("treeview");
        if (treeview == null) {
            return;
        }
        String dimensionId = "";
        Map<String, Object> focusNode = treeview.getTreeState().getFocusNode();
        if (focusNode == null) {
            TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
            List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
            if (rootChildren != null && rootChildren.size() > 0) {
                tRefreshTreeNode = rootChildren.get(0);
                dimensionId = tRefreshTreeNode.getId();
            }
        } else {
            dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
        }
        String rootId = this.getTreeModel().getRoot().getId();
        if (!rootId.equals(dimensionId)) {
            if (!dimensionId.contains("#")) {
                return;
            }
            dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
        } else {
            // 根节点只保留体系
            DimManagerInfo tDimManagerInfo = new DimManagerInfo();
            if (dimInfo.getModel() != null) {
                tDimManagerInfo.setModel(dimInfo.getModel().getId());
            }
            dimInfo = tDimManagerInfo;
        }
        cacheDimManagerInfo();
        // Columns are cut to the fields the helper lists for this dimension, plus sortcode.
        // Example: with fields [number, name] and columns number, name, enable and sortcode, the
        // list keeps number, name and sortcode. The member-source rule is the same as in
        // setBtnVissible and systemImport.
        if (dimInfo.getDimension() != null) {
            List<IListColumn> columns = args.getListColumns();
            List<IListColumn> showColumns = new ArrayList<>(10);
            DimensionInfo dimension = dimInfo.getDimension();
            String number = dimInfo.getDimension().getNumber();
            String memberFrom = dimension.getMemberFrom();
            Pair<String[], String[]> fieldByDimensionNumber;
            if (StringUtils.isEmpty(memberFrom)) {
                fieldByDimensionNumber = MemberManagerListHelper.getFieldByDimensionNumber(number);
            } else if (DimMemberFromEnum.BASE_INFO == DimMemberFromEnum.valueOf(dimension.getMemberFrom())
                    && DimsionEnums.CUSTOM == DimsionEnums.getDimsionByNumber(number)) {
                fieldByDimensionNumber = MemberManagerListHelper.getOtherBaseInfoFieldPair();
            } else {
                fieldByDimensionNumber = MemberManagerListHelper.getFieldByDimensionNumber(number);
            }
            List<String> properties = Arrays.asList(fieldByDimensionNumber.getRight());
            // 只显示当前维度需要的列
            columns.forEach(item -> {
                if (properties.contains(item.getListFieldKey())) {
                    showColumns.add(item);
                }
                if ("sortcode".equals(item.getListFieldKey())) {
                    showColumns.add(item);
                }
            });
            args.setListColumns(showColumns);
        }
        // Buttons follow the same dimension, or are all hidden when the root is focused and no
        // dimension is set.
        setBtnVissible();
    }

    /**
     * 缓存信息
     */
    private void cacheDimManagerInfo() {
        // 保留当前状态
        this.getPageCache().put("dimInfo", SerializationUtils.serializeToBase64(dimInfo));
    }

    /**
     * 获取DimObj对象，如果有缓存，则按照缓存里的为主
     *
     * @return 维度对象
     */
    private DimManagerInfo getDimManagerInfo() {
        // The field wins when set, so changes made earlier in the same request are kept. Otherwise
        // the cached copy, or a new empty one, is used, and its model is replaced by the
        // page-cache "bodysystem" value whenever that is not blank.
        if (dimInfo != null) {
            return dimInfo;
        }
        String dimInfo1 = this.getPageCache().get("dimInfo");
        DimManagerInfo tDimManagerInfo;
        if (dimInfo1 != null) {
            tDimManagerInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(dimInfo1);
        } else {
            tDimManagerInfo = new DimManagerInfo();
        }
        String modelId = this.getPageCache().get("bodysystem");
        if (StringUtils.isNotBlank(modelId)) {
            tDimManagerInfo.setModel(modelId);
        }
        return tDimManagerInfo;
    }

    // 获取选中的节点
    private Pair<String, Long[]> getSelectMemberId(boolean isContainSon) {
        // Only the first selected row is used, both as the parent id text and as the single array
        // element. No selection gives "0" and an empty array.
        List<Long> selectMems = new ArrayList<>(0);

        BillList tBillList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection tSelectedRows = tBillList.getSelectedRows();
        String selectParentId = "0";
        if (tSelectedRows != null && tSelectedRows.size() > 0) {
            selectParentId = tSelectedRows.get(0).getPrimaryKeyValue().toString();
            long selectMemId = Long.parseLong(selectParentId);
            selectMems.add(selectMemId);
            return Pair.of(selectParentId, selectMems.toArray(new Long[0]));
        }
        return Pair.of(selectParentId, selectMems.toArray(new Long[0]));
    }

    // 设置成员
    private void setMemberId() {
        // When no row is selected, any member already held in dimInfo stays as it was.
        dimInfo = getDimManagerInfo();
        Pair<String, Long[]> selectMemberId = getSelectMemberId(false);
        Long[] selectMemberIdArr = selectMemberId.getRight();
        if (selectMemberIdArr.length > 0) {
            String parentId = selectMemberId.getLeft();
            // 选中了成员时作为上级成员
            if (!"0".equals(parentId)) {
                dimInfo.setMember(String.valueOf(selectMemberIdArr[0]));
            }
        }
    }

    // 设置按钮显示和禁用
    private void setBtnVissible() {
        // All toolbar buttons and their "sep_" separators are hidden first. The subject key set is
        // used on the fpm_membersubject list form or when the view is not a ListView; the full set
        // is used otherwise. Only the buttons for the current dimension are then shown again.
        IFormView iFormView = this.getView();

        if (iFormView instanceof ListView && !Objects.equals(((ListView) iFormView).getBillFormId(), "fpm_membersubject")) {
            // 先隐藏所有按钮
            this.getView().setVisible(Boolean.FALSE, MemberManagerListProp.ALLBTNKEYS);
            this.getView()
                    .setVisible(
                            Boolean.FALSE,
                            Arrays.stream(MemberManagerListProp.ALLBTNKEYS)
                                    .map(v -> "sep_" + v)
                                    .toArray(String[]::new)
                    );
        } else {
            // 先隐藏所有按钮
            this.getView().setVisible(Boolean.FALSE, MemberManagerListProp.SUBJECTKEYS);
            this.getView()
                    .setVisible(
                            Boolean.FALSE,
                            Arrays.stream(MemberManagerListProp.SUBJECTKEYS)
                                    .map(v -> "sep_" + v)
                                    .toArray(String[]::new)
                    );
        }

        // With no dimension, for example after a root click, everything stays hidden.
        if (Objects.isNull(dimInfo) || Objects.isNull(dimInfo.getDimension())) {
            return;
        }
        // A non-CFF system opened under the CFF app shows only the period dimension's buttons, and
        // nothing for other dimensions.
        if (isNotCffSystem()) {
            String number = dimInfo.getDimension().getNumber();
            if (DimsionEnums.PERIOD == DimsionEnums.getDimsionByNumber(number)) {
                String[] showButtons = MemberManagerListHelper.getFieldByDimensionNumber(number).getLeft();
                getView().setVisible(Boolean.TRUE, showButtons);
            }
            return;
        }

        DimensionInfo dimension = dimInfo.getDimension();
        DimsionEnums.getDimsionByNumber(dimension.getNumber());
        String number = dimInfo.getDimension().getNumber();
        String[] showButtons;
        // 根据维度成员来源，显示不同的按钮
        String memberFrom = dimension.getMemberFrom();
        // Same member-source rule as in beforeCreateListColumns; the left side of the helper's
        // pair names the buttons.
        if (StringUtils.isEmpty(memberFrom)) {
            showButtons = MemberManagerListHelper.getFieldByDimensionNumber(dimension.getNumber()).getLeft();
        } else if (DimMemberFromEnum.BASE_INFO == DimMemberFromEnum.valueOf(dimension.getMemberFrom())
                && DimsionEnums.CUSTOM == DimsionEnums.getDimsionByNumber(number)) {
            showButtons = MemberManagerListHelper.getOtherBaseInfoFieldPair().getLeft();
        } else {
            showButtons = MemberManagerListHelper.getFieldByDimensionNumber(dimension.getNumber()).getLeft();
        }
        getView().setVisible(Boolean.TRUE, showButtons);

        // Every shown button except the first gets its separator; buttons [a, b, c] show sep_b and
        // sep_c.
        List<String> showSeq = Arrays.stream(showButtons).map(v -> "sep_" + v).collect(Collectors.toList());
        showSeq.remove(0);
        getView().setVisible(Boolean.TRUE, showSeq.toArray(new String[0]));
    }

    /**
     * 弹出层处理
     *
     * @param e 事件参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Each member opened from the list gets a caption from its dimension type, found by
        // loading the member record. Subject members open in the subject form, and every form
        // returns through refreshMemberNew.
        super.beforeShowBill(e);
        // 根据维度设置成员页面的标题
        DynamicObject tFpmMember = TmcDataServiceHelper.loadSingle(
                e.getParameter().getPkId(),
                EntityMetadataCache.getDataEntityType("fpm_member")
        );
        DimsionEnums dimtype = DimsionEnums.getDimsionByNumber(tFpmMember.getString("dimtype"));
        String name = dimtype.getName();
        if (isCff()) {
            name = CffDimensionEnum.getDimsionByNumber(dimtype.getNumber()).getName();
        }
        e.getParameter().setCaption(
                String.format(
                        ResManager.loadKDString("%s成员",
                                "DimensionManagerList_3",
                                "tmc-fpm-formplugin",
                                new Object[0]), name
                )
        )
        ;

        // 科目成员打开科目页面
        if (DimsionEnums.SUBJECT.getNumber().equals(dimtype.getNumber())) {
            e.getParameter()
                    .setFormId(isCff() ? CffDimensionEnum.SUBJECT.getMetadata() : DimsionEnums.SUBJECT.getMetadata());
        }

        e.getParameter().setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
    }

    /**
     * 获取当前维度对应的实体名
     *
     * @return 实体名
     */
    private String getSelectDimName() {
        // Entity name of the current dimension's members; dimInfo must already hold a dimension.
        String dimensionNumber = dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        return dimEnums.getMetadata();
    }

    private void syncSummaryConfigIfNeed() {
        // 新增编报主体成员后，存在可用的汇总参数时提示是否联动更新
        dimInfo = getDimManagerInfo();
        // Prompts only after org members were added. It needs a system and an org dimension in
        // dimInfo, and an enabled fpm_summaryconfig for that system. The YesNo prompt names that
        // record and carries the id "syncsumconfig".
        if (EmptyUtil.isEmpty(dimInfo)) {
            return;
        }

        ModelInfo model = dimInfo.getModel();
        if (EmptyUtil.isEmpty(model)) {
            return;
        }

        String modelId = model.getId();
        if (EmptyUtil.isEmpty(modelId)) {
            return;
        }

        DimensionInfo dimension = dimInfo.getDimension();
        if (EmptyUtil.isEmpty(dimension)) {
            return;
        }

        // “编报主体”
        if (!Objects.equals(dimension.getNumber(), DimsionEnums.ORG.getNumber())) {
            return;
        }

        Long systemId = Long.valueOf(modelId);
        DynamicObject sumConfig = FpmDataServiceHelper.loadSingle("fpm_summaryconfig",
                new QFilter[]{new QFilter("bodysys", "=", systemId).and("enable", "=", "1")});
        if (EmptyUtil.isNoEmpty(sumConfig)) {
            String message = String.format(ResManager.loadKDString("当前体系下存在可用状态的汇总参数记录“%1$s”，请确认本次新增编报主体新成员后，是否需要联动更新汇总参数中编报主体树信息？",
                    "MemberManagerListPlugin_6",
                    "tmc-fpm-formplugin",
                    new Object[0]),
                    sumConfig.getString("name"));
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("syncsumconfig"));
        }
    }

    private void memberAsyncImport(TreeDataSelectedReturnData treeDataSelectedReturnData) {
        // Hands the selection to the background import job, dispatched through this view's job
        // form.
        dimInfo = getDimManagerInfo();
        String memberKey = dimInfo.getDimension().getNumber();
        String modelId = dimInfo.getModel().getId();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberKey);
        JobFormInfo asyncImportJob = getMemberAsyncImportJob(treeDataSelectedReturnData, Long.valueOf(dimInfo.getDimension().getId()),
                dimEnums, Long.valueOf(modelId));

        JobForm.dispatch(asyncImportJob, this.getView());
    }

    private JobFormInfo getMemberAsyncImportJob(TreeDataSelectedReturnData treeDataSelectedReturnData, Long dimId, DimsionEnums dimsionEnums,
                                                Long systemId) {
        // Sets up a realtime DimMemberImportTask run as the current user, org and language. It
        // cannot be stopped, but its form may go to the background. The parameters carry the
        // dimension, system, page and app ids plus the whole selection as JSON. Closing the job
        // form comes back as "memberAsyncImportCallBack".
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(DimMemberImportTask.class.getName());
        jobInfo.setName(ResManager.loadKDString("系统导入调度任务",
                "MemberManagerListPlugin_7",
                "tmc-fpm-formplugin",
                new Object[0])
        );
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行系统导入调度任务",
                "MemberManagerListPlugin_8",
                "tmc-fpm-formplugin",
                new Object[0])
        );
        jobInfo.setId(
                GlobalIdUtil.genStringId()
        );

        // Capacity 8 with load factor 1.0 holds the six entries without resizing.
        Map<String, Object> params = new HashMap<>(8, 1.0f);
        params.put("dimId", dimId);
        params.put("dimNumber", dimsionEnums.getNumber());
        params.put("treeDataSelectedReturnDataJson", JSON.toJSONString(treeDataSelectedReturnData));
        params.put("systemId", systemId);
        params.put("pageId", this.getView().getPageId());
        params.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);

        jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
        CloseCallBack closeCallBack = new CloseCallBack(this, "memberAsyncImportCallBack");
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }

    /**
     * 异步执行导入结束后，刷新页面
     *
     * @param e 事件参数
     */
    private void afterMemberAsyncImport(ClosedCallBackEvent e) {
        // The job form returns a Map whose "taskinfo" entry is a task JSON string; anything else,
        // or a task not yet ended, is ignored. The task data is another JSON map. When success is
        // false, its errorMessages are shown joined by newlines; when true, the list is refreshed
        // and the summary-config sync is offered.
        Object returnData = e.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }

        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskInfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskInfoObj)) {
            return;
        }

        String taskInfoStr = (String) taskInfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }

        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            return;
        }

        String data = taskInfo.getData();
        Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
        boolean success = (boolean) mapData.get("success");
        if (!success) {
            List<String> errorMessages = (List<String>) mapData.get("errorMessages");
            if (CollectionUtils.isNotEmpty(errorMessages)) {
                this.getView().showMessage(errorMessages.stream().reduce((a, b) -> a + "\n" + b).orElse(""));
            }
            return;
        }
        refreshMember();
        // 同步汇总表
        syncSummaryConfigIfNeed();
    }

    private void setDimension() {
        // Leaves a cached dimension alone; otherwise it reads the focused tree node, which must
        // exist.
        if (!Objects.isNull(dimInfo.getDimension())) {
            return;
        }

        TreeNode root = this.getTreeModel().getRoot();
        TreeView treeview = (TreeView) this.getControl("treeview");
        String dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();

        IFormView iFormView = this.getView();

        // 科目列表页选中根节点时按科目维度处理
        if (iFormView instanceof ListView && Objects.equals(((ListView) iFormView).getBillFormId(), "fpm_membersubject") && StringUtils.equals(root.getId(), dimensionId)) {
            // On the subject list form, a focused root stands for the subject dimension.
            dimInfo.setDimension(getDimensionId(DimsionEnums.SUBJECT.getNumber()));
            return;
        }

        // Other ids are parsed between "/" and "#"; ids without both characters leave the
        // dimension unset.
        if (dimensionId.contains("/") && dimensionId.contains("#")) {
            dimInfo.setDimension(getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
        }
    }

    private void showConfirmInSyncOrgInfoIfNeed(BeforeDoOperationEventArgs args) {
        // Decides whether syncorginfo needs a confirm. It checks the selected org members, or all
        // org members of the system, keeping those enabled and not yet past their disable date.
        // Each kept member's number and name are compared with the bos_org record given by its
        // sourceid. At the first mismatch the operation is cancelled and the confirm opens,
        // answering as "callback_syncorginfo"; with no mismatch the operation goes on.
        dimInfo = getDimManagerInfo();
        String sysId = dimInfo.getModel().getId();
        QFilter qFilter = new QFilter("bodysystem", "=", Long.valueOf(sysId))
                .and("dimtype", "=", DimsionEnums.ORG.getNumber());
        ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
        // 有选中的成员，按选中数据校验
        if (CollectionUtils.isNotEmpty(selectedRowCollection)) {
            List<Long> ids = selectedRowCollection.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .map(o -> (Long) o)
                    .collect(Collectors.toList());
            qFilter.and("id", "in", ids);
        }
        Map<Object, DynamicObject> reportOrgDyMap = BusinessDataServiceHelper.loadFromCache(
                "fpm_member",
                String.join(
                        ",",
                        "id",
                        "number",
                        "name",
                        "sourceid",
                        "enable",
                        "disabledate"
                ),
                qFilter.toArray()
        );
        // 没有编报主体成员记录，即无需同步
        if (reportOrgDyMap.isEmpty()) {
            return;
        }
        // 过滤出没有失效，且已生效的数据
        Date curDate = DateTimeUtil.getCurrentDate();
        // A disable date equal to the current date still counts as valid, since only dates before
        // it are dropped.
        List<DynamicObject> reportOrgDyList = reportOrgDyMap.values()
                .stream()
                .filter(dy -> {
                    String enable = dy.getString("enable");
                    return Objects.equals(BaseEnableEnum.ENABLE.getValue(), enable);
                })
                .filter(dy -> {
                    Date disableDate = dy.getDate("disabledate");
                    return !disableDate.before(curDate);
                })
                .collect(Collectors.toList())
                ;

        if (CollectionUtils.isEmpty(reportOrgDyList)) {
            return;
        }

        List<Long> orgIds = reportOrgDyList.stream()
                .map(dy -> dy.getLong("sourceid"))
                .collect(Collectors.toList())
                ;
        Map<Object, DynamicObject> orgDyMap = BusinessDataServiceHelper.loadFromCache(
                InoutOpUserTypeEnum.BOS_ORG.getCode(),
                String.join(
                        ",",
                        "id",
                        "number",
                        "name"
                ),
                new QFilter[]{
                        new QFilter("id", "in", orgIds)
                }
        );

        for (DynamicObject reportOrgDy : reportOrgDyList) {
            Long orgId = reportOrgDy.getLong("sourceid");
            // Organisations that are not found are skipped rather than counted as changed.
            if (orgDyMap.containsKey(orgId)) {
                DynamicObject orgDy = orgDyMap.get(orgId);
                boolean needSync = !StringUtils.equals(reportOrgDy.getString("number"), orgDy.getString("number"))
                        || !StringUtils.equals(reportOrgDy.getString("name"), orgDy.getString("name"))
                        ;
                if (needSync) {
                    args.setCancel(true);
                    // 将按业务单元信息，更新内码相同的编报主体名称及编码，是否执行更新？
                    this.getView().showConfirm(
                            ResManager.loadKDString("将按业务单元信息，更新内码相同的编报主体名称及编码，是否执行更新？",
                                    "MemberManagerListPlugin_9",
                                    "tmc-fpm-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("callback_syncorginfo")
                    );
                    return;
                }
            }
        }
    }

    private void syncOrgInfo(boolean fromConfirm, boolean confirm) {
        // Runs syncdborginfo on the selected members, or on all org members of the system when
        // none are selected. cancel_sync_org_info is "true" only for a declined confirm: (true,
        // false) sends "true", while (true, true) and (false, false) send "false".
        ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
        List<Long> ids;
        if (CollectionUtils.isNotEmpty(selectedRowCollection)) {
            ids = selectedRowCollection.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .map(o -> (Long) o)
                    .collect(Collectors.toList());
        } else {
            dimInfo = getDimManagerInfo();
            String sysId = dimInfo.getModel().getId();
            QFilter qFilter = new QFilter("bodysystem", "=", Long.valueOf(sysId))
                    .and("dimtype", "=", DimsionEnums.ORG.getNumber());
            Map<Object, DynamicObject> reportOrgDyMap = BusinessDataServiceHelper.loadFromCache(
                    DimsionEnums.ORG.getMetadata(),
                    "id",
                    qFilter.toArray()
            );
            ids = reportOrgDyMap.keySet().stream()
                    .map(o -> (Long) o)
                    .collect(Collectors.toList());
        }
        // 如果没有ids，即标识没有需要同步的数据
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(
                "cancel_sync_org_info",
                Boolean.valueOf(fromConfirm && !confirm).toString()
        );

        OperationResult syncResult = OperationServiceHelper.executeOperate(
                "syncdborginfo",
                "fpm_member",
                ids.toArray(new Object[0]),
                operateOption
        );
        // A failed operation shows its message and skips the refresh.
        if (!syncResult.isSuccess()) {
            this.getView().showTipNotification(syncResult.getMessage());
            return;
        }
        if (!fromConfirm) {
            // Without a confirm, the result's custom data is scanned for keys starting with
            // "sync_fail_". When at least one exists and none holds the EXCEPTION number, the user
            // is told that no name or number changed.
            Map<String, String> customData = syncResult.getCustomData();
            boolean existValidOrg = false;
            boolean noneException = true;
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                if (!entry.getKey().startsWith("sync_fail_")) {
                    continue;
                }
                existValidOrg = true;
                String updateResult = entry.getValue();
                if (Objects.equals(updateResult, OrgInfoUpdateResultEnum.EXCEPTION.getNumber())) {
                    noneException = false;
                    break;
                }
            }
            if (existValidOrg && noneException) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "当前编报主体名称和编码均无任何变化。",
                                "MemberManagerListPlugin_12",
                                "tmc-fpm-formplugin",
                                new Object[0]
                        )
                );
            }
        } else if (confirm) {
            // After Yes, the tip reports how many rows the operation returned as successful.
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("成功更新%s条。",
                            "MemberManagerListPlugin_10",
                            "tmc-fpm-formplugin",
                            new Object[0]),
                    syncResult.getSuccessPkIds().size()
            ));
        } else {
            // A declined confirm always reports zero.
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("成功更新数据%s条。",
                            "MemberManagerListPlugin_11",
                            "tmc-fpm-formplugin",
                            new Object[0]
                    ),
                    0
            ));
        }
        // The refresh operation passes through beforeDoOperation, which reloads the tree first.
        this.getView().invokeOperation("refresh");
    }
}
