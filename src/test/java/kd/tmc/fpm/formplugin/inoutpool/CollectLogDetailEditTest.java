/*
 * Tests for the collect-log detail form, opened with a log id and cas_paybill as source bill. Its
 * entry rows are built from the records of the given log; a row's bill number links to that bill
 * in view mode, and an unknown or unreadable log leaves the entry empty.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.tmc.fpm.formplugin.FormTestCase;

class CollectLogDetailEditTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("collect");
    }

    private FormView openLog(Object logId) {
        Map<String, Object> params = new HashMap<>();
        params.put("logid", logId);
        params.put("sourcebill", "cas_paybill");
        session.open("fpm_collectlogdetail", null, params);
        return session.current();
    }

    @Test
    void logRowsComeFromTheEncodedRecordsAndOpenTheirBill() {
        FormView detail = openLog(1511L);
        assertEquals(2, detail.getModel().getEntryEntity("entryentity").size());
        // Row 1 names bill FK-002 with entry id 1532 and execute result 0; the link opens the bill
        // by its header pk 1522, not by the entry id.
        assertEquals("FK-002", detail.getModel().getValue("sourcebillnumber", 1));
        assertEquals(1532L, detail.getModel().getValue("sourcebilleid", 1));
        assertEquals("0", detail.getModel().getValue("executeresult", 1));
        session.link("sourcebillnumber", 1);
        BillShowParameter bill = (BillShowParameter) detail.getShownForms().get(0);
        assertEquals("cas_paybill", bill.getFormId());
        assertEquals(1522L, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }

    @Test
    void unknownOrUnreadableLogGivesNoRows() {
        // Log 1599 does not exist and log 1512 has records that cannot be read; both give an empty
        // entry instead of failing.
        assertTrue(openLog(1599L).getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(openLog(1512L).getModel().getEntryEntity("entryentity").isEmpty());
    }
}
