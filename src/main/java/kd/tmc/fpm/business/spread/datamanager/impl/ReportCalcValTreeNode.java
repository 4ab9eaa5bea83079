package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;

/**
 * A node of a header tree: a header cell, the header cells below it (its children) and the one
 * above it (its parent; none for the root).
 */
public class ReportCalcValTreeNode {

    private ReportCalcVal calcVal;
    private List<ReportCalcValTreeNode> children = new ArrayList<>();
    private ReportCalcValTreeNode parent;

    public ReportCalcValTreeNode() {
    }

    public ReportCalcValTreeNode(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public ReportCalcVal getCalcVal() {
        return calcVal;
    }

    public void setCalcVal(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public List<ReportCalcValTreeNode> getChildren() {
        return children;
    }

    /** Sets the children; each gets this node as its parent. */
    public void setChildren(List<ReportCalcValTreeNode> children) {
        this.children = children;
        children.forEach(child -> child.parent = this);
    }

    public ReportCalcValTreeNode addChild(ReportCalcValTreeNode child) {
        children.add(child);
        child.parent = this;
        return child;
    }

    @JSONField(serialize = false)
    public ReportCalcValTreeNode getParent() {
        return parent;
    }

    /** Every node below this one, level by level. */
    @JSONField(serialize = false)
    public List<ReportCalcValTreeNode> getAllChildren() {
        List<ReportCalcValTreeNode> all = new ArrayList<>(children);
        for (int i = 0; i < all.size(); i++) {
            all.addAll(all.get(i).getChildren());
        }
        return all;
    }

    @JSONField(serialize = false)
    public int getCol() {
        return calcVal.getCol();
    }
}
