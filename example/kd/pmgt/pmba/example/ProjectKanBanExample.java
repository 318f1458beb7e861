/*
 * Builds a small sample project in the business data store and opens the kanban on it: a currency,
 * a project status, the project, its audited approval with plan dates and budgets, two team
 * members, one income and one outgoing contract, and an audited supervision bill with one work
 * item. The form is opened with the approval's primary key as the proAppId custom parameter, and
 * every later print reads the one data model the view returns. It first prints the tab recorded
 * under buttonkey and the supervision rows, then clicks the team, contract and base tab buttons in
 * that order, printing what each click filled in.
 */
package kd.pmgt.pmba.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.ProjectKanBanUI;

/**
 * 项目看板示例：扮演宿主平台（stubs/ 中的替身）。把一个小样例项目存入替身的数据存储，
 * 以 proAppId 打开看板，点击几个页签按钮，打印表格和表头的内容。
 */
public class ProjectKanBanExample {

    public static void main(String[] args) throws Exception {
        // The same formatter parses the fixture dates and formats the dates read back from the
        // model, so every printed date is yyyy-MM-dd.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // sign and amtprecision are the fields CurrencyFormatUtil reads, so amounts formatted with
        // this currency get a ¥ prefix and two decimals.
        DynamicObject currency = save("bd_currency", "number", "CNY", "name", "人民币", "sign", "¥", "amtprecision", 2);
        DynamicObject status = save("pmbs_projectstatus", "number", "02", "name", "执行中");
        DynamicObject project = save("bd_project", "number", "PRO-001", "name", "滨江大桥", "prostatus", status);
        // The approval's primary key is what the kanban is opened on; pro links it to the project,
        // and billstatus "C" is the StatusEnum.CHECKED code.
        DynamicObject approval = save("pmas_pro_approval", "billno", "LX-001", "billname", "滨江大桥立项", "pro", project,
                "currencyfield", currency, "billstatus", "C", "auditdate", day.parse("2026-01-10"),
                "planbegindate", day.parse("2026-02-01"), "planenddate", day.parse("2027-06-30"), "proaddress", "滨江路 8 号",
                "projcetbugamt", new BigDecimal("3000000"), "proyearbudgetamt", new BigDecimal("1200000"));
        // Only the first member saved below gets this fixed-id role and the ischarge flag; the
        // base tab later prints a leader's name and phone.
        DynamicObject leaderRole = save("perm_role", "id", "117VXH+9X6P2", "name", "项目负责人");
        DynamicObject engineerRole = save("perm_role", "id", "ROLE-ENG", "name", "工程师");
        DynamicObject wang = save("bos_user", "name", "王强");
        DynamicObject li = save("bos_user", "name", "李娜");
        // seqno sets the member order; the second member carries no ischarge value at all.
        save("pmas_nowteam", "project", project, "seqno", 1, "member", wang, "role", leaderRole, "telno", "13800000001", "ischarge", true);
        save("pmas_nowteam", "project", project, "seqno", 2, "member", li, "role", engineerRole, "telno", "13800000002");
        // In the tests an income total of 1000000 appears on the contract tab as ¥100, so contract
        // totals are shown in units of ten thousand with the currency sign.
        save("pmct_incontract", "billno", "SR-001", "project", project, "paydirection", "in", "billstatus", "C", "currency", currency,
                "totaloftaxamount", new BigDecimal("2500000"), "totalsettleoftaxamount", new BigDecimal("1000000"),
                "totalrealoftaxamount", new BigDecimal("800000"), "totalapplyoftaxamount", new BigDecimal("900000"));
        save("pmct_outcontract", "billno", "ZC-001", "project", project, "paydirection", "out", "billstatus", "C", "currency", currency,
                "totaloftaxamount", new BigDecimal("1800000"), "totalsettleoftaxamount", new BigDecimal("600000"),
                "totalrealoftaxamount", new BigDecimal("450000"));
        // Built with entity rather than save so that the work-item row is already in
        // superentryentity when the bill is saved below.
        DynamicObject supervision = entity("pmfs_supervisperform", "billproject", project, "billstatus", "C");
        supervision.getDynamicObjectCollection("superentryentity").add(entity("superentryentity", "id", 501L,
                "workitem", "桥墩浇筑旁站", "estimateendtime", day.parse("2026-05-20"), "itemwarninglight", "green"));
        BusinessDataServiceHelper.save(supervision);

        // 宿主：以 proAppId 打开看板
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmba_projectkanban");
        parameter.setCustomParam("proAppId", approval.getPkValue());
        // The view drives the plugin instance while opening, so the model is read only after open
        // returns.
        IFormView view = IFormView.open(parameter, new ProjectKanBanUI());
        IDataModel model = view.getModel();
        // buttonkey holds the key of the active tab button; with an audited supervision bill that
        // has a visible row, the tests expect workspvbuttonap.
        System.out.println("opened on tab: " + view.getPageCache().get("buttonkey"));
        for (DynamicObject row : model.getEntryEntity("spventryentity")) {
            System.out.println("  supervision: " + row.get("workitem") + ", due " + day.format(row.getDate("estimateendtime")));
        }

        // Each click switches the active tab and fills that tab's grids in the same model, so
        // nowteamentry is read only after it.
        view.getControl("teambuttonap").click();
        System.out.println("team tab:");
        for (DynamicObject row : model.getEntryEntity("nowteamentry")) {
            System.out.println("  member: " + row.getDynamicObject("member").get("name") + ", "
                    + row.getDynamicObject("role").get("name") + ", " + row.get("telno"));
        }

        view.getControl("contractbuttonap").click();
        System.out.println("contract tab:");
        for (DynamicObject row : model.getEntryEntity("incomecontdetail")) {
            System.out.println("  income contract " + row.getDynamicObject("incomecontract").get("billno") + ": total "
                    + row.get("intotaloftaxamount") + ", settled " + row.get("intotalsettleamount") + ", left " + row.get("insurplusamount"));
        }
        for (DynamicObject row : model.getEntryEntity("outcomecontdetail")) {
            System.out.println("  outgoing contract " + row.getDynamicObject("outcomecontract").get("billno") + ": total "
                    + row.get("outtotaloftaxamount") + ", settled " + row.get("outtotalsettleamount") + ", left " + row.get("outsurplusamount"));
        }
        System.out.println("  income total (ten thousands): " + model.getValue("totalincontamount")
                + ", outgoing total: " + model.getValue("totaloutcontamount") + ", profit: " + model.getValue("profit")
                + ", profit rate %: " + model.getValue("profitrate"));

        view.getControl("basebuttonap").click();
        // getValue returns Object, hence the casts; the tests expect leaderconttype to hold the
        // leader's telno.
        System.out.println("base tab: project " + model.getValue("pronumber") + ", plan " + day.format((Date) model.getValue("planbegindate"))
                + " to " + day.format((Date) model.getValue("planenddate")) + ", leader "
                + ((DynamicObject) model.getValue("proleader")).get("name") + " " + model.getValue("leaderconttype")
                + ", budget " + model.getValue("projcetbugamt") + ", this year " + model.getValue("proyearbudgetamt"));
    }

    /**
     * values alternates field name and value; an odd count throws ArrayIndexOutOfBoundsException,
     * and a non-String name throws ClassCastException.
     */
    private static DynamicObject entity(String name, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(name));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the saved object itself so later fixtures can reference it, as the approval does
     * with project and currency.
     */
    private static DynamicObject save(String name, Object... values) {
        DynamicObject obj = entity(name, values);
        BusinessDataServiceHelper.save(obj);
        return obj;
    }
}
