// Stands in for the host platform: the filter panel of a report form.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.FormView;
import host.Rows;
import host.Values;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Control {

    private final List<SearchListener> listeners = new ArrayList<>();

    public ReportFilter(String key, IFormView view) {
        super(key, view);
    }

    /**
     * Queries the report: the form's header fields become the filter items (a field of several
     * base data holds those records, null for none); the required ones ("mustInput") must hold a
     * value and the plug-ins verify the query (any of them may stop it) and add to it; the query is
     * recorded, kept as the page's last query and handed to the search listeners. Then the
     * report's data plug-ins (its metadata's "listPlugins") give the rows, each recorded.
     */
    public void search() {
        FormView view = (FormView) getView();
        ReportQueryParam param = new ReportQueryParam();
        view.getMetadata().getEntityType().getFieldTypes().forEach((key, type) -> {
            Object value = view.getModel().getValue(key);
            if (type.startsWith("mulbasedata:")) {
                DynamicObjectCollection records = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> records.add(row.getDynamicObject("fbasedataid")));
                value = records.isEmpty() ? null : records;
            }
            if (!"id".equals(key)) {
                param.getFilter().addFilterItem(key, value);
            }
        });
        boolean[] verified = {true};
        param.getFilter().getFilterItems().stream()
                .filter(item -> ((FieldProp) view.getMetadata().getEntityType().getProperty(item.getPropName())).isMustInput()
                        && Arrays.asList("", "[]").contains(Values.text(item.getValue()))).forEach(item -> {
                    view.record("tip", ResManager.loadKDString("请填写“%s”。", "Operation_0", "bos", item.getPropName()));
                    verified[0] = false;
                });
        view.fire(plugin -> {
            if (verified[0] && plugin instanceof AbstractReportFormPlugin) {
                verified[0] = ((AbstractReportFormPlugin) plugin).verifyQuery(param);
            }
        });
        if (!verified[0]) {
            view.record("query", "stopped");
            return;
        }
        view.fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        });
        view.record("query", param.getFilter().getFilterItems().stream()
                .map(item -> item.getPropName() + "=" + Values.text(item.getValue())).collect(Collectors.joining(", ")));
        ReportCacheManager.getInstance().getCache().setReportQueryParam(view.getPageId(), param);
        new ArrayList<>(listeners).forEach(listener -> listener.search(new SearchEvent(this, param)));
        for (String className : view.getMetadata().getListPlugins()) {
            List<String> rows;
            try {
                rows = ((Rows) ((AbstractReportListDataPlugin) Class.forName(className).getDeclaredConstructor().newInstance())
                        .query(param, null)).texts();
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException("The data plug-in " + className + " failed", e);
            }
            view.record("rows", String.valueOf(rows.size()));
            for (int i = 0; i < rows.size(); i++) {
                view.record("row " + i, rows.get(i));
            }
        }
    }

    public void addSearchListener(SearchListener listener) {
        listeners.add(listener);
    }
}
