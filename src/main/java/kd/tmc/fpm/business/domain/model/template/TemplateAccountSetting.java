package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

/**
 * The setting of one plan subject (account) of a template: the sub-template its amounts are
 * planned in, if any.
 */
public class TemplateAccountSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long accountMemId;
    private Long childTemplateId;

    /** The subject member. */
    public Long getAccountMemId() {
        return accountMemId;
    }

    public void setAccountMemId(Long accountMemId) {
        this.accountMemId = accountMemId;
    }

    /** The sub-template of the subject, or null. */
    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }
}
