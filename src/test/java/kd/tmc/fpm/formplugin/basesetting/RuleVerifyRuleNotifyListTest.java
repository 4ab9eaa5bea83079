/*
 * Drives the rule check notice dialog, which receives fromCommit, batchCommit and a JSON array of
 * check results, all as text. It shows one entry row per result, including report number, result,
 * rule, values and dimension rows. The header message and its font colour depend on the two flags
 * and on the checkEffect of the results. A rule link opens the rule, and confirm closes the dialog
 * and returns its params.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.formplugin.FormTestCase;

class RuleVerifyRuleNotifyListTest extends FormTestCase {

    /**
     * A failed result with REPORT effect. Its subject ids mix a number and a string, 84 and "85",
     * and both become subject rows.
     */
    private static final String REPORT = "{\"reportNumber\":\"R-2702\",\"orgName\":\"Old shop\",\"ruleId\":170,\"checkResult\":\"false\","
            + "\"checkEffect\":\"REPORT\",\"leftExpressResult\":120.5,\"rightExpressResult\":300,\"reportOrgDimensionId\":[81],\"subjectDimensionId\":[84,\"85\"]}";
    /**
     * A DISABLE result with checkResult "TRUE" in upper case. Row 1 shows it as passed.
     */
    private static final String DISABLE = "{\"orgName\":\"New shop\",\"ruleId\":170,\"checkResult\":\"TRUE\",\"checkEffect\":\"DISABLE\"}";

    @BeforeEach
    void loadData() throws Exception {
        load("fpm");
        load("summaryconfig");
    }

    /** The dialog as the callers open it: every param as text. */
    private FormView open(boolean fromCommit, boolean batchCommit, String... dtos) {
        // Booleans go in through String.valueOf, and the results are joined into one JSON array
        // text.
        Map<String, Object> params = new HashMap<>();
        params.put("fromCommit", String.valueOf(fromCommit));
        params.put("batchCommit", String.valueOf(batchCommit));
        params.put("dataVerifyResult", "[" + String.join(",", dtos) + "]");
        session.open("fpm_reportrulechecknotify", null, params);
        return session.current();
    }

    @Test
    void eachResultIsARow() {
        FormView dialog = open(false, false, REPORT, DISABLE);
        DynamicObject row = dialog.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("R-2702", row.getString("reportnumber"));
        assertEquals("不通过", row.getString("result"));
        assertEquals(170L, row.getDynamicObject("rulecheck").getPkValue());
        // Compares with compareTo so that a different decimal scale in the stored value does not
        // fail the check.
        assertEquals(0, row.getBigDecimal("leftvalue").compareTo(new BigDecimal("120.5")));
        assertEquals(2, row.getDynamicObjectCollection("subject").size());
        assertEquals(1, row.getDynamicObjectCollection("reportorg").size());
        assertEquals("通过", dialog.getModel().getEntryRowEntity("entryentity", 1).getString("result"));
    }

    @Test
    void theMessageFollowsTheFirstDisablingResult() {
        // With fromCommit set and a DISABLE result present, the message names that result's org,
        // New shop, and is shown in red #FB2323.
        FormView dialog = open(true, false, REPORT, DISABLE);
        assertEquals("提交失败。“New shop”的计划编制单据数据校验未全部通过，共有2条不通过记录，请确认后再操作。", dialog.getClientProperty("message", "text"));
        assertEquals("#FB2323", dialog.getClientProperty("message", "fc"));

        // With only a REPORT result, the message asks whether to go on, in orange #FF991C.
        dialog = open(true, false, REPORT);
        assertEquals("“Old shop”计划编制单据数据校验未全部通过，共有1条不通过记录。是否继续提交？", dialog.getClientProperty("message", "text"));
        assertEquals("#FF991C", dialog.getClientProperty("message", "fc"));

        dialog = open(false, false, DISABLE);
        assertEquals("“New shop”计划编制单据数据校验未全部通过，共有1条不通过记录，请确认。", dialog.getClientProperty("message", "text"));

        // batchCommit replaces the result-based text with its own fixed message.
        dialog = open(true, true, REPORT);
        assertEquals("批量提交不成功。当前选择的计划编制表中存在未通过数据校验的结果，请重新编制后提交。", dialog.getClientProperty("message", "text"));
        assertEquals("#FB2323", dialog.getClientProperty("message", "fc"));
    }

    @Test
    void theRuleLinkOpensTheRuleToView() {
        open(false, false, REPORT);
        // Clicking the rule link on row 0 opens rule 170, number VR-1, in view status.
        session.link("rulecheck", 0);
        FormView rule = session.current();
        assertEquals("fpm_reportcheckrule", rule.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, rule.getFormShowParameter().getStatus());
        assertEquals("VR-1", rule.getModel().getValue("number"));
    }

    @Test
    void confirmReturnsTheParamsAndCloses() {
        FormView dialog = open(true, false, REPORT);
        // Confirm closes the dialog and returns the same custom params map it was opened with.
        session.op("confirm");
        assertTrue(dialog.isClosed());
        assertEquals(dialog.getFormShowParameter().getCustomParams(), dialog.getReturnData());
    }
}
