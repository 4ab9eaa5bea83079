package kd.tmc.fpm.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A lookup listener that narrows the lookup list by the filter getCustomQFilter gives; an org
 * lookup is also narrowed by getAuthOrgFilter. A null result (or a cancelled event) leaves the
 * lookup as it is; a result without a filter adds none.
 */
public abstract class TmcBaseBeforeF7SelectListener implements BeforeF7SelectListener {

    /** The filter of the lookup, or null to leave it untouched. */
    protected abstract QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent);

    /** The orgs an org lookup may offer; null offers all. */
    protected QFilter getAuthOrgFilter() {
        return null;
    }

    protected QFilterResultBuilder qFilterResultBuilder() {
        return new QFilterResultBuilder();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        QFilterResult result = getCustomQFilter(event);
        if (result == null || event.isCancel()) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (result.getQFilter() != null) {
            showParameter.getListFilterParameter().getQFilters().add(result.getQFilter());
        }
        QFilter authOrgFilter = "bos_org".equals(showParameter.getBillFormId()) ? getAuthOrgFilter() : null;
        if (authOrgFilter != null) {
            showParameter.getListFilterParameter().getQFilters().add(authOrgFilter);
        }
    }

    /** The filter a listener gives a lookup. */
    public static class QFilterResult {

        private final QFilter qFilter;

        QFilterResult(QFilter qFilter) {
            this.qFilter = qFilter;
        }

        public QFilter getQFilter() {
            return qFilter;
        }
    }

    /** Builds a QFilterResult. */
    public static class QFilterResultBuilder {

        private QFilter qFilter;

        public QFilterResultBuilder qFilter(QFilter qFilter) {
            this.qFilter = qFilter;
            return this;
        }

        public QFilterResult build() {
            return new QFilterResult(qFilter);
        }
    }
}
