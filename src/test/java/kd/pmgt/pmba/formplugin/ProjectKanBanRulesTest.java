/*
 * Drives the project kanban form, ProjectKanBanUI, through SampleProject fixtures to pin down its
 * narrower rules. Each test saves bills with chosen statuses, dates and amounts, opens the view,
 * clicks a tab or grid cell, then reads back model values, visibility, cached keys, tips and
 * downloads. Grid columns, row colours, pie values and amount comparisons come from helpers shared
 * with ProjectKanBanJobsTest. Every test builds its own SampleProject, so no data carries from one
 * test to the next.
 */
package kd.pmgt.pmba.formplugin;

import static kd.pmgt.pmba.formplugin.ProjectKanBanJobsTest.assertAmount;
import static kd.pmgt.pmba.formplugin.ProjectKanBanJobsTest.column;
import static kd.pmgt.pmba.formplugin.ProjectKanBanJobsTest.grid;
import static kd.pmgt.pmba.formplugin.ProjectKanBanJobsTest.pieValues;
import static kd.pmgt.pmba.formplugin.SampleProject.day;
import static kd.pmgt.pmba.formplugin.SampleProject.entity;
import static kd.pmgt.pmba.formplugin.SampleProject.rows;
import static kd.pmgt.pmba.formplugin.SampleProject.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.AttachmentServiceHelper;
import org.junit.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class ProjectKanBanRulesTest {

    /**
     * Three projects open on the base tab: a plain one, one whose audited supervision bill has
     * only rows marked hidden or deleted, and one whose supervision bill with a visible row is in
     * status B rather than C.
     */
    @Test
    public void theBaseTabIsTheDefaultUnlessAnAuditedSupervisionBillHasAVisibleRow() {
        assertEquals("basebuttonap", new SampleProject().open().getPageCache().get("buttonkey"));
        // Both rows are flagged (one hidden, one deleted), so the audited bill still leaves the
        // default tab in place.
        SampleProject hiddenOnly = new SampleProject();
        hiddenOnly.supervision("C", new Object[]{"id", 1L, "hiddendata", true}, new Object[]{"id", 2L, "deleted", true});
        assertEquals("basebuttonap", hiddenOnly.open().getPageCache().get("buttonkey"));
        SampleProject unaudited = new SampleProject();
        unaudited.supervision("B", new Object[]{"id", 1L});
        assertEquals("basebuttonap", unaudited.open().getPageCache().get("buttonkey"));
    }

    /**
     * A view opened without a project leaves the tab key uncached, the base panel's visibility
     * untouched and the profile panel's styles at their metadata value. A project whose approval
     * has no org opens no form when a task name is clicked.
     */
    @Test
    public void harmlessMistakesDoNothing() {
        SampleProject p = new SampleProject();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmba_projectkanban");
        // The parameter carries only the form id, so the plugin has no project to load.
        IFormView bare = IFormView.open(parameter, new ProjectKanBanUI());
        assertNull(bare.getPageCache().get("buttonkey"));
        assertNull(bare.isVisible("baseflexpanelap"));
        assertEquals(ProjectKanBanJobsTest.CSTYLES, bare.getControlMetadata("profileflexpanelap").get("cstyles"));

        // The null org must be saved before opening, since the view reads the approval from
        // storage.
        p.approval.set("org", null);
        save(p.approval);
        IFormView view = p.open();
        view.getControl("tasknamelabel0").click();
        assertTrue(view.getShownForms().isEmpty());
    }

    /**
     * The header takes address, plan dates and amounts from the approval. The year budget comes
     * from the audited amount change whose year is the current year, not the one audited last.
     */
    @Test
    public void baseHeaderFallsBackToTheApprovalAndTheYearsAmountChange() {
        SampleProject p = new SampleProject();
        p.approval.set("isreport", true);
        save(p.approval);
        // This change's year is the current date, so it matches whenever the test runs; its audit
        // date is earlier than the next bill's.
        save("pmas_approval_amtmodify", "project", p.project, "billstatus", "C", "year", new Date(), "auditdate", day("2026-01-01"), "afterproyearamt", new BigDecimal("1500"));
        // Audited later but for year 2001, so its 9 must not win; the expected 1500 shows the year
        // filter applies before the newest-audit rule.
        save("pmas_approval_amtmodify", "project", p.project, "billstatus", "C", "year", day("2001-01-01"), "auditdate", day("2026-06-01"), "afterproyearamt", new BigDecimal("9"));
        // An invalid fund source is present but must not fill the professional panel, which stays
        // hidden below.
        save("pmas_projfundsource", "project", p.project, "isvalid", false);
        IFormView view = p.open();
        assertEquals(day("2026-02-01"), view.getModel().getValue("planbegindate"));
        assertEquals("River road", view.getModel().getValue("proaddress"));
        assertAmount("3000", view.getModel().getValue("projcetbugamt"));
        assertAmount("1500", view.getModel().getValue("proyearbudgetamt"));
        assertEquals(Boolean.TRUE, view.isVisible("reportorg"));
        assertEquals(Boolean.FALSE, view.isVisible("professionalpanelap"));
        assertNull(view.getModel().getValue("proleader"));

        // With no amount change at all the year budget stays at the fixture's 1200.
        SampleProject noChange = new SampleProject();
        assertAmount("1200", noChange.open().getModel().getValue("proyearbudgetamt"));
    }

    /**
     * Status 08 shows the business close date and hides the financial one; status 09 does the
     * reverse. Each date is the audit date of the matching exec-status bill.
     */
    @Test
    public void closeDatesFollowTheProjectStatus() {
        SampleProject business = new SampleProject("08");
        save("pmsc_projectexecstatus", "project", business.project, "newstatus", 1008L, "auditdate", day("2026-05-01"));
        // The second 1008 bill is audited later, and its date 2026-06-01 is the one expected, so
        // the newest audit wins.
        save("pmsc_projectexecstatus", "project", business.project, "newstatus", 1008L, "auditdate", day("2026-06-01"));
        IFormView view = business.open();
        assertEquals(day("2026-06-01"), view.getModel().getValue("busclosedate"));
        assertEquals(Boolean.TRUE, view.isVisible("busclosedate"));
        assertEquals(Boolean.FALSE, view.isVisible("finclosedate"));

        SampleProject financial = new SampleProject("09");
        save("pmsc_projectexecstatus", "project", financial.project, "newstatus", 1009L, "auditdate", day("2026-07-01"));
        view = financial.open();
        assertEquals(day("2026-07-01"), view.getModel().getValue("finclosedate"));
        assertEquals(Boolean.TRUE, view.isVisible("finclosedate"));
        assertEquals(Boolean.FALSE, view.isVisible("busclosedate"));

        // An 08 project with no exec-status bill has no date to show, so the business field stays
        // hidden too.
        assertEquals(Boolean.FALSE, new SampleProject("08").open().isVisible("busclosedate"));
    }

    /**
     * Only T1 to T3 reach the strip. Every other task saved here breaks one rule, so each filter
     * is tested on its own.
     */
    @Test
    public void cruxStripShowsOnlyLatestCheckedTopLevelTasksAndHidesUnusedSlots() {
        SampleProject p = new SampleProject();
        p.cruxTasks(3, "progressing");
        // A task of the department breakdown plan type is excluded even though it is latest,
        // audited and crux.
        DynamicObject deptPlan = save("pmpt_plantype", "plantype", "deptfenjieplan");
        save("pmpt_task", "project", p.project, "islatest", "1", "status", "C", "tasktype", SampleProject.CRUX, "belongplantype", deptPlan, "name", "dept");
        // The next three are, in turn, not latest ("0"), not audited (status B), and a child
        // linked by relationtask.
        save("pmpt_task", "project", p.project, "islatest", "0", "status", "C", "tasktype", SampleProject.CRUX, "name", "old");
        save("pmpt_task", "project", p.project, "islatest", "1", "status", "B", "tasktype", SampleProject.CRUX, "name", "draft");
        save("pmpt_task", "project", p.project, "islatest", "1", "status", "C", "tasktype", SampleProject.CRUX, "relationtask", 5L, "name", "sub");
        // Task type 1L is not the crux type, so this audited latest task is left out too.
        save("pmpt_task", "project", p.project, "islatest", "1", "status", "C", "tasktype", 1L, "name", "plain");
        IFormView view = p.open();
        assertEquals(Arrays.asList("T1", "T2", "T3"), column(view, "cruxnodeentry", "cruxtaskname"));
        // The third slot, index 2, carries the colour for the fixture's "progressing" state and
        // stays visible, while slot 3 has no task and is hidden.
        assertEquals("#00BBFF", view.getControlMetadata("colorap2").get("bc"));
        assertEquals(Boolean.TRUE, view.isVisible("cruxtasknodeap2"));
        assertEquals(Boolean.FALSE, view.isVisible("cruxtasknodeap3"));
        // Three tasks fit without scrolling, so both arrows stay hidden and no begin index is
        // cached.
        assertEquals(Boolean.FALSE, view.isVisible("rightarrowap"));
        assertEquals(Boolean.FALSE, view.isVisible("leftarrowap"));
        assertNull(view.getPageCache().get("beginIndex"));
    }

    /**
     * Lists members from audited ADJUST bills and colours only row 0. For outer members, rows are
     * newest audit first, and only the top row of a member still in the outer team is coloured.
     */
    @Test
    public void teamHistoryColoursCurrentMembersAndOnlyAnOuterMembersLatestRow() {
        SampleProject p = new SampleProject();
        save("pmas_nowteam", "project", p.project, "seqno", 1, "member", p.wang, "role", p.leaderRole);
        // Wang is in the current team and Li is not, so only Wang's row 0 gets the colour.
        save(rows(entity("pmas_teamadjust", "project", p.project, "type", "ADJUST", "billstatus", "C", "auditdate", day("2026-02-01")),
                "chteamentry", new Object[]{"chmember", p.wang}, new Object[]{"chmember", p.li}));
        // The OTHER type keeps this bill out; otherwise Li would be listed twice.
        save(rows(entity("pmas_teamadjust", "project", p.project, "type", "OTHER", "billstatus", "C", "auditdate", day("2026-03-01")),
                "chteamentry", new Object[]{"chmember", p.li}));
        save("pmas_outnowteam", "project", p.project, "seqno", 1, "member", "Qian");
        // Qian's older row is dated 2026-01-01 and the newer one 2026-04-01, so "old" must land
        // below "new" and stay uncoloured.
        save(rows(entity("pmas_teamadjust", "project", p.project, "type", "ADJUST", "billstatus", "C", "auditdate", day("2026-01-01")),
                "chteamouterentry", new Object[]{"outchmember", "Qian", "outchtelno", "old"}));
        save(rows(entity("pmas_teamadjust", "project", p.project, "type", "ADJUST", "billstatus", "C", "auditdate", day("2026-04-01")),
                "chteamouterentry", new Object[]{"outchmember", "Qian", "outchtelno", "new"}, new Object[]{"outchmember", "Sun", "outchtelno", "gone"}));
        DynamicObject agent = save("pmas_outrole", "name", "agent");
        // An added-member bill also feeds the outer list and is the only source of a role, hence
        // "agent" on its last row and null roles above.
        save(rows(entity("pmas_addtmemberbill", "project", p.project, "billstatus", "C", "auditstatus", "C", "auditdate", day("2025-12-01")),
                "outtmemberentry", new Object[]{"outmember", "Zhou", "outrole", agent, "outtelno", "added"}));
        IFormView view = p.open();
        view.getControl("teambuttonap").click();
        assertEquals(Arrays.asList("Wang", "Li"), column(view, "chteamentry", "chmember"));
        assertEquals(Collections.singletonMap(0, "#00FFFF"), grid(view, "chteamentry").getRowBackcolors());
        // Order traced: 2026-04-01 gives "new" (Qian) and "gone" (Sun), 2026-01-01 gives "old",
        // 2025-12-01 gives "added".
        assertEquals(Arrays.asList("new", "gone", "old", "added"), column(view, "outchteamentry", "outchtelno"));
        assertEquals(Arrays.asList(null, null, null, "agent"), column(view, "outchteamentry", "outchroleobj"));
        assertEquals(Collections.singletonMap(0, "#00FFFF"), grid(view, "outchteamentry").getRowBackcolors());
    }

    /**
     * Shows how multipart contracts are summed from income apply, register and settle bills, and
     * how payment apply totals fill outgoing rows.
     */
    @Test
    public void multipartContractsAreSummedFromTheirBillsAndApplyTotalsUpdateExistingRows() {
        SampleProject p = new SampleProject();
        DynamicObject other = save("bd_project", "number", "PRO-2");
        DynamicObject multi = save("pmct_incontract", "project", p.project, "paydirection", "in", "billstatus", "C", "multipartsettlement", true,
                "totaloftaxamount", new BigDecimal("200"), "totalinvoiceoftaxamount", new BigDecimal("5"));
        // The 99 row belongs to another project and is skipped, so the applied total is 10 + 15 =
        // 25.
        save(rows(entity("pmct_incomeapply", "billstatus", "C"), "entryentity",
                new Object[]{"contpro", p.project, "entrycontract", multi, "applyoftaxamount", new BigDecimal("10")},
                new Object[]{"contpro", p.project, "entrycontract", multi, "applyoftaxamount", new BigDecimal("15")},
                new Object[]{"contpro", other, "entrycontract", multi, "applyoftaxamount", new BigDecimal("99")}));
        save(rows(entity("pmct_incomeregister", "billstatus", "C"), "entryentity",
                new Object[]{"contpro", p.project, "entrycontract", multi, "receiptoftaxamount", new BigDecimal("45")}));
        // Two settlements give 40 + 20 = 60; surplus is then 200 − 60 = 140.
        save("pmct_incontract_settle", "contract", multi, "project", p.project, "billstatus", "C", "paydirection", "in", "settleoftaxamount", new BigDecimal("40"));
        save("pmct_incontract_settle", "contract", multi, "project", p.project, "billstatus", "C", "paydirection", "in", "settleoftaxamount", new BigDecimal("20"));
        DynamicObject single = save("pmct_outcontract", "project", p.project, "paydirection", "out", "billstatus", "C", "totaloftaxamount", new BigDecimal("1000"));
        save(rows(entity("pmct_paymentapply", "billstatus", "C"), "entryentity",
                new Object[]{"contpro", p.project, "entrycontract", single, "thispayableamount", new BigDecimal("300")}));
        save("pmct_applymentpay", "project", p.project, "billstatus", "C", "contract", single, "curpaytotal", new BigDecimal("200"));
        IFormView view = p.open();
        view.getControl("contractbuttonap").click();

        // Many bills point at one contract, yet only a single detail row appears.
        assertEquals(1, view.getModel().getEntryEntity("incomecontdetail").size());
        assertAmount("25", view.getModel().getValue("intotalapplyoftaxamount", 0));
        assertAmount("45", view.getModel().getValue("intotalapplyamount", 0));
        assertAmount("60", view.getModel().getValue("intotalsettleamount", 0));
        assertAmount("140", view.getModel().getValue("insurplusamount", 0));
        // Expected values fit settled minus received (60 − 45 = 15) and received over settled (45
        // / 60 = 0.75).
        assertAmount("15", view.getModel().getValue("inrecvuncolamount", 0));
        assertEquals(0.75, (Double) view.getModel().getValue("inapplyradio", 0), 1e-9);
        assertEquals(1, view.getModel().getEntryEntity("outcomecontdetail").size());
        // The 500 equals the 300 payment apply plus the 200 applied payment, and the pie splits
        // the 1000 total into 500 applied and 500 left.
        assertAmount("500", view.getModel().getValue("outtotalapplyoftaxamount", 0));
        assertEquals(Arrays.asList("500", "500"), pieValues(view, "outapplypiechart"));
    }

    /**
     * With no contracts, every one of the six pies shows values 0 and 1, so a ring is still drawn.
     * Profit reads as a zero amount with a currency sign and the rate stays empty.
     */
    @Test
    public void chartsWithoutContractsShowAnEmptyRing() {
        SampleProject p = new SampleProject();
        IFormView view = p.open();
        view.getControl("contractbuttonap").click();
        for (String chart : new String[]{"insettlepiechart", "outsettlepiechart", "inapplypiechart", "outapplypiechart", "inregisterpiechart", "outregisterpiechart"}) {
            assertEquals(chart, Arrays.asList("0", "1"), pieValues(view, chart));
        }
        assertEquals("¥0", view.getModel().getValue("profit"));
        assertNull(view.getModel().getValue("profitrate"));
    }

    /**
     * Clicking the check-bill cell of a budget row loads that row's perform bills by row id.
     * Clicks on other cells or on rows with no perform bill leave the detail grid empty.
     */
    @Test
    public void budgetRowsSwitchAndTheTotalRowStaysEmpty() {
        SampleProject p = new SampleProject();
        DynamicObject type = save("bos_entityobject", "number", "pmco_procostsplit");
        save(rows(entity("pmas_projectbudgetperform", "id", 901L), "performentry", new Object[]{"billtype", type, "billno", "CS-1"}));
        save(rows(entity("pmas_projectbudgetperform", "id", 902L), "performentry", new Object[]{"performtype", true, "billno", "PF-2"}));
        IFormView view = p.open();
        // Rows get ids 900, 901 and 902 by index, so row 1 matches perform bill 901 and row 2
        // matches 902.
        view.getModel().batchCreateNewEntryRow("outbudgetentry", 3);
        for (int i = 0; i < 3; i++) {
            view.getModel().getEntryRowEntity("outbudgetentry", i).set("id", 900L + i);
        }
        grid(view, "outbudgetentry").cellClick("checkbill", 1);
        assertEquals(Collections.singletonList("CS-1"), column(view, "performbillentry", "billno"));
        // The cost-split line from row 1 gives no currency.
        assertNull(view.getModel().getValue("billcurrency", 0));
        grid(view, "outbudgetentry").cellClick("checkbill", 2);
        assertEquals(Collections.singletonList("PF-2"), column(view, "performbillentry", "billno"));
        // Row 0's id 900 has no perform bill, so the grid is cleared but kept visible.
        grid(view, "outbudgetentry").cellClick("checkbill", 0);
        assertTrue(view.getModel().getEntryEntity("performbillentry").isEmpty());
        assertEquals(Boolean.TRUE, view.isVisible("performbillentry"));
        // A click outside the check-bill column leaves the grid empty, so only that column loads
        // bills.
        grid(view, "outbudgetentry").cellClick("otherfield", 1);
        assertTrue(view.getModel().getEntryEntity("performbillentry").isEmpty());
    }

    /**
     * Approval files come from the approval until an audited adjustment exists; the newest audited
     * adjustment then takes over even with no files.
     */
    @Test
    public void approvalFilesComeFromTheNewestCheckedAdjustmentElseTheApproval() throws Exception {
        SampleProject p = new SampleProject();
        p.kindSetting(null, null);
        AttachmentServiceHelper.upload("pmas_pro_approval", p.approval.getPkValue(), "attachmentpanel", "approval.pdf", new byte[]{1});
        IFormView view = p.open();
        view.getControl("profilebuttonap").click();
        assertEquals(Collections.singletonList("LX-1"), column(view, "approvalfileentry", "approvalbillno"));
        assertEquals("approval.pdf", view.getModel().getEntryRowEntity("approvalfileentry", 0)
                .getDynamicObjectCollection("apppattachfile").get(0).getDynamicObject("fbasedataid").get("name"));

        // AJ-1 has no attachment, so after the same tab is clicked again the list is empty and the
        // approval's file no longer shows.
        save("pmas_pro_approvaladjust", "pro", p.project, "billstatus", "C", "billno", "AJ-1", "auditdate", day("2026-02-01"));
        view.getControl("profilebuttonap").click();
        assertTrue(view.getModel().getEntryEntity("approvalfileentry").isEmpty());
    }

    /**
     * A task with no type, on a project with no kind setting, lists nothing in the documents tab,
     * even with a forced result-document row.
     */
    @Test
    public void documentsTabWithoutKindSettingOrTaskTypeListsNoTasks() {
        SampleProject p = new SampleProject();
        // The forced row marks a required result document, so the empty list comes from the
        // missing type and setting.
        save(rows(entity("pmpt_task", "project", p.project, "islatest", "1", "status", "C", "name", "untyped"), "taskresultdocentry", new Object[]{"force", true}));
        IFormView view = p.open();
        view.getControl("profilebuttonap").click();
        assertTrue(((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().isEmpty());
    }

    /**
     * A file deleted from storage after upload cannot be read. The view gives one tip per bill
     * naming its number and keeps the row with an empty attachment list.
     */
    @Test
    public void aFileThatCannotBeReadGivesATipNamingTheBill() throws Exception {
        SampleProject p = new SampleProject();
        p.kindSetting(null, null);
        // The audit bill keys its project by the approval's id as a string, not by the project
        // object.
        DynamicObject audit = save("pmas_proj_audit", "project", String.valueOf(p.approval.getPkValue()), "billstatus", "C", "billno", "AU-7");
        Map<String, Object> file = AttachmentServiceHelper.upload("pmas_proj_audit", audit.getPkValue(), "attachmentpanel", "lost.pdf", new byte[]{1});
        assertTrue(FileService.getFile((String) file.get("url")).delete());
        DynamicObject doc = save("pmfs_projectprocessdoc", "project", p.project, "billstatus", "C", "billno", "PD-7");
        Map<String, Object> docFile = AttachmentServiceHelper.upload("pmfs_projectprocessdoc", doc.getPkValue(), "attachmentpanel", "gone.pdf", new byte[]{1});
        assertTrue(FileService.getFile((String) docFile.get("url")).delete());
        IFormView view = p.open();
        view.getControl("profilebuttonap").click();
        // The process-document tip comes before the approval-audit tip, so both orders are fixed
        // here.
        assertEquals(Arrays.asList("项目过程文档“PD-7”传输错误。请通过关联单据查看附件。", "立项审批附件“AU-7”传输错误。请通过关联单据查看附件。"), view.getTips());
        assertEquals(Collections.singletonList("AU-7"), column(view, "auditfileentry", "auditbillno"));
        assertTrue(view.getModel().getEntryRowEntity("auditfileentry", 0).getDynamicObjectCollection("auditattachfile").isEmpty());
        assertTrue(view.getModel().getEntryRowEntity("processfileentry", 0).getDynamicObjectCollection("processattachfile").isEmpty());
    }

    /**
     * A result download can fall back to the file of another version of the same source task.
     * Tasks never reported, or reported without a document, give a tip each and no download.
     */
    @Test
    public void resultDocumentsFallBackToAnotherVersionAndTipWhenMissing() {
        SampleProject p = new SampleProject();
        p.kindSetting(null, null);
        DynamicObject source = save("pmpt_task", "name", "source");
        // Version 1 of the source task holds the only document, docs/v1.pdf.
        DynamicObject older = save("pmpt_task", "sourcetask", source, "version", 1, "name", "v1");
        SampleProject.report(older, 81L, "docs/v1.pdf");
        // The listed v2 points at the same source but has no report, so row 0 must resolve to v1's
        // file.
        p.listedTask("v2", 1, source);
        p.listedTask("unreported", 2, null);
        // This task has a report with no document path, unlike "unreported", which has no report
        // at all.
        SampleProject.report(p.listedTask("empty", 3, null), 83L, null);
        IFormView view = p.open();
        view.getControl("profilebuttonap").click();
        BillList list = (BillList) view.getControl("billlistap");
        list.hyperLinkClick("resultname", 0);
        assertEquals(Collections.singletonList("http://localhost:8080/attachment/docs/v1.pdf"), view.getDownloads());
        list.hyperLinkClick("resultname", 1);
        list.hyperLinkClick("resultname", 2);
        assertEquals(Arrays.asList("当前任务未开始汇报。", "当前任务未上传文档，下载失败。"), view.getTips());
        // The two failed clicks add tips but no download beyond v1's.
        assertEquals(1, view.getDownloads().size());
    }

    /**
     * With no objectives or schemes saved, opening both tabs hides their header panels.
     */
    @Test
    public void emptyObjectivesAndSchemesHideTheirHeaders() {
        SampleProject p = new SampleProject();
        IFormView view = p.open();
        view.getControl("objebuttonap").click();
        view.getControl("progbuttonap").click();
        assertEquals(Boolean.FALSE, view.isVisible("advconap"));
        assertEquals(Boolean.FALSE, view.isVisible("schemelap"));
    }
}
