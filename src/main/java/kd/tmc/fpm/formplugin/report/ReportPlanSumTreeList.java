/*
 * Builds the left-hand navigation tree for the summary plan list and turns the selected node into
 * a filter for the list beside it. Levels run from report type to year to report period to summary
 * organization, and organization nodes nest under each other as deep as the summary configuration
 * goes. A search click or a refresh operation caches the search filters and the business system id
 * in the page cache, then rebuilds the tree from the root. Each expanded node calls
 * loadTreeNodeList, which reads those cached filters and passes them to one loader per level.
 * Organization levels use the summary parameter configuration that applies to the chosen period.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 简介：编制汇总列表左侧树：编制类型 - 年 - 报表期间 - 汇总组织
 */
public class ReportPlanSumTreeList extends AbstractTmcTreeList {

    /**
     * Set to true by a search click and by the refresh operation. Being private, it is never set
     * back to false in this class; getRefreshFlag exposes it.
     */
    private boolean isRefresh = false;
    /**
     * Each node type names its parent type, which gives the chain root, type, yearType,
     * reportPeriodType, periodOrg. All four are declared non-leaf.
     */
    protected static final TmcTreeNodeTypeProp NODE_TYPE = new TmcTreeNodeTypeProp("type", TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    protected static final TmcTreeNodeTypeProp NODE_YEAR_TYPE = new TmcTreeNodeTypeProp("yearType", ReportPlanSumTreeList.NODE_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    protected static final TmcTreeNodeTypeProp NODE_REPORT_PERIOD_TYPE = new TmcTreeNodeTypeProp("reportPeriodType", ReportPlanSumTreeList.NODE_YEAR_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    /**
     * Organization children are also built with this type, so organization nodes nest under one
     * another even though the declared parent is the period type.
     */
    protected static final TmcTreeNodeTypeProp NODE_REPORT_ORG_TYPE = new TmcTreeNodeTypeProp("periodOrg",ReportPlanSumTreeList.NODE_REPORT_PERIOD_TYPE,TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    /**
     * Runs after the base search handling. It caches the container's filters and the business
     * system id, raises the refresh flag and rebuilds the tree. It does nothing when there is no
     * tree list view.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        if(Objects.isNull(this.getTreeListView())) {
            return;
        }
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");

        // These are the client-side filters of the filter container, including any bodysys.id
        // condition the user chose.
        List<QFilter> qFilters = filterContainer.getContext().getClientQueryFilterParameter().getQFilters();
        // The cache must be written before forceRefreshTree, because reloading the root reads
        // these cached filters and the business system id.
        this.setBodySystem(qFilters);
        this.isRefresh = true;
        this.forceRefreshTree();
    }

    @Override
    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        // The list order matches tree depth, from the top-level type down to organizations.
        return Arrays.asList(
                ReportPlanSumTreeList.NODE_TYPE,
                ReportPlanSumTreeList.NODE_YEAR_TYPE,
                ReportPlanSumTreeList.NODE_REPORT_PERIOD_TYPE,
                ReportPlanSumTreeList.NODE_REPORT_ORG_TYPE);
    }

    /**
     * Called for each node whose children are needed. It rebuilds the QFilter list from the page
     * cache, where setBodySystem stored it as a serialized list of serialized filter strings.
     * Before any search that cache is empty, so the default creation-time range is used.
     */
    @Override
    protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode) {
        String qFiltersStr = this.getPageCache().get("sum:tree:list:qFilters");
        List<String> qFilterStrList = FpmSerializeUtil.deserialize(qFiltersStr, List.class);
        List<QFilter> qFilters = new ArrayList(10);
        if (EmptyUtil.isNoEmpty(qFilterStrList)) {
            for (String qFilterStr : qFilterStrList) {
                QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
                qFilters.add(qFilter);
            }
        }
        // 无过滤条件时默认取本月创建的数据
        if (EmptyUtil.isEmpty(qFilters)) {
            qFilters.add(new QFilter("createtime", ">=", DateUtils.getDataFormat(DateUtils.getFirstDayOfCurMonth(), true)));
            qFilters.add(new QFilter("createtime", "<=", DateUtils.getDataFormat(DateUtils.getLastDayOfCurMonth(), false)));
        }
        // When no business system id can be resolved from the cache, the filters or currModelId,
        // the tree shows nothing and no query runs.
        Long bodySysId = this.getDefaultBodySyStemIdIfNeed(qFilters);
        if (EmptyUtil.isEmpty(bodySysId)) {
            return new ArrayList(0);
        }
        // This is added on top of the search filters, so it narrows every record query in the
        // loaders below to one business system.
        qFilters.add(new QFilter("bodysys.id", "=", bodySysId));
        List<TmcTreeNodeRefProp> treeNodeList = new ArrayList(0);
        TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        // Dispatches on the type of the expanded node. The root gets report types, a type gets
        // years, a year gets periods, a period gets top summary organizations, and an organization
        // gets its sub-organizations. The year loader ignores qFilters and reads period members
        // directly.
        if (TmcTreeNodeTypeProp.ROOT.equals(nodeType)) {
            treeNodeList = this.loadReportTypeByRoot(qFilters); } else if (NODE_TYPE.equals(nodeType)) {
            treeNodeList = this.loadYearNodeByCurrentNode(currNode);
        } else if (NODE_YEAR_TYPE.equals(nodeType)) {
            treeNodeList = this.loadReportPeriodByCurrentNode(currNode, qFilters);
        } else if (NODE_REPORT_PERIOD_TYPE.equals(nodeType)) {
            treeNodeList = this.loadSumOrgRootByCurrentNode(currNode, qFilters);
        }else if(NODE_REPORT_ORG_TYPE.equals(nodeType)){
            treeNodeList = this.loadOrgLeafByCurrentNode(currNode, qFilters);
        }
        return treeNodeList;
    }

    /**
     * Maps the selected node to a list filter, reading ancestor ids that are stored on the node.
     */
    @Override
    protected QFilter getBillListFilter(TmcTreeNodeProp currNode) {
        Object refId = currNode.getRefEntityPkValue();
        // The root, or a node whose id is missing or the text "null", matches every row through
        // the constant "1 = 1" filter.
        if (refId == null || refId.equals("null")) {
            return new QFilter("1", "=", 1);
        }
        QFilter qFilter = null;
        TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        if (NODE_TYPE.equals(nodeType)) {
            // At every level the report type id is read through the NODE_TYPE ancestor lookup and
            // parsed with Long.valueOf.
            String reportTypeId = (String) currNode.getParentRefEntityPkValue(NODE_TYPE);
            qFilter = new QFilter("reporttype.id", "=", Long.valueOf(reportTypeId));
        } else if (NODE_YEAR_TYPE.equals(nodeType)) {
            String reportTypeId = (String) currNode.getParentRefEntityPkValue(NODE_TYPE);
            qFilter = new QFilter("reporttype.id", "=", Long.valueOf(reportTypeId));
            if (EmptyUtil.isNoEmpty(currNode.getRefEntityPkValue())) {
                // A year node's id is the epoch milliseconds of a period start date. The filter
                // spans the whole calendar year of that date, from its first day to its last.
                Date date = new Date(Long.parseLong(currNode.getRefEntityPkValue().toString()));
                qFilter.and(new QFilter("reportperiod.startdate", ">=", DateUtils.getFirstYearDate(date)));
                qFilter.and(new QFilter("reportperiod.startdate", "<=", DateUtils.getLastYearDate(date)));
            }
        } else if (NODE_REPORT_PERIOD_TYPE.equals(nodeType)) {
            String reportTypeId = (String) currNode.getParentRefEntityPkValue(NODE_TYPE);
            String reportPeriodId = (String) currNode.getRefEntityPkValue();
            qFilter = new QFilter("reporttype.id", "=", Long.valueOf(reportTypeId));
            qFilter.and(new QFilter("reportperiod.id", "=", Long.valueOf(reportPeriodId)));
        } else if (NODE_REPORT_ORG_TYPE.equals(nodeType)) {
            // An organization node filters on report type, period, and the organization together
            // with all its descendant summary organizations in the applicable configuration. So
            // selecting a higher organization lists the reports of its whole subtree.
            String reportTypeIdStr = (String) currNode.getParentRefEntityPkValue(NODE_TYPE);
            Long reportTypeId = Long.valueOf(reportTypeIdStr);
            qFilter = new QFilter("reporttype.id", "=", reportTypeId);

            String reportPeriodIdStr = (String) currNode.getParentRefEntityPkValue(NODE_REPORT_PERIOD_TYPE);
            Long reportPeriodId = Long.valueOf(reportPeriodIdStr);
            qFilter.and("reportperiod.id","=",reportPeriodId);

            /** 报表组织取当前组织及其在汇总方案中的所有下级汇总组织*/
            String reportOrgIdStr = (String) currNode.getRefEntityPkValue();
            Long reportOrgId = Long.valueOf(reportOrgIdStr);
            // The id comes from the page cache, so this relies on loadTreeNodeList having resolved
            // and cached it while the tree was built.
            Long bodySysId = this.getBodySystemIdCache();
            SumPlanParamConfig sumPlanParamConfig = this.getCurrentPeriodSummaryConfig(bodySysId, reportTypeId, reportPeriodId);
            List<Long> allSubSumOrgIds = SumPlanRelationHelper.listAllSubSumOrgId(reportOrgId, sumPlanParamConfig);
            // The selected organization is appended so that its own reports are included along
            // with its descendants'.
            allSubSumOrgIds.add(reportOrgId);
            qFilter.and(new QFilter("reportorg.id", "in", allSubSumOrgIds));
        }
        return qFilter;
    }

    /**
     * After the base class builds the list filters, this overwrites the value of an existing
     * bodysys.id condition with the cached id, in place, so the list uses the same single business
     * system as the tree. Nothing changes when either the condition or the cached id is absent.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        Long bodySysId = this.getBodySystemIdCache();
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        if(qFilterByKey != null && EmptyUtil.isNoEmpty(bodySysId)) {
            qFilterByKey.__setValue(bodySysId);
        }
    }

    /**
     * The "refresh" operation raises the flag, rebuilds the tree from the root, and refreshes the
     * list view. Other operations only get the base handling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch(args.getOperateKey()) {
            case "refresh":
                this.isRefresh = true;
                this.forceRefreshTree();
                this.getTreeListView().refresh();
            default:
        }
    }

    /**缓存业务体系及过滤条件*/
    private void setBodySystem(List<QFilter> qFilters) {
        List<String> qFilterStrList = new ArrayList(qFilters.size());
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        String bodySysIdStr = "";
        if(qFilterByKey != null){
            // A filter of several systems caches the first, as getDefaultBodySyStemIdIfNeed reads one.
            bodySysIdStr = qFilterByKey.getValue().toString().replaceAll("[\\[\\]]", "").split(",")[0].trim();
        }
        this.setBodySystemIdCache(bodySysIdStr);
        for (QFilter tQFilter : qFilters) {
            qFilterStrList.add(tQFilter.toSerializedString());
        }
        if (EmptyUtil.isNoEmpty(qFilterStrList)) {
            this.getPageCache().put("sum:tree:list:qFilters", FpmSerializeUtil.serialize(qFilterStrList));
        } else {
            this.getPageCache().remove("sum:tree:list:qFilters");
        }
    }

    /**
     * 描述：尝试取默认业务体系
     * 1.从过滤条件中取
     * 2.没取到就从页面缓存 currModelId 中取
     */
    private Long getDefaultBodySyStemIdIfNeed(List<QFilter> qFilters) {
        Long bodySysId = this.getBodySystemIdCache();
        if (NumberUtils.equalsZero(bodySysId)) {
            QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
            if (qFilterByKey != null) {
                Object value = qFilterByKey.getValue();
                // A Collection value returns 0 at once, which skips the currModelId fallback
                // below.
                if(value instanceof Collection){
                    return 0L;
                }
                String bodySys = qFilterByKey.getValue().toString();
                // A bracketed text value uses its first element. For example, "[101, 102]" becomes
                // "101" after stripping the brackets, splitting on commas and trimming.
                if (bodySys.contains("[")) {
                    String[] modelIdArr = bodySys.replace("[", "").replace("]", "").split(",");
                    bodySys = modelIdArr[0].trim();
                }

                // A non-numeric value is ignored, so bodySysId stays 0 and the currModelId
                // fallback is tried.
                if (NumberUtils.isNumber(bodySys)) {
                    this.setBodySystemIdCache(bodySys);
                    bodySysId = Long.parseLong(bodySys);
                }
            }
            if (NumberUtils.equalsZero(bodySysId)) {
                String bodySys = (String) this.getPageCache().get("currModelId");
                if (EmptyUtil.isNoEmpty(bodySys)) {
                    this.setBodySystemIdCache(bodySys);
                    bodySysId = Long.parseLong(bodySys);
                }
            }
        }
        return bodySysId;
    }

    /**刷新树形结构*/
    private void forceRefreshTree() {
        this.getTreeModel().getRoot().setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren("", this.getTreeModel().getRoot().getId());
        this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
    }

    /**
     * Queries summary plan records under the filters and keeps one record per report type, the
     * first one seen. It sorts these by the ordinal of their period type and then by report type
     * creation time. When either cycle number is not a known PeriodType, the comparator treats the
     * pair as equal.
     */
    private List<TmcTreeNodeRefProp> loadReportTypeByRoot(List<QFilter> qFilters) {
        DynamicObjectCollection sumReportRecordDyColl = QueryServiceHelper.query(
                "fpm_reportplansum",
                String.join(",","id", "reporttype.id", "reporttype.name","reporttype.orgreportcycle","reporttype.createtime"),
                qFilters.toArray(new QFilter[]{}));
        List<DynamicObject> reportTypeDyColl = sumReportRecordDyColl.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("reporttype.id"), Function.identity(), (a1, a2) -> a1))
                .values().stream()
                .sorted((o1, o2) -> {
                    PeriodType type1 = PeriodType.getByNumber(o1.getString("reporttype.orgreportcycle"));
                    PeriodType type2 = PeriodType.getByNumber(o2.getString("reporttype.orgreportcycle"));
                    if(type1 != null && type2 != null){
                        if(type1 == type2) {
                            Date createTime1 = o1.getDate("reporttype.createtime");
                            Date createTime2 = o2.getDate("reporttype.createtime");
                            return createTime1.compareTo(createTime2);
                        }
                        return Integer.compare(type1.ordinal(), type2.ordinal());
                    }
                    return 0;
                })
                .collect(Collectors.toList());

            List<TmcTreeNodeRefProp> nodes = new ArrayList(reportTypeDyColl.size());
            for (DynamicObject reportTypeDy : reportTypeDyColl) {
                // The node id is the report type id, which every lower level later reads back
                // through the NODE_TYPE lookup.
                TmcTreeNodeRefProp tmcTreeNodeRefProp = buildTreeNode(ReportPlanSumTreeList.NODE_TYPE, reportTypeDy.get("reporttype.id"), reportTypeDy.getString("reporttype.name"));
               nodes.add(tmcTreeNodeRefProp);
        }
        return nodes;
    }

    /**
     * Builds year nodes from the top-level period members (parent.id 0) of the cached business
     * system, this report type, and the FPM app, requested newest first. The search filters are
     * not applied here, so a year may have no matching periods under it.
     */
    private List<TmcTreeNodeRefProp> loadYearNodeByCurrentNode(TmcTreeNodeProp currNode){
        List<TmcTreeNodeRefProp> nodes = new ArrayList(10);
        String reportTypeIdStr = (String) currNode.getParentRefEntityPkValue(ReportPlanSumTreeList.NODE_TYPE);
        if (reportTypeIdStr != null && !"null".equals(reportTypeIdStr)) {
            Long bodySysId = this.getBodySystemIdCache();
            List<QFilter> periodQFilters = new ArrayList(10);
            periodQFilters.add(new QFilter("bodysystem.id", "=", bodySysId));
            periodQFilters.add(new QFilter("reporttype.id", "=", Long.valueOf(reportTypeIdStr)));
            periodQFilters.add(new QFilter("parent.id", "=", Long.valueOf(0L)));
            periodQFilters.add(new QFilter("appid", "=", AppTypeEnum.FPM.getCode()));
            Map<Object, DynamicObject> periodMemberMap = BusinessDataServiceHelper.loadFromCache(
                    "fpm_member", String.join(",", "id", "startdate"),
                    periodQFilters.toArray(new QFilter[0]), "startdate desc");
            if (periodMemberMap.isEmpty()) {
                return nodes;
            }
            for (DynamicObject periodMember : periodMemberMap.values()) {
                Date date = periodMember.getDate("startdate");
                int year = DateUtils.getYear(date);

                // Each member gives one node. Its id is the member's start date in epoch
                // milliseconds, which later steps turn back into a year, and its label is a
                // localized format filled with the year number.
                TmcTreeNodeRefProp tmcTreeNodeRefProp = buildTreeNode(ReportPlanSumTreeList.NODE_YEAR_TYPE, date.getTime(), String.format(ResManager.loadKDString("%1$s\u5e74", "ReportTreeList_4", "tmc-fpm-formplugin", new Object[0]), year));
                nodes.add(tmcTreeNodeRefProp);
            }
            return nodes;
        }
        return nodes;
    }

    /**
     * Lists the periods of the chosen year that have summary plan records under the search filters
     * and this report type.
     */
    private List<TmcTreeNodeRefProp> loadReportPeriodByCurrentNode(TmcTreeNodeProp currNode, List<QFilter> qFilters){
        List<TmcTreeNodeRefProp> nodes = new ArrayList(10);

        String reportTypeId = (String) currNode.getParentRefEntityPkValue(ReportPlanSumTreeList.NODE_TYPE);
        if (reportTypeId != null && !"null".equals(reportTypeId)) {

            // The filters are copied so that adding the report type condition leaves the caller's
            // list unchanged for other loaders.
            List<QFilter> specialReportTypeQFilters = new ArrayList(qFilters);
            specialReportTypeQFilters.add(new QFilter("reporttype.id","=",Long.valueOf(reportTypeId)));

            DynamicObjectCollection sumReportRecordDyColl = QueryServiceHelper.query(
                    "fpm_reportplansum",
                    String.join(",","id", "reportperiod.id", "reportperiod.name","reportperiod.startdate"),
                    specialReportTypeQFilters.toArray(new QFilter[]{}));
            if (EmptyUtil.isEmpty(sumReportRecordDyColl)) {
                return nodes;
            }

            // The year comes from the epoch milliseconds stored as the year node's id.
            int currentYear = DateUtils.getYear(new Date(Long.parseLong(currNode.getRefEntityPkValue().toString())));

            // Keeps one record per period id, keeps only periods whose start date falls in that
            // year, and sorts them newest start date first.
            List<DynamicObject> currYearDistinctReportPeriodDyList = sumReportRecordDyColl.stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("reportperiod.id"), Function.identity(), (a, b) -> a))
                    .values().stream()
                    .filter(reportPeriodDy -> {
                        int year = DateUtils.getYear(reportPeriodDy.getDate("reportperiod.startdate"));
                        return NumberUtils.equals(currentYear, year);
                    })
                    .sorted(Comparator.comparing(o -> ((DynamicObject) o).getDate("reportperiod.startdate")).reversed())
                    .collect(Collectors.toList());

            for (DynamicObject reportPeriod : currYearDistinctReportPeriodDyList) {
                TmcTreeNodeRefProp tmcTreeNodeRefProp = buildTreeNode(ReportPlanSumTreeList.NODE_REPORT_PERIOD_TYPE, reportPeriod.getLong("reportperiod.id"), reportPeriod.getString("reportperiod.name"));
                nodes.add(tmcTreeNodeRefProp);
            }
            return nodes;
        }
        return nodes;
    }

    /**
     * Builds the first organization level under a period from the ids returned by
     * listMinLevelSumOrgId. It keeps only organizations that have matching records themselves or
     * through a descendant.
     */
    private List<TmcTreeNodeRefProp> loadSumOrgRootByCurrentNode(TmcTreeNodeProp currNode, List<QFilter> qFilters){
        List<TmcTreeNodeRefProp> nodes = new ArrayList(10);

        String reportPeriodIdStr = (String) currNode.getParentRefEntityPkValue(ReportPlanSumTreeList.NODE_REPORT_PERIOD_TYPE);
        String reportTypeIdStr = (String) currNode.getParentRefEntityPkValue(ReportPlanSumTreeList.NODE_TYPE);
        if (reportPeriodIdStr != null && !"null".equals(reportPeriodIdStr) && reportTypeIdStr != null && !"null".equals(reportTypeIdStr)) {

            // Records are narrowed to this period on a copy of the shared filters. The report type
            // is used only to pick the summary configuration.
            List<QFilter> specialReportPeriodQFilters = new ArrayList(qFilters);
            specialReportPeriodQFilters.add(new QFilter("reportperiod.id","=",Long.valueOf(reportPeriodIdStr)));
            DynamicObjectCollection sumReportRecordDyColl = QueryServiceHelper.query(
                "fpm_reportplansum",
                String.join(",","id", "reportorg.id"),
                specialReportPeriodQFilters.toArray(new QFilter[]{}));
            if (EmptyUtil.isEmpty(sumReportRecordDyColl)) {
                return nodes;
            }

            /**结构化报表组织 ID结果集*/
            Set<Long> reportOrgIdSetAfterQuery = sumReportRecordDyColl.stream()
                    .map(dy -> dy.getLong("reportorg.id"))
                    .collect(Collectors.toSet());

            /**当前适用的汇总方案*/
            Long bodySysId = this.getBodySystemIdCache();
            SumPlanParamConfig sumPlanParamConfig = this.getCurrentPeriodSummaryConfig(
                    bodySysId, Long.valueOf(reportTypeIdStr), Long.valueOf(reportPeriodIdStr));

            /**当前适用的汇总方案中最小层级汇总组织 id集*/
            List<Long> minLevelSumOrgIds = SumPlanRelationHelper.listMinLevelSumOrgId(sumPlanParamConfig);

            /**过滤后的最小层级汇总组织 id集合*/
            List<Long> minLevelSumOrgIdAfterQuery = new ArrayList(minLevelSumOrgIds.size());

            // An organization is kept when it has a record, or when any of its descendants does.
            // For example, if A has child B and only B has a record, A is kept, and expanding A
            // then shows B.
            for (Long minLevelSumOrgId : minLevelSumOrgIds) {
                if (reportOrgIdSetAfterQuery.contains(minLevelSumOrgId)) {
                    minLevelSumOrgIdAfterQuery.add(minLevelSumOrgId);
                } else {
                    List<Long> allSubSumOrgIds = SumPlanRelationHelper.listAllSubSumOrgId(minLevelSumOrgId, sumPlanParamConfig);
                    boolean containsSubSumOrgId = allSubSumOrgIds.stream().anyMatch(reportOrgIdSetAfterQuery::contains);
                    if (containsSubSumOrgId) {
                        minLevelSumOrgIdAfterQuery.add(minLevelSumOrgId);
                    }
                }
            }
            /**结构化最小层级汇总组织节点*/
            Map<Object, DynamicObject> minLevelSumOrgDyMapAfterQuery = BusinessDataServiceHelper.loadFromCache("fpm_member",
                    String.join(",","id", "name"), new QFilter[]{new QFilter("id", "in", minLevelSumOrgIdAfterQuery)},
                    "sortcode");
            minLevelSumOrgDyMapAfterQuery.forEach((orgId, orgDy) -> {
                TmcTreeNodeRefProp tmcTreeNodeRefProp = buildTreeNode(ReportPlanSumTreeList.NODE_REPORT_ORG_TYPE, orgId, orgDy.getString("name"));
                nodes.add(tmcTreeNodeRefProp);
            });
            return nodes;
        }
        return nodes;
    }

    /**
     * Lists the direct sub-organizations of the expanded organization under the configuration for
     * its period, using the same record-or-descendant test as the first organization level. Child
     * nodes use the same node type, so expansion continues down the configuration until no
     * sub-organization qualifies.
     */
    private List<TmcTreeNodeRefProp> loadOrgLeafByCurrentNode(TmcTreeNodeProp currNode, List<QFilter> qFilters){
        List<TmcTreeNodeRefProp> nodes = new ArrayList(10);

        String reportPeriodIdStr = (String) currNode.getParentRefEntityPkValue(ReportPlanSumTreeList.NODE_REPORT_PERIOD_TYPE);
        String reportTypeIdStr = (String) currNode.getParentRefEntityPkValue(ReportPlanSumTreeList.NODE_TYPE);
        if (reportPeriodIdStr != null && !"null".equals(reportPeriodIdStr) && reportTypeIdStr != null && !"null".equals(reportTypeIdStr)) {

            List<QFilter> specialReportPeriodQFilters = new ArrayList(qFilters);
            specialReportPeriodQFilters.add(new QFilter("reportperiod.id","=",Long.valueOf(reportPeriodIdStr)));
            DynamicObjectCollection sumReportRecordDyColl = QueryServiceHelper.query(
                    "fpm_reportplansum",
                    String.join(",","id", "reportorg.id"),
                    specialReportPeriodQFilters.toArray(new QFilter[]{}));
            if (EmptyUtil.isEmpty(sumReportRecordDyColl)) {
                return nodes;
            }

            /**结构化报表组织 ID结果集*/
            Set<Long> reportOrgIdSetAfterQuery = sumReportRecordDyColl.stream()
                    .map(dy -> dy.getLong("reportorg.id"))
                    .collect(Collectors.toSet());

            /**当前适用的汇总方案*/
            Long bodySysId = this.getBodySystemIdCache();
            SumPlanParamConfig sumPlanParamConfig = this.getCurrentPeriodSummaryConfig(
                    bodySysId, Long.valueOf(reportTypeIdStr), Long.valueOf(reportPeriodIdStr));

            /**当前报表组织在当前适用的汇总方案 中的下级汇总组织 id集*/
            String reportOrgIdStr = (String) currNode.getRefEntityPkValue();
            // Only direct children are listed here. Deeper levels appear as each child is
            // expanded.
            List<Long> subSumOrgIds = SumPlanRelationHelper.listSubSumOrgId(Long.valueOf(reportOrgIdStr), sumPlanParamConfig);

            /**过滤后的下级汇总组织 id集合*/
            List<Long> subSumOrgAfterQuery = new ArrayList(subSumOrgIds.size());

            for (Long subSumOrgId : subSumOrgIds) {
                if (reportOrgIdSetAfterQuery.contains(subSumOrgId)) {
                    subSumOrgAfterQuery.add(subSumOrgId);
                } else {
                    List<Long> allSubSumOrgIds = SumPlanRelationHelper.listAllSubSumOrgId(subSumOrgId, sumPlanParamConfig);
                    boolean containsSubSumOrgId = allSubSumOrgIds.stream().anyMatch(reportOrgIdSetAfterQuery::contains);
                    if (containsSubSumOrgId) {
                        subSumOrgAfterQuery.add(subSumOrgId);
                    }
                }
            }
            /**结构化过滤后的下级汇总组织节点*/
            if(EmptyUtil.isNoEmpty(subSumOrgAfterQuery)) {
                Map<Object, DynamicObject> subSumOrgDyMap = BusinessDataServiceHelper.loadFromCache("fpm_member",
                        String.join(",", "id", "name"),
                        new QFilter[]{new QFilter("id", "in", subSumOrgAfterQuery)},
                        "sortcode");
                subSumOrgDyMap.forEach((orgId, orgDy) -> {
                    TmcTreeNodeRefProp tmcTreeNodeRefProp = buildTreeNode(ReportPlanSumTreeList.NODE_REPORT_ORG_TYPE, orgId, orgDy.getString("name"));
                    nodes.add(tmcTreeNodeRefProp);
                });
            }
            return nodes;
        }
        return nodes;
    }

    /**
     * 描述：获取当前期间适用的汇总参数配置
     */
    private SumPlanParamConfig getCurrentPeriodSummaryConfig(Long bodySysId, Long reportTypeId, Long reportPeriodId) {
        DynamicObject effectiveSumReportDy = QueryServiceHelper.queryOne(
                "fpm_report",
                String.join(",", "id", "reportorg.id", "planstatus", "summaryconfigsnp"),
                new QFilter[]{
                        new QFilter("bodysys", "=", bodySysId),
                        new QFilter("reportperiod.id", "=", reportPeriodId),
                        /**简介：选择汇总方案的依据可以是 有效的汇总报表的汇总参数配置快照 或者 最新的启用的参数配置*/
                        new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue()),
                        new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()),
                        new QFilter("summaryconfigsnp", ">", 0L)
                });

        ISummaryConfigService iSummaryConfigService = new SummaryConfigServiceImpl();
        return Objects.nonNull(effectiveSumReportDy)
                ? iSummaryConfigService.getSummaryParamConfigSnapshot(effectiveSumReportDy.getLong("summaryconfigsnp"))
                : iSummaryConfigService.getNewestEnableSummaryParamConfig(bodySysId, reportTypeId);
    }

    /**
     * Node ids are stored exactly as given: report type values, Long period ids, member map keys,
     * or epoch milliseconds for years.
     */
    private TmcTreeNodeRefProp buildTreeNode(TmcTreeNodeTypeProp nodeType, Object nodeId, String nodeName) {
        TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
        tmcTreeNodeRefProp.setNodeType(nodeType);
        tmcTreeNodeRefProp.setRefEntityPkValue(nodeId);
        tmcTreeNodeRefProp.setNodeName(nodeName);
        return tmcTreeNodeRefProp;
    }

    /**
     * Stores the id as raw text; an empty string stands for no business system.
     */
    private void setBodySystemIdCache(String bodySysIdStr) {
        this.getPageCache().put("sum:tree:list:bodysystem", bodySysIdStr);
    }

    /**
     * A missing or empty cache entry gives 0L, which getDefaultBodySyStemIdIfNeed treats as not
     * yet resolved.
     */
    private Long getBodySystemIdCache() {
        String bodySystemIdStr = (String) this.getPageCache().get("sum:tree:list:bodysystem");
        return EmptyUtil.isEmpty(bodySystemIdStr) ? 0L : Long.parseLong(bodySystemIdStr);
    }

    /**
     * Returns whether a search or the refresh operation has rebuilt the tree since the page
     * opened.
     */
    public boolean getRefreshFlag() {
        return this.isRefresh;
    }
}
