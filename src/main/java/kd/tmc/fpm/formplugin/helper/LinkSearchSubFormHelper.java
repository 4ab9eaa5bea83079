package kd.tmc.fpm.formplugin.helper;

import java.util.List;
import java.util.function.Function;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;

/**
 * Opens the records a form links to as a link-search child: one record in its bill form, several
 * in a list limited to them. The child gets "param_from_link_search_child" and the sub type; a
 * report opened in its sheet also gets its id ("report_id") and the link-search page type.
 */
public class LinkSearchSubFormHelper {

    /** The show parameter of the linked records that still exist in the searched entity. */
    public static FormShowParameter createLinkSearchFormShow(LinkSearchFormParam param) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(param.searchFormNumber,
                new QFilter[]{new QFilter("id", "in", param.searchIds)}, null, -1);
        FormShowParameter show;
        if (ids.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(param.formId);
            bill.setPkId(ids.get(0));
            bill.setStatus(OperationStatus.VIEW);
            if ("fpm_report".equals(param.searchFormNumber)) {
                // the report sheet finds its report by report_id and shows it as a link-search page
                bill.setCustomParam("report_id", ids.get(0));
                bill.setCustomParam("pageType", FpmPageShowType.LINK_SEARCH_SUB.getStatus());
            }
            show = bill;
        } else {
            ListShowParameter list = new ListShowParameter();
            list.setFormId(param.listFormId);
            list.setBillFormId(param.listForm);
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            show = list;
        }
        show.setCaption(param.caption);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("param_from_link_search_child", param.linkSearch);
        show.setCustomParam("LINK_SEARCH_SUB_PARAM", param.linkSearchSubTypeEnum.name());
        if (param.extendFunction != null) {
            param.extendFunction.apply(show);
        }
        return show;
    }

    /** Hides the controls on a form opened as a link-search child; other forms keep them. */
    public static void hideControl(IFormView view, String... keys) {
        if (Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("param_from_link_search_child"))) {
            view.setVisible(Boolean.FALSE, keys);
        }
    }

    /**
     * For a list opened as a link-search child, drops from the event every filter but those the
     * list was opened with (the filter panel's among them), so that it shows the linked records.
     */
    public static void removeListFilterContainerFilters(ListShowParameter showParameter, SetFilterEvent e) {
        if (!Boolean.TRUE.equals(showParameter.getCustomParam("param_from_link_search_child"))) {
            return;
        }
        ListFilterParameter own = showParameter.getListFilterParameter();
        e.getQFilters().removeIf(filter -> !own.getQFilters().contains(filter) && filter != own.getFilter());
    }

    /** What to open: the searched entity and ids, the bill form and the list. */
    public static class LinkSearchFormParam {

        private String formId;
        private String searchFormNumber;
        private String listForm;
        private String listFormId;
        private List<Object> searchIds;
        private LinkSearchSubTypeEnum linkSearchSubTypeEnum;
        private boolean linkSearch;
        private String caption;
        private Function<FormShowParameter, ?> extendFunction;

        public static Builder builder() {
            return new Builder();
        }

        /** Builds a LinkSearchFormParam. */
        public static class Builder {

            private final LinkSearchFormParam param = new LinkSearchFormParam();

            public Builder formId(String formId) {
                param.formId = formId;
                return this;
            }

            public Builder searchFormNumber(String searchFormNumber) {
                param.searchFormNumber = searchFormNumber;
                return this;
            }

            public Builder listForm(String listForm) {
                param.listForm = listForm;
                return this;
            }

            public Builder listFormId(String listFormId) {
                param.listFormId = listFormId;
                return this;
            }

            public Builder searchIds(List<Object> searchIds) {
                param.searchIds = searchIds;
                return this;
            }

            public Builder linkSearchSubTypeEnum(LinkSearchSubTypeEnum linkSearchSubTypeEnum) {
                param.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
                return this;
            }

            public Builder linkSearch(boolean linkSearch) {
                param.linkSearch = linkSearch;
                return this;
            }

            public Builder caption(String caption) {
                param.caption = caption;
                return this;
            }

            /** Changes the show parameter further once it is made (where it opens, say). */
            public Builder extendFunction(Function<FormShowParameter, ?> extendFunction) {
                param.extendFunction = extendFunction;
                return this;
            }

            public LinkSearchFormParam build() {
                return param;
            }
        }
    }
}
