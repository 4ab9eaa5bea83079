/*
 * Carries a new template's starting values as a serializable bean whose getters and setters store
 * and return each field as given, with no checks or defaults of their own.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * What a new template starts from: its number and name, body system, kind and use, and whether
 * it is a main table. The template editor is opened with it.
 */
public class TemplateBaseInfo implements Serializable {

    /**
     * A fixed version id lets instances serialized before a compatible change to the fields still
     * be read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No format, uniqueness or null check is made here.
     */
    private String number;
    private String name;
    /**
     * Boxed, so it stays null until set.
     */
    private Long systemId;
    /**
     * The kind and use stay null until set.
     */
    private TemplateType templateType;
    private TemplateUseType templateUse;
    /**
     * False until setMainTable is called.
     */
    private boolean mainTable;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }
}
