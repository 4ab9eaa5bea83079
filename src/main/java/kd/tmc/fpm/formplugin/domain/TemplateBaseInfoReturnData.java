package kd.tmc.fpm.formplugin.domain;

import java.io.Serializable;

import kd.bos.bill.OperationStatus;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;

/**
 * What the base-info dialog of a new template returns: the base info, and the status the
 * template editor opens in.
 */
public class TemplateBaseInfoReturnData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TemplateBaseInfo templateBaseInfo;
    private final OperationStatus viewStatus;

    public TemplateBaseInfoReturnData(TemplateBaseInfo templateBaseInfo, OperationStatus viewStatus) {
        this.templateBaseInfo = templateBaseInfo;
        this.viewStatus = viewStatus;
    }

    public TemplateBaseInfo getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public OperationStatus getViewStatus() {
        return viewStatus;
    }
}
