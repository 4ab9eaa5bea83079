package kd.tmc.fpm.business.spread.export.excel.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * Exports the plan summary of a header to an Excel file: one sheet whose header lines give the
 * body system, report type, periods, report currency, amount unit and the rate table and date,
 * and whose body is the summary sheet as the page draws it.
 */
public class SummaryFormsExportImpl extends AbsReportFormsExportExcel {

    private final AnalysisHeader header;
    private final AnalysisReportType type;
    private final String title;

    public SummaryFormsExportImpl(AnalysisHeader header) {
        this(header, AnalysisReportType.MULTI, ResManager.loadKDString("计划汇总表", "SummaryFormsExportImpl_0", "tmc-fpm-business", new Object[0]));
    }

    /** An export of an analysis of that kind, its file and sheet named by the title. */
    protected SummaryFormsExportImpl(AnalysisHeader header, AnalysisReportType type, String title) {
        this.header = header;
        this.type = type;
        this.title = title;
    }

    @Override
    protected String getFileName() {
        return title;
    }

    @Override
    protected List<ExportSheet> getSheets() {
        Book book = AnalysisReportManageController.buildBook(type, header);
        if (book == null) {
            return Collections.emptyList();
        }
        ExportSheet sheet = new ExportSheet(title, title)
                .addHeader(label("体系", 1), name("fpm_bodysysmanage", header.getBodySystemId()))
                .addHeader(label("编报类型", 2), name("fpm_reporttype", header.getReportTypeId()))
                .addHeader(label("期间", 3), QueryServiceHelper.query("fpm_member", "name", new QFilter[]{new QFilter("id", "in", header.getPeriodId())})
                        .stream().map(period -> period.getString("name")).collect(Collectors.joining(", ")))
                .addHeader(label("汇报币种", 4), name("fpm_member", header.getReportCurrency()))
                .addHeader(label("金额单位", 5), header.getAmountUnit().getName())
                .addHeader(label("汇率表", 6), name("bd_exratetable", header.getExchangeRateTableId()))
                .addHeader(label("汇率日期", 7), new SimpleDateFormat("yyyy-MM-dd").format(header.getExchangeRateDate()));
        List<ExportSheet> sheets = new ArrayList<>();
        sheets.add(sheet.setBook(book));
        return sheets;
    }

    private static String label(String text, int index) {
        return ResManager.loadKDString(text, "SummaryFormsExportImpl_" + index, "tmc-fpm-business", new Object[0]);
    }

    private static String name(String entity, Long id) {
        DynamicObject record = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        return record == null ? "" : record.getString("name");
    }
}
