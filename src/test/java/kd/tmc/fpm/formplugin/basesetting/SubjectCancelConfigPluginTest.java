/*
 * Tests the subject cancel config dialog, which reads a rule purpose and a JSON config from its
 * params. It shows the config's system and flow and offers that system's subjects in the lookup.
 * On confirm it returns the rows as SubjectCancelConfig JSON and closes. Opening it with neither
 * param throws KDBizException.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.formplugin.FormTestCase;

class SubjectCancelConfigPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("innertraderule");
    }

    /**
     * Puts both params even when they are null, so a test can check that opening without a config
     * fails.
     */
    private FormView dialog(String purpose, String config) {
        Map<String, Object> params = new HashMap<>();
        params.put("RULE_PURPOSE", purpose);
        params.put("SUBJECT_CANCEL_CONFIG", config);
        session.open("fpm_subjectcancelconfig", null, params);
        return session.current();
    }

    @Test
    void subjectsOfTheSystemAndFlowArePickedAndReturnedAsJson() {
        FormView form = dialog("innercancel", "{\"bodySysId\":10,\"flow\":\"1\",\"subjectList\":[{\"id\":85}]}");
        assertEquals(10L, form.getModel().getValue("bodysysid"));
        assertEquals("1", form.getModel().getValue("flow"));
        assertTrue(form.isVisible("labelap"));
        assertEquals(Arrays.asList(84L, 85L), lookup("subjectid"));
        // Adds a second row with subject 84. The first row is 85, taken from the passed config.
        session.op("addrow");
        session.set("subjectid", "84", 1);
        session.op("confirm");
        SubjectCancelConfig config = SerializationUtils.fromJsonString((String) form.getReturnData(), SubjectCancelConfig.class);
        List<SubjectCancelConfig.Subject> subjects = config.getSubjectList();
        assertEquals("1", config.getFlow());
        // Rows come back in entry order with name and parent id. Subject 85 has parent 84, and 84
        // has parent 0.
        assertEquals(Arrays.asList("Retail", "Receipts"), Arrays.asList(subjects.get(0).getName(), subjects.get(1).getName()));
        assertEquals(Arrays.asList(84L, 0L), Arrays.asList(subjects.get(0).getParentId(), subjects.get(1).getParentId()));
        // Seq counts from 0, so the second row has 1.
        assertEquals(1, subjects.get(1).getSeq());
        assertTrue(form.isClosed());
    }

    @Test
    void innerAuditHidesTheLabelAndAConfigMustBePassed() {
        // The inneraudit purpose hides labelap.
        assertFalse(dialog("inneraudit", "{\"bodySysId\":10,\"flow\":\"2\"}").isVisible("labelap"));
        KDBizException error = assertThrows(KDBizException.class, () -> dialog(null, null));
        assertEquals("传入的页面参数不能为空。", error.getMessage());
    }
}
