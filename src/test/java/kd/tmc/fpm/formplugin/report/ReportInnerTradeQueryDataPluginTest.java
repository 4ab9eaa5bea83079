/*
 * Tests the data side of the inner trade query, opened from report plan 1211 with the filter
 * values a link search passes: system 10, report type 50, period 87, org 81 and currencies 96 and
 * 301. Results are read from the view's records: the logged query line and the 'row ' lines after
 * the last 'rows: ' marker. Several checks read rows straight after setting a field without
 * calling search, so those field changes are expected to search again by themselves.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Values;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The inner trade query fpm_innertrade_query opened as a link search of ORG-2's report sheet (no
 * form of the program opens it), with its data plug-in: the pool of ORG-2 (report 1211) and ORG-3
 * (report 1212), both saved.
 */
class ReportInnerTradeQueryDataPluginTest extends FormTestCase {

    private FormView query;

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("innertrade");
        session.open("fpm_reportplan", null, Collections.singletonMap("report_id", 1211L));
        Map<String, Object> params = new HashMap<>();
        params.put("bodysys", 10L);
        params.put("reporttype", 50L);
        params.put("period", Arrays.asList(87L));
        params.put("reportorg", 81L);
        params.put("currency", Arrays.asList(96L, 301L));
        // The report plan just opened is passed as the view the query is opened from.
        query = session.open("fpm_innertrade_query", null, params, session.current());
    }

    /** The rows the last search recorded. */
    private List<String> rows() {
        List<String> records = query.getRecords();
        // reduce keeps the last matching line, so lastIndexOf finds the latest search; when no
        // marker exists the orElse value normally matches no record, lastIndexOf gives -1 and the
        // scan starts at the first record.
        int last = records.lastIndexOf(records.stream().filter(line -> line.startsWith("rows: ")).reduce((a, b) -> b).orElse(""));
        // Only lines after that marker count, so rows from earlier searches in the same test never
        // leak into a count.
        return records.subList(last + 1, records.size()).stream().filter(line -> line.startsWith("row ")).collect(Collectors.toList());
    }

    @Test
    void linkSearchKeepsThePassedFiltersAndSearches() {
        assertEquals("[87]", Values.text(query.getModel().getValue("period")));
        // The rate date is not passed, so the form fills it in itself.
        assertEquals("2027-01-02 00:00:00", Values.text(query.getModel().getValue("exchangeratedate")));
        // The logged query line is second from the end and carries the passed period and org.
        assertTrue(query.getRecords().get(query.getRecords().size() - 2).contains("period=[#87 P-2027-01 2027-01], reportorg=#81"));
        assertTrue(query.getRecords().get(query.getRecords().size() - 2).contains("amountunit=1,"));
        // No rows come back while includesavedata is off.
        assertTrue(rows().isEmpty());
    }

    @Test
    void searchGivesBothSidesConvertedWithMatchStatus() {
        session.set("includesavedata", true, 0);
        session.set("showzerodiffamt", true, 0);
        session.set("amountunit", "1000", 0);
        // Worked row 4: the other side has 25, which converts to 177.5 (a rate of 7.1); our side
        // is 0, so the differences are -25 and -177.5.
        assertEquals("row 4: e_reportperiod=87, e_periodmem=88, e_oursideorg=81, e_othersideorg=1201, e_oursidesubject=Retail, "
                + "e_othersidesubject=Payments, e_oursideamt=0, e_oursideconvertamt=0, e_othersideamt=25, e_othersideconvertamt=177.5, "
                + "e_diffamt=-25, e_convertdiffamt=-177.5, e_datamatchsts=3", rows().get(4));
        session.set("exchangeratedate", "2027-01-25", 0);
        // A later rate date picks another rate: 25 now converts to 180, a rate of 7.2.
        assertTrue(rows().get(4).contains("e_othersideconvertamt=180,"));
    }

    @Test
    void filtersLeaveRowsOutAndAMissingRateGivesNone() {
        session.set("includesavedata", true, 0);
        session.search();
        assertEquals(3, rows().size());
        // matchsts takes codes wrapped in commas; ',2,' keeps 1 of the 3 rows.
        session.set("matchsts", ",2,", 0);
        session.search();
        assertEquals(1, rows().size());
        session.set("matchsts", "", 0);
        session.set("exchangeratedate", "2026-12-01", 0);
        // A rate date with no rate gives no rows at all rather than unconverted ones.
        assertTrue(rows().isEmpty());
        session.set("currency", Arrays.asList(96L), 0);
        session.search();
        // With only currency 96 kept, the same early rate date gives 2 rows again.
        assertEquals(2, rows().size());
    }
}
