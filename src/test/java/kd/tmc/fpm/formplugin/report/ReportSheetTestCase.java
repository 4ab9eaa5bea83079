package kd.tmc.fpm.formplugin.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import host.FormView;
import kd.bos.form.FormShowParameter;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The report sheets of the smart fetch data: the fixed main report 1201 (reference-value setting)
 * and its detail sub-report 1202 (plan-amount setting) with the enabled rule MR-PLAN, besides the
 * reports 41 and 44 of part 1.
 */
abstract class ReportSheetTestCase extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("smartfetch");
    }

    /** The sheet of a report opened as a write page. */
    protected FormView write(long reportId) {
        Map<String, Object> params = new HashMap<>();
        params.put("report_id", reportId);
        params.put("pageType", "write");
        return session.open("fpm_reportplan", null, params);
    }

    /** Smart fetch on the current sheet, answering its confirm box. */
    protected void fetch(boolean yes) {
        session.op("smartplangetval");
        session.answer(yes);
    }

    /** The spreadsheet reports the cells selected, then a click on a context-menu item. */
    protected void menu(String item, int startRow, int startCol, int endRow, int endCol) {
        Map<String, Object> selection = new LinkedHashMap<>();
        selection.put("startRow", startRow);
        selection.put("startCol", startCol);
        selection.put("endRow", endRow);
        selection.put("endCol", endCol);
        session.spread("selectionChanged", selection);
        session.spread("menuItemClick", Collections.singletonMap("item", item));
    }

    protected static boolean recorded(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    protected static FormShowParameter lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }
}
