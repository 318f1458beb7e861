package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The sample project of the tests: an emptied store holding one approved project with its
 * currency, status, kind, org, leader role and two users; each test adds what its job reads.
 */
class SampleProject {
    /** The task type of crux nodes. */
    static final Long CRUX = 681750946157443072L;
    final DynamicObject currency;
    final DynamicObject status;
    final DynamicObject project;
    final DynamicObject kind;
    final DynamicObject org;
    final DynamicObject leaderRole;
    final DynamicObject wang;
    final DynamicObject li;
    final DynamicObject approval;

    SampleProject() {
        this("01");
    }

    /** @param statusNumber the number of the project's status */
    SampleProject(String statusNumber) {
        BusinessDataServiceHelper.clear();
        AttachmentServiceHelper.clear();
        for (String table : new String[]{"t_pmpt_multitxtype", "T_PMPT_UPLOADDOC", "T_BD_ATTACHMENT"}) {
            DB.execute(new DBRoute("cr"), "DELETE FROM " + table);
        }
        currency = save("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2);
        status = save("pmbs_projectstatus", "number", statusNumber);
        project = save("bd_project", "number", "PRO-1", "name", "Bridge", "prostatus", status);
        kind = save("pmbs_projectkind", "name", "Road");
        org = save("bos_org", "name", "East");
        leaderRole = save("perm_role", "id", "117VXH+9X6P2", "name", "leader");
        wang = save("bos_user", "name", "Wang");
        li = save("bos_user", "name", "Li");
        approval = save("pmas_pro_approval", "billno", "LX-1", "billname", "Bridge approval", "pro", project, "kind", kind,
                "org", org, "currencyfield", currency, "billstatus", "C", "auditdate", day("2026-01-10"),
                "planbegindate", day("2026-02-01"), "planenddate", day("2027-06-30"), "proaddress", "River road",
                "projcetbugamt", new BigDecimal("3000"), "proyearbudgetamt", new BigDecimal("1200"));
    }

    static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static DynamicObject entity(String name, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(name));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** Adds rows to an entry of a record, each row given as name, value pairs. */
    static DynamicObject rows(DynamicObject obj, String entry, Object[]... rows) {
        for (Object[] row : rows) {
            obj.getDynamicObjectCollection(entry).add(entity(entry, row));
        }
        return obj;
    }

    static DynamicObject save(String name, Object... values) {
        return save(entity(name, values));
    }

    static DynamicObject save(DynamicObject obj) {
        BusinessDataServiceHelper.save(obj);
        return obj;
    }

    /** The host opens the kanban with proAppId. */
    IFormView open() {
        return open(new ProjectKanBanUI());
    }

    IFormView open(ProjectKanBanUI plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmba_projectkanban");
        parameter.setCustomParam("proAppId", approval.getPkValue());
        return IFormView.open(parameter, plugin);
    }

    /** A supervision bill of the project; its rows are given as name, value pairs. */
    DynamicObject supervision(String billStatus, Object[]... entryRows) {
        return save(rows(entity("pmfs_supervisperform", "billproject", project, "billstatus", billStatus), "superentryentity", entryRows));
    }

    /** Crux-node tasks T1..Tn of the project, with the given completion statuses in turn. */
    void cruxTasks(int count, String... statuses) {
        DynamicObject planType = save("pmpt_plantype", "plantype", "masterplan");
        for (int i = 1; i <= count; i++) {
            save("pmpt_task", "project", project, "islatest", "1", "status", "C", "tasktype", CRUX, "belongplantype", planType,
                    "taskseq", i, "name", "T" + i, "planendtime", day("2026-07-" + (10 + i)),
                    "completionstatus", statuses.length == 0 ? "unstart" : statuses[(i - 1) % statuses.length]);
        }
    }

    /** The kind's control setting, which the documents tab needs. */
    DynamicObject kindSetting(DynamicObject attachType, DynamicObject fileType) {
        DynamicObject setting = entity("pmbs_prokindctrlsetting", "projectkind", kind);
        rows(setting, "attachtypeentry", new Object[]{"attachtype", attachType, "necessary", 1});
        rows(setting, "filetypeentry", new Object[]{"filetype", fileType, "mustrecord", 1});
        return save(setting);
    }

    /** Tasks of transaction type 001 with a forced result document, in the task list of the documents tab. */
    DynamicObject listedTask(String name, int seq, DynamicObject sourceTask) {
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", new QFilter[]{new QFilter("number", "=", "001")});
        if (txType == null) {
            txType = save("pmpt_transactiontype", "number", "001");
        }
        DynamicObject task = save(rows(entity("pmpt_task", "project", project, "islatest", "1", "status", "C", "taskseq", seq,
                "name", name, "sourcetask", sourceTask), "taskresultdocentry", new Object[]{"force", true}));
        DB.execute(new DBRoute("pmpt"), "INSERT INTO t_pmpt_multitxtype VALUES (?, ?, ?)", 1L, task.getPkValue(), txType.getPkValue());
        return task;
    }

    /** An audited report of a task whose one result document is uploaded as the attachment at url. */
    static void report(DynamicObject task, long entryId, String url) {
        save(rows(entity("pmpt_taskreport", "task", task, "billstatus", "C", "modifytime", day("2026-05-01")), "achieveentity", new Object[]{"id", entryId}));
        if (url != null) {
            DB.execute(new DBRoute("cr"), "INSERT INTO T_PMPT_UPLOADDOC VALUES (?, ?)", entryId, String.valueOf(entryId + 1000));
            DB.execute(new DBRoute("cr"), "INSERT INTO T_BD_ATTACHMENT VALUES (?, ?)", entryId + 1000, url);
        }
    }
}
