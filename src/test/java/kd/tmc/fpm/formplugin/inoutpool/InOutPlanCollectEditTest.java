/*
 * Tests for the in-out plan collect bill fpm_inoutcollect in its edit form. Each test opens a new
 * bill or one of two stored bills, 121 made from reports and 120 made by hand, and drives it
 * through session with lookups, field changes, links, searches, save and copy. The checks read
 * model values, shown form parameters and the form's record lines, which show what was locked,
 * hidden, tipped or cancelled.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.formplugin.FormTestCase;

class InOutPlanCollectEditTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
    }

    @Test
    void lookupsNeedTheApplyingOrgAndFollowTheDirection() {
        FormView form = open("fpm_inoutcollect", null);
        for (String field : Arrays.asList("fundpurpose", "feeproject", "project")) {
            // With no applying org each of the three lookups is cancelled and the form stays
            // current, leaving the tip to fill in the declaring org.
            session.f7(field, 0);
            assertEquals(session.current(), form);
            assertTrue(form.getRecords().contains("f7: " + field + " cancelled"));
        }
        assertTrue(form.getRecords().contains("tip: 请填写申报组织。"));
        // Org 2 offers purposes 130 to 132; direction out narrows them to 132 and other to 130,
        // while project offers 134 and currency 5 and 8.
        session.set("applyorg", 2L, 0);
        assertEquals(Arrays.asList(130L, 131L, 132L), lookup("fundpurpose"));
        session.set("inoutdirection", "out", 0);
        assertEquals(Collections.singletonList(132L), lookup("fundpurpose"));
        session.set("inoutdirection", "other", 0);
        assertEquals(Collections.singletonList(130L), lookup("fundpurpose"));
        assertEquals(Collections.singletonList(134L), lookup("project"));
        assertEquals(Arrays.asList(5L, 8L), lookup("currency"));
    }

    @Test
    void orgCounterpartyIsLimitedToAuthorizedOrgs() {
        open("fpm_inoutcollect", null);
        // The org counterparty lookup offers only orgs 1 and 3.
        assertEquals(Arrays.asList(1L, 3L), lookup("opusername"));
    }

    @Test
    void newBillGetsDatesAndApplicant() {
        FormView form = open("fpm_inoutcollect", null);
        // Both dates default to today and the applicant to user 1, yet the model reports no
        // change, so these defaults count as the initial state.
        assertEquals(DateUtils.getCurrentDate(), form.getModel().getValue("expectdate"));
        assertEquals(DateUtils.getCurrentDate(), form.getModel().getValue("currentplandate"));
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("applyuser")).getPkValue());
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void savedBillGetsFundOrgReportsAndLocks() {
        FormView collected = open("fpm_inoutcollect", 121L);
        // Bill 121 gets fund org 3 and, on row 1, report R-002 with period 88, and five fields are
        // locked in one record line; bill 120 has no fund org and no locked line, and 121 opened
        // as a link-search child hides baritemap.
        assertEquals(3L, ((DynamicObject) collected.getModel().getValue("fundorg")).getPkValue());
        assertEquals("R-002", collected.getModel().getValue("entry_relatereportno", 1));
        assertEquals(88L, ((DynamicObject) collected.getModel().getValue("entry_relatereportperiod", 1)).getPkValue());
        assertTrue(collected.getRecords().contains("locked: applyorg, currency, expectcashamount, inoutdirection, fundpurpose"));
        FormView byHand = open("fpm_inoutcollect", 120L);
        assertNull(byHand.getModel().getValue("fundorg"));
        assertFalse(byHand.getRecords().stream().anyMatch(line -> line.startsWith("locked")));
        session.open("fpm_inoutcollect", 121L, Collections.singletonMap("param_from_link_search_child", true));
        assertTrue(session.current().getRecords().contains("hidden: baritemap"));
    }

    @Test
    void changesKeepPlanAmountPurposeAndInnerFlag() {
        FormView form = open("fpm_inoutcollect", 121L);
        // Raising the expected amount of 121 to 800 leaves the plan amount at 300, while on 120
        // the plan amount follows the new value 80.
        session.set("expectcashamount", 800, 0);
        assertEquals(0, new BigDecimal(300).compareTo(form.getModel().getDataEntity().getBigDecimal("currentplanamount")));
        // Direction in clears fundpurpose; with opusertype bos_org the inner flag stays false
        // until opusername holds org 1.
        session.set("inoutdirection", "in", 0);
        assertNull(form.getModel().getValue("fundpurpose"));
        session.set("opusertype", "bos_org", 0);
        assertFalse(form.getModel().getDataEntity().getBoolean("innerinoutflag"));
        session.set("opusername", 1L, 0);
        assertTrue(form.getModel().getDataEntity().getBoolean("innerinoutflag"));
        FormView byHand = open("fpm_inoutcollect", 120L);
        session.set("expectcashamount", 80, 0);
        assertEquals(0, new BigDecimal(80).compareTo(byHand.getModel().getDataEntity().getBigDecimal("currentplanamount")));
    }

    @Test
    void rowLinkAndSearchesOpenRelatedBills() {
        FormView form = open("fpm_inoutcollect", 121L);
        // The row link records the report plan form shown with pk 41.
        session.link("entry_relatereportno", 1);
        assertTrue(form.getRecords().stream().anyMatch(line -> line.startsWith("form shown: fpm_reportplan") && line.endsWith("pk=41")));
        session.close(null);
        // downsearch opens a report list whose first filter holds ids 40 and 41 yet shows no rows.
        session.op("downsearch");
        // the list of the linked reports; it shows those of orgs the user may see (org 81 is no fund org)
        ListShowParameter reports = (ListShowParameter) session.current().getFormShowParameter();
        assertEquals(Arrays.asList(40L, 41L), reports.getListFilterParameter().getQFilters().get(0).getValue());
        assertTrue(((ListView) session.current()).getRows().isEmpty());
        session.close(null);
        session.op("upsearch");
        // upsearch opens bill 42 as the third form shown from this bill, after the link and the
        // down list.
        assertEquals(42L, ((BillShowParameter) form.getShownForms().get(2)).getPkId());
        FormView byHand = open("fpm_inoutcollect", 120L);
        // Hand-made bill 120 has no linked reports either way and no approval record, so the three
        // operations give three tips in this order.
        session.op("downsearch");
        session.op("upsearch");
        session.op("approvalrecord");
        assertEquals(Arrays.asList("tip: 无关联数据。", "tip: 无关联数据。", "tip: 当前单据没有审批记录。"),
                byHand.getRecords().stream().filter(line -> line.startsWith("tip")).collect(Collectors.toList()));
    }

    @Test
    void saveRefreshesTheBill() {
        open("fpm_inoutcollect", 120L);
        session.set("abandonreason", "late", 0);
        // The save succeeds and is followed by a recorded refresh with empty brackets.
        assertTrue(session.op("save").isSuccess());
        assertTrue(session.current().getRecords().contains("op: refresh done []"));
    }

    @Test
    void copyStartsAsANewHandMadeBill() {
        FormView source = open("fpm_inoutcollect", 121L);
        // The copy of 121 starts with datasource 1, applystatus 0 and today's creation date, yet
        // keeps both rows and source bill fpm_report.
        session.op("copy");
        FormView copy = session.current();
        assertEquals("1", copy.getModel().getValue("datasource"));
        assertEquals("0", copy.getModel().getValue("applystatus"));
        assertEquals(DateUtils.getCurrentDate(), copy.getModel().getValue("createdate"));
        assertEquals(2, copy.getModel().getEntryEntity("entryentity").size());
        assertEquals("fpm_report", copy.getModel().getValue("sourcebill"));
        session.close(null);
        // With FROM_COPY in the source's page cache the copy drops its rows and source bill, and
        // the key is removed from that cache.
        source.getPageCache().put("FROM_COPY", "FROM_COPY");
        session.op("copy");
        assertTrue(session.current().getModel().getEntryEntity("entryentity").isEmpty());
        assertNull(session.current().getModel().getValue("sourcebill"));
        assertNull(source.getPageCache().get("FROM_COPY"));
    }
}
