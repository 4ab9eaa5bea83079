/*
 * Tests of the dimension edit form against the "fpm" fixture, which is loaded before each test.
 * newDimension opens a blank form with bodysystem 10 passed as a custom parameter. The value
 * helper reduces reference objects to their primary key and other values to strings, leaving null
 * as null, so assertions can compare ids and text the same way.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class DimensionEditPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
    }

    private FormView newDimension() {
        session.open("fpm_dimension", null, Collections.singletonMap("bodysystem", 10L));
        return session.current();
    }

    private Object value(FormView form, String key) {
        Object value = form.getModel().getValue(key);
        // For example, a bodysystem reference yields its key 10L, and a plain field such as
        // basedatabiz yields the text "08".
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? null : value.toString();
    }

    @Test
    void savedDimensionLocksItsIdentity() {
        FormView org = open("fpm_dimension", 70L);
        // basedatabiz keeps its mandatory flag even while it is disabled below.
        assertEquals(true, org.getClientProperty("basedatabiz", "mustInput"));
        // member ORG-2 comes from an org outside the system's org
        assertFalse(org.isEnabled("basedatabiz"));
        for (String key : new String[]{"basedata", "number", "memberfrom", "dimensionrel", "relbasedata"}) {
            assertFalse(org.isEnabled(key));
        }
        // Status "C" together with an unchanged data flag shows that applying the locks on open
        // does not mark the model dirty.
        assertEquals("C", org.getModel().getValue("status"));
        assertFalse(org.getModel().getDataChanged());
    }

    @Test
    void companyDimensionLocksItsReferenceOnceItHasMembers() throws Exception {
        // Dimension 72 keeps basedatabiz editable only until a Company member exists. Saving a
        // Company-type member under system 10 makes the reopened form lock it.
        assertTrue(open("fpm_dimension", 72L).isEnabled("basedatabiz"));
        session.open("fpm_member_metric", null, Collections.emptyMap());
        session.set("bodysystem", "10", 0);
        session.set("dimtype", "Company", 0);
        session.set("metrictype", "1", 0);
        session.set("metricuse", "2", 0);
        session.op("save");
        assertFalse(open("fpm_dimension", 72L).isEnabled("basedatabiz"));
    }

    @Test
    void newDimensionTakesTheSystemAndCompanyDefaults() {
        FormView form = newDimension();
        assertEquals(10L, value(form, "bodysystem"));
        assertFalse(form.isEnabled("basedatabiz"));
        assertEquals("bos_org", value(form, "relbasedata"));
        assertEquals("08", value(form, "basedatabiz"));
        assertEquals("Company", value(form, "number"));
        assertEquals("公司", value(form, "name"));
        assertEquals("公司", value(form, "cffname"));
        assertEquals("Company", value(form, "basedata"));
        // The defaults filled in on a new form do not count as user changes.
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void memberSourceSwitchesBetweenCustomAndCompany() {
        FormView form = newDimension();
        // Switching to CUSTOM clears both references, blanks number and makes number mandatory.
        // Switching back to BASE_INFO restores the company defaults.
        session.set("memberfrom", "CUSTOM", 0);
        assertEquals("Custom", value(form, "basedata"));
        assertNull(value(form, "relbasedata"));
        assertNull(value(form, "basedatabiz"));
        assertEquals("", value(form, "number"));
        assertEquals(true, form.getClientProperty("number", "mustInput"));
        session.set("memberfrom", "BASE_INFO", 0);
        assertEquals("Company", value(form, "number"));
        assertEquals("bos_org", value(form, "relbasedata"));
    }

    @Test
    void relatedBaseDataSetsTheDimensionKind() {
        FormView form = newDimension();
        // A settlement-type entity gives the SettlementType kind with no business type. A customer
        // entity falls into the Custom kind, with number set to the entity id. bos_org brings back
        // the Company kind and business type "08".
        session.set("relbasedata", "bd_settlementtype", 0);
        assertEquals("SettlementType", value(form, "basedata"));
        assertEquals("结算方式", value(form, "name"));
        assertNull(value(form, "basedatabiz"));
        session.set("relbasedata", "bd_customer", 0);
        assertEquals("Custom", value(form, "basedata"));
        assertEquals("bd_customer", value(form, "number"));
        assertEquals("客户", value(form, "cffname"));
        session.set("relbasedata", "bos_org", 0);
        assertEquals("Company", value(form, "basedata"));
        assertEquals("08", value(form, "basedatabiz"));
    }

    @Test
    void saveGivesAFreeCustomSlotThenCloses() {
        FormView form = newDimension();
        session.set("relbasedata", "bd_customer", 0);
        session.set("name", "Customer", 0);
        // The save takes custom2 as the free custom slot, keeps the typed name as cffname,
        // switches the form to EDIT status and closes it.
        session.op("save");
        Object pk = form.getModel().getDataEntity().getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, "fpm_dimension");
        assertEquals("custom2", saved.getString("dimensionrel"));
        assertEquals("Customer", saved.getString("cffname"));
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());
        assertTrue(form.getRecords().contains("success: 保存成功"));
        assertTrue(form.isClosed());
    }

    @Test
    void failedSaveKeepsTheFormOpen() {
        FormView form = newDimension();
        // CUSTOM leaves number empty while making it mandatory, so the save fails. The failure is
        // recorded and the form stays open.
        session.set("memberfrom", "CUSTOM", 0);
        session.op("save");
        assertFalse(form.isClosed());
        assertTrue(form.getRecords().contains("op: save failed"));
    }

    @Test
    void confirmClosesOnlyInEditStatus() {
        FormView form = newDimension();
        // Confirm does nothing on a new form; it closes only the saved dimension 72, which opens
        // in edit status.
        session.click("bar_confirm");
        assertFalse(form.isClosed());
        FormView saved = open("fpm_dimension", 72L);
        session.click("bar_confirm");
        assertTrue(saved.isClosed());
    }
}
