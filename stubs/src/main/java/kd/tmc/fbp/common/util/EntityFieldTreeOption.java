// Stands in for the TMC library: what a field tree of an entity is built from.
package kd.tmc.fbp.common.util;

import kd.bos.entity.MainEntityType;

public class EntityFieldTreeOption {

    private MainEntityType entityType;
    private boolean readEntryEntity = true;
    private ExpressionType exprType;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** Whether the entries and their fields are in the tree. */
    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }
}
