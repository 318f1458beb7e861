/*
 * Exercises the project kanban plugin end to end. Each test builds a SampleProject, saves extra
 * bills into the business data store, opens the kanban, then clicks a tab button, grid cell or
 * link or invokes an operation, and asserts on grid rows, header values, control metadata,
 * visibility, the page cache and the show parameters the view recorded. The static helpers
 * condense these checks: column flattens a grid column to names, assertAmount compares decimals by
 * value, lastShown and assertOpened inspect the most recent form shown, and pieValues reads chart
 * data as plain strings. BudgetKanban subclasses the plugin so its budget, crux-task and
 * cached-field helpers can be called directly.
 */
package kd.pmgt.pmba.formplugin;

import static kd.pmgt.pmba.formplugin.SampleProject.day;
import static kd.pmgt.pmba.formplugin.SampleProject.entity;
import static kd.pmgt.pmba.formplugin.SampleProject.rows;
import static kd.pmgt.pmba.formplugin.SampleProject.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import org.junit.Test;

/**
 * One short test for each job of shared/JOBS.md, through the plug-in as the stand-in host binds it.
 */
public class ProjectKanBanJobsTest {
    /**
     * Expected cstyles value of profileflexpanelap, compared verbatim.
     */
    static final String CSTYLES = "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9";

