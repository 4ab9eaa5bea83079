/*
 * Builds one org-dimension member for each new node of a two-tree selection and links each member
 * to a parent member. It then saves and submits all the members together and feeds back a success
 * flag with the messages of any failed step. A parent comes from the members made earlier in the
 * same run when it can; otherwise it comes from the members already stored for the same system and
 * dimension, so the order in which nodes are visited matters.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

/**
 * The background job of the org members' system import: every new node of the selection
 * (treeDataSelectedReturnDataJson) becomes an audited, enabled org member of the body system
 * (systemId) and dimension (dimId), linked to its org, under the member of its parent org (made
 * in this import or before). The members are saved and submitted; the task feeds back
 * {success, errorMessages}.
 */
public class DimMemberImportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Only the right-hand node list of the parsed selection is used.
        TreeDataSelectedReturnData returnData = JSON.parseObject((String) params.get("treeDataSelectedReturnDataJson"),
                TreeDataSelectedReturnData.class);
        // Only nodes flagged new become members; sorting by ascending level puts a parent org
        // before its children, so the parent is already registered when they look it up.
        List<TreeDataSelectedNode> nodes = returnData.getRightNodeList().stream().filter(TreeDataSelectedNode::isNew)
                .sorted(Comparator.comparingInt(TreeDataSelectedNode::getLevel)).collect(Collectors.toList());
        String metadata = DimsionEnums.ORG.getMetadata();
        // Keyed by node id as text, which is what a child's parent id is compared with.
        Map<String, DynamicObject> membersBySource = new HashMap<>();
        List<DynamicObject> members = new ArrayList<>();
        Date now = new Date();
        for (TreeDataSelectedNode node : nodes) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(metadata);
            member.set("number", node.getNumber());
            member.set("name", node.getName());
            member.set("fullname", node.getName());
            member.set("status", BillStatusEnum.AUDIT.getValue());
            member.set("enable", BaseEnableEnum.ENABLE.getValue());
            member.set("creator", requestContext.getCurrUserId());
            member.set("modifier", requestContext.getCurrUserId());
            member.set("createtime", now);
            member.set("modifytime", now);
            member.set("bodysystem", params.get("systemId"));
            member.set("dimension", params.get("dimId"));
            member.set("dimtype", params.get("dimNumber"));
            member.set("level", node.getLevel());
            member.set("isleaf", node.isLeaf());
            // A non-numeric node id makes Long.valueOf throw, which ends the task before any save;
            // the org id serves as both the source id and the linked org.
            member.set("sourceid", Long.valueOf(node.getId()));
            member.set("caporg", Long.valueOf(node.getId()));
            DynamicObject parent = membersBySource.get(node.getParentId());
            // The stored member is matched by taking the parent's org id as its source id; a null
            // or empty parent id skips the query and leaves a top member.
            if (parent == null && node.getParentId() != null && !node.getParentId().isEmpty()) {
                parent = BusinessDataServiceHelper.loadSingle(metadata, "id", new QFilter[]{new QFilter("bodysystem", "=", params.get("systemId")),
                        new QFilter("dimension", "=", params.get("dimId")), new QFilter("sourceid", "=", Long.valueOf(node.getParentId()))});
            }
            if (parent != null) {
                member.set("parent", parent);
            }
            // Top nodes get 0: a null or empty parent id gives 0, and a parent id of 1001 gives
            // 1001.
            member.set("sourceparentid", node.getParentId() == null || node.getParentId().isEmpty() ? 0L : Long.valueOf(node.getParentId()));
            membersBySource.put(node.getId(), member);
            members.add(member);
        }
        Map<String, Object> data = new HashMap<>();
        List<String> errorMessages = new ArrayList<>();
        if (!members.isEmpty()) {
            // The submit runs only when the whole save succeeded, and only on the ids the save
            // reports as successful.
            OperationResult result = OperationServiceHelper.executeOperate("save", metadata,
                    members.toArray(new DynamicObject[0]), OperateOption.create());
            if (result.isSuccess()) {
                result = OperationServiceHelper.executeOperate("submitop", metadata, result.getSuccessPkIds().toArray(), OperateOption.create());
            }
            // Messages come from the validate result of the save, or from that of the submit once
            // the save has passed.
            if (!result.isSuccess()) {
                result.getValidateResult().getValidateErrors().forEach(error ->
                        error.getAllErrorInfo().forEach(info -> errorMessages.add(info.getMessage())));
            }
        }
        // With no new node nothing is saved, and the run counts as success with an empty message
        // list.
        data.put("success", errorMessages.isEmpty());
        data.put("errorMessages", errorMessages);
        feedbackCustomdata(data);
    }
}
