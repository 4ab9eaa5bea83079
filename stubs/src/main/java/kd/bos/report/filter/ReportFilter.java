// Stands in for the host platform: the filter panel of a report form.
package kd.bos.report.filter;

import java.util.stream.Collectors;

import host.FormView;
import host.Values;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Control {

    public ReportFilter(String key, IFormView view) {
        super(key, view);
    }

    /**
     * Queries the report: the form's header fields become the filter items, the plug-ins verify
     * the query (any of them may stop it) and add to it; the query is recorded.
     */
    public void search() {
        FormView view = (FormView) getView();
        ReportQueryParam param = new ReportQueryParam();
        view.getMetadata().getEntityType().getFieldTypes().keySet().stream().filter(key -> !"id".equals(key))
                .forEach(key -> param.getFilter().addFilterItem(key, view.getModel().getValue(key)));
        boolean[] verified = {true};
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
    }
}