    /**
     * Reference values are reduced to their name so that lists compare plainly; null values stay
     * null, since instanceof is false for null.
     */
    static List<Object> column(IFormView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            Object value = row.get(field);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).get("name") : value);
        }
        return values;
    }

    /**
     * compareTo ignores scale, so "40" matches 40.00; a non-BigDecimal actual throws
     * ClassCastException, and a null one throws NullPointerException.
     */
    static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /**
     * Throws IndexOutOfBoundsException when the view has shown no form yet.
     */
    static FormShowParameter lastShown(IFormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** Asserts that the last form shown opens a bill in a new main tab in view status. */
    static void assertOpened(IFormView view, String formId, Object pk) {
        // Fails with ClassCastException if the last form shown is a list and not a bill.
        BillShowParameter shown = (BillShowParameter) lastShown(view);
        assertEquals(formId, shown.getFormId());
        // Both keys are compared as strings, so a Long 777 and the text "777" match.
        assertEquals(String.valueOf(pk), String.valueOf(shown.getPkId()));
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    static EntryGrid grid(IFormView view, String key) {
        return (EntryGrid) view.getControl(key);
    }

    static String label(IFormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    static List<Object> pieValues(IFormView view, String chart) {
        List<Object> values = new ArrayList<>();
        for (Object item : ((PieChart) view.getControl(chart)).getSeries().get(0).getData()) {
            // Only the first series is read; stripTrailingZeros turns 400000 into 4E+5, and
            // toPlainString gives back "400000", so expected values are written without decimals.
            values.add(((BigDecimal) ((Map<?, ?>) item).get("value")).stripTrailingZeros().toPlainString());
        }
        return values;
    }

    @Test
    public void opensOnTheWorkSupervisionTabWhenAnAuditedBillHasAVisibleRow() {
        SampleProject p = new SampleProject();
        // The second row is flagged hiddendata, so only "pour" is expected in the grid.
        p.supervision("C", new Object[]{"id", 11L, "workitem", "pour"}, new Object[]{"id", 12L, "workitem", "old", "hiddendata", true});
        IFormView view = p.open();
        assertEquals("workspvbuttonap", view.getPageCache().get("buttonkey"));
        assertEquals(Collections.singletonList("pour"), column(view, "spventryentity", "workitem"));
        // The finish record grid stays hidden until a supervision row is expanded.
        assertEquals(Boolean.FALSE, view.isVisible("recordentryentity"));
        // The active tab button is coloured #5e80eb, and the other buttons #000000.
        assertEquals("#5e80eb", view.getControlMetadata("workspvbuttonap").get("fc"));
        assertEquals("#000000", view.getControlMetadata("basebuttonap").get("fc"));
        assertEquals(Boolean.TRUE, view.isVisible("workspvflexpanelap"));
        assertEquals(Boolean.FALSE, view.isVisible("baseflexpanelap"));
        assertEquals(Boolean.FALSE, view.isVisible("modifyinfoflexpanelap"));
        assertEquals(CSTYLES, view.getControlMetadata("profileflexpanelap").get("cstyles"));
    }

    @Test
    public void baseTabFillsTheHeaderFromTheNewestAdjustmentAndTheFundSource() {
        SampleProject p = new SampleProject();
        // This version 1 adjustment has an earlier plan start date, which must not win.
        save("pmas_pro_approvaladjust", "pro", p.project, "billstatus", "C", "version", 1, "planbegindate", day("2026-03-01"));
        save(rows(entity("pmas_pro_approvaladjust", "pro", p.project, "billstatus", "C", "version", 2, "planbegindate", day("2026-04-01"),
                "planenddate", day("2027-01-01"), "proaddress", "New road"), "entryentity_dynamic",
                new Object[]{"fieldkey", "memo", "fieldtype", "longtext", "seq", 1, "ismustinput", false},
                new Object[]{"fieldkey", "span", "fieldtype", "text", "seq", 3, "ismustinput", true},
                new Object[]{"fieldkey", "grade", "fieldtype", "assistdata", "seq", 2, "ismustinput", false, "group", "G1"}));
        save(rows(entity("pmas_projfundsource", "project", p.project, "isvalid", true), "fundentry",
                new Object[]{"amount", new BigDecimal("100"), "currententryamt", new BigDecimal("40")},
                new Object[]{"amount", new BigDecimal("250"), "currententryamt", new BigDecimal("60")}));
        DynamicObject engineer = save("perm_role", "name", "engineer");
        save("pmas_nowteam", "project", p.project, "member", p.li, "role", engineer, "telno", "138");
        save("pmas_nowteam", "project", p.project, "member", p.wang, "role", p.leaderRole, "telno", "139");
        DynamicObject design = save("pmas_projectstage", "name", "design", "serial", 1);
        DynamicObject build = save("pmas_projectstage", "name", "build", "serial", 2);
        save("pmas_prostatus", "project", p.project, "projectstage", build, "statuspercent", new BigDecimal("10"));
        save("pmas_prostatus", "project", p.project, "projectstage", design, "statuspercent", new BigDecimal("100"));
        IFormView view = p.open();

        // No supervision bill is saved here, and the view opens on the base tab.
        assertEquals("basebuttonap", view.getPageCache().get("buttonkey"));
        assertEquals(day("2026-04-01"), view.getModel().getValue("planbegindate"));
        assertEquals("New road", view.getModel().getValue("proaddress"));
        assertEquals("PRO-1", view.getModel().getValue("pronumber"));
        assertEquals("CNY", ((DynamicObject) view.getModel().getValue("currency")).get("number"));
        // 350 is the sum of the fund lines' amount (100 + 250), and 100 below is the sum of their
        // currententryamt (40 + 60).
        assertAmount("350", view.getModel().getValue("projcetbugamt"));
        assertAmount("100", view.getModel().getValue("proyearbudgetamt"));
        assertEquals(Boolean.FALSE, view.isVisible("reportorg"));
        // Wang holds the leader role, so he is the leader and his telno 139 is the contact, though
        // Li was saved first.
        assertEquals("Wang", ((DynamicObject) view.getModel().getValue("proleader")).get("name"));
        assertEquals("139", view.getModel().getValue("leaderconttype"));
        // Stages come in serial order, design then build, although build's status was saved first.
        assertEquals(Arrays.asList("design", "build"), column(view, "stageentity", "prostage"));
        assertEquals(Boolean.FALSE, view.isVisible("busclosedate"));
        assertEquals(day("2026-01-10"), view.getModel().getValue("appdate"));
        JSONArray fields = JSONArray.parseArray(view.getPageCache().get("cache_dynamic_field_info"));
        // The expected order grade, span, memo follows neither the save order nor the seq values
        // 2, 3, 1.
        assertEquals(Arrays.asList("grade", "span", "memo"), Arrays.asList(fields.getJSONObject(0).get("fieldkey"),
                fields.getJSONObject(1).get("fieldkey"), fields.getJSONObject(2).get("fieldkey")));
        // The assistdata field carries its group under the key fieldkey plus _groupId, and
        // ismustinput is stored as the string "true".
        assertEquals("G1", fields.getJSONObject(0).get("grade_groupId"));
        assertEquals("true", fields.getJSONObject(1).get("ismustinput"));
        // The dynamic field form is embedded in professionalpanelap and receives the same JSON
        // that is in the page cache.
        FormShowParameter dynamic = lastShown(view);
        assertEquals("pmas_dynamicfield", dynamic.getFormId());
        assertEquals("professionalpanelap", dynamic.getOpenStyle().getTargetKey());
        assertEquals(view.getPageCache().get("cache_dynamic_field_info"), dynamic.getCustomParam("cache_dynamic_field_info"));
        assertEquals(Boolean.TRUE, view.isVisible("professionalpanelap"));
    }

    @Test
    public void cruxStripPaintsTenTasksAndPagesByOne() {
        SampleProject p = new SampleProject();
        // Twelve tasks with the two status codes whose colours are checked on slots 0 and 1.
        p.cruxTasks(12, "overdue", "ontimecomplete");
        IFormView view = p.open();
        // All twelve tasks are in the grid, but only ten label slots, indexes 0 to 9, are painted:
        // T1 to T10.
        assertEquals(12, view.getModel().getEntryEntity("cruxnodeentry").size());
        assertEquals("T1", label(view, "tasknamelabel0"));
        assertEquals("T10", label(view, "tasknamelabel9"));
        assertEquals("2026-07-11", label(view, "planendtimeap0"));
        // Slot 0 gets the overdue colour, and slot 1 the on-time-complete colour.
        assertEquals("#FF585A", view.getControlMetadata("colorap0").get("bc"));
        assertEquals("#83F348", view.getControlMetadata("colorap1").get("bc"));
        // At the start only the right arrow is shown, since there is nothing before T1.
        assertEquals(Boolean.TRUE, view.isVisible("rightarrowap"));
        assertEquals(Boolean.FALSE, view.isVisible("leftarrowap"));

        // Each next shifts the window by one: one step shows T2 to T11, with both arrows visible.
        view.invokeOperation("nextcruxnode");
        assertEquals("T2", label(view, "tasknamelabel0"));
        assertEquals(Boolean.TRUE, view.isVisible("leftarrowap"));
        assertEquals(Boolean.TRUE, view.isVisible("rightarrowap"));
        // A second step shows T3 to T12; T12 is the last task, so the right arrow hides.
        view.invokeOperation("nextcruxnode");
        assertEquals("T12", label(view, "tasknamelabel9"));
        assertEquals(Boolean.FALSE, view.isVisible("rightarrowap"));
        // One step back shows T2 to T11 again, and both arrows return.
        view.invokeOperation("precruxnode");
        assertEquals("T2", label(view, "tasknamelabel0"));
        assertEquals(Boolean.TRUE, view.isVisible("rightarrowap"));
        assertEquals(Boolean.TRUE, view.isVisible("leftarrowap"));
    }

    @Test
    public void teamTabShowsMembersAndTheirHistoryNewestFirst() {
        SampleProject p = new SampleProject();
        DynamicObject engineer = save("perm_role", "name", "engineer");
        // Li is saved first with seqno 2, so the expected Wang-then-Li order comes from seqno, not
        // save order.
        save("pmas_nowteam", "project", p.project, "seqno", 2, "member", p.li, "role", engineer, "telno", "138");
        save("pmas_nowteam", "project", p.project, "seqno", 1, "member", p.wang, "role", p.leaderRole, "telno", "139");
        DynamicObject zhao = save("bos_user", "name", "Zhao");
        // An audited team adjustment from February moves Zhao out.
        save(rows(entity("pmas_teamadjust", "project", p.project, "type", "ADJUST", "billstatus", "C", "auditdate", day("2026-02-01")),
                "chteamentry", new Object[]{"chmember", zhao, "chrole", engineer, "changetype", "out"}));
        // An audited add-member bill from March adds Li; the history should list it before the
        // February adjustment.
        save(rows(entity("pmas_addtmemberbill", "project", p.project, "billstatus", "C", "auditstatus", "C", "auditdate", day("2026-03-01")),
                "tmemberentry", new Object[]{"member", p.li, "role", engineer, "telno", "138"}));
        // Its billstatus is B, although the audit status is C, and it is expected to be left out
        // of the history.
        save(rows(entity("pmas_addtmemberbill", "project", p.project, "billstatus", "B", "auditstatus", "C", "auditdate", day("2026-04-01")),
                "tmemberentry", new Object[]{"member", p.wang, "role", engineer}));
        DynamicObject partner = save("bd_bizpartner", "name", "Acme");
        save("pmas_outnowteam", "project", p.project, "seqno", 1, "member", "Qian", "outpartner", partner, "telno", "137");
        IFormView view = p.open();
        view.getControl("teambuttonap").click();

        assertEquals(Arrays.asList("Wang", "Li"), column(view, "nowteamentry", "member"));
        assertEquals(Arrays.asList("leader", "engineer"), column(view, "nowteamentry", "role"));
        assertEquals(Arrays.asList("Li", "Zhao"), column(view, "chteamentry", "chmember"));
        // The add-member bill appears with the applyin change type, newest first, before Zhao's
        // out.
        assertEquals(Arrays.asList("applyin", "out"), column(view, "chteamentry", "chchangetype"));
        // Only row 0, the applyin row, is given a background colour.
        assertEquals(Collections.singletonMap(0, "#00FFFF"), grid(view, "chteamentry").getRowBackcolors());
        assertEquals(Collections.singletonList("Acme"), column(view, "outnowteamentry", "outpartner"));
        assertEquals(Collections.singletonList("137"), column(view, "outnowteamentry", "outtelno"));
    }

    @Test
    public void objectivesListTheCheckedOnesAndOpenTheSelectedOne() {
        SampleProject p = new SampleProject();
        // Only objectives with objstatus A and billstatus C are expected; the closed and draft
        // ones are left out, leaving two.
        save("pmas_projectobjective", "project", p.project, "objstatus", "A", "billstatus", "C", "objective", "Goal one");
        DynamicObject second = save("pmas_projectobjective", "project", p.project, "objstatus", "A", "billstatus", "C", "objective", "Goal two");
        save("pmas_projectobjective", "project", p.project, "objstatus", "B", "billstatus", "C", "objective", "Closed");
        save("pmas_projectobjective", "project", p.project, "objstatus", "A", "billstatus", "A", "objective", "Draft");
        IFormView view = p.open();
        view.getControl("objebuttonap").click();
        assertEquals(2, view.getModel().getEntryEntity("proobjectiveentry").size());
        // The header shows the first listed objective until another row is chosen.
        assertEquals("Goal one", view.getModel().getValue("objective"));

        // Selecting row 1 and then viewproobjective swaps the header to that objective.
        view.getModel().setEntryCurrentRowIndex("proobjectiveentry", 1);
        view.invokeOperation("viewproobjective");
        assertEquals("Goal two", view.getModel().getValue("objective"));
        // The bill number link on row 1 opens the second objective read-only.
        grid(view, "proobjectiveentry").hyperLinkClick("billnumber", 1);
        assertOpened(view, "pmas_projectobjective", second.getPkValue());
        assertEquals(OperationStatus.VIEW, lastShown(view).getStatus());
    }

    @Test
    public void schemesListTheCheckedOnesAndShowTheSelectedOne() {
        SampleProject p = new SampleProject();
        save("pmas_projectprogramme", "project", p.project, "progstatus", "A", "billstatus", "C", "programme", "Plan one");
        save("pmas_projectprogramme", "project", p.project, "progstatus", "A", "billstatus", "C", "programme", "Plan two");
        save("pmas_projectprogramme", "project", p.project, "progstatus", "B", "billstatus", "C", "programme", "Closed");
        IFormView view = p.open();
        view.getControl("progbuttonap").click();
        assertEquals(2, view.getModel().getEntryEntity("proschemeentry").size());
        assertEquals("Plan one", view.getModel().getValue("programme"));
        view.getModel().setEntryCurrentRowIndex("proschemeentry", 1);
        view.invokeOperation("viewscheme");
        assertEquals("Plan two", view.getModel().getValue("programme"));
        // schemelap visibility is expected never to be set, hence null, not false.
        assertNull(view.isVisible("schemelap"));
    }

    @Test
    public void fundTabListsTheValidSourcesNewestYearFirst() {
        SampleProject p = new SampleProject();
        // Valid sources from 2025 and 2026 are saved, plus an invalid 2027 one that must not
        // appear.
        save(rows(entity("pmas_projfundsource", "project", p.project, "isvalid", true, "year", day("2025-01-01")), "fundentry",
                new Object[]{"fundtype", "loan", "amount", new BigDecimal("10")}));
        save(rows(entity("pmas_projfundsource", "project", p.project, "isvalid", true, "year", day("2026-01-01")), "fundentry",
                new Object[]{"fundtype", "grant", "amount", new BigDecimal("20")}, new Object[]{"fundtype", "own", "amount", new BigDecimal("30")}));
        save(rows(entity("pmas_projfundsource", "project", p.project, "isvalid", false, "year", day("2027-01-01")), "fundentry",
                new Object[]{"fundtype", "old", "amount", new BigDecimal("40")}));
        IFormView view = p.open();
        view.getControl("fundbuttonap").click();
        // The 2026 lines come first in their own order, then the 2025 line, and the 2027 source is
        // missing because it is invalid.
        assertEquals(Arrays.asList("grant", "own", "loan"), column(view, "fundentry", "fundtype"));
        // Each row keeps its own source's year, so row 2 (loan) is from 2025.
        assertEquals(day("2025-01-01"), view.getModel().getValue("year", 2));
    }

    @Test
    public void contractTabAfterTheSupervisionTabSumsContractsAndDrawsCharts() {
        SampleProject p = new SampleProject();
        // The supervision tab is the opening tab here, so the contract tab is reached by a switch.
        p.supervision("C", new Object[]{"id", 11L, "workitem", "pour"});
        DynamicObject in = save("pmct_incontract", "billno", "SR-1", "project", p.project, "paydirection", "in", "billstatus", "C",
                "currency", p.currency, "totaloftaxamount", new BigDecimal("1000000"), "totalsettleoftaxamount", new BigDecimal("400000"),
                "totalrealoftaxamount", new BigDecimal("300000"), "totalapplyoftaxamount", new BigDecimal("350000"));
        DynamicObject out = save("pmct_outcontract", "billno", "ZC-1", "project", p.project, "paydirection", "out", "billstatus", "C",
                "currency", p.currency, "totaloftaxamount", new BigDecimal("600000"), "totalsettleoftaxamount", new BigDecimal("100000"),
                "totalrealoftaxamount", new BigDecimal("50000"));
        DynamicObject other = save("bd_project", "number", "PRO-2");
        // Only entries whose contpro is this project count; the 7 and 9 for the other project must
        // not be added.
        save(rows(entity("pmct_incomeapply", "billstatus", "C"), "entryentity", new Object[]{"contpro", p.project, "entryrecamount", new BigDecimal("250000")},
                new Object[]{"contpro", other, "entryrecamount", new BigDecimal("7")}));
        save(rows(entity("pmct_paymentapply", "billstatus", "C"), "entryentity", new Object[]{"contpro", p.project, "entrypaidamount", new BigDecimal("30000")},
                new Object[]{"contpro", other, "entrypaidamount", new BigDecimal("9")}));
        IFormView view = p.open();
        view.getControl("contractbuttonap").click();

        // 0.75 equals totalrealoftaxamount 300000 over totalsettleoftaxamount 400000 of the income
        // contract.
        assertEquals(0.75, (Double) view.getModel().getValue("inapplyradio", 0), 1e-9);
        // 1000000 income and 600000 outgoing show in units of ten thousand with the sign: ¥100 and
        // ¥60, profit ¥40, and a rate of 40 that is 40 over 100, in percent.
        assertEquals("¥100", view.getModel().getValue("totalincontamount"));
        assertEquals("¥60", view.getModel().getValue("totaloutcontamount"));
        assertEquals("¥40", view.getModel().getValue("profit"));
        assertAmount("40", view.getModel().getValue("profitrate"));
        // 250000 and 30000 are this project's registered receipt and payment, excluding the other
        // project's 7 and 9.
        assertAmount("250000", view.getModel().getValue("totalinregisteramt"));
        assertAmount("30000", view.getModel().getValue("totaloutregisteramt"));
        // Each pie pairs a part with the rest of its contract total: 400000 settled and 600000
        // left of 1000000, 350000 applied and 650000 left, and 30000 paid and 570000 left of
        // 600000.
        assertEquals(Arrays.asList("400000", "600000"), pieValues(view, "insettlepiechart"));
        assertEquals(Arrays.asList("350000", "650000"), pieValues(view, "inapplypiechart"));
        assertEquals(Arrays.asList("30000", "570000"), pieValues(view, "outregisterpiechart"));
        // Contract links open the contract kanban with the contract's primary key as a string
        // custom parameter.
        grid(view, "incomecontdetail").hyperLinkClick("incomecontract", 0);
        assertEquals("pmct_contractkanban", lastShown(view).getFormId());
        assertEquals(String.valueOf(in.getPkValue()), lastShown(view).getCustomParam("contractId"));
        grid(view, "outcomecontdetail").hyperLinkClick("outcomecontract", 0);
        assertEquals(String.valueOf(out.getPkValue()), lastShown(view).getCustomParam("contractId"));
    }

    @Test
    public void supervisionRowExpandsToItsAuditedFinishRecordsAndLinksToThem() {
        SampleProject p = new SampleProject();
        // Row 0 ("old") gets no finish records; row 1 ("pour") gets three, of which only one
        // qualifies.
        DynamicObject bill = p.supervision("C", new Object[]{"workitem", "old"}, new Object[]{"workitem", "pour"});
        Object pour = bill.getDynamicObjectCollection("superentryentity").get(1).getPkValue();
        // The finish record's sysbill points at the outgoing contract form, which is what its
        // bizbillno link opens.
        DynamicObject sysBill = entity("pmfs_sysbill", "sysbill", entity("bos_entityobject", "number", "pmct_outcontract"));
        DynamicObject finish = save("pmfs_supervisionfinish", "workitem", pour, "billstatus", "C", "identificationtype", "audited",
                "billno", "F-1", "sysbill", sysBill, "bizbillno", "ZC-9", "bizbillid", "777");
        // F-2 has identification type unaudit, and F-3 billstatus A; both must be left out.
        save("pmfs_supervisionfinish", "workitem", pour, "billstatus", "C", "identificationtype", "unaudit", "billno", "F-2");
        save("pmfs_supervisionfinish", "workitem", pour, "billstatus", "A", "identificationtype", "audited", "billno", "F-3");
        IFormView view = p.open();
        grid(view, "spventryentity").cellClick("viewspvbill", 0);
        // Expanding a row with no qualifying records leaves the record grid empty.
        assertTrue(view.getModel().getEntryEntity("recordentryentity").isEmpty());
        grid(view, "spventryentity").cellClick("viewspvbill", 1);
        // Only F-1 qualifies: billstatus C and identification type audited.
        assertEquals(Collections.singletonList("F-1"), column(view, "recordentryentity", "supervisionfinishno"));
        assertEquals(Boolean.TRUE, view.isVisible("recordentryentity"));
        grid(view, "recordentryentity").hyperLinkClick("supervisionfinishno", 0);
        assertOpened(view, "pmfs_supervisionfinish", finish.getPkValue());
        grid(view, "recordentryentity").hyperLinkClick("bizbillno", 0);
        // The bizbillno link opens the form named by sysbill, with bizbillid "777" as the primary
        // key.
        assertOpened(view, "pmct_outcontract", "777");
        // A second click on the same row collapses it and empties the grid again.
        grid(view, "spventryentity").cellClick("viewspvbill", 1);
        assertTrue(view.getModel().getEntryEntity("recordentryentity").isEmpty());
    }

    @Test
    public void budgetTabListsBudgetsAndEmbedsTheExecutionList() {
        SampleProject p = new SampleProject();
        // A tree of two roots (pid 0) and one child under root 1.
        DynamicObject inBudget = save(rows(entity("pmas_inbudget", "project", p.project, "sourcetype", "in", "billstatus", "C", "isvalid", true,
                "billno", "IB-1", "currency", p.currency), "treeentryentity",
                new Object[]{"id", 1L, "pid", 0L, "budgetitemname", "root", "budgetamount", new BigDecimal("1000")},
                new Object[]{"id", 2L, "pid", 1L, "budgetitemname", "child", "budgetamount", new BigDecimal("600")},
                new Object[]{"id", 3L, "pid", 0L, "budgetitemname", "other", "budgetamount", new BigDecimal("500.5")}));
        save("pmas_totalbudget", "project", p.project, "sourcetype", "total", "billno", "TB-1", "auditdate", day("2026-01-01"));
        DynamicObject newest = save("pmas_totalbudget", "project", p.project, "sourcetype", "total", "billno", "TB-2", "auditdate", day("2026-03-01"));
        DynamicObject year = save("pmas_outbudget", "project", p.project, "sourcetype", "out", "billno", "YB-1", "auditdate", day("2026-02-01"));
        IFormView view = p.open();
        view.getControl("probudgetbuttonap").click();

        assertEquals(Collections.singletonList("IB-1"), column(view, "inbudgetlistentry", "inbudgetbillno"));
        assertEquals(Arrays.asList("root", "child", "other"), column(view, "inbudgetentry", "budgetitemname"));
        // The bottom total sums only the roots, 1000 + 500.5 = 1500.5, which is not 2100.5 with
        // the child; it is formatted with ¥ and two decimals.
        assertEquals("¥1,500.50", grid(view, "inbudgetentry").getFloatButtomData().get("instageamount"));
        // Total budgets are listed newest audit date first: TB-2 before TB-1.
        assertEquals(Arrays.asList("TB-2", "TB-1"), column(view, "totalbudgetlistentry", "totalbudgetbillno"));
        assertEquals(Boolean.FALSE, view.isVisible("performbillentry"));
        // The budget execution list is embedded in budgetperformpanelap, read-only, filtered by
        // project and outgoing direction.
        ListShowParameter perform = (ListShowParameter) lastShown(view);
        assertEquals("pmas_projectbudgetperform", perform.getBillFormId());
        assertEquals("budgetperformpanelap", perform.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.VIEW, perform.getStatus());
        assertEquals(p.project.getPkValue(), perform.getCustomParam("projectId"));
        assertEquals("out", perform.getCustomParam("paydirection"));
        // The filter panel of the embedded list view is hidden.
        assertEquals(Boolean.FALSE, view.getView(perform.getPageId()).isVisible("filterpanel"));
        grid(view, "inbudgetlistentry").hyperLinkClick("inbudgetbillno", 0);
        assertOpened(view, "pmas_inbudget", inBudget.getPkValue());
        grid(view, "totalbudgetlistentry").hyperLinkClick("totalbudgetbillno", 0);
        assertOpened(view, "pmas_totalbudget", newest.getPkValue());
        grid(view, "yearbudgetlistentry").hyperLinkClick("yearbudgetbillno", 0);
        assertOpened(view, "pmas_outbudget", year.getPkValue());
    }

    @Test
    public void budgetRowExpandsToItsQualifyingPerformEntries() {
        SampleProject p = new SampleProject();
        DynamicObject contractType = save("bos_entityobject", "number", "pmct_outcontract");
        // Perform bill 901 holds three lines of different bill types; only the contract and the
        // payment application lines are expected.
        save(rows(entity("pmas_projectbudgetperform", "id", 901L, "currency", p.currency), "performentry",
                new Object[]{"id", 31L, "performtype", true, "billtype", contractType, "billno", "ZC-1", "billid", 555L},
                new Object[]{"id", 32L, "billtype", save("bos_entityobject", "number", "pmct_applymentpay"), "billno", "AP-1"},
                new Object[]{"id", 33L, "billtype", save("bos_entityobject", "number", "pmct_other"), "billno", "OT-1"}));
        IFormView view = p.open();
        // Two outbudgetentry rows are created and given ids 900 and 901, so clicking row 1 looks
        // up perform bill 901.
        view.getModel().batchCreateNewEntryRow("outbudgetentry", 2);
        view.getModel().getEntryRowEntity("outbudgetentry", 0).set("id", 900L);
        view.getModel().getEntryRowEntity("outbudgetentry", 1).set("id", 901L);
        grid(view, "outbudgetentry").cellClick("checkbill", 1);
        assertEquals(Arrays.asList("ZC-1", "AP-1"), column(view, "performbillentry", "billno"));
        // The bill currency of each listed line comes from the perform bill's currency.
        assertEquals(p.currency.getPkValue(), ((DynamicObject) view.getModel().getValue("billcurrency", 0)).getPkValue());
        grid(view, "performbillentry").hyperLinkClick("billno", 0);
        // The line's billno link opens the form named by its bill type, with billid 555.
        assertOpened(view, "pmct_outcontract", 555L);
        // A second click on the same row empties the grid again.
        grid(view, "outbudgetentry").cellClick("checkbill", 1);
        assertTrue(view.getModel().getEntryEntity("performbillentry").isEmpty());
    }

    @Test
    public void documentsTabCopiesTheFilesAndFiltersTheTaskList() throws Exception {
        SampleProject p = new SampleProject();
        DynamicObject attachType = save("bd_attachtype", "name", "feasibility");
        DynamicObject fileType = save("bd_filetype", "name", "drawing");
        // Registers the attachment and file types with the kind settings, and the necessary flags
        // below are expected to be 1.
        p.kindSetting(attachType, fileType);
        DynamicObject planRow = entity("attachtypeentry", "id", 41L, "attachtype", attachType);
        rows(planRow, "upfile", new Object[]{"fbasedataid", save("bd_attachment", "name", "plan.pdf")});
        // The approval gets a plan row with one uploaded file of the registered attachment type.
        p.approval.getDynamicObjectCollection("attachtypeentry").add(planRow);
        save(p.approval);
        // An audited process document with one attachment, which should be copied onto the kanban
        // row.
        DynamicObject doc = save("pmfs_projectprocessdoc", "project", p.project, "billstatus", "C", "billno", "PD-1", "attachtype", fileType);
        AttachmentServiceHelper.upload("pmfs_projectprocessdoc", doc.getPkValue(), "attachmentpanel", "drawing.pdf", new byte[]{1, 2});
        // Two audited adjustments; only the newer, AJ-2, and its a2.pdf are expected.
        DynamicObject older = save("pmas_pro_approvaladjust", "pro", p.project, "billstatus", "C", "billno", "AJ-1", "auditdate", day("2026-02-01"));
        DynamicObject newer = save("pmas_pro_approvaladjust", "pro", p.project, "billstatus", "C", "billno", "AJ-2", "auditdate", day("2026-03-01"));
        AttachmentServiceHelper.upload("pmas_pro_approvaladjust", older.getPkValue(), "attachmentpanel", "a1.pdf", new byte[]{1});
        AttachmentServiceHelper.upload("pmas_pro_approvaladjust", newer.getPkValue(), "attachmentpanel", "a2.pdf", new byte[]{2});
        // The audit bill refers to the project through the approval's primary key as a string.
        DynamicObject audit = save("pmas_proj_audit", "project", String.valueOf(p.approval.getPkValue()), "billstatus", "C", "billno", "AU-1");
        AttachmentServiceHelper.upload("pmas_proj_audit", audit.getPkValue(), "attachmentpanel", "audit.pdf", new byte[]{3});
        DynamicObject proAudit = save("pmas_pro_app_audit", "proapp", p.approval, "billstatus", "C", "billno", "PA-1");
        AttachmentServiceHelper.upload("pmas_pro_app_audit", proAudit.getPkValue(), "attachmentpanel", "filing.pdf", new byte[]{4});
        // second is created before first, but the list is expected in sort order 1 then 2.
        DynamicObject second = p.listedTask("second", 2, null);
        DynamicObject first = p.listedTask("first", 1, null);
        // A task not made by listedTask, expected to be left out of the list.
        save(rows(entity("pmpt_task", "project", p.project, "islatest", "1", "status", "C", "name", "untyped"), "taskresultdocentry", new Object[]{"force", true}));
        DynamicObject optional = p.listedTask("optional", 3, null);
        // The only result row is set to optional, and this task too must be left out.
        optional.getDynamicObjectCollection("taskresultdocentry").get(0).set("force", false);
        save(optional);
        IFormView view = p.open();
        view.getControl("profilebuttonap").click();

        assertEquals(Collections.singletonList(1), column(view, "approdataentry", "appnecessary"));
        assertEquals(Collections.singletonList(1), column(view, "processfileentry", "processnecessary"));
        // The copied attachment keeps its original file name, drawing.pdf.
        assertEquals("drawing.pdf", view.getModel().getEntryRowEntity("processfileentry", 0).getDynamicObjectCollection("processattachfile").get(0).getDynamicObject("fbasedataid").get("name"));
        assertEquals(Collections.singletonList("AJ-2"), column(view, "approvalfileentry", "approvalbillno"));
        assertEquals("a2.pdf", view.getModel().getEntryRowEntity("approvalfileentry", 0).getDynamicObjectCollection("apppattachfile").get(0).getDynamicObject("fbasedataid").get("name"));
        assertEquals(Collections.singletonList("AU-1"), column(view, "auditfileentry", "auditbillno"));
        assertEquals(Collections.singletonList("PA-1"), column(view, "proauditfileentry", "proauditbillno"));
        assertEquals(1, view.getModel().getEntryRowEntity("proauditfileentry", 0).getDynamicObjectCollection("proauditattachfile").size());
        // No tips means no attachment transfer failed.
        assertTrue(view.getTips().isEmpty());
        List<Object> listed = new ArrayList<>();
        ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> listed.add(row.getPrimaryKeyValue()));
        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), listed);
        grid(view, "processfileentry").hyperLinkClick("processbillno", 0);
        assertOpened(view, "pmfs_projectprocessdoc", doc.getPkValue());
        grid(view, "approvalfileentry").hyperLinkClick("approvalbillno", 0);
        assertOpened(view, "pmas_pro_approvaladjust", newer.getPkValue());
        grid(view, "auditfileentry").hyperLinkClick("auditbillno", 0);
        assertOpened(view, "pmas_proj_audit", audit.getPkValue());
        grid(view, "proauditfileentry").hyperLinkClick("proauditbillno", 0);
        assertOpened(view, "pmas_pro_app_audit", proAudit.getPkValue());
    }

    @Test
    public void taskListLinksOpenTheTaskAndDownloadItsResults() {
        SampleProject p = new SampleProject();
        // Empty kind settings; only the task list is used.
        p.kindSetting(null, null);
        DynamicObject task = p.listedTask("survey", 1, null);
        SampleProject.report(task, 61L, "docs/survey.pdf");
        IFormView view = p.open();
        view.getControl("profilebuttonap").click();
        BillList list = (BillList) view.getControl("billlistap");
        list.hyperLinkClick("name", 0);
        assertEquals("pmpt_reporttaskview", lastShown(view).getFormId());
        assertEquals(String.valueOf(task.getPkValue()), ((BillShowParameter) lastShown(view)).getPkId());
        list.hyperLinkClick("resultname", 0);
        assertEquals(Collections.singletonList("http://localhost:8080/attachment/docs/survey.pdf"), view.getDownloads());
        // Row 5 does not exist, and the click yields the tip that the task was deleted, not an
        // exception.
        list.hyperLinkClick("name", 5);
        assertEquals(Collections.singletonList("任务已经被删除，请重新查询数据后再操作。"), view.getTips());
    }

    @Test
    public void incomeRecognitionListsCheckedAndSubmittedBillsNewestFirst() {
        SampleProject p = new SampleProject();
        // Statuses C and B are listed, A is left out, and the newest createtime comes first, so
        // R-2 is before R-1.
        save("pmco_inrevrecognbill", "pro", p.project, "billstatus", "C", "billno", "R-1", "createtime", day("2026-01-01"));
        DynamicObject newest = save("pmco_inrevrecognbill", "pro", p.project, "billstatus", "B", "billno", "R-2", "createtime", day("2026-02-01"));
        save("pmco_inrevrecognbill", "pro", p.project, "billstatus", "A", "billno", "R-3", "createtime", day("2026-03-01"));
        IFormView view = p.open();
        view.getControl("inrevrecognbuttonap").click();
        assertEquals(Arrays.asList("R-2", "R-1"), column(view, "regrebillentryentity", "regrebillbillno"));
        grid(view, "regrebillentryentity").hyperLinkClick("regrebillbillno", 0);
        assertOpened(view, "pmco_inrevrecognbill", newest.getPkValue());
    }

    @Test
    public void changeRecordsListTheBillsAndOpenTheOriginalApproval() {
        SampleProject p = new SampleProject();
        // Amount modifications are listed even at billstatus A.
        DynamicObject amt = save("pmas_approval_amtmodify", "project", p.project, "billstatus", "A", "billno", "AM-1", "createtime", day("2026-02-01"));
        save("pmas_pro_approvaladjust", "pro", p.project, "billstatus", "C", "billno", "AJ-1", "createtime", day("2026-02-01"));
        DynamicObject adjust = save("pmas_pro_approvaladjust", "pro", p.project, "billstatus", "A", "billno", "AJ-2", "createtime", day("2026-03-01"));
        IFormView view = p.open();
        view.getControl("modifybuttonap").click();
        assertEquals(Collections.singletonList("AM-1"), column(view, "amtmodifyentryentity", "amtmodifybillno"));
        // Adjustments at billstatus A and C are both listed, newest createtime first.
        assertEquals(Arrays.asList("AJ-2", "AJ-1"), column(view, "infoadjustentryentity", "infoadjustbillno"));
        assertEquals(Collections.singletonList("LX-1"), column(view, "originapprovalentryentity", "originalbillno"));
        grid(view, "amtmodifyentryentity").hyperLinkClick("amtmodifybillno", 0);
        assertOpened(view, "pmas_approval_amtmodify", amt.getPkValue());
        grid(view, "infoadjustentryentity").hyperLinkClick("infoadjustbillno", 0);
        assertOpened(view, "pmas_pro_approvaladjust", adjust.getPkValue());
        grid(view, "originapprovalentryentity").hyperLinkClick("originalbillno", 0);
        assertOpened(view, "pmas_pro_approval", p.approval.getPkValue());
        // The original approval is opened with openSource set to viewOriginal.
        assertEquals("viewOriginal", lastShown(view).getCustomParam("openSource"));
    }

    @Test
    public void labelsOpenThePlanMonitorAndTheDocumentLibrary() {
        SampleProject p = new SampleProject();
        IFormView view = p.open();
        // The label opens the plan monitor list with the org and project keys as strings, in a new
        // main tab.
        view.getControl("tasknamelabel3").click();
        ListShowParameter monitor = (ListShowParameter) lastShown(view);
        assertEquals("pmpt_proplanmonitor", monitor.getBillFormId());
        assertEquals("pmpt_proplanmonitortpl", monitor.getFormId());
        assertEquals(String.valueOf(p.org.getPkValue()), monitor.getCustomParam("orgId"));
        assertEquals(String.valueOf(p.project.getPkValue()), monitor.getCustomParam("proId"));
        assertEquals(ShowType.MainNewTabPage, monitor.getOpenStyle().getShowType());
        // The projectdoc control opens the project's document item list.
        view.getControl("projectdoc").click();
        ListShowParameter docs = (ListShowParameter) lastShown(view);
        assertEquals("pmdc_docitem", docs.getBillFormId());
        assertEquals(String.valueOf(p.project.getPkValue()), docs.getCustomParam("proId"));
    }

    @Test
    public void refreshReloadsTheLastTabFromAFreshApproval() {
        SampleProject p = new SampleProject();
        IFormView view = p.open();
        view.getControl("teambuttonap").click();
        // The team grid is empty because no member was saved before opening.
        assertTrue(view.getModel().getEntryEntity("nowteamentry").isEmpty());
        save("pmas_nowteam", "project", p.project, "seqno", 1, "member", p.li, "role", p.leaderRole);
        // refresh reloads the active tab from a fresh read, picks up Li, and keeps the team tab
        // active.
        view.invokeOperation("refresh");
        assertEquals(Collections.singletonList("Li"), column(view, "nowteamentry", "member"));
        assertEquals("teambuttonap", view.getPageCache().get("buttonkey"));
    }

    /** A subclass, the caller of the helpers kept for subclasses. */
    static class BudgetKanban extends ProjectKanBanUI {
        List<DynamicObject> outBudgetRows(DynamicObject[] budgets) {
            // Expands the given budgets with their ancestors, then builds one outbudgetentry-typed
            // row per budget, passing the set of ids that are parents.
            DynamicObject[] all = findAllBudgets(budgets, null);
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject budget : all) {
                rows.add(buildBudgetEntry(budget, getModel().getEntryEntity("outbudgetentry").getDynamicObjectType(), getAllParents(all)));
            }
            return rows;
        }

        String riskStyle(String riskColor) {
            // Creates one crux row so that index 0 exists, and returns the background colour of
            // the first style the helper adds.
            getModel().createNewEntryRow("cruxnodeentry");
            List<CellStyle> styles = new ArrayList<>();
            setCruxTaskDetail(entity("pmpt_task", "name", "T", "riskcolor", riskColor), 0, styles);
            return styles.get(0).getBackColor();
        }
    }

    @Test
    public void helpersBuildBudgetRowsStyleRisksAndReadTheCachedFields() {
        SampleProject p = new SampleProject();
        // A chain leaf, mid, root via parent keys; mid has a zero budget.
        DynamicObject root = save("pmas_projectbudgetperform", "name", "root", "budgetamount", new BigDecimal("1000"), "occupyamt", new BigDecimal("300"));
        DynamicObject mid = save("pmas_projectbudgetperform", "name", "mid", "parent", root.getPkValue(), "budgetamount", new BigDecimal("0"));
        DynamicObject leaf = save("pmas_projectbudgetperform", "name", "leaf", "parent", mid.getPkValue(), "budgetamount", new BigDecimal("400"), "occupyamt", new BigDecimal("100"));
        BudgetKanban plugin = new BudgetKanban();
        p.open(plugin);
        List<DynamicObject> rows = plugin.outBudgetRows(new DynamicObject[]{leaf});
        // Starting from the leaf, the ancestors are added in order: leaf, mid, root.
        assertEquals(Arrays.asList("leaf", "mid", "root"), Arrays.asList(rows.get(0).get("name"), rows.get(1).get("name"), rows.get(2).get("name")));
        // Only ids that other budgets point to as parent are returned: root and mid, not the leaf.
        assertEquals(new HashSet<>(Arrays.asList(root.getPkValue(), mid.getPkValue())), plugin.getAllParents(new DynamicObject[]{leaf, mid, root}));
        // remainamt is 400 - 100 = 300, and remainrate 300 / 400 = 0.75.
        assertAmount("300", rows.get(0).get("remainamt"));
        assertAmount("0.75", rows.get(0).get("remainrate"));
        // mid's budget is 0, and its rate is left null.
        assertNull(rows.get(1).get("remainrate"));
        assertEquals(mid.getPkValue(), rows.get(0).get("pid"));
        // Risk colour "02" gives #FD6C6A, "01" gives "yellow", and "03" gives no colour.
        assertEquals("#FD6C6A", plugin.riskStyle("02"));
        assertEquals("yellow", plugin.riskStyle("01"));
        assertNull(plugin.riskStyle("03"));
        // Its parent 999 is not stored, so only the orphan itself is returned.
        DynamicObject orphan = save("pmas_projectbudgetperform", "name", "orphan", "parent", 999L);
        assertEquals(1, plugin.findAllBudgets(new DynamicObject[]{orphan}, null).length);

        // With no custom parameter, the fields come from the page cache.
        plugin.getPageCache().put("cache_dynamic_field_info", "[{\"fieldkey\":\"cached\"}]");
        assertEquals("cached", plugin.getAllFieldFromCache().get(0).get("fieldkey"));
        // A custom parameter takes precedence over the page cache and is written back into it.
        plugin.getView().getFormShowParameter().setCustomParam("cache_dynamic_field_info", "[{\"fieldkey\":\"span\"}]");
        assertEquals("span", plugin.getAllFieldFromCache().get(0).get("fieldkey"));
        assertEquals("[{\"fieldkey\":\"span\"}]", plugin.getPageCache().get("cache_dynamic_field_info"));
    }
}
