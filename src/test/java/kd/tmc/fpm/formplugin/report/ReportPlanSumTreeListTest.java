/*
 * Drives the fpm_reportplansum list through its left tree and checks which child nodes and which
 * list rows each click yields. Before each test the fpm and sumtree data sets are loaded and the
 * list is opened. Setting bodysys.id in the filter fills the tree for that system. click selects a
 * node by its path and reads the texts of its children, and rows then reads the primary keys of
 * the rows now listed. Paths chain segments such as type#50, yearType#* and reportPeriodType#1321,
 * and the tests click each parent before its children.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class ReportPlanSumTreeListTest extends FormTestCase {

    /**
     * JAN and FEB are built on YEAR, so the three paths stay consistent when the year segment
     * changes.
     */
    private static final String YEAR = "root/type#50/yearType#*";
    private static final String JAN = YEAR + "/reportPeriodType#1321";
    private static final String FEB = YEAR + "/reportPeriodType#1322";

    /**
     * Replaced before each test by a freshly opened list.
     */
    private ListView list;

    @BeforeEach
    void openList() throws Exception {
        load("fpm");
        load("sumtree");
        list = session.list("fpm_reportplansum");
    }

    /**
     * Keys come back in list order, so each assertion checks the order as well as the members.
     */
    private List<Object> rows() {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** Clicks the node and gives the names of its children. */
    private List<String> click(String pattern) {
        session.node(pattern);
        // The node that the click made current is looked up again from the root by its id, down to
        // depth 99, so the children read are the ones present after the click.
        TreeNode node = list.getTreeModel().getRoot().getTreeNode(list.getTreeModel().getCurrentNodeId().toString(), 99);
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void theRootShowsTheReportTypesOfTheSearchedSystemOnly() {
        // Until a system is chosen, the root has no children.
        assertTrue(list.getTreeModel().getRoot().getChildren().isEmpty());
        session.set("bodysys.id", "13", 0);
        // The chosen system id is stored in the page cache under sum:tree:list:bodysystem.
        assertEquals("13", list.getPageCache().get("sum:tree:list:bodysystem"));
        assertEquals(Arrays.asList("Yearly plan", "Monthly plan"), click("root"));
        // The root of system 13 lists all six of its plans, 1340 to 1345.
        assertEquals(Arrays.asList(1340L, 1341L, 1342L, 1343L, 1344L, 1345L), rows());
    }

    @Test
    void typesGiveYearsOfTheirPeriodMembersAndYearsThePeriodsOfTheirPlans() {
        session.set("bodysys.id", "13", 0);
        // Years are listed newest first, so 2026 is the second child.
        assertEquals(Arrays.asList("2027年", "2026年"), click("root/type#50"));
        assertEquals(5, rows().size());
        // The id of the 2026 node is taken now, because the next click changes the current node
        // and the id has no fixed pattern here.
        String year2026 = list.getTreeModel().getRoot().getTreeNode("root/type#50", 99).getChildren().get(1).getId();
        assertEquals(Arrays.asList("2027-02", "2027-01"), click(YEAR));
        assertEquals(5, rows().size());
        // The 2026 year has no period children and lists no rows.
        assertTrue(click(year2026).isEmpty());
        assertTrue(rows().isEmpty());
    }

    @Test
    void aPeriodWithAnEffectiveSummaryTakesItsSnapshotElseTheNewestEnabledConfig() {
        session.set("bodysys.id", "13", 0);
        click("root/type#50");
        click(YEAR);
        // the snapshot of SUM-A has no East city: its plan is not listed under Group
        assertEquals(Arrays.asList("Group"), click(JAN));
        assertEquals(Arrays.asList(1340L, 1341L, 1342L, 1343L), rows());
        // Group lists 1340 to 1342, but not 1343, which appears under January alone.
        assertEquals(Arrays.asList("East region", "West region"), click(JAN + "/periodOrg#1310"));
        assertEquals(Arrays.asList(1340L, 1341L, 1342L), rows());
        // East region has no child org in this period, and only plan 1341 sits under it.
        assertTrue(click(JAN + "/periodOrg#1310/periodOrg#1311").isEmpty());
        assertEquals(Arrays.asList(1341L), rows());
        // SUM-B: orgs show through the plans below them
        assertEquals(Arrays.asList("Group"), click(FEB));
        assertEquals(Arrays.asList("East region"), click(FEB + "/periodOrg#1310"));
        assertEquals(Arrays.asList("East city"), click(FEB + "/periodOrg#1310/periodOrg#1311"));
        // Under February's East region, only plan 1344 is listed.
        assertEquals(Arrays.asList(1344L), rows());
    }

    @Test
    void severalSystemsInTheFilterListTheOneOfTheTree() {
        // With systems 13 and 10 both in the filter, the cache holds 13 and the list shows the six
        // plans of system 13; plan 1346 is absent.
        session.set("bodysys.id", Arrays.asList(13L, 10L), 0);
        assertEquals("13", list.getPageCache().get("sum:tree:list:bodysystem"));
        assertEquals(6, rows().size());
        assertFalse(rows().contains(1346L));
    }

    @Test
    void refreshBuildsTheTreeAgainAndListsTheRootsRows() {
        session.set("bodysys.id", "13", 0);
        click("root/type#50");
        // The plan is saved straight through the service helpers, so only the refresh can bring
        // its report type 54 into the tree.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("fpm_reportplansum");
        plan.set("billno", "SP-2702-W");
        plan.set("bodysys", BusinessDataServiceHelper.loadSingle(13L, "fpm_bodysysmanage"));
        plan.set("reporttype", BusinessDataServiceHelper.loadSingle(54L, "fpm_reporttype"));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        session.op("refresh");
        // Refresh moves the current node back to root, even though type#50 was selected before.
        assertEquals("root", list.getTreeModel().getCurrentNodeId());
        // Quarterly plan now appears between the other two types, and the rows grow from six to
        // seven.
        assertEquals(Arrays.asList("Yearly plan", "Quarterly plan", "Monthly plan"), click("root"));
        assertEquals(7, rows().size());
    }
}
