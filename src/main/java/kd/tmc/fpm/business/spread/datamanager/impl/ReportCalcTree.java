package kd.tmc.fpm.business.spread.datamanager.impl;

/**
 * The header tree of a report sheet's rows or columns: under a root that stands for no cell, the
 * header cells of the first level, and below each those of the next.
 */
public class ReportCalcTree {

    private ReportCalcValTreeNode root = new ReportCalcValTreeNode();

    public ReportCalcValTreeNode getRoot() {
        return root;
    }

    public void setRoot(ReportCalcValTreeNode root) {
        this.root = root;
    }
}
