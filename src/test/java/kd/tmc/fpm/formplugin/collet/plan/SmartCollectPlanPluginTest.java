/*
 * Exercises the smart collect scheme form. A new scheme targets the in/out collection bill, with a
 * field mapping entry holding one row per target field and two sync strategy rows. Choosing the
 * source bill and link entity rebuilds the mapping and the source field choices. Each mapping row
 * then takes a value type, source field, formula, constant, sync flag and uniqueness flag. Save
 * checks the uniqueness fields, required rows and constants, and once those pass, how deep a
 * formula path goes. The helpers find rows by target field, so tests do not depend on row order.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.tmc.fpm.formplugin.FormTestCase;

class SmartCollectPlanPluginTest extends FormTestCase {

    /**
     * Expected tip for a formula whose path goes one level deeper than entry, base data, property.
     */
    private static final String DEEP_FORMULA_TIP = "tip: 保存失败，目标字段“预计金额”取值表达式，分录属性只支持“分录.基础资料.基础属性”三级格式，"
            + "不可选择“e_expenseitem.createorg.rate”表达式。";

    /**
     * Scheme view. A test that opens stored scheme 1531 reassigns it.
     */
    private FormView scheme;

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("smartcollect");
        // Each test starts on a new, unsaved scheme.
        scheme = open("fpm_smartcollect", null);
    }

    private DynamicObjectCollection mapping() {
        return scheme.getModel().getEntryEntity("entry_fieldmapping");
    }

    /**
     * Gives the index of the row whose targetfieldprop equals the field, or -1 when there is none.
     * It is recomputed on each call because rebuilding the mapping can change the rows.
     */
    private int row(String targetField) {
        List<String> fields = mapping().stream().map(row -> row.getString("targetfieldprop")).collect(Collectors.toList());
        return fields.indexOf(targetField);
    }

    private DynamicObject mapping(String targetField) {
        // An index of -1 makes get throw, so callers must name a field the mapping holds.
        return mapping().get(row(targetField));
    }

    private void set(String targetField, String key, Object value) {
        session.set(key, value, row(targetField));
    }

    /** The payment bill with its entry as link entity. */
    private void onPaymentEntries() {
        // The link entity is set after the source bill, because changing the bill resets the
        // scheme.
        session.set("sourcebill", "cas_paybill", 0);
        session.set("linkentity", "entry", 0);
    }

    /**
     * Sets value type 2 on the row, then opens the formula editor from getvaluedesc, types the
     * expression and confirms.
     */
    private void formula(String targetField, String expression) {
        set(targetField, "valtype", "2");
        session.click("getvaluedesc");
        session.set("expression", expression, 0);
        session.click("btnok");
    }

    @Test
    void newSchemeMapsTheTargetHeaderWithDefaultStrategies() {
        assertEquals("fpm_inoutcollect", scheme.getModel().getDataEntity().getDynamicObject("targetbill").getString("number"));
        List<String> fields = mapping().stream().map(row -> row.getString("targetfieldprop")).collect(Collectors.toList());
        // The first four rows are the required target fields. The last two are the op user fields,
        // and the source tracking fields are left out.
        assertTrue(fields.subList(0, 4).containsAll(Arrays.asList("applyorg", "expectdate", "expectcashamount", "currency")));
        assertTrue(fields.subList(0, 4).stream().allMatch(field -> mapping(field).getBoolean("mustinput")));
        assertEquals(Arrays.asList("opusertype", "opusername"), fields.subList(fields.size() - 2, fields.size()));
        assertFalse(fields.contains("datasource") || fields.contains("sourcebill") || fields.contains("sourcebillentryid"));
        // sourcebillid is the unique field and its flag is locked.
        assertTrue(mapping("sourcebillid").getBoolean("judgeunique"));
        assertFalse(scheme.isEnabled("judgeunique", row("sourcebillid")));
        DynamicObjectCollection strategies = scheme.getModel().getEntryEntity("entry_syncstrategy");
        assertEquals(Arrays.asList("1", "2"), strategies.stream().map(row -> row.getString("entry_strategy")).collect(Collectors.toList()));
    }

    @Test
    void storedSchemeIsLockedWhileEnabledAndToppedUpOnceDisabled() {
        // Stored scheme 1531 is enabled: mapping and source bill are locked, and it has 7 rows.
        scheme = open("fpm_smartcollect", 1531L);
        assertFalse(scheme.isEnabled("entry_fieldmapping"));
        assertFalse(scheme.isEnabled("sourcebill"));
        assertEquals(7, mapping().size());
        // After disable and reopen, the mapping is editable but the link entity stays locked. More
        // target fields such as fundorg are appended after the stored 7 rows, and applyorg stays
        // first.
        session.op("disable");
        session.close(null);
        scheme = open("fpm_smartcollect", 1531L);
        assertTrue(scheme.isEnabled("entry_fieldmapping"));
        assertFalse(scheme.isEnabled("linkentity"));
        assertEquals("applyorg", mapping().get(0).getString("targetfieldprop"));
        assertTrue(mapping().size() > 7 && row("fundorg") > 6);
        assertEquals(2, scheme.getModel().getEntryRowCount("entry_syncstrategy"));
    }

    @Test
    void orgLookupNeedsTheSourceBillAndOffersItsPermittedOrgs() {
        // Without a source bill, the org F7 records a tip and is cancelled.
        session.f7("org", 0);
        assertTrue(scheme.getRecords().contains("tip: 请选择来源业务单据。"));
        assertTrue(scheme.getRecords().contains("f7: org cancelled"));
        session.set("sourcebill", "cas_paybill", 0);
        // With cas_paybill, orgs 1 and 3 are offered, and the F7 opens with orgFuncId "08".
        assertEquals(Arrays.asList(1L, 3L), lookup("org"));
        assertEquals("08", scheme.getShownForms().get(0).getCustomParam("orgFuncId"));
    }

    @Test
    void sourceBillNeedsAMainOrgAndResetsTheScheme() {
        // A bill without a main org field is refused: a tip is recorded, the bill stays empty, and
        // the org row added by addorg is removed.
        session.op("addorg");
        session.set("sourcebill", "fpm_inoutcollect", 0);
        assertTrue(scheme.getRecords().contains("tip: 业务对象“收支计划”未设置主业务组织字段，不能作为采集的来源业务单据。"));
        assertNull(scheme.getModel().getValue("sourcebill"));
        assertEquals(0, scheme.getModel().getEntryRowCount("entry_applyorg"));
        // A valid bill also clears the org rows, fills the link entity choices and builds the
        // mapping.
        session.op("addorg");
        session.set("sourcebill", "cas_paybill", 0);
        assertTrue(scheme.getClientProperty("linkentity", "comboItems").toString().contains("entry:付款明细"));
        assertEquals(0, scheme.getModel().getEntryRowCount("entry_applyorg"));
        assertTrue(row("applyorg") >= 0);
    }

    @Test
    void linkEntityRebuildsTheMappingAndTheSourceFieldChoices() {
        session.set("sourcebill", "cas_paybill", 0);
        set("applyorg", "sourcefieldsave", "org");
        // Picking the entry link entity makes sourcebillentryid the unique field and clears the
        // source field chosen before.
        session.set("linkentity", "entry", 0);
        assertTrue(mapping("sourcebillentryid").getBoolean("judgeunique"));
        assertNull(mapping("applyorg").getString("sourcefieldsave"));
        // Source field choices hold header fields and entry fields prefixed with the entry name.
        // syncprop is offered the same list.
        String choices = scheme.getClientProperty("sourcefieldsave", "comboItems").toString();
        assertTrue(choices.contains("org:付款组织") && choices.contains("e_actamt:付款明细.明细金额"));
        assertEquals(choices, scheme.getClientProperty("syncprop", "comboItems").toString());
    }

    @Test
    void valueTypeChangeClearsTheRowsValues() {
        onPaymentEntries();
        set("inoutdirection", "sourcefieldsave", "description");
        set("inoutdirection", "sync", true);
        set("inoutdirection", "valtype", "3");
        // Value type 3 clears the row's source field and sync flag, and disables sync.
        assertNull(mapping("inoutdirection").getString("sourcefieldsave"));
        assertFalse(mapping("inoutdirection").getBoolean("sync"));
        assertFalse(scheme.isEnabled("sync", row("inoutdirection")));
    }

    @Test
    void syncCopiesTheSourceFieldIntoSyncprop() {
        onPaymentEntries();
        set("applyorg", "sourcefieldsave", "org");
        // Sync becomes available once the row has a source field.
        assertTrue(scheme.isEnabled("sync", row("applyorg")));
        set("applyorg", "sync", true);
        assertEquals("org", mapping("applyorg").getString("syncprop"));
        assertFalse(scheme.isEnabled("syncprop", row("applyorg")));
        set("applyorg", "sync", false);
        // Turning sync on copies the source field into syncprop and locks it. Turning it off
        // clears it.
        assertNull(mapping("applyorg").getString("syncprop"));
    }

    @Test
    void uniquenessTakesFiveFieldsAndNoFieldOfSeveralBaseData() {
        onPaymentEntries();
        set("relateprojects", "judgeunique", true);
        // A multi-select base data field is refused as a unique field, and its flag is reset.
        assertTrue(scheme.getRecords().contains("tip: 数据判断规则唯一值不支持多选基础资料类型。"));
        assertFalse(mapping("relateprojects").getBoolean("judgeunique"));
        // Marks four more unique fields. The last one, applyuser, is refused with the limit tip
        // while project keeps its flag, so the limit is reached before applyuser.
        for (String field : Arrays.asList("billno", "fundorg", "project", "applyuser")) {
            set(field, "judgeunique", true);
        }
        assertTrue(scheme.getRecords().contains("tip: 最多只能选择5个字段作为“数据判断规则唯一值”。"));
        assertFalse(mapping("applyuser").getBoolean("judgeunique"));
        assertTrue(mapping("project").getBoolean("judgeunique"));
    }

    @Test
    void syncOperationsComeFromTheSourceBillAndTheirNamesCarryTheKeys() {
        session.click("entry_syncopname");
        assertTrue(scheme.getRecords().contains("tip: 请选择来源业务单据。"));
        onPaymentEntries();
        session.select("entry_syncstrategy", 1);
        session.click("entry_syncopname");
        FormView dialog = session.current();
        assertEquals(Arrays.asList("save", "submit", "audit", "unaudit"), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("opkey")).collect(Collectors.toList()));
        session.select("entryentity", 2, 3);
        session.click("btnok");
        assertEquals("audit,unaudit", scheme.getModel().getValue("entry_syncopkey", 1));
        assertEquals("审核,反审核", scheme.getModel().getValue("entry_syncopname", 1));
        session.click("entry_syncopname");
        assertEquals(Arrays.asList("audit", "unaudit"), session.current().getFormShowParameter().getCustomParam("operator_selected"));
        // 400 copies of "audit" joined by commas make 400 × 5 + 399 = 2399 characters, over the
        // 2000 limit. An error is recorded and the old keys stay.
        Map<String, String> tooMany = new HashMap<>();
        tooMany.put("key", String.join(",", Collections.nCopies(400, "audit")));
        tooMany.put("name", "审核");
        session.close(tooMany);
        assertTrue(scheme.getRecords().contains("error: 操作数量过多，文本长度应小于等于2000。请重新选择。"));
        assertEquals("audit,unaudit", scheme.getModel().getValue("entry_syncopkey", 1));
        // Emptying the names clears the stored keys.
        session.set("entry_syncopname", "", 1);
        assertNull(scheme.getModel().getValue("entry_syncopkey", 1));
    }

    @Test
    void applyConditionComesFromTheConditionDialog() {
        // The apply condition needs a source bill and then a link entity, and each missing one
        // records an error.
        session.click("applycondition");
        assertTrue(scheme.getRecords().contains("error: 请选择来源单据类型。"));
        session.set("sourcebill", "cas_paybill", 0);
        session.click("applycondition");
        assertTrue(scheme.getRecords().contains("error: 请选择取数关联实体。"));
        session.set("linkentity", "entry", 0);
        session.click("applycondition");
        FormShowParameter shown = session.current().getFormShowParameter();
        assertEquals("fpm_abnormal_condition", shown.getFormId());
        // The condition dialog may use fields of both the bill header and the chosen entry.
        assertEquals(Arrays.asList("cas_paybill", "entry"), shown.getCustomParam("SELECTABLE_ENTRY_ENTITY"));
        // The filter entered in the dialog comes back as readable text and as a tag holding its
        // field name.
        session.set("ffiltergrid", "{\"filterRow\":[{\"fieldName\":\"description\",\"compareType\":\"105\",\"value\":[{\"value\":\"Rent\"}]}]}", 0);
        session.click("btnok");
        assertEquals("摘要 等于 Rent", scheme.getModel().getValue("applycondition"));
        assertTrue(scheme.getModel().getValue("saveapplycondition_tag").toString().contains("\"fieldName\":\"description\""));
    }

    @Test
    void formulaComesFromTheFormulaEditorAndOtherValuesByCondition() {
        onPaymentEntries();
        // Selects the row first, so the formula editor opens for expectcashamount. Picking node
        // e_actamt sets the description and the expression tag.
        session.select("entry_fieldmapping", row("expectcashamount"));
        set("expectcashamount", "valtype", "2");
        session.click("getvaluedesc");
        session.node("e_actamt");
        session.click("btnok");
        assertEquals("明细金额", mapping("expectcashamount").getString("getvaluedesc"));
        assertTrue(mapping("expectcashamount").getString("getvaluesave_tag").contains("\"expression\":\"e_actamt\""));
    }

    @Test
    void saveChecksUniquenessRequiredRowsAndConstants() {
        // Removing the sourcebillid row leaves no unique field, and the required fields have no
        // expression, so save fails with both tips.
        session.set("sourcebill", "cas_paybill", 0);
        session.select("entry_fieldmapping", row("sourcebillid"));
        session.item("delrow");
        assertFalse(session.op("save").isSuccess());
        assertTrue(scheme.getRecords().contains("tip: 请选择字段映射分录中的字段作为数据判断规则的唯一值。"));
        assertTrue(scheme.getRecords().contains("tip: 必录字段未设置表达式。"));
        set("fundorg", "judgeunique", true);
        set("inoutdirection", "valtype", "3");
        set("inoutdirection", "getvaluedesc", "sideways");
        // fundorg is now unique but has neither a source field nor a formula. The constant
        // "sideways" matches no combo value. Save fails with both messages, and the constant is
        // kept in getvaluesave_tag.
        assertFalse(session.op("save").isSuccess());
        assertTrue(scheme.getRecords().contains("tip: 保存失败，目标字段“fundorg”作为数据唯一性判断字段时，源单字段或取值表达式不能全为空，请检查配置。"));
        assertTrue(scheme.getRecords().contains("error: 保存失败，目标字段“inoutdirection”所设置的常量取值表达式无法匹配对应“下拉值”，请检查取值表达式配置。"));
        assertEquals("sideways", mapping("inoutdirection").getString("getvaluesave_tag"));
    }

    @Test
    void saveChecksFormulaDepthLastThenSaves() {
        onPaymentEntries();
        set("applyorg", "sourcefieldsave", "org");
        set("expectdate", "sourcefieldsave", "bizdate");
        set("currency", "sourcefieldsave", "currency");
        // With the required fields mapped, a formula reaching e_expenseitem.createorg.rate is
        // refused. e_expenseitem.rate is accepted, and save succeeds once a number is set.
        formula("expectcashamount", "e_actamt * e_expenseitem.createorg.rate");
        assertFalse(session.op("save").isSuccess());
        assertTrue(scheme.getRecords().contains(DEEP_FORMULA_TIP));
        formula("expectcashamount", "e_actamt * e_expenseitem.rate");
        session.set("number", "SC-20", 0);
        assertTrue(session.op("save").isSuccess());
    }

    @Test
    void saveStopsAtAnApplyConditionFieldDeeperThanEntryBasedataProp() {
        // Stored scheme 1531 has an apply condition path that is too deep. Its tip is the
        // second-to-last record after save.
        scheme = open("fpm_smartcollect", 1531L);
        assertFalse(session.op("save").isSuccess());
        assertEquals("tip: 保存失败，适用条件中分录属性只支持“分录.基础资料.基础属性”三级格式，请修改。", scheme.getRecords().get(scheme.getRecords().size() - 2));
    }
}
