package kd.tmc.fpm.common.bean;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

/**
 * What the two-tree selection dialog shows: on the left the records of an entity to pick from,
 * on the right the records already chosen; each tree names the properties it is built from.
 * It travels to the dialog as JSON.
 */
public class TreeDataSelectedPluginParam {

    private String title;
    private String leftTreeEntityName;
    private String leftTreeQFilterStr;
    private TreeProp leftTreeProp = new TreeProp();
    private String rightTreeEntityName;
    private TreeProp rightTreeProp = new TreeProp();
    private List<Object> rightPkList = new ArrayList<>();
    private List<Object> rightSourcePkList = new ArrayList<>();
    private TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.SETPARENT;
    private TreeDataSelectedCascadeType cascadeType;
    private boolean originalDataRemoveFlag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLeftTreeEntityName() {
        return leftTreeEntityName;
    }

    public void setLeftTreeEntityName(String leftTreeEntityName) {
        this.leftTreeEntityName = leftTreeEntityName;
    }

    /** The left tree's filter, as QFilter.toSerializedString gives it. */
    public String getLeftTreeQFilterStr() {
        return leftTreeQFilterStr;
    }

    public void setLeftTreeQFilterStr(String leftTreeQFilterStr) {
        this.leftTreeQFilterStr = leftTreeQFilterStr;
    }

    public TreeProp getLeftTreeProp() {
        return leftTreeProp;
    }

    public void setLeftTreeProp(TreeProp leftTreeProp) {
        this.leftTreeProp = leftTreeProp;
    }

    public String getRightTreeEntityName() {
        return rightTreeEntityName;
    }

    public void setRightTreeEntityName(String rightTreeEntityName) {
        this.rightTreeEntityName = rightTreeEntityName;
    }

    public TreeProp getRightTreeProp() {
        return rightTreeProp;
    }

    public void setRightTreeProp(TreeProp rightTreeProp) {
        this.rightTreeProp = rightTreeProp;
    }

    /** The ids of the right tree's records. */
    public List<Object> getRightPkList() {
        return rightPkList;
    }

    public void setRightPkList(List<Object> rightPkList) {
        this.rightPkList = rightPkList;
    }

    /** The ids of the left records the right tree already holds; they are not offered again. */
    public List<Object> getRightSourcePkList() {
        return rightSourcePkList;
    }

    public void setRightSourcePkList(List<Object> rightSourcePkList) {
        this.rightSourcePkList = rightSourcePkList;
    }

    public TreeDataSelectedType getTreeDataSelectedType() {
        return treeDataSelectedType;
    }

    public void setTreeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
        this.treeDataSelectedType = treeDataSelectedType;
    }

    /** How a check in the left tree spreads; null when it does not. */
    public TreeDataSelectedCascadeType getCascadeType() {
        return cascadeType;
    }

    public void setCascadeType(TreeDataSelectedCascadeType cascadeType) {
        this.cascadeType = cascadeType;
    }

    /** Whether a node moved to the right leaves the left tree. */
    public boolean isOriginalDataRemoveFlag() {
        return originalDataRemoveFlag;
    }

    public void setOriginalDataRemoveFlag(boolean originalDataRemoveFlag) {
        this.originalDataRemoveFlag = originalDataRemoveFlag;
    }

    /** The property paths a tree is built from; an empty one is not used. */
    public static class TreeProp {

        private String parentIdPropName = "parent.id";
        private String idPropName = "id";
        private String numberPropName = "number";
        private String namePropName = "name";
        private String longNumberPropName = "longnumber";
        private String isLeafPropName = "isleaf";
        private String levelPropName = "level";

        public String getParentIdPropName() {
            return parentIdPropName;
        }

        public void setParentIdPropName(String parentIdPropName) {
            this.parentIdPropName = parentIdPropName;
        }

        public String getIdPropName() {
            return idPropName;
        }

        public void setIdPropName(String idPropName) {
            this.idPropName = idPropName;
        }

        public String getNumberPropName() {
            return numberPropName;
        }

        public void setNumberPropName(String numberPropName) {
            this.numberPropName = numberPropName;
        }

        public String getNamePropName() {
            return namePropName;
        }

        public void setNamePropName(String namePropName) {
            this.namePropName = namePropName;
        }

        public String getLongNumberPropName() {
            return longNumberPropName;
        }

        public void setLongNumberPropName(String longNumberPropName) {
            this.longNumberPropName = longNumberPropName;
        }

        public String getIsLeafPropName() {
            return isLeafPropName;
        }

        public void setIsLeafPropName(String isLeafPropName) {
            this.isLeafPropName = isLeafPropName;
        }

        public String getLevelPropName() {
            return levelPropName;
        }

        public void setLevelPropName(String levelPropName) {
            this.levelPropName = levelPropName;
        }
    }
}
