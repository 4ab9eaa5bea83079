/*
 * Tests for the inner-cancel record list fpm_innercancelrecord. Each test opens the list either
 * plainly or as a link-search child, marked by param_from_link_search_child, sets filter fields
 * through session, and compares row primary keys, lookup results or record lines. The plain list
 * keeps effective plans of authorized orgs and rejects a declare range over 365 days; the child
 * hides its panel and ignores panel filters.
 */
package kd.tmc.fpm.formplugin.innercancelrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.FormTestCase;

class InnerCancelRecordListTest extends FormTestCase {

    @BeforeEach
    void loadData() throws Exception {
        load("fpm");
        load("sumtree");
    }

    private static List<Object> rows(ListView list) {
        // Static and taking the list, so it serves both the plain list and the child; keys come in
        // display order.
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private ListView linkChild() {
        return session.list("fpm_innercancelrecord", Collections.singletonMap("param_from_link_search_child", true));
    }

    @Test
    void theListShowsEffectivePlansOfAuthorizedOrgsAndALinkChildAnyPlanWithoutPanelFilters() {
        // IC-03 belongs to West region, whose org is no fund org; IC-04's plan is not effective
        ListView list = session.list("fpm_innercancelrecord");
        assertEquals(Arrays.asList(1350L, 1351L, 1354L), rows(list));
        // With systemid set to 10 the child also lists 1353, the record whose plan is not
        // effective, next to the three plain rows.
        list = linkChild();
        session.set("systemid.id", "10", 0);
        assertEquals(Arrays.asList(1350L, 1351L, 1353L, 1354L), rows(list));
    }

    @Test
    void theFilterPanelLooksUpAuthorizedOrgsVisibleSystemsAndTheirCurrencies() {
        session.list("fpm_innercancelrecord");
        // Each lookup gives the ids the field's selector offers: authorized orgs, visible systems
        // 10 and 13, and currency 5 alone.
        assertEquals(Arrays.asList(80L, 1310L, 1311L, 1312L), lookup("orgid.id"));
        assertEquals(Arrays.asList(10L, 13L), lookup("systemid.id"));
        assertEquals(Collections.singletonList(5L), lookup("currency.id"));
    }

    @Test
    void aLinkChildShowsOnlyTheGrid() {
        ListView list = linkChild();
        // The child hides the filter container, submit, audit and baritemap in one record line and
        // collapses the left side of the split container, leaving only the grid.
        assertTrue(list.getRecords().contains("hidden: filtercontainerap, submit, audit, baritemap"));
        assertEquals(true, list.getClientProperty("splitcontainerap", "collapsed.left"));
    }

    @Test
    void aDeclareRangeOverAYearShowsATipAndNoRows() {
        ListView list = session.list("fpm_innercancelrecord");
        // Same 365-day bound as the plain list: an over-long range shows the tip and no rows, and
        // January 2027 keeps 1350 and 1351.
        session.set("declarestartdate", Arrays.asList("2026-01-01", "2027-06-30"), 0);
        assertTrue(list.getRecords().contains("tip: 申报开始日期自定义时间不能超过365天。"));
        assertTrue(rows(list).isEmpty());
        session.set("declarestartdate", Arrays.asList("2027-01-01", "2027-01-31"), 0);
        assertEquals(Arrays.asList(1350L, 1351L), rows(list));
    }
}
