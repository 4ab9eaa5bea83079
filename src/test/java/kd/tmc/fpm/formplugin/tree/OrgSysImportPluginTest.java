/*
 * Drives the import dialog opened by btn_sysimport from the fpm_member_default list with node
 * Org#70 selected. combofield offers the views of the tree type, and its value decides which orgs
 * lefttree and righttree show. Confirm returns the checked orgs that are new, as
 * TreeDataSelectedReturnData, and closes the dialog. Cancel closes it with no return data.
 */
package kd.tmc.fpm.formplugin.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.FormTestCase;

class OrgSysImportPluginTest extends FormTestCase {

    private FormView dialog;

    @BeforeEach
    void openImport() throws Exception {
        load("fpm");
        session.list("fpm_member_default");
        session.node("root/Org#70");
        session.item("btn_sysimport");
        dialog = session.current();
    }

    private List<String> nodes(String tree) {
        // Only the ids of root nodes are read here, not their children.
        return ((TreeView) dialog.getControl(tree)).getRootNodes().stream().map(node -> node.getId()).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void viewsOfTheDimensionsTreeTypeAreOfferedWithTheDefaultChosen() {
        List<ComboItem> items = (List<ComboItem>) dialog.getClientProperty("combofield", "comboItems");
        // Views 08 and 08B are offered, with 08 chosen.
        assertEquals(Arrays.asList("08", "08B"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("08", dialog.getModel().getValue("combofield"));
        assertEquals(Arrays.asList("1", "3"), nodes("lefttree"));
    }

    @Test
    void anotherViewLoadsTheTreesAgain() {
        // Choosing 08B loads both trees again.
        session.set("combofield", "08B", 0);
        assertEquals(Collections.singletonList("2"), nodes("lefttree"));
        assertEquals(Arrays.asList("80", "81"), nodes("righttree"));
    }

    @Test
    void confirmReturnsTheCheckedOrgsAsNewNodes() {
        session.check("lefttree", "1", "3");
        session.click("baritemconfirm");
        TreeDataSelectedReturnData returned = (TreeDataSelectedReturnData) dialog.getReturnData();
        // org 1 is in the system already, so only org 3 is new; it sits under org 1
        TreeDataSelectedNode treasury = returned.getRightNodeList().stream().filter(TreeDataSelectedNode::isNew).findFirst().get();
        // Exactly one node is new: org 3, under parent 1, at level 2.
        assertEquals(1, returned.getRightNodeList().stream().filter(TreeDataSelectedNode::isNew).count());
        assertEquals("3", treasury.getId());
        assertEquals("1", treasury.getParentId());
        assertEquals(2, treasury.getLevel());
        assertTrue(dialog.isClosed());
    }

    @Test
    void cancelClosesWithoutReturning() {
        session.click("baritemcancel");
        assertTrue(dialog.isClosed());
        // After a cancel, the return data is null.
        assertEquals(null, dialog.getReturnData());
    }
}
