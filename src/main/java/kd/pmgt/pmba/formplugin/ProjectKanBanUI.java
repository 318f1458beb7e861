/*
 * Builds a project dashboard form from a project approval id passed in the form's custom
 * parameters. On data binding it loads that approval, picks the work-supervision tab or the
 * base-information tab as the default, and loads that tab's data. Each loader clears its entry
 * grid, queries the project's records through the BOS query and business-data helpers, writes rows
 * through the form model, then refreshes the view. The team loader must fill the current-member
 * grids before the history grids, because history rows are highlighted by looking up the
 * current-member grid. Shared state is the model's entries and the selected tab key kept in the
 * page cache.
 */
package kd.pmgt.pmba.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pmgt.pmba.common.helper.ProjectKanbanUIHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin that also implements the hyperlink-click and cell-click listener interfaces; its
 * string constants are control keys used with getModel, getView and getControl.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {
    /**
     * Used only to record the stack trace of an attachment save that threw, before the user is
     * shown a tip.
     */
    private static final Log logger = LogFactory.getLog(ProjectKanBanUI.class);
    /**
     * 币别
     */
    private static final String CURRENCY = "currency";
    private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
    /**
     * 分组名称的后缀
     */
    private final static String GROUPID_SUBFIX_KEY = "_groupId";

    /**
     * 专业工作区域的面板id
     */
    private static final String DYNAMIC_FIELD_OUT_CONTAINER = "professionalpanelap";
    /**
     * Tab button keys; afterBindData passes one of them to the style, visibility and data-loading
     * steps and stores it in the page cache.
     */
    private static final String WORKSPV_BTN = "workspvbuttonap";
    private static final String BASEBUTTONAP = "basebuttonap";
    private static final String TEAMBUTTONAP = "teambuttonap";
    private static final String OBJEBUTTONAP = "objebuttonap";
    private static final String FUNDBUTTONAP = "fundbuttonap";
    private static final String PROGBUTTONAP = "progbuttonap";
    private static final String CONTRACTBUTTONAP = "contractbuttonap";
    private static final String PROBUDGET_BTN = "probudgetbuttonap";
    private static final String PROFILE_BTN = "profilebuttonap";
    private static final String INREVRECOGN_BTN = "inrevrecognbuttonap";
    private static final String MODIFY_BTN = "modifybuttonap";
    /**
     * Flex panel control keys; PROFILE_FLEXPANEL also receives the style metadata update at the
     * end of afterBindData.
     */
    private static final String WORKSPV_FLEXPANEL = "workspvflexpanelap";
    private static final String BASEFLEXPANELAP = "baseflexpanelap";
    private static final String TEAMFLEXPANELAP = "teamflexpanelap";
    private static final String OBJEFLEXPANELAP = "objeflexpanelap";
    private static final String FUNDFLEXPANELAP = "fundflexpanelap";
    private static final String PROGFLEXPANELAP = "progflexpanelap";
    private static final String CONTRACTFLEXPANELAP = "contractflexpanelap";
    private static final String PROBUDGET_FLEXPANEL = "probudgetflexpanelap";
    private static final String PROFILE_FLEXPANEL = "profileflexpanelap";
    private static final String REGREBILL_FLEXPANEL = "regrebillflexpanelap";
    private static final String MODIFYINFO_FLEXPANEL = "modifyinfoflexpanelap";


    private static final String RIGHTARROWAP = "rightarrowap";
    private static final String LEFTARROWAP = "leftarrowap";
    private static final String COLORAP = "colorap";
    private static final String TASKNAMELABEL = "tasknamelabel";
    private static final String PLANENDTIMEAP = "planendtimeap";
    private static final String CRUXTASKNODEAP = "cruxtasknodeap";
    private static final String NODELAP = "nodelap";
    /**
     * Colour strings in #rrggbb hex form.
     */
    private static final String CLICKCOLOR = "#5e80eb";
    private static final String UNCLICKCOLOR = "#000000";
    /**
     * Entry grid keys: the team loaders clear, fill and refresh the four team grids, and the
     * scheme and objective loaders use PROSCHEME_ENTRYENTITY and PROOBJECTIVE_ENTRYENTITY.
     */
    private static final String SPV_ENTRYENTITY = "spventryentity";
    private static final String CRUXNODE_ENTRYENTITY = "cruxnodeentry";
    private static final String NOWTEAM_ENTRYENTITY = "nowteamentry";
    private static final String CHTEAM_ENTRYENTITY = "chteamentry";
    private static final String OUTNOWTEAM_ENTRYENTITY = "outnowteamentry";
    private static final String OUTCHTEAM_ENTRYENTITY = "outchteamentry";
    private static final String PROOBJECTIVE_ENTRYENTITY = "proobjectiveentry";
    private static final String FUND_ENTRYENTITY = "fundentry";
    private static final String PROSCHEME_ENTRYENTITY = "proschemeentry";
    private static final String INBUDGET_ENTRYENTITY = "inbudgetentry";
    private static final String OUTBUDGET_ENTRYENTITY = "outbudgetentry";
    private static final String PERFORMBILL_ENTRYENTITY = "performbillentry";
    private static final String APPDATA_ENTRYENTITY = "approdataentry";
    private final static String PROCESSFILE_ENTRYENTITY = "processfileentry";
    private final static String APPROVALFILE_ENTRYENTITY = "approvalfileentry";
    private final static String AUDITFILE_ENTRYENTITY = "auditfileentry";
    private final static String PROAUDITFILE_ENTRYENTITY = "proauditfileentry";
    private final static String BILLLISTID = "billlistap";   // 列表
    private final static String AMTMODIFY_ENTRYENTITY = "amtmodifyentryentity";
    private final static String REGREBILL_ENTRYENTITY = "regrebillentryentity";
    private final static String INFOADJUST_ENTRYENTITY = "infoadjustentryentity";
    private final static String ORIGINAPPROVAL_ENTRYENTITY = "originapprovalentryentity";
    private final static String INBUDGET_LISTENTRY = "inbudgetlistentry";
    private final static String TOTALBUDGET_LISTENTRY = "totalbudgetlistentry";
    private final static String YEARBUDGET_LISTENTRY = "yearbudgetlistentry";
    private final static String BUDGETPERFORM_PANELAP = "budgetperformpanelap";
    private final static String RECORD_ENTRYENTITY = "recordentryentity";
    private final static String VIEWBILLID = "viewbillId";
    private final static String BUDGETCURRENCY = "budgetcurrency";

    private final static String CHECKBILLID = "checkbillid";
    /**
     * Declared as Object, so the long literal is autoboxed to a Long, and equals tests against it
     * only match another Long.
     * Task type id compared with pmpt_task "tasktype" in both the existence check and the task
     * load of updateCruxNodeEntry, so changing it changes which tasks become crux-node rows.
     */
    private final static Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;

    /**
     * 指向来源单据附件面板
     */
    private final static String SOURCE_ATTACHMENT_PANEL_NAME = "attachmentpanel";
    /**
     * 所选按钮的key值
     */
    private static final String BUTTON_KEY = "buttonkey";

    @Override
    public void afterBindData(EventObject e) {
        // The base class binds first, so the model exists before the tab data below is written
        // into it.
        super.afterBindData(e);
        // 获取前一页面拿到数据
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        // Without proAppId no tab is selected or loaded, but the style update after this block
        // still runs.
        Object id = param.get("proAppId");

        if (id != null) {
            // Loads the whole pmas_pro_approval record, because the loaders read its "pro"
            // reference to get the project key.
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");

            // 根据监督数据决定默认展示工作监督面板还是基本信息面板
            boolean isDefaultShowWorkSpv = initSupervisionData(proApp);
            if (isDefaultShowWorkSpv) {
                // The chosen key goes into the page cache before styling, so the cached selection
                // and the highlighted button agree.
                getPageCache().put(BUTTON_KEY, WORKSPV_BTN);
                changeButtonStyle(WORKSPV_BTN);
                setVisibleFlexPanel(WORKSPV_BTN);
                loadPanelData(WORKSPV_BTN, proApp);
            } else {
                getPageCache().put(BUTTON_KEY, BASEBUTTONAP);
                changeButtonStyle(BASEBUTTONAP);
                setVisibleFlexPanel(BASEBUTTONAP);
                loadPanelData(BASEBUTTONAP, proApp);
            }
        }
        Map<String, Object> config = new HashMap<>(16);
        // A fixed encoded value is passed unchanged under the cstyles key.
        config.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");

        // Applied on every bind to the profile panel, whatever the proAppId parameter holds.
        getView().updateControlMetadata(PROFILE_FLEXPANEL, config);
    }


    /**
     * 根据外部传递的项目信息，查找出启用状态的资金来源信息、进行展示和回显
     *
     * @param proApp 项目审批单信息
     */
    private void initFundData(DynamicObject proApp) {
        // Clearing first means a project with no valid fund sources shows an empty grid instead of
        // rows from an earlier load.
        getModel().deleteEntryData(FUND_ENTRYENTITY);
        DynamicObject project =proApp.getDynamicObject("pro");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // Only records whose isvalid is true are kept; "year desc" hands them to the helper newest
        // year first.
        projectFilter.and(new QFilter("isvalid","=",Boolean.TRUE));
        // 加载所有资金来源信息
        DynamicObject[] fundSources = BusinessDataServiceHelper.load("pmas_projfundsource",
                "id", new QFilter[]{projectFilter}, "year desc");
        // Only the id field is selected, so the helper gets records carrying just their keys; it
        // is skipped when nothing matches.
        if (fundSources.length > 0) {
            ProjectKanbanUIHelper.fullSourceData(fundSources, getView());
        }
    }




    /**
     * 加载项目组成员信息
     *
     * @param proApp 项目审批单信息
     */
    private void initProjectTeamData(DynamicObject proApp) {
        // 清空列表数据
        getModel().deleteEntryData(NOWTEAM_ENTRYENTITY);
        // All four grids are cleared because the loaders only append rows with createNewEntryRow,
        // and a second load would otherwise double every row.
        getModel().deleteEntryData(OUTNOWTEAM_ENTRYENTITY);
        getModel().deleteEntryData(CHTEAM_ENTRYENTITY);
        getModel().deleteEntryData(OUTCHTEAM_ENTRYENTITY);
        // Both loaders key their queries on the project's primary key taken from the approval's
        // "pro" reference.
        DynamicObject project = proApp.getDynamicObject("pro");

        // 加载现有人员列表信息
        loadData(project.getPkValue());
        loadOutData(project.getPkValue());

        // Model writes are pushed to the four grid controls only after both loaders finish.
        getView().updateView(NOWTEAM_ENTRYENTITY);
        getView().updateView(OUTNOWTEAM_ENTRYENTITY);
        getView().updateView(CHTEAM_ENTRYENTITY);
        getView().updateView(OUTCHTEAM_ENTRYENTITY);
    }

    private void loadData(Object project) {

        QFilter filter = new QFilter("project", "=", project);

        // Rows come back ordered by seqno, and the queried description column is written to the
        // grid's note field.
        DynamicObjectCollection members = QueryServiceHelper.query("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description", new QFilter[]{filter}, "seqno");
        for (DynamicObject member :
                members) {
            // createNewEntryRow appends a row and returns its index, which every setValue below
            // targets.
            int rowIndex = getModel().createNewEntryRow(NOWTEAM_ENTRYENTITY);
            getModel().setValue("member", member.get("member"), rowIndex);
            getModel().setValue("role", member.get("role"), rowIndex);
            getModel().setValue("telno", member.get("telno"), rowIndex);
            getModel().setValue("ischarge", member.get("ischarge"), rowIndex);
            getModel().setValue("note", member.get("description"), rowIndex);

        }

        // 加载历史列表信息
        // 查询历史成员相关调整信息
        List<HashMap<String, Object>> adjustEntries = getAdjustEntries(project);

        // The grid control is fetched once and used only to colour the history rows.
        EntryGrid entryGrid = this.getControl(CHTEAM_ENTRYENTITY);
        // 加载调整信息
        for (HashMap<String, Object> entry : adjustEntries) {
            int rowIndex = getModel().createNewEntryRow(CHTEAM_ENTRYENTITY);
            DynamicObject member = (DynamicObject) entry.get("chmember");
            DynamicObject role = (DynamicObject) entry.get("chrole");

            getModel().setValue("chmember", member, rowIndex);
            getModel().setValue("chrole", role, rowIndex);
            getModel().setValue("chtelno", entry.get("chtelno"), rowIndex);
            getModel().setValue("chnote", entry.get("chnote"), rowIndex);
            getModel().setValue("ischargech", entry.get("ischargech"), rowIndex);
            getModel().setValue("chchangetype", entry.get("chchangetype"), rowIndex);
            getModel().setValue("date", entry.get("date"), rowIndex);
            getModel().setValue("prerole", entry.get("prerole"), rowIndex);
            // 如果当前人员已经添加为现有人员列表了，就加个背景色提示
            if (checkIsNowMember(member)) {
                entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
            }
        }

    }

    /*
     * 加载招商人员
     * */
    private void loadOutData(Object project) {

        // 加载现有人员列表信息
        QFilter filter = new QFilter("project", "=", project);
        // The member column is queried but not written to the grid; it is used later by
        // checkIsLastAdjust through outMembers.
        DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam", "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter", new QFilter[]{filter}, "seqno");

        for (DynamicObject member : outMembers) {
            int rowIndex = getModel().createNewEntryRow(OUTNOWTEAM_ENTRYENTITY);
            getModel().setValue("outpartner", member.get("outpartner"), rowIndex);
            // The queried roleobj column goes into the grid's outroleobj field.
            getModel().setValue("outroleobj", member.get("roleobj"), rowIndex);
            getModel().setValue("outtelno", member.get("telno"), rowIndex);
            getModel().setValue("outnote", member.get("description"), rowIndex);
        }

        // 加载历史列表信息
        // 查询历史成员相关调整信息
        List<HashMap<String, Object>> outAdjustEntries = getOutAdjustEntries(project);
        EntryGrid entryGrid = this.getControl(OUTCHTEAM_ENTRYENTITY);
        // 加载调整信息
        for (HashMap<String, Object> entry : outAdjustEntries) {
            int rowIndex = getModel().createNewEntryRow(OUTCHTEAM_ENTRYENTITY);
            DynamicObject outAdjustMember = (DynamicObject) entry.get("outchpartner");
            DynamicObject outAdjustRole = (DynamicObject) entry.get("outchroleobj");

            getModel().setValue("outchpartner", outAdjustMember, rowIndex);
            getModel().setValue("outchroleobj", outAdjustRole, rowIndex);
            getModel().setValue("outchtelno", entry.get("outchtelno"), rowIndex);
            getModel().setValue("outchnote", entry.get("outchnote"), rowIndex);
            getModel().setValue("outchchangetype", entry.get("outchchangetype"), rowIndex);
            getModel().setValue("outdate", entry.get("outdate"), rowIndex);
            DynamicObject outPreRole = (DynamicObject) entry.get("outpreroleobj");
            getModel().setValue("outpreroleobj", outPreRole, rowIndex);

            // 如果当前人员已经添加为现有人员列表了，就加个背景色提示
            // 招商人员只对最后一次的调整记录加背景色
            if (checkIsLastAdjust(outMembers, entry, outAdjustEntries)) {
                entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
            }
        }
    }

    /*
     * 以调整单的形式获取招商人员调整信息
     * */
    private List<HashMap<String, Object>> getOutAdjustEntries(Object project) {
        List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
        // 先找出调整记录单
        String selectors = "id,auditdate,type,description,chteamouterentry,chteamouterentry.id,chteamouterentry.outchmember,chteamouterentry.outchrole,chteamouterentry.outchtelno,chteamouterentry.outchnote,chteamouterentry.outchangetype,chteamouterentry.outchprerole,outchpartner,outchroleobj,outchpreroleobj";
        // Only checked adjustment-type bills for this project are loaded, newest audit date first.
        QFilter projectFilter = new QFilter("project", "=", project);
        QFilter typeFilter = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{projectFilter, typeFilter, statusFilter}, "auditdate desc");

        // 再循环拿出调整项
        for (DynamicObject obj : adjusts) {
            // The helper appends this bill's outer-team adjustment rows to adjustEntries as maps.
            ProjectKanbanUIHelper.updateOutMemberMap(obj, adjustEntries);
        }

        // Addition bills must be both checked (billstatus) and audited (auditstatus) to count.
        QFilter proFilter = new QFilter("project", "=", project);
        proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
        // 查询已审批单据
        DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill", "id,billstatus,auditstatus,auditdate,applytime,project,opinion,outtmemberentry.id,outtmemberentry.outmember,outtmemberentry.outrole,outtmemberentry.outtelno,outtmemberentry.outnote",
                new QFilter[]{proFilter});
        // 循环招商人员追加单据
        for (DynamicObject addTeamBill :
                addTeamBills) {
            // 获取单据审核日期
            Object auditDate = addTeamBill.get("auditdate");
            // Every row of a bill is stamped with that bill's audit date, so all rows from one
            // bill share one outdate.
            DynamicObjectCollection outMemberEntries = addTeamBill.getDynamicObjectCollection("outtmemberentry");

            // 获取单据中的人员列表
            for (DynamicObject entry : outMemberEntries) {
                // Each addition row becomes a map with the same keys the history loop reads, typed
                // APPLY_IN and with no previous role.
                HashMap<String, Object> memberMap = new HashMap<>();
                memberMap.put("outchmember", entry.get("outmember"));
                memberMap.put("outchroleobj", entry.get("outrole"));
                memberMap.put("outchtelno", entry.get("outtelno"));
                memberMap.put("outchnote", entry.get("outnote"));
                memberMap.put("outchchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
                memberMap.put("outdate", auditDate);
                memberMap.put("outpreroleobj", null);
                adjustEntries.add(memberMap);

            }


        }

        // 按调整日期倒序排列
        adjustEntries = adjustEntries
                .stream().sorted(Comparator.comparing((HashMap<String, Object> o) -> (Date) o.get("outdate")).reversed())
                .collect(Collectors.toList());

        // The merged list is sorted by outdate descending. The stream sort is stable, so on equal
        // dates adjustment-bill entries stay ahead of addition-bill entries, in the order they
        // were added.
        return adjustEntries;
    }

    /*
     * 招商人员在列表中是否为最后一次调整
     * */
    private boolean checkIsLastAdjust(DynamicObjectCollection outMembers, HashMap<String, Object> entryAdjust, List<HashMap<String, Object>> outAdjustEntries) {

        // The member key is compared as a String, both against other history entries and against
        // the current roster's member column.
        String outAdjustMember = (String) entryAdjust.get("outchmember");

        // 找出当前人员的所有调整信息
        outAdjustEntries = outAdjustEntries.stream()
                .filter(item -> StringUtils.equals((String) item.get("outchmember"), outAdjustMember))
                .collect(Collectors.toList());

        // The history list was first narrowed to this member's entries. That list always contains
        // entryAdjust itself, because the caller takes entryAdjust from the same list.
        if (CollectionUtils.isEmpty(outMembers)) {
            return false;
        }

        // A member with history rows who is not on the current roster gets no highlight on any of
        // those rows.
        boolean exists = outMembers.stream().anyMatch((outManObj) -> {
            return StringUtils.equals(outManObj.getString("member"), outAdjustMember);
        });
        // 不在当前记录中表示变更为非当前人员
        if (!exists) {
            return false;
        }


        // 找出调整记录最大调整时间
        long maxOutDate = outAdjustEntries.stream().mapToLong((item) -> {
            if (item.get("outdate") == null) {
                return 0L;
            } else {
                return ((Date) item.get("outdate")).getTime();
            }
        }).max().getAsLong();
        // 找出当前调整项的时间
        long currentOutDate;
        if (entryAdjust.get("outdate") == null) {
            currentOutDate = 0;
        } else {
            currentOutDate = ((Date) entryAdjust.get("outdate")).getTime();
        }

        // Equal only when this entry's time equals the member's latest. For example, with times
        // 1000 and 5000 for member X, only the 5000 row returns true; two rows both at 5000 would
        // both return true.
        return currentOutDate == maxOutDate;

    }

    /**
     * Always returns a new list, possibly empty, never null.
     */
    @NotNull
    private List<HashMap<String, Object>> getAdjustEntries(Object project) {
        List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
        // 先找出调整记录单
        String selectors = "id,auditdate,type,description,chteamentry,chteamentry.id,chteamentry.chmember,chteamentry.chrole,chteamentry.ischargech,chteamentry.chtelno,chteamentry.chnote,chteamentry.changetype,chteamentry.prerole";
        QFilter projectFilter = new QFilter("project", "=", project);
        QFilter typeFilter = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Same bill query as the outer-team variant, but selecting the internal chteamentry
        // fields.
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{projectFilter, typeFilter, statusFilter}, "auditdate desc");

        // 再循环拿出调整项
        for (DynamicObject obj : adjusts) {
            // The helper appends this bill's internal adjustment rows to adjustEntries.
            ProjectKanbanUIHelper.updateMemberMap(obj, adjustEntries);
        }

        // Addition bills must be both checked and audited.
        QFilter proFilter = new QFilter("project", "=", project);
        proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
        // 查询已审批单据
        DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill", "id,billstatus,auditstatus,auditdate,applytime,project,opinion,tmemberentry.id,tmemberentry.member,tmemberentry.role,tmemberentry.telno,tmemberentry.note",
                new QFilter[]{proFilter});

        // 循环追加单据
        for (DynamicObject addTeamBill :
                addTeamBills) {
            // 获取单据审核日期
            Object auditDate = addTeamBill.get("auditdate");
            // All rows of one addition bill share that bill's audit date as their "date".
            DynamicObjectCollection memberEntries = addTeamBill.getDynamicObjectCollection("tmemberentry");

            // 获取单据中的人员列表
            for (DynamicObject entry : memberEntries) {
                // Member and role stay DynamicObjects, so checkIsNowMember can compare their
                // primary keys.
                DynamicObject member = entry.getDynamicObject("member");
                DynamicObject role = entry.getDynamicObject("role");
                HashMap<String, Object> memberMap = new HashMap<>();
                memberMap.put("chmember", member);
                memberMap.put("chrole", role);
                memberMap.put("chtelno", entry.get("telno"));
                memberMap.put("chnote", entry.get("note"));
                // Addition rows are never marked as in charge and carry no previous role.
                memberMap.put("ischargech", false);
                memberMap.put("chchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
                memberMap.put("date", auditDate);
                memberMap.put("prerole", null);
                adjustEntries.add(memberMap);

            }

        }

        // 按调整日期倒序排列
        adjustEntries = adjustEntries
                .stream().sorted(Comparator.comparing((HashMap<String, Object> o) -> (Date) o.get("date")).reversed())
                .collect(Collectors.toList());

        // The list is sorted by "date" descending, so the history grid shows the newest change
        // first across both bill types.
        return adjustEntries;
    }

    /**
     * Returns false for a null member; otherwise true when any current-member row shares its
     * primary key.
     */
    private boolean checkIsNowMember(DynamicObject member) {
        if (member == null) {
            return false;
        }
        // Reads the rows loadData has already written, so the result depends on the first loop
        // having run.
        DynamicObjectCollection entries = getModel().getEntryEntity(NOWTEAM_ENTRYENTITY);
        // Each current row must hold a member, because its primary key is read for the comparison.
        long count = entries.stream().filter(o -> member.getPkValue().equals(o.getDynamicObject("member").getPkValue())).count();
        return count > 0;
    }

    /**
     * 加载项目实施方案信息
     *
     * @param proApp 项目审批单信息
     */
    private void initProSchemeData(DynamicObject proApp) {
        DynamicObject project = proApp.getDynamicObject("pro");
        getModel().deleteEntryData(PROSCHEME_ENTRYENTITY);
        // 加载项目实施方案信息
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        // Records with progstatus "B" are excluded, and only records with billstatus "C" are kept.
        proFilter.and(new QFilter("progstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));

        DynamicObject[] proSchemes = BusinessDataServiceHelper.load("pmas_projectprogramme",
                String.join(",", "progstatus", "programme"), new QFilter[]{proFilter});
        if (proSchemes != null && proSchemes.length > 0) {
            // The grid was just cleared, so the new rows take indexes 0 to length-1 and line up
            // with the array indexes.
            getModel().batchCreateNewEntryRow(PROSCHEME_ENTRYENTITY, proSchemes.length);
            // The writes below run inside a beginInit/endInit bracket, so the model marks them as
            // initialization.
            getModel().beginInit();
            for (int i = 0; i < proSchemes.length; i++) {
                getModel().setValue("progstatus", proSchemes[i].get("progstatus"), i);
                // The record's primary key is stored in schemenumber and the status in progstatus.
                getModel().setValue("schemenumber", proSchemes[i].getPkValue(), i);
                // The header field programme takes only the first record's value; with three
                // schemes, rows 0 to 2 are filled but programme comes from proSchemes[0].
                if (i == 0) {
                    getModel().setValue("programme", proSchemes[i].get("programme"));
                }
            }
            getModel().endInit();
        } else {
            // With no matching schemes the schemelap control is hidden and the grid stays empty.
            getView().setVisible(false, "schemelap");
        }
        // The refresh runs in both branches, so a cleared grid is also redrawn.
        getView().updateView(PROSCHEME_ENTRYENTITY);
    }


    /**
     * 加载项目目标信息
     *
     * @param proApp 项目审批单信息
     */
    private void initProObjectiveData(DynamicObject proApp) {
        DynamicObject project = proApp.getDynamicObject("pro");
        getModel().deleteEntryData(PROOBJECTIVE_ENTRYENTITY);
        // 加载项目目标信息
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        // Same rule as the scheme loader: objstatus "B" excluded, billstatus "C" required.
        proFilter.and(new QFilter("objstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));

        DynamicObject[] proObjectives = BusinessDataServiceHelper.load("pmas_projectobjective",
                String.join(",", "objstatus", "objective"), new QFilter[]{proFilter});
        if (proObjectives != null && proObjectives.length > 0) {
            // Rows are created in one batch matching the array length, so row i holds
            // proObjectives[i].
            getModel().batchCreateNewEntryRow(PROOBJECTIVE_ENTRYENTITY, proObjectives.length);
            getModel().beginInit();
            for (int i = 0; i < proObjectives.length; i++) {
                getModel().setValue("objstatus", proObjectives[i].get("objstatus"), i);
                // The record's primary key is stored in billnumber.
                getModel().setValue("billnumber", proObjectives[i].getPkValue(), i);
                if (i == 0) {
                    // Only the first record fills the header objective field.
                    getModel().setValue("objective", proObjectives[i].get("objective"));
                }
            }
            getModel().endInit();
        } else {
            // With no objectives the advconap control is hidden.
            getView().setVisible(false, "advconap");
        }
        getView().updateView(PROOBJECTIVE_ENTRYENTITY);
    }




    /*
     * Rebuilds the project kanban form's five document grids from one project approval record, then
     * points the task bill list at that project. The approval-plan rows are copied directly, with
     * must-input flags taken from the project kind's control setting. Process documents are filled
     * through ProjectKanbanUIHelper. For the newest checked approval adjustment (or else the approval
     * itself), for each checked approval audit and for each checked approval-filing audit, every
     * attachment is copied to a temp file, given a fresh attachment id, saved through the matching
     * grid's attachment control and re-read from bd_attachment so the grid row can reference it. The
     * grids are cleared first and their caches and views refreshed only at the end, so the form shows
     * the finished rows in one pass. The task list gets its filters: project, latest checked top-level
     * tasks, transaction type 001 and forced result documents.
     */
    /*
     * Project kanban form plugin.
     */


    /**
     * 项目文档数据获取
     */
    private void initProFileData(DynamicObject proApp) {
        // 清除项目文档基础数据
        getModel().deleteEntryData("approdataentry");
        // Together with the delete above, every grid this method fills is emptied first, so
        // calling it again rebuilds the rows instead of appending to the previous ones.
        getModel().deleteEntryData("processfileentry");
        getModel().deleteEntryData("approvalfileentry");
        getModel().deleteEntryData("auditfileentry");
        getModel().deleteEntryData("proauditfileentry");

        // proApp must carry non-null kind and pro references, because their primary keys drive
        // every query below.
        DynamicObject kind = proApp.getDynamicObject("kind");
        DynamicObject project = proApp.getDynamicObject("pro");
        // 查询立项计划工作分类控制信息
        QFilter kindFilter = new QFilter("projectkind", "=", kind.getPkValue());
        // Loads the control setting of this project kind; its two entry collections are reduced to
        // lookup maps keyed by base-data primary key.
        DynamicObject kindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
                "attachtype,necessary,filetype,mustrecord",
                new QFilter[]{kindFilter}
        );
        // 看附表vs是否必录
        DynamicObjectCollection attachTypeSettingEntry = kindSetting == null ? null : kindSetting.getDynamicObjectCollection("attachtypeentry");
        // Maps attachment-type pk to its necessary flag. Rows without an attachment type are
        // skipped, and if a type appears twice the later row's value wins.
        Map<Object,Integer> attachTypeToMustInputMap = new HashMap<>();
        if(attachTypeSettingEntry != null && attachTypeSettingEntry.size() > 0) {
            for(DynamicObject attachTypeEntryObj : attachTypeSettingEntry) {
                if(attachTypeEntryObj == null || attachTypeEntryObj.getDynamicObject("attachtype") == null) {
                    continue;
                }
                attachTypeToMustInputMap.put(attachTypeEntryObj.getDynamicObject("attachtype").getPkValue(), attachTypeEntryObj.getInt("necessary"));
            }
        }
        // 看附表vs是否必录
        DynamicObjectCollection fileTypeEntry = kindSetting == null ? null : kindSetting.getDynamicObjectCollection("filetypeentry");
        // Maps file-type pk to its mustrecord flag; this map is only consumed by the
        // process-document helper below.
        Map<Object,Integer> fileTypeToMustInputMap = new HashMap<>();
        if(fileTypeEntry != null && fileTypeEntry.size() > 0) {
            for(DynamicObject fileTypeEntryObj : fileTypeEntry) {
                if(fileTypeEntryObj == null || fileTypeEntryObj.getDynamicObject("filetype") == null) {
                    continue;
                }
                fileTypeToMustInputMap.put(fileTypeEntryObj.getDynamicObject("filetype").getPkValue(), fileTypeEntryObj.getInt("mustrecord"));
            }
        }

        // 立项计划行数据
        DynamicObjectCollection attachTypeEntry = proApp.getDynamicObjectCollection("attachtypeentry");
        // Each attachment-type row of the approval plan becomes one approdataentry row whose id is
        // the source row's pk, so grid rows stay tied to the rows they were copied from.
        DynamicObjectCollection appDataEntryEntity = getModel().getEntryEntity("approdataentry");
        DynamicObjectType appDataDt = appDataEntryEntity.getDynamicObjectType();
        for(DynamicObject attachTypeEntryObj : attachTypeEntry) {
            DynamicObject appDataObj = new DynamicObject(appDataDt);
            appDataObj.set("id", attachTypeEntryObj.getPkValue());

            DynamicObject attachType = attachTypeEntryObj.getDynamicObject("attachtype");
            appDataObj.set("appattachtype", attachType);
            // get returns null when the kind setting does not list this attachment type, in which
            // case appnecessary stays unset.
            appDataObj.set("appnecessary", attachTypeToMustInputMap.get(attachType.getPkValue()));

            DynamicObjectCollection upAttchFileCols = attachTypeEntryObj.getDynamicObjectCollection("upfile");
            DynamicObjectCollection appAttachFileCols = appDataObj.getDynamicObjectCollection("appattachfile");
            DynamicObjectType appAttachFileDt = appAttachFileCols.getDynamicObjectType();
            // Only the file reference (fbasedataid) is copied into the new multi-value row, so
            // both rows point to the same stored attachment records.
            for(DynamicObject upAttchObj : upAttchFileCols) {
                DynamicObject appAttchFile = new DynamicObject(appAttachFileDt);
                appAttchFile.set("fbasedataid", upAttchObj.getDynamicObject("fbasedataid"));
                appAttachFileCols.add(appAttchFile);
            }

            appDataObj.set("appattachfile", appAttachFileCols);
            appDataEntryEntity.add(appDataObj);
        }

        // 项目过程文档
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] processDocObjs = BusinessDataServiceHelper.load("pmfs_projectprocessdoc",
                "billno, attachtype",
                new QFilter[]{projectFilter, statusFilter});
        // One ORM instance serves both id generation and the bd_attachment queries for all the
        // approval and audit sections below.
        ORM orm = ORM.create();
        DynamicObjectCollection processFileEntry = getModel().getEntryEntity("processfileentry");
        DynamicObjectType processFileDt = processFileEntry.getDynamicObjectType();
        for(DynamicObject processDocObj : processDocObjs) {
            ProjectKanbanUIHelper.updateProcessDocObj(processDocObj, orm, processFileDt, fileTypeToMustInputMap, processFileEntry, getView());
        }
        // 立项批复调整
        DynamicObjectCollection approvalFileEntry = getModel().getEntryEntity("approvalfileentry");
        DynamicObjectType approvalFileDt = approvalFileEntry.getDynamicObjectType();
        // Checked adjustments of the project, sorted by auditdate descending, so element 0 is the
        // most recently audited adjustment.
        QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filter.and(new QFilter("pro", "=", project.getPkValue()));
        DynamicObject[] approvalAdjusts = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
                "id,billno,auditdate",
                new QFilter[]{filter},
                "auditdate desc");

        // The approval itself is loaded in any case: it is the fallback attachment source and its
        // pk keys the two audit queries further down.
        DynamicObject projectApp =  BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "billno", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        List<Map<String, Object>> attachments;
        // Exactly one source feeds approvalfileentry. If any checked adjustment exists, only the
        // newest one's attachments are shown and the approval's own are not, even when that
        // adjustment has none, which leaves the grid empty. Example: two checked adjustments, the
        // second audited later: only the second's attachments are loaded.
        if(approvalAdjusts != null && approvalAdjusts.length > 0) {
            DynamicObject approvalAdjust = approvalAdjusts[0];
            List<Map<String,Object>> adjustAttachments = AttachmentServiceHelper.getAttachments("pmas_pro_approvaladjust", approvalAdjust.getPkValue(), "attachmentpanel");
            if(adjustAttachments != null && adjustAttachments.size() > 0) {
                // 获取附件ID
                long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), adjustAttachments.size());
                int idIndex = 0;
                for(Map<String, Object> attach : adjustAttachments) {
                    String url = (String) attach.get("url");
                    String name = (String) attach.get("name");
                    // The attachment maps are changed in place: url is replaced with the temp copy
                    // returned by the helper, so saveAttachments below reads that copy under the
                    // new uid.
                    String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                    attach.put("uid", String.valueOf(ids[idIndex++]));
                    attach.put("url", tempUrl);
                }
                // The grid row reuses the adjustment's pk as id and shows its bill number.
                DynamicObject approvalFileObject = new DynamicObject(approvalFileDt);
                approvalFileObject.set("id", approvalAdjust.getPkValue());
                approvalFileObject.set("approvalbillno", approvalAdjust.getString("billno"));

                DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");
                // The grid's own attachment control supplies the attachment model; the save is
                // done under this page id and this form's entity name.
                AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("apppattachfile");
                List<DynamicObject> attachFileObjs;
                try {
                    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), adjustAttachments);
                } catch (Exception e) {
                    StackTraceElement[] stackTraces = e.getStackTrace();
                    StringBuilder sb = new StringBuilder();
                    for(StackTraceElement stackTrace : stackTraces) {
                        sb.append(stackTrace.toString()).append("\r\n");
                    }
                    logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。",
                                    "ProjectKanBanUI_27", "pmgt-pmba-formplugin", new Object[0]),
                            approvalAdjust.getString("billno")));
                    attachFileObjs = new ArrayList<>();
                }

                // Only the pks of the saved attachments are kept; the full bd_attachment rows are
                // then re-queried by id so they can be set as fbasedataid references.
                Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                for(DynamicObject attachFileObj : attachFileObjs) {
                    attachSet.add(attachFileObj.getPkValue());
                }

                QFilter[] filters = {new QFilter("id", "in", attachSet)};
                DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                for(DynamicObject attachFileObj : attachFileCols) {
                    attachCols.addNew().set("fbasedataid", attachFileObj);
                }
                if(attachCols.size() > 0) {
                    approvalFileObject.set("apppattachfile", attachCols);
                }
                approvalFileEntry.add(approvalFileObject);
            }
        } else {
            // Fallback when no checked adjustment exists: the same steps run on the approval bill,
            // so projectApp must exist here.
            attachments = AttachmentServiceHelper.getAttachments("pmas_pro_approval", projectApp.getPkValue(), "attachmentpanel");
            if(attachments != null && attachments.size() > 0) {
                // 获取附件ID
                long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
                int idIndex = 0;
                for(Map<String, Object> attach : attachments) {
                    String url = (String) attach.get("url");
                    String name = (String) attach.get("name");
                    String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                    attach.put("uid", String.valueOf(ids[idIndex++]));
                    attach.put("url", tempUrl);
                }
                DynamicObject approvalFileObject = new DynamicObject(approvalFileDt);
                // The row is keyed by the approval's pk and bill number instead of an
                // adjustment's.
                approvalFileObject.set("id", projectApp.getPkValue());
                approvalFileObject.set("approvalbillno", projectApp.getString("billno"));

                DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");
                AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("apppattachfile");
                List<DynamicObject> attachFileObjs;
                try {
                    // Saved through the same apppattachfile control as the adjustment branch,
                    // since both feed the same grid.
                    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), attachments);
                } catch (Exception e) {
                    StackTraceElement[] stackTraces = e.getStackTrace();
                    StringBuilder sb = new StringBuilder();
                    for(StackTraceElement stackTrace : stackTraces) {
                        sb.append(stackTrace.toString()).append("\r\n");
                    }
                    logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。",
                                    "ProjectKanBanUI_27", "pmgt-pmba-formplugin", new Object[0]),
                            projectApp.getString("billno")));
                    attachFileObjs = new ArrayList<>();
                }

                Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                for(DynamicObject attachFileObj : attachFileObjs) {
                    attachSet.add(attachFileObj.getPkValue());
                }

                QFilter[] filters = {new QFilter("id", "in", attachSet)};
                DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                for(DynamicObject attachFileObj : attachFileCols) {
                    attachCols.addNew().set("fbasedataid", attachFileObj);
                }
                approvalFileObject.set("apppattachfile", attachCols);
                approvalFileEntry.add(approvalFileObject);
            }

        }

        // 立项审批
        DynamicObjectCollection auditFileEntry = getModel().getEntryEntity("auditfileentry");
        DynamicObjectType auditFileDt = auditFileEntry.getDynamicObjectType();
        // Audits are matched on their project field holding the approval's pk as a string, not the
        // project's pk; only checked audits are read.
        projectFilter = new QFilter("project", "=", String.valueOf(projectApp.getPkValue()));
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] approvalAudits = BusinessDataServiceHelper.load("pmas_proj_audit",
                "billno",
                new QFilter[]{projectFilter, statusFilter});
        // Every checked audit that has attachments gets its own auditfileentry row; audits without
        // attachments produce no row.
        if(approvalAudits != null && approvalAudits.length > 0) {
            for(DynamicObject approvalAudit : approvalAudits) {
                attachments = AttachmentServiceHelper.getAttachments("pmas_proj_audit", approvalAudit.getPkValue(), "attachmentpanel");
                if(attachments != null && attachments.size() > 0) {
                    // 获取附件ID
                    long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
                    int idIndex = 0;
                    for(Map<String, Object> attach : attachments) {
                        String url = (String) attach.get("url");
                        String name = (String) attach.get("name");
                        String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                        attach.put("uid", String.valueOf(ids[idIndex++]));
                        attach.put("url", tempUrl);
                    }
                    DynamicObject auditFileObject = new DynamicObject(auditFileDt);
                    // Row identity is the audit's pk, with its bill number shown beside the files.
                    auditFileObject.set("id", approvalAudit.getPkValue());
                    auditFileObject.set("auditbillno", approvalAudit.getString("billno"));

                    DynamicObjectCollection attachCols = auditFileObject.getDynamicObjectCollection("auditattachfile");
                    // Saving goes through the auditattachfile control so the files land in that
                    // grid's attachment model.
                    AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("auditattachfile");
                    List<DynamicObject> attachFileObjs;
                    try {
                        attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), attachments);
                    } catch (Exception e) {
                        StackTraceElement[] stackTraces = e.getStackTrace();
                        StringBuilder sb = new StringBuilder();
                        for(StackTraceElement stackTrace : stackTraces) {
                            sb.append(stackTrace.toString()).append("\r\n");
                        }
                        logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("立项审批附件“%s”传输错误。请通过关联单据查看附件。",
                                        "ProjectKanBanUI_28", "pmgt-pmba-formplugin", new Object[0]),
                                approvalAudit.getString("billno")));
                        attachFileObjs = new ArrayList<>();
                    }

                    Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                    for(DynamicObject attachFileObj : attachFileObjs) {
                        attachSet.add(attachFileObj.getPkValue());
                    }

                    QFilter[] filters = {new QFilter("id", "in", attachSet)};
                    DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                    for(DynamicObject attachFileObj : attachFileCols) {
                        attachCols.addNew().set("fbasedataid", attachFileObj);
                    }
                    if(attachCols.size() > 0) {
                        auditFileObject.set("auditattachfile", attachCols);
                    }
                    auditFileEntry.add(auditFileObject);
                }
            }
        }
        // 项目核准及备案审批条线
        DynamicObjectCollection proAuditFileEntry = getModel().getEntryEntity("proauditfileentry");
        DynamicObjectType proAuditFileDt = proAuditFileEntry.getDynamicObjectType();
        // Filing audits are linked through proapp to the approval's pk; again only checked bills
        // are read.
        projectFilter = new QFilter("proapp", "=", projectApp.getPkValue());
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] proAudits = BusinessDataServiceHelper.load("pmas_pro_app_audit",
                "billno",
                new QFilter[]{projectFilter, statusFilter});

        if(proAudits != null && proAudits.length > 0) {
            for(DynamicObject proAudit : proAudits) {
                attachments = AttachmentServiceHelper.getAttachments("pmas_pro_app_audit", proAudit.getPkValue(), "attachmentpanel");
                if(attachments != null && attachments.size() > 0) {
                    // 获取附件ID
                    long[] ids = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
                    int idIndex = 0;
                    for(Map<String, Object> attach : attachments) {
                        String url = (String) attach.get("url");
                        String name = (String) attach.get("name");
                        String tempUrl = ProjectKanbanUIHelper.saveAsTempFile(url, name);
                        attach.put("uid", String.valueOf(ids[idIndex++]));
                        // Unlike the other sections, each map here also carries this form's entity
                        // id and the current data entity's pk, tying the saved attachments to this
                        // kanban bill.
                        attach.put("entityNum", getView().getEntityId());
                        attach.put("billPkId", String.valueOf(getModel().getDataEntity().getPkValue()));
                        attach.put("url", tempUrl);
                    }
                    DynamicObject proAuditObject = new DynamicObject(proAuditFileDt);
                    // One proauditfileentry row per filing audit that has attachments, keyed by
                    // the audit's pk.
                    proAuditObject.set("id", proAudit.getPkValue());
                    proAuditObject.set("proauditbillno", proAudit.getString("billno"));

                    DynamicObjectCollection attachCols = proAuditObject.getDynamicObjectCollection("proauditattachfile");
                    AttachmentEdit attachmentField = (AttachmentEdit) this.getView().getControl("proauditattachfile");
                    List<DynamicObject> attachFileObjs;
                    try {
                        attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(), this.getView().getPageId(), this.getModel().getDataEntityType().getName(), attachments);
                    } catch (Exception e) {
                        StackTraceElement[] stackTraces = e.getStackTrace();
                        StringBuilder sb = new StringBuilder();
                        for(StackTraceElement stackTrace : stackTraces) {
                            sb.append(stackTrace.toString()).append("\r\n");
                        }
                        logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("核准审批附件“%s”传输错误。请通过关联单据查看附件。",
                                        "ProjectKanBanUI_29", "pmgt-pmba-formplugin", new Object[0]),
                                proAudit.getString("billno")));
                        attachFileObjs = new ArrayList<>();
                    }

                    Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
                    for(DynamicObject attachFileObj : attachFileObjs) {
                        attachSet.add(attachFileObj.getPkValue());
                    }

                    QFilter[] filters = {new QFilter("id", "in", attachSet)};
                    DynamicObjectCollection attachFileCols = orm.query("bd_attachment", filters);
                    for(DynamicObject attachFileObj : attachFileCols) {
                        attachCols.addNew().set("fbasedataid", attachFileObj);
                    }
                    if(attachCols.size() > 0) {
                        proAuditObject.set("proauditattachfile", attachCols);
                    }
                    proAuditFileEntry.add(proAuditObject);
                }
            }
        }

        // 更新项目任务列表界面
        List<QFilter> qFilters = new ArrayList<>();
        projectFilter = new QFilter("project.id", "=", project.getPkValue());
        qFilters.add(projectFilter);
        // Chained conditions: latest version only (islatest "1"), checked status, and relationtask
        // 0.
        QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
        qFilters.add(latestTaskFilter);
        // Restricts tasks to those linked to transaction type 001; see getTxTypeFilter for how the
        // ids are found. With no linked tasks the filter matches none, so the list shows none.
        QFilter txTypeFilter = getTxTypeFilter();
        qFilters.add(txTypeFilter != null ? txTypeFilter : new QFilter("id", "=", 0L));
        // 过滤必做项
        QFilter isForceFilter = new QFilter("taskresultdocentry.force", "=", DefaultEnum.YES.getValue());
        qFilters.add(isForceFilter);
        // 绑定QFilter
        BillList billList = this.getControl("billlistap");
        billList.getFilterParameter().setQFilters(qFilters);
        // 任务序号排序
        billList.getFilterParameter().setOrderBy("taskseq asc");
        billList.refreshData();

        // Caches and views are updated only after all five grids are rebuilt, so each grid is
        // redrawn once with its complete rows.
        getModel().updateEntryCache(appDataEntryEntity);
        getModel().updateEntryCache(processFileEntry);
        getModel().updateEntryCache(approvalFileEntry);
        getModel().updateEntryCache(auditFileEntry);
        getModel().updateEntryCache(proAuditFileEntry);
        getView().updateView("approdataentry");
        getView().updateView("processfileentry");
        getView().updateView("approvalfileentry");
        getView().updateView("auditfileentry");
        getView().updateView("proauditfileentry");
    }

    /**
     * 根据交易类型过滤
     */
    protected QFilter getTxTypeFilter() {
        // 仅展示项目交易类型是001的任务清单
        QFilter txTypeFilter = new QFilter("number", "=", "001");
        // Looks up the transaction type numbered 001; if none exists the query below is skipped
        // and the method returns null.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype",
                "id", new QFilter[]{txTypeFilter});
        // The route key of the transaction type entity is used so the raw SQL runs on the database
        // that holds that entity's tables.
        String routeKey = EntityMetadataCache.getDataEntityType("pmpt_transactiontype").getDBRouteKey();
        // Reads the link table by type pk; only the fentryid column is used, and its values become
        // the ids in the returned filter.
        String sql = " select fpkid,fentryid,fbasedataid from t_pmpt_multitxtype where fbasedataid=? ";
        List<Object> paramsList = new ArrayList<>(1);
        List<Object> taskIds = new ArrayList<>();
        if(txType != null) {
            paramsList.add(txType.getPkValue());
            // The single bound parameter is the type's pk, passed as an Object array to match the
            // one placeholder.
            taskIds = DB.query(new DBRoute(routeKey), sql, paramsList.toArray(new Object[paramsList.size()]),new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    // Collects every fentryid as a long in row order; duplicates are kept, which
                    // does not change the in filter.
                    List<Object> result = new ArrayList<>(10);
                    while(rs.next()) {
                        result.add(rs.getLong("fentryid"));
                    }
                    return result;
                }
            });
        }
        // Returns null when no ids were found (type 001 missing or nothing linked), otherwise a
        // filter of id in the collected fentryid values.
        QFilter taskFilter = null;
        if(!taskIds.isEmpty()) {
            taskFilter = new QFilter("id", "in", taskIds);
        }
        return taskFilter;
    }



    /*
     * Fills a project dashboard form with budget and supervision data for the project that the
     * passed-in record references through its "pro" field. Each grid loader clears an entry grid on
     * the form model and queries the project's bills by project and source type. It then copies
     * selected fields into new rows built from that grid's own row type, writes them to the entry
     * cache and refreshes the grid in the view. External budget execution is not copied into a grid;
     * it is embedded as a read-only list form inside a container panel. Helper methods walk budget
     * item parent chains and turn a budget item record into a display row with remaining amount and
     * rate. The methods share no state of their own, only the form's model and view.
     */
    /*
     * Form plugin holding the dashboard's data-loading steps; each loader clears its grid before
     * filling it, so calling a loader again replaces its rows instead of appending to them.
     */

    /**
     * 初始化项目控制数据表格
     */
    private void initProBudgetData(DynamicObject proApp) {
        // 初始化项目内部预算表格
        initInBudgetData(proApp);
        // 初始化项目总预算表格数据
        initOutTotalBudgetData(proApp);
        // 初始化项目年度预算表格数据
        initOutYearBudgetData(proApp);
        // 初始化外部预算执行表格数据
        initOutBudgetPerformData(proApp);

    }
    /**
     * 初始化项目内部预算表格
     * @param proApp
     */
    protected void initInBudgetData(DynamicObject proApp) {
        // Clearing first is what keeps a repeated call from duplicating the bill list rows.
        this.getModel().deleteEntryData("inbudgetlistentry");
        //根据项目ID查询项目预算表得到预算单ID
        DynamicObject project = proApp.getDynamicObject("pro");
        // Every filter in this method depends on the project's primary key, so proApp must carry a
        // non-null "pro" reference or getPkValue throws a NullPointerException.
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());//项目
        // This filter is reused further down, so the approved-bill lookup is restricted to the
        // same source type as the list.
        QFilter sourceTypeFilter = new QFilter("sourcetype","=", BudgetSourceTypeEnum.IN.getValue());
        //从内部预算和总预算是收支合一的 所以需要多个过滤条件 过滤出内部预算单
        DynamicObjectCollection inBudgetDyColl = QueryServiceHelper.query("pmas_inbudget", "id",new QFilter[]{proFilter,sourceTypeFilter});
        // Only ids are queried first; load then returns the full bills whose fields the loop
        // reads. No sort is given here, unlike the total and year queries, so the order is
        // whatever the query returns.
        DynamicObject[] inBudgetBills = BusinessDataServiceHelper.load(inBudgetDyColl.stream().map(s-> s.get("id")).toArray(),EntityMetadataCache.getDataEntityType("pmas_inbudget"));
        // 预算汇总表
        DynamicObjectCollection inbudgetListEntryDC = this.getModel().getEntryEntity("inbudgetlistentry");
        // New rows are built from the grid's own row type so that the keys set below match the
        // grid's fields.
        DynamicObjectType inBudgetDt = inbudgetListEntryDC.getDynamicObjectType();
        for (DynamicObject inBudget : inBudgetBills) {
            DynamicObject inBudgetEntry = new DynamicObject(inBudgetDt);
            inBudgetEntry.set("inbudgetstage", inBudget.get("budgetstage"));
            inBudgetEntry.set("inbudgettype", inBudget.get("type"));
            inBudgetEntry.set("inbudgetisvalid", inBudget.get("isvalid"));
            inBudgetEntry.set("inbudgetbillno", inBudget.get("billno"));
            inBudgetEntry.set("inbudgetversion", inBudget.get("version"));
            inBudgetEntry.set("inbudgetyear", inBudget.get("year"));
            inBudgetEntry.set("inbudgetorg", inBudget.get("org"));
            inBudgetEntry.set("inbudgetbillstatus", inBudget.get("billstatus"));
            inBudgetEntry.set("inbudgetcreateorg", inBudget.get("createorg"));
            inBudgetEntry.set("inbudgetcreator", inBudget.get("creator"));
            inBudgetEntry.set("inbudgetcreatedate", inBudget.get("createtime"));
            // The bill id is kept on the row alongside the display fields.
            inBudgetEntry.set("inbudgetid", inBudget.get("id"));
            inbudgetListEntryDC.add(inBudgetEntry);
        }
        // Rows added directly to the collection are not shown until the entry cache is updated and
        // the view refreshed; both calls are needed.
        this.getModel().updateEntryCache(inbudgetListEntryDC);
        this.getView().updateView("inbudgetlistentry");

        /* 项目内部预算表格 */
        this.getModel().deleteEntryData("inbudgetentry");
        // Hides the performbillentry grid every time this loader runs.
        this.getView().setVisible(Boolean.FALSE, new String[]{"performbillentry"});
        // Together with the validity filter, this narrows the detail grid to an audited, valid
        // bill of the inner source type.
        QFilter billstatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter isvalidFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());

        // Only the listed fields are loaded, so any new field read from inBudgetObj below must
        // also be added to this string. The result is null when no bill matches.
        DynamicObject inBudgetObj = BusinessDataServiceHelper.loadSingle("pmas_inbudget",
                "currency,treeentryentity,treeentryentity.pid,budgetitemname,budgetamount,budgetitem,descriptionentry",
                new QFilter[]{proFilter, billstatusFilter, isvalidFilter, sourceTypeFilter});
        DynamicObjectCollection inbudgetEntryEntity = this.getModel().getEntryEntity("inbudgetentry");
        // 预算汇总金额
        BigDecimal totalInBudgetAmt = BigDecimal.ZERO;
        // When no bill matches, the detail grid stays empty and the total stays zero, so no footer
        // is set below.
        if (inBudgetObj != null) {
            DynamicObject currency = inBudgetObj.getDynamicObject("currency"); //币别
            DynamicObjectCollection inbudgetTreeEntry = inBudgetObj.getDynamicObjectCollection("treeentryentity");
            DynamicObjectType inBudgetEntryDt = inbudgetEntryEntity.getDynamicObjectType();
            for (DynamicObject inbudgetTreeEntryObj : inbudgetTreeEntry) {
                DynamicObject inBudget = new DynamicObject(inBudgetEntryDt);// 获取inbudget的类型

                // Copying the entry's id and pid keeps the parent-child tree structure in the
                // display grid.
                inBudget.set("id", inbudgetTreeEntryObj.getPkValue());
                inBudget.set("pid", inbudgetTreeEntryObj.getLong("pid"));
                inBudget.set("budgetitemname", inbudgetTreeEntryObj.get("budgetitemname")); //预算项目名称
                inBudget.set("instageamount", inbudgetTreeEntryObj.get("budgetamount")); //预算金额
                inBudget.set("inbudgetitem", inbudgetTreeEntryObj.get("budgetitem")); //预算科目
                inBudget.set("indescription", inbudgetTreeEntryObj.get("descriptionentry")); //描述
                inBudget.set("incurrency", currency); //币别
                // Only rows with pid 0 are summed, so child amounts are not counted on top of
                // their roots. For example, a root of 100 with children of 60 and 40 gives a total
                // of 100, not 200.
                if(inbudgetTreeEntryObj.getLong("pid")==0){
                    totalInBudgetAmt = totalInBudgetAmt.add(inbudgetTreeEntryObj.getBigDecimal("budgetamount"));
                }
                inbudgetEntryEntity.add(inBudget);
            }
        }
        this.getModel().updateEntryCache(inbudgetEntryEntity);
        this.getView().updateView("inbudgetentry");

        // 表格底数统计金额 begin
        EntryGrid inEntryGrid = this.getControl("inbudgetentry");
        // Maps a grid field key to the formatted text shown in that column's footer.
        Map<String, String> inFloatBottomData = new HashMap<>(16);
        // The footer is set only when rows exist and the total is positive; a zero or negative
        // total leaves it unset.
        if (inbudgetEntryEntity.size() > 0 && totalInBudgetAmt.compareTo(BigDecimal.ZERO) > 0) {
            // Reading the currency from the first row is enough because every row received the
            // same bill currency.
            DynamicObject currency = inbudgetEntryEntity.get(0).getDynamicObject("incurrency");
            // The total is formatted according to the bill's currency before it is placed in the
            // instageamount column footer.
            inFloatBottomData.put("instageamount", CurrencyFormatUtil.getAfterFormatString(currency, totalInBudgetAmt));
            inEntryGrid.setFloatButtomData(inFloatBottomData);
        }
        // 表格底数统计金额 end
    }

    /**
     * 初始化项目总预算表格数据
     * @param proApp
     */
    protected void initOutTotalBudgetData(DynamicObject proApp) {
        // Same clear, query, load, copy and refresh sequence as the inner budget list, applied to
        // total budget bills.
        this.getModel().deleteEntryData("totalbudgetlistentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());//项目
        // Restricts the list to bills of the total source type.
        QFilter sourceTypeFilter = new QFilter("sourcetype","=", BudgetSourceTypeEnum.TOTAL.getValue());
        // The ids come back sorted by audit date, newest first.
        DynamicObjectCollection totalBudgetDyColl = QueryServiceHelper.query("pmas_totalbudget", "id", new QFilter[]{proFilter,sourceTypeFilter},"auditdate desc");
        DynamicObject[] totalBudgetBills = BusinessDataServiceHelper.load(totalBudgetDyColl.stream().map(s-> s.get("id")).toArray(),EntityMetadataCache.getDataEntityType("pmas_totalbudget"));
        DynamicObjectCollection totalBudgetlistEntryEntity = this.getModel().getEntryEntity("totalbudgetlistentry");
        DynamicObjectType totalBudgetDt = totalBudgetlistEntryEntity.getDynamicObjectType();
        for (DynamicObject totalBudget : totalBudgetBills) {
            DynamicObject totalBudgetEntry = new DynamicObject(totalBudgetDt);
            totalBudgetEntry.set("totalbudgetbillno",totalBudget.get("billno") );
            totalBudgetEntry.set("totalbudgetstage", totalBudget.get("budgetstage"));
            totalBudgetEntry.set("totalbudgettype", totalBudget.get("type"));
            // The row's amount is taken from the bill's totalamount field.
            totalBudgetEntry.set("totalbudgetamount", totalBudget.get("totalamount"));
            totalBudgetEntry.set("totalbudgetisvalid", totalBudget.get("isvalid"));
            totalBudgetEntry.set("totalbudgetversion", totalBudget.get("version"));
            totalBudgetEntry.set("totalbudgetorg", totalBudget.get("org"));
            totalBudgetEntry.set("totalbudgetbillstatus", totalBudget.get("billstatus"));
            totalBudgetEntry.set("totalbudgetcreator", totalBudget.get("creator"));
            totalBudgetEntry.set("totalbudgetcreateorg", totalBudget.get("createorg"));
            totalBudgetEntry.set("totalbudgetcreatedate", totalBudget.get("createtime"));
            totalBudgetEntry.set("totalbudgetauditor",totalBudget.get("auditor"));
            totalBudgetEntry.set("totalbudgetauditdate",totalBudget.get("auditdate"));
            totalBudgetEntry.set("totalbudgetcurrency",totalBudget.get("currency"));
            // The bill id is stored on the row next to the display fields.
            totalBudgetEntry.set("totalbudgetid",totalBudget.get("id"));
            totalBudgetlistEntryEntity.add(totalBudgetEntry);
        }
        // The cache update and view refresh are both needed before the new rows appear.
        this.getModel().updateEntryCache(totalBudgetlistEntryEntity);
        this.getView().updateView("totalbudgetlistentry");
    }
    /**
     * 初始化项目年度预算表格数据
     * @param proApp
     */
    protected void initOutYearBudgetData(DynamicObject proApp) {
        // Same pattern again, applied to yearly bills of the pmas_outbudget entity.
        this.getModel().deleteEntryData("yearbudgetlistentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());//项目
        // Uses the OUT source type, the same value that is passed as paydirection to the execution
        // list below.
        QFilter sourceTypeFilter = new QFilter("sourcetype","=", BudgetSourceTypeEnum.OUT.getValue());
        // The ids are sorted by audit date, newest first.
        DynamicObjectCollection yearBudgetDyColl = QueryServiceHelper.query("pmas_outbudget", "id",new QFilter[]{proFilter,sourceTypeFilter},"auditdate desc");
        DynamicObject[] yearBudgetBills = BusinessDataServiceHelper.load(yearBudgetDyColl.stream().map(s-> s.get("id")).toArray(),EntityMetadataCache.getDataEntityType("pmas_outbudget"));
        // 预算汇总表
        DynamicObjectCollection yearbudgetListEntryEntity = this.getModel().getEntryEntity("yearbudgetlistentry");
        DynamicObjectType yearBudgetDt = yearbudgetListEntryEntity.getDynamicObjectType();
        for (DynamicObject yearBudget : yearBudgetBills) {
            DynamicObject yearBudgetEntry = new DynamicObject(yearBudgetDt);
            yearBudgetEntry.set("yearbudgetstage", yearBudget.get("budgetstage"));
            yearBudgetEntry.set("yearbudgettype", yearBudget.get("type"));
            yearBudgetEntry.set("yearbudgetisvalid", yearBudget.get("isvalid"));
            yearBudgetEntry.set("yearbudgetbillno", yearBudget.get("billno"));
            yearBudgetEntry.set("yearbudgetversion", yearBudget.get("version"));
            // Unlike the other two lists, the year list also carries the project reference.
            yearBudgetEntry.set("yearbudgetproject", yearBudget.get("project"));
            yearBudgetEntry.set("yearbudgetyear", yearBudget.get("year"));
            yearBudgetEntry.set("yearbudgetorg", yearBudget.get("org"));
            yearBudgetEntry.set("yearbudgetamount", yearBudget.get("totalamount"));
            yearBudgetEntry.set("yearbudgetbillstatus", yearBudget.get("billstatus"));
            yearBudgetEntry.set("yearbudgetcreateorg", yearBudget.get("createorg"));
            yearBudgetEntry.set("yearbudgetcreator", yearBudget.get("creator"));
            yearBudgetEntry.set("yearbudgetcreatedate", yearBudget.get("createtime"));
            yearBudgetEntry.set("yearbudgetcurrency",yearBudget.get("currency"));
            yearBudgetEntry.set("yearbudgetid",yearBudget.get("id"));
            yearbudgetListEntryEntity.add(yearBudgetEntry);
        }
        // The cache update and view refresh are both needed before the new rows appear.
        this.getModel().updateEntryCache(yearbudgetListEntryEntity);
        this.getView().updateView("yearbudgetlistentry");
    }
    /**
     * 初始化外部预算执行表格
     */
    protected void initOutBudgetPerformData(DynamicObject proApp) {
        DynamicObject project = proApp.getDynamicObject("pro");
        // Instead of filling a grid, this opens the budget execution list embedded in the
        // dashboard.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pmas_projectbudgetperform");
        // InContainer together with the target key places the list inside the budgetperformpanelap
        // panel rather than a new page or tab.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("budgetperformpanelap");
        // The list opens in view status, so it is read-only.
        listShowParameter.setStatus(OperationStatus.VIEW);///设置为查看状态
        // The list receives the project id and the OUT direction value as custom parameters.
        listShowParameter.setCustomParam("projectId",project.getPkValue());
        listShowParameter.setCustomParam("paydirection",BudgetSourceTypeEnum.OUT.getValue());
        this.getView().showForm(listShowParameter);

        // After showForm, the embedded view can be looked up by its page id; the null check skips
        // the panel tweaks if it cannot be found.
        IFormView formView = this.getView().getView(listShowParameter.getPageId());
        if(formView!=null){
            // Hides the list's field set and filter panels.
            formView.setVisible(false,"fieldsetpanelap", "filterpanel");
            // Pushes the visibility changes made on the child view to the client.
            this.getView().sendFormAction(formView);
        }
    }
    /**
     * 遍历取所有预算项目（不论层级）
     * @param budgets             查询出来的预算科目
     * @param loadIdSet           已加载进来的预算项目IDSet
     * @return                    所有需要加载出来的预算科目实体
     */
    protected DynamicObject[] findAllBudgets(DynamicObject[] budgets, Set<Long> loadIdSet) {
        //第一次初始化
        if(loadIdSet == null) {
            // Only the first call passes null; recursive calls reuse the same set so that ids
            // already collected are never loaded again.
            loadIdSet = new HashSet<>(budgets.length);
        }

        // Collects the parents referenced by this batch; the ones already loaded are removed
        // before querying.
        Set<Long> parentIdSet = new HashSet<>(budgets.length);

        for(DynamicObject budget : budgets) {
            long parentId = budget.getLong("parent");
            // Both checks must pass, so entries with no parent or a parent of 0 count as roots and
            // add nothing here.
            if (budget.get("parent") != null && parentId != 0L) {
                parentIdSet.add(parentId);
            }
            //记录已加载进来的预算项目ID
            loadIdSet.add(budget.getLong("id"));
        }
        //获取之前已加载进来的父节点科目
        parentIdSet.removeAll(loadIdSet);
        //还有没加载进来的父节点，需要取加载父节点科目信息
        if(!parentIdSet.isEmpty()) {
            // Marks the parents as queried, so one that no longer exists is not queried again.
            loadIdSet.addAll(parentIdSet);
            //获取父节点的科目记录
            DynamicObject[] parentBudgets = BusinessDataServiceHelper.load(
                    "pmas_projectbudgetperform",
                    "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, "
                            + "project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, "
                            + "controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
                    new QFilter[] {new QFilter("id", "in", parentIdSet) }
            );
            //将本次需要加载进来的科目集合上之前加载的科目集合
            DynamicObject[] totalBudgets = new DynamicObject[budgets.length + parentBudgets.length];
            // Input items come first and newly loaded parents after them, and the merged array is
            // passed to the next round. For example, leaf C has parent B: round one loads B, whose
            // parent is A; round two loads A, whose parent is 0; round three finds no missing
            // parent and returns [C, B, A].
            System.arraycopy(budgets, 0, totalBudgets, 0, budgets.length);
            System.arraycopy(parentBudgets, 0, totalBudgets, budgets.length, parentBudgets.length);
            //递归继续获取有父预算项目的预算项目记录
            return findAllBudgets(totalBudgets, loadIdSet);
        }

        // With no missing parents, the array returned holds the input items plus every ancestor
        // gathered so far; an input without parents comes back unchanged.
        return budgets;
    }
    /**
     * 获取所有的父科目ID
     * @param totalBudgets            所有的预算科目
     * @return                        父科目ID
     */
    protected Set<Long> getAllParents(DynamicObject[] totalBudgets) {
        // Duplicate parent ids collapse in the set; an empty array gives an empty set.
        Set<Long> parentIdSet = new HashSet<>(16);
        for(DynamicObject budget : totalBudgets) {
            long parentId = budget.getLong("parent");
            // Uses the same root test as findAllBudgets: a null or zero parent is not collected.
            if(budget.get("parent") != null && parentId != 0L) {
                parentIdSet.add(parentId);
            }
        }
        return parentIdSet;
    }
    /**
     * 将预算项目记录转换为需要展示的预算项目实体
     * @param budget       基础预算项目
     * @param parentIdSet  父预算项目
     * @return             需要展示的预算项目实体
     */
    protected DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dynamicObjectType, Set<Long> parentIdSet) {
        // The row is built from the caller's grid type, and its id is the budget record's primary
        // key.
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
        budgetEntry.set("id", budget.getPkValue());
        // pid is set only when a parent is present; otherwise it keeps the row type's default.
        if(budget.get("parent") != null) {
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("name", budget.get("name"));
        budgetEntry.set("budgetamount", budget.get("budgetamount"));
        budgetEntry.set("remindamt", budget.get("remindamt"));
        budgetEntry.set("controlamt", budget.get("controlamt"));
        budgetEntry.set("occupyamt", budget.get("occupyamt"));
        budgetEntry.set("performamt", budget.get("performamt"));
        //可用预算
        BigDecimal remainAmt = budget.getBigDecimal("budgetamount").subtract(budget.getBigDecimal("occupyamt"));
        budgetEntry.set("remainamt", remainAmt);
        BigDecimal amount = budget.getBigDecimal("budgetamount");
        //可用预算率（相对于预算金额）
        if(amount.compareTo(BigDecimal.ZERO) != 0){
            // The rate is a ratio kept to 10 decimal places, rounded half up; for example, 700 /
            // 1000 gives 0.7000000000.
            budgetEntry.set("remainrate", remainAmt.divide(amount, 10, RoundingMode.HALF_UP));
        }
        budgetEntry.set("budgetcurrency", budget.get("currency"));

        return budgetEntry;
    }
    /**
     * 监理履职
     */
    protected boolean initSupervisionData(DynamicObject proApp) {
        // Returns whether the supervision grid was filled; on every false path the grid has
        // already been cleared but not refreshed.
        DynamicObject project = proApp.getDynamicObject("pro");
        // 清空单据体
        this.getModel().deleteEntryData("spventryentity");
        //判断项目下是否存在监理履职
        QFilter proFilter = new QFilter("billproject", "=", project.getPkValue());//项目
        // A cheap existence check runs first, so the heavier load is skipped for projects with no
        // supervision bill at all.
        boolean exists = QueryServiceHelper.exists("pmfs_supervisperform", new QFilter[]{proFilter});
        if(!exists) {
            return false;
        }
        QFilter billstatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Only the audited bill is loaded, and only the listed entry fields; anything new that is
        // read below must be added here.
        DynamicObject spvPerformObj = BusinessDataServiceHelper.loadSingle("pmfs_supervisperform",
                "superentryentity,superentryentity.projectstage,superentryentity.workitem,superentryentity.estimateendtime,"
                        + "superentryentity.actualendtime,superentryentity.itemwarninglight,superentryentity.hiddendata,superentryentity.deleted",
                new QFilter[]{proFilter, billstatusFilter});
        if(spvPerformObj == null) {
            //项目下不存在已审核的监理履职
            return false;
        }
        DynamicObjectCollection superEntryEntity = spvPerformObj.getDynamicObjectCollection("superentryentity");
        // Counts the entries skipped as hidden or deleted.
        int hiddenCount = 0;
        List<DynamicObject> showList = new ArrayList<>(superEntryEntity.size());
        for(DynamicObject entryObj : superEntryEntity) {
            boolean isHiddenData = entryObj.getBoolean("hiddendata");
            boolean isDeleted = entryObj.getBoolean("deleted");
            if(isHiddenData || isDeleted) {
                hiddenCount++;
                continue;
            }
            showList.add(entryObj);
        }
        // With 3 entries that are all hidden, 3 >= 3 returns false; an empty entry collection also
        // returns false, since 0 >= 0.
        if(hiddenCount >= superEntryEntity.size()) {
            //不存在需要显示的数据
            return false;
        }
        // 监理引入履职
        DynamicObjectCollection spvEntryEntity = this.getModel().getEntryEntity("spventryentity");
        DynamicObjectType spvDt = spvEntryEntity.getDynamicObjectType();
        for(DynamicObject showSpv : showList) {
            DynamicObject spvObj = new DynamicObject(spvDt);
            // Each row keeps the source entry's id.
            spvObj.set("id", showSpv.getPkValue());
            spvObj.set("projectstage", showSpv.get("projectstage"));
            spvObj.set("itemwarninglight", showSpv.get("itemwarninglight"));
            spvObj.set("workitem", showSpv.get("workitem"));
            spvObj.set("estimateendtime", showSpv.get("estimateendtime"));
            spvObj.set("actualendtime", showSpv.get("actualendtime"));
            spvEntryEntity.add(spvObj);
        }
        // The cache update and view refresh are both needed before the rows appear.
        this.getModel().updateEntryCache(spvEntryEntity);
        this.getView().updateView("spventryentity");
        // 隐藏监理计划
        this.getView().setVisible(Boolean.FALSE, new String[]{"recordentryentity"});
        // True is returned only after rows were added and the recordentryentity grid was hidden.
        return true;
    }

    /*
     * Drives a project dashboard form that switches between tab panels and loads each panel's data.
     * The data comes from the project approval whose id arrives in the "proAppId" custom parameter.
     * The chosen tab key is kept in the page cache under "buttonkey", so the "refresh" toolbar
     * operation can reload the same panel later. Clickable labels open plan-monitor and document list
     * forms in new main tabs. Arrow operations slide a ten-task window over the "cruxnodeentry" rows,
     * and the window's start row is stored in the page cache under "beginIndex". The contract tab
     * fills the contract grids and totals, then draws donut charts that compare accumulated amounts
     * against the contract total.
     */
    /*
     * Registers itself as the hyperlink, cell and click listener for many grids and labels, so every
     * such event in the form is routed through this one plugin instance.
     */

	@Override
	public void registerListener(EventObject e) {
		// The base registration runs first, and only then are this form's own controls wired up.
		super.registerListener(e);
		// These tab-button keys must match the key list tested in click and the cases in
		// loadPanelData. A new tab needs all three places updated, or its clicks will fall into
		// the label branch and do nothing.
		addClickListeners(new String[]{"workspvbuttonap",
				"basebuttonap",
				"teambuttonap",
				"objebuttonap",
				"fundbuttonap",
				"progbuttonap",
				"contractbuttonap",
				"probudgetbuttonap",
				"profilebuttonap",
				"inrevrecognbuttonap",
				"modifybuttonap"});
		/*
		初始化事件
		*/
		EntryGrid incomeGrid = this.getControl("incomecontdetail");
		incomeGrid.addHyperClickListener(this);
		EntryGrid outcomeGrid = this.getControl("outcomecontdetail");
		outcomeGrid.addHyperClickListener(this);
		// The supervision grid and the out-budget grid also get cell-click registration, not just
		// hyperlink clicks.
		EntryGrid spvEntryGrid = (EntryGrid) this.getView().getControl("spventryentity");
		spvEntryGrid.addHyperClickListener(this);
		spvEntryGrid.addCellClickListener(this);
		EntryGrid proObjectEntryGrid = (EntryGrid) this.getView().getControl("proobjectiveentry");
		proObjectEntryGrid.addHyperClickListener(this);
		EntryGrid recordEntryGrid = (EntryGrid) this.getView().getControl("recordentryentity");
		recordEntryGrid.addHyperClickListener(this);
		EntryGrid outBudgetEntryGrid = (EntryGrid) this.getView().getControl("outbudgetentry");
		outBudgetEntryGrid.addHyperClickListener(this);
		outBudgetEntryGrid.addCellClickListener(this);
		EntryGrid performEntryGrid = (EntryGrid) this.getView().getControl("performbillentry");
		performEntryGrid.addHyperClickListener(this);
		EntryGrid processFileEntryGrid = (EntryGrid) this.getView().getControl("processfileentry");
		processFileEntryGrid.addHyperClickListener(this);
		EntryGrid approvalFileEntryGrid = (EntryGrid) this.getView().getControl("approvalfileentry");
		approvalFileEntryGrid.addHyperClickListener(this);
		EntryGrid auditFileEntryGrid = (EntryGrid) this.getView().getControl("auditfileentry");
		auditFileEntryGrid.addHyperClickListener(this);
		EntryGrid proAuditFileEntryGrid = (EntryGrid) this.getView().getControl("proauditfileentry");
		proAuditFileEntryGrid.addHyperClickListener(this);
		// 调整申请
		EntryGrid amtModifyEntryGrid = (EntryGrid) this.getView().getControl("amtmodifyentryentity");
		amtModifyEntryGrid.addHyperClickListener(this);
		EntryGrid regReBillEntryGrid = (EntryGrid) this.getView().getControl("regrebillentryentity");
		regReBillEntryGrid.addHyperClickListener(this);
		EntryGrid infoAdjustEntryGrid = (EntryGrid) this.getView().getControl("infoadjustentryentity");
		infoAdjustEntryGrid.addHyperClickListener(this);
		EntryGrid originApprovalEntryGrid = (EntryGrid) this.getView().getControl("originapprovalentryentity");
		originApprovalEntryGrid.addHyperClickListener(this);
		// 预算
		EntryGrid inBudgetListEntry = (EntryGrid) this.getView().getControl("inbudgetlistentry");
		inBudgetListEntry.addHyperClickListener(this);
		EntryGrid totalBudgetListEntry = (EntryGrid) this.getView().getControl("totalbudgetlistentry");
		totalBudgetListEntry.addHyperClickListener(this);
		EntryGrid yearBudgetListEntry = (EntryGrid) this.getView().getControl("yearbudgetlistentry");
		yearBudgetListEntry.addHyperClickListener(this);

		// Ten task labels form the visible slots of the crux-node window. Slot i shows the task at
		// row beginIndex + i, as filled by updateCruxFlex.
		Label taskNameLabel0 = this.getControl("tasknamelabel0");
		taskNameLabel0.addClickListener(this);
		Label taskNameLabel1 = this.getControl("tasknamelabel1");
		taskNameLabel1.addClickListener(this);
		Label taskNameLabel2 = this.getControl("tasknamelabel2");
		taskNameLabel2.addClickListener(this);
		Label taskNameLabel3 = this.getControl("tasknamelabel3");
		taskNameLabel3.addClickListener(this);
		Label taskNameLabel4 = this.getControl("tasknamelabel4");
		taskNameLabel4.addClickListener(this);
		Label taskNameLabel5 = this.getControl("tasknamelabel5");
		taskNameLabel5.addClickListener(this);
		Label taskNameLabel6 = this.getControl("tasknamelabel6");
		taskNameLabel6.addClickListener(this);
		Label taskNameLabel7 = this.getControl("tasknamelabel7");
		taskNameLabel7.addClickListener(this);
		Label taskNameLabel8 = this.getControl("tasknamelabel8");
		taskNameLabel8.addClickListener(this);
		Label taskNameLabel9 = this.getControl("tasknamelabel9");
		taskNameLabel9.addClickListener(this);
		// The embedded bill list and the project document label are wired here as well. Their
		// clicks are handled by the hyperlink handler and by the "projectdoc" case in click.
		BillList billlist = this.getControl("billlistap");
		billlist.addHyperClickListener(this);
		Label projectdoc= this.getControl("projectdoc");
		projectdoc.addClickListener(this);
	}

	//按钮点击事件
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Tab keys are matched case-insensitively in the first branch, while the label switch
		// below matches exactly.
		Control source = (Control) evt.getSource();
		String buttonKey = source.getKey();
		
		if(buttonKey.equalsIgnoreCase("workspvbuttonap") || buttonKey.equalsIgnoreCase("basebuttonap") 
				|| buttonKey.equalsIgnoreCase("modifybuttonap") || buttonKey.equalsIgnoreCase("teambuttonap")
				|| buttonKey.equalsIgnoreCase("objebuttonap") || buttonKey.equalsIgnoreCase("fundbuttonap")
				|| buttonKey.equalsIgnoreCase("progbuttonap") || buttonKey.equalsIgnoreCase("contractbuttonap")
				|| buttonKey.equalsIgnoreCase("probudgetbuttonap") || buttonKey.equalsIgnoreCase("profilebuttonap")
				|| buttonKey.equalsIgnoreCase("inrevrecognbuttonap")){
			// Caching the key lets beforeDoOperation's "refresh" reload the panel that is
			// currently showing.
			getPageCache().put("buttonkey",buttonKey);
			changeButtonStyle(buttonKey);
			setVisibleFlexPanel(buttonKey);
			
			Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
			// Without a "proAppId" parameter, the panel is still switched and styled, but no data
			// is loaded into it.
			Object id = param.get("proAppId");
			if(id != null) {
				DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
				loadPanelData(buttonKey, proApp);
			}
			
		}else {
			// The model's "project" value supplies the proId only for the task-label case. The
			// document case takes its project from the approval instead.
			DynamicObject project = (DynamicObject) this.getModel().getValue("project");
			Map<String, Object> map = new HashMap<String, Object>(16);
			switch (buttonKey) {
				case "tasknamelabel0":
				case "tasknamelabel1":
				case "tasknamelabel2":
				case "tasknamelabel3":
				case "tasknamelabel4":
				case "tasknamelabel5":
				case "tasknamelabel6":
				case "tasknamelabel7":
				case "tasknamelabel8":
				case "tasknamelabel9": {
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					// With no organisation selected, the plan-monitor list is not opened at all.
					if (org != null) {
						map.put("orgId", org.getPkValue().toString());
						map.put("proId", project.getPkValue().toString());
						// The list runs on bill form "pmpt_proplanmonitor" but uses the
						// "pmpt_proplanmonitortpl" form template. Both ids are passed to the list
						// as strings through the custom params, opened read-only in a new main
						// tab.
						ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pmpt_proplanmonitor", false, 2, false);
						listShowParameter.setBillFormId("pmpt_proplanmonitor");
						listShowParameter.setFormId("pmpt_proplanmonitortpl");
						listShowParameter.setCustomParams(map);
						listShowParameter.setStatus(OperationStatus.VIEW);
						listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						getView().showForm(listShowParameter);
					}
					break;
				}
				case "projectdoc": {
					// The document library list opens only when the approval loads and has a "pro"
					// reference. Otherwise the click does nothing.
					Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
					ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pmdc_docitem", false, 2, false);
					listShowParameter.setBillFormId("pmdc_docitem");
					listShowParameter.setFormId("pmdc_docliblist");
					listShowParameter.setStatus(OperationStatus.VIEW);
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					Object id = param.get("proAppId");
					if(id != null) {
						DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
						if(proApp != null ) {
							DynamicObject pro = proApp.getDynamicObject("pro");
							if(pro != null ) {
								map.put("proId", pro.getPkValue().toString());
								listShowParameter.setCustomParams(map);
								getView().showForm(listShowParameter);
							}
						}
					}

					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * 添加工具栏事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation's source is cast to FormOperate to read its key, and every key not listed
		// below passes through unchanged.
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		switch (key){
			case "refresh":
				Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
				Object id = param.get("proAppId");
				if(id != null) {
					DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");
					// Reloads whichever tab was last clicked, using the key cached by click,
					// against a freshly loaded approval.
					String buttonKey = getPageCache().get("buttonkey");
					loadPanelData(buttonKey, proApp);
				}
				break;
			case "nextcruxnode":
				nextCruxNode();
				break;
			case "precruxnode":
				preCruxNode();
				break;
			default:
				break;
		}
	}

	/**
	 * Maps each tab key to the method that fills that tab's panel from the approval. A key with no
	 * case loads nothing.
	 */
	private void loadPanelData(String buttonKey, DynamicObject proApp) {
		switch (buttonKey) {
			case "basebuttonap":
				initBaseData(proApp);
				break;
			case "teambuttonap":
				initProjectTeamData(proApp);
				break;
			case "objebuttonap":
				initProObjectiveData(proApp);
				break;
			case "fundbuttonap":
				initFundData(proApp);
				break;
			case "progbuttonap":
				initProSchemeData(proApp);
				break;
			case "contractbuttonap":
				// 合同信息
				initContractData(proApp);
				break;
			case "workspvbuttonap":
				initSupervisionData(proApp);
				break;
			case "probudgetbuttonap":
				// 预算table
				initProBudgetData(proApp);
				break;
			case "profilebuttonap":
				// 资料
				initProFileData(proApp);
				break;
			case "inrevrecognbuttonap":
				// 入账收入确认单
				initInRevRecognBillData(proApp);
				break;
			case "modifybuttonap":
				// 项目变更信息调整
				initModifyInfoData(proApp);
				break;
			default:
				break;
		}
	}

	protected void preCruxNode() {
		// Moving back always leaves at least one row after the window, so the right arrow is shown
		// unconditionally.
		getView().setVisible(true, new String[] { "rightarrowap" });
		// A null start index means the crux window was never set up, and the method returns
		// without paging.
		String beginIndex = getPageCache().get("beginIndex");
		// 前面已经初始化了
		if (beginIndex == null) {
			return;
		}
		int beginRow = Integer.parseInt(beginIndex);
		DynamicObjectCollection cruxEntry = getModel().getEntryEntity("cruxnodeentry");

		// The start row drops by one. For example, a cached "3" becomes 2, so the left arrow stays
		// visible because 2 > 0. From "1" the start becomes 0 and the left arrow is hidden.
		beginRow--;
		if (beginRow > 0) {
			getView().setVisible(true, new String[] { "leftarrowap" });
		} else {
			getView().setVisible(false, new String[] { "leftarrowap" });
		}
		// All ten slots are always filled, reading rows start through start+9. The entry therefore
		// needs at least start+10 rows, or get throws.
		DynamicObject[] taskArr = new DynamicObject[10];
		for (int i = 0; i < 10; i++) {
			taskArr[i] = cruxEntry.get(i + beginRow).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		// The new start is stored back as a string so the next arrow click continues from here.
		getPageCache().put("beginIndex", String.valueOf(beginRow));
	}

	protected void nextCruxNode() {
		// Moving forward always leaves a row before the window, so the left arrow is shown.
		getView().setVisible(true, new String[] { "leftarrowap" });
		String beginIndex = getPageCache().get("beginIndex");
		// 前面已经初始化了
		if (beginIndex == null) {
			return;
		}
		int beginRow = Integer.parseInt(beginIndex);
		DynamicObjectCollection cruxEntry = getModel().getEntryEntity("cruxnodeentry");

		beginRow++;
		// The right arrow stays only while rows remain past the new window. For example, with 15
		// rows and start 3→4, 15−4 = 11 > 10 keeps it visible and shows rows 4–13. Going 4→5 gives
		// 10, which hides it, and shows rows 5–14, the last ten.
		if (cruxEntry.size() - beginRow > 10) {
			getView().setVisible(true, new String[] { "rightarrowap" });
		} else {
			getView().setVisible(false, new String[] { "rightarrowap" });
		}
		DynamicObject[] taskArr = new DynamicObject[10];
		for (int i = 0; i < 10; i++) {
			taskArr[i] = cruxEntry.get(i + beginRow).getDynamicObject("cruxtask");
		}
		updateCruxFlex(taskArr);
		getPageCache().put("beginIndex", String.valueOf(beginRow));
	}

	/**
	 * 监听行操作 - 查看项目目标、项目方案子单据
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// For the two row operations, the plugin reads the reference in the grid's current row. It
		// then loads only one text field of the referenced bill and copies it into a header field
		// for display.
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("viewproobjective".equals(key)) {
			int row = this.getModel().getEntryCurrentRowIndex("proobjectiveentry");
			DynamicObject dynamicObject = this.getModel().getEntryEntity("proobjectiveentry").get(row);
			DynamicObject proObjective = dynamicObject.getDynamicObject("billnumber");
			if (proObjective != null) {
				// Only the "objective" property is loaded, filtered by the referenced bill's
				// primary key.
				proObjective = BusinessDataServiceHelper.loadSingle("pmas_projectobjective", "objective",
						new QFilter[] { new QFilter("id", "=", proObjective.getPkValue()) });
				this.getModel().setValue("objective", proObjective.get("objective"));
				// updateView is needed so the changed header field is redrawn in the client.
				this.getView().updateView("objective");
			}
		}
		else if ("viewscheme".equals(key)) {

			int row = this.getModel().getEntryCurrentRowIndex("proschemeentry");
			DynamicObject dynamicObject = this.getModel().getEntryEntity("proschemeentry").get(row);
			DynamicObject proScheme = dynamicObject.getDynamicObject("schemenumber");
			if (proScheme != null) {
				// This is the same pattern as above, copying "programme" from the selected row's
				// "schemenumber" bill.
				proScheme = BusinessDataServiceHelper.loadSingle("pmas_projectprogramme", "programme",
						new QFilter[] { new QFilter("id", "=", proScheme.getPkValue()) });
				this.getModel().setValue("programme", proScheme.get("programme"));
				this.getView().updateView("programme");
			}
		}

	}



	/**
	 * 合同信息tab
	 * @param proApp
	 */

	protected void initContractData(DynamicObject proApp) {
		// The totals read the form's currency, so it is set from the approval first.
		updateProjectCurrencyInfo(proApp);
		// The approval's "pro" reference drives both contract grids and the total calculation.
		DynamicObject project = proApp.getDynamicObject("pro");

		// 收入合同明细
		updateIncomeContDetail(project);
		// 支出合同明细
		updateOutComeContDetail(project);

		// 收入合同汇率Map
		Map<Object, BigDecimal> inExchangeRateMap = getContractExchangeRateMap(true);
		// 支出合同汇率Map
		Map<Object, BigDecimal> outExchangeRateMap = getContractExchangeRateMap(false);
		// 更新合同总金额
		updateContractAmount(inExchangeRateMap, outExchangeRateMap, project);
		// 更新所有饼图
		updateAllPieChart();

	}

	/**
	 * synopsis 更新所有饼图
	 * 
	 */
	protected void updateAllPieChart() {
		// 1.合同结算
		updateSettlePieChart(true);
		// Each chart kind is drawn twice, first for income contracts and then for outcome
		// contracts.
		updateSettlePieChart(false);
		// 2.合同请款
		updateApplyPieChart(true);
		updateApplyPieChart(false);
		// 3.合同收付款登记
		updateRegisterPieChart(true);
		updateRegisterPieChart(false);
	}

	/**
	 * synopsis 初始化合同饼图
	 * 
	 * @param paramMap
	 *            参数map
	 */
	@SuppressWarnings({ "unchecked" })
	protected void initPieChart(Map<String, Object> paramMap) {
		// paramMap must supply controlName, chartTitle, itemOne/itemTwo, valueOne/valueTwo and
		// colorOne/colorTwo. clearData removes the previous series so that repeated loads do not
		// stack rings.
		PieChart completePieChart = (PieChart) getView().getControl((String) paramMap.get("controlName"));
		completePieChart.clearData();
		// 定义一个饼图序列
		PieSeries series = completePieChart.createPieSeries((String) paramMap.get("chartTitle"));

		// An inner radius of 70% and an outer radius of 80% draw a thin ring. The centre is at 45%
		// height to leave room for the title, which is aligned to the bottom.
		series.setRadius("70%", "80%");
		series.setCenter("50%", "45%");
		BigDecimal valueOne = (BigDecimal) paramMap.get("valueOne");
		BigDecimal valueTwo = (BigDecimal) paramMap.get("valueTwo");
		series.addData((String) paramMap.get("itemOne"), valueOne, (String) paramMap.get("colorOne"));
		series.addData((String) paramMap.get("itemTwo"), valueTwo, (String) paramMap.get("colorTwo"));

		// Entries come back in insertion order, so index 0 is itemOne and index 1 is itemTwo. Each
		// entry is cast to a HashMap so a label setting can be added to it.
		List<Object> data = series.getData();
		// 第一项数据的标签：居中显示百分比
		Map<String, Object> dataMap = (HashMap<String, Object>) data.get(0);
		Map<String, Object> labelMap = new HashMap<String, Object>();
		Map<String, Object> normalMap = new HashMap<String, Object>();

		// The "{d}%" formatter shows the first item's share of the ring, in the centre at size 25.
		// With 250 out of 1000, the centre reads 25%.
		normalMap.put("show", true);
		normalMap.put("fontSize", 25);
		normalMap.put("position", "center");
		normalMap.put("formatter", "{d}%");
		labelMap.put("normal", normalMap);
		dataMap.put("label", labelMap);

		// 第二项数据的标签：不显示
		Map<String, Object> dataMap2 = (HashMap<String, Object>) data.get(1);
		Map<String, Object> labelMap2 = new HashMap<String, Object>();
		Map<String, Object> normalMap2 = new HashMap<String, Object>();

		// The second item's label is hidden, so the remaining share is shown only as grey ring.
		normalMap2.put("show", false);
		normalMap2.put("position", "inner");
		labelMap2.put("normal", normalMap2);
		dataMap2.put("label", labelMap2);

		// 是否显示 tooltip
		completePieChart.setShowTooltip(true);
		// 设置标题的方位
		completePieChart.setTitleAlign(XAlign.center, YAlign.bottom);

		// 设置标题的样式
		Map<String, Object> textStyleMap = new HashMap<String, Object>();
		textStyleMap.put("fontWeight", "normal");
		textStyleMap.put("fontSize", "15");
		completePieChart.setTitlePropValue("textStyle", textStyleMap);
		// bindData pushes the series, label and title settings to the client. It must run after
		// all settings are made.
		completePieChart.bindData(null);
	}

	protected void updateRegisterPieChart(boolean isIncome) {
		// 饼图参数传递Map
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The same builder serves both directions. The flag picks the chart control and the
		// localized title and item names, with the Chinese text as the default string.
		paramMap.put("controlName", isIncome ? "inregisterpiechart" : "outregisterpiechart");
		paramMap.put("chartTitle", isIncome
				? ResManager.loadKDString("合同收款率", "ProjectKanBanUI_0", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("合同付款率", "ProjectKanBanUI_1", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome
				? ResManager.loadKDString("累计收款金额", "ProjectKanBanUI_2", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("累计付款金额", "ProjectKanBanUI_3", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome
				? ResManager.loadKDString("未收款金额", "ProjectKanBanUI_4", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("未付款金额", "ProjectKanBanUI_5", "pmgt-pmba-formplugin", new Object[0]));
		// 合同总金额 -------- 合同金额汇总
		BigDecimal totalAmount = getContractAmount(isIncome);
		// 累计收(付)款金额
		BigDecimal totalRegisterAmount = (BigDecimal) getModel().getValue(isIncome ? "totalinregisteramt" : "totaloutregisteramt");
		// compareTo ignores scale, so a value such as 0.00 also counts as zero. When both amounts
		// are zero, 0 and 1 are used so that a full grey ring showing 0% is drawn instead of an
		// empty chart.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalRegisterAmount.compareTo(BigDecimal.ZERO) == 0) {// 无合同时
			paramMap.put("valueTwo", BigDecimal.ONE);
			paramMap.put("valueOne", BigDecimal.ZERO);
		} else {
			// With a total of 1000 and 250 registered, the values are 250 blue and 750 grey, and
			// the centre shows 25%.
			paramMap.put("valueOne", totalRegisterAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalRegisterAmount));
		}
		// The first item, the accumulated amount, is blue, and the remainder is grey.
		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");

		initPieChart(paramMap);
	}

	/**
	 * 
	 * synopsis 合同请款汇总饼图
	 * 
	 * @param isIncome
	 *            收入合同
	 */
	protected void updateApplyPieChart(boolean isIncome) {
		// 饼图参数传递Map
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Mirrors updateRegisterPieChart, but the accumulated value comes from the
		// "totalinapplyamt" or "totaloutapplyamt" model fields.
		paramMap.put("controlName", isIncome ? "inapplypiechart" : "outapplypiechart");
		paramMap.put("chartTitle", isIncome
				? ResManager.loadKDString("合同应收率", "ProjectKanBanUI_39", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("合同支付请款率", "ProjectKanBanUI_40", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome
				? ResManager.loadKDString("累计合同应收金额", "ProjectKanBanUI_35", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("累计合同支付请款金额", "ProjectKanBanUI_36", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome
				? ResManager.loadKDString("未合同应收金额", "ProjectKanBanUI_37", "pmgt-pmba-formplugin", new Object[0])
				: ResManager.loadKDString("未合同支付请款金额", "ProjectKanBanUI_38", "pmgt-pmba-formplugin", new Object[0]));
		// 合同总金额 -------- 合同金额汇总
		BigDecimal totalAmount = getContractAmount(isIncome);
		// 当前申请金额
		BigDecimal totalApplyAmount = (BigDecimal) getModel().getValue(isIncome ? "totalinapplyamt" : "totaloutapplyamt");
		// When the contract total and the applied amount are both zero, the 0-and-1 values produce
		// a full grey ring showing 0%.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalApplyAmount.compareTo(BigDecimal.ZERO) == 0) {// 无合同时
			paramMap.put("valueTwo", BigDecimal.ONE);
			paramMap.put("valueOne", BigDecimal.ZERO);
		} else {
			// With a total of 800 and 200 applied, the values are 200 and 600, and the centre
			// shows 25%.
			paramMap.put("valueOne", totalApplyAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalApplyAmount));
		}
		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");

		initPieChart(paramMap);
	}


    /*
     * Fills and summarises a project dashboard form. updateIncomeContDetail rebuilds the income
     * contract grid. getContractExchangeRateMap turns the grid rows into per-contract rates.
     * updateContractAmount sums the income and outgoing grids into header totals in project currency
     * and caches each contract total as a string. updateSettlePieChart reads that cached total back
     * through getContractAmount. The grids must be filled before the rate maps and totals are built,
     * and updateContractAmount must run before the pie chart, or getContractAmount falls back to zero.
     */

    /**
     * Builds the parameter map for the income or outgoing settlement pie, with a settled slice and
     * an unsettled slice, and hands it to initPieChart. The contract total comes from the page
     * cache and the settled total from the model, e.g. total 100 and settled 30 give slices 30 and
     * 70.
     */
    protected void updateSettlePieChart(boolean isIncome) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("controlName", isIncome ? "insettlepiechart" : "outsettlepiechart");
        paramMap.put("chartTitle", ResManager.loadKDString("合同结算率", "ProjectKanBanUI_12", "pmgt-pmba-formplugin", new Object[0]));
        paramMap.put("itemOne", ResManager.loadKDString("累计结算金额", "ProjectKanBanUI_13", "pmgt-pmba-formplugin", new Object[0]));
        paramMap.put("itemTwo", ResManager.loadKDString("未结算金额", "ProjectKanBanUI_14", "pmgt-pmba-formplugin", new Object[0]));
        BigDecimal totalAmount = getContractAmount(isIncome);
        BigDecimal totalSettleAmount = (BigDecimal) this.getModel()
                .getValue(isIncome ? "totalinsettleamt" : "totaloutsettleamt");
        // When both totals are zero, the slices are set to 0 and 1, so the chart shows one full
        // unsettled slice instead of two zero slices.
        if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalSettleAmount.compareTo(BigDecimal.ZERO) == 0) {
            paramMap.put("valueTwo", BigDecimal.ONE);
            paramMap.put("valueOne", BigDecimal.ZERO);
        } else {
            paramMap.put("valueOne", totalSettleAmount);
            paramMap.put("valueTwo", totalAmount.subtract(totalSettleAmount));
        }
        paramMap.put("colorOne", "#5582f3");
        paramMap.put("colorTwo", "#999");
        initPieChart(paramMap);
    }

    //@description: 获取收入合同或支出合同金额（取自页面缓存，缺省为0） <br/>
    //@param isIncomeContract 是否是收入合同 <br/>
    protected BigDecimal getContractAmount(boolean isIncomeContract) {
        BigDecimal totalAmount;
        if (isIncomeContract) {
            // 收入合同金额
            String totalInContAmount = this.getPageCache().get("totalincontamount");
            if (totalInContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalInContAmount);
            }
        } else {
            // 支出合同金额
            String totalOutContAmount = this.getPageCache().get("totaloutcontamount");
            if (totalOutContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalOutContAmount);
            }
        }
        return totalAmount;
    }

	//@description: 更新项目看板收入合同和支出合同的金额 <br/>
    protected void updateContractAmount(Map<Object, BigDecimal> inExchangeRateMap, Map<Object, BigDecimal> outExchangeRateMap, DynamicObject project) {
        BigDecimal totalInAmount = BigDecimal.ZERO;
        BigDecimal totalSettleAmount = BigDecimal.ZERO;
        BigDecimal totalApplyAmount = BigDecimal.ZERO;
        BigDecimal totalRegisterAmount = BigDecimal.ZERO;
        // 收入合同
        DynamicObjectCollection inContractEntry = this.getModel().getEntryEntity("incomecontdetail");
        for (DynamicObject entry : inContractEntry) {
            DynamicObject contract = entry.getDynamicObject("incomecontract");
            // The rate converts the row's contract-currency amounts into project currency before
            // they are summed, e.g. amount 1000 at rate 7 adds 7000.
            BigDecimal rate = inExchangeRateMap.get(contract.getPkValue());
            // 合同金额
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotaloftaxamount")).multiply(rate);
            totalInAmount = totalInAmount.add(amount);
            // 结算金额
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            // 申请金额
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);
        }
        // 登记金额
        //登记金额根据已审核收款申请单的含税实收金额计算
        if (project != null) {
            // The registered amount does not come from the grid. It is the sum of entryrecamount
            // on the entries of this project in the loaded bills that match this project and the
            // checked status, and it is skipped entirely when project is null.
            QFilter applyFilter = new QFilter("entryentity.contpro", "=", project.getPkValue())
                    .and("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObject[] incomeApply = BusinessDataServiceHelper.load("pmct_incomeapply",
                    String.join(",", "entryentity.contpro", "entryentity.entryrecamount", "entryentity.entryrecnotaxamount"), new QFilter[]{applyFilter});
            for (DynamicObject incomeApplyDO : incomeApply) {
                DynamicObjectCollection detailApplyDOC = incomeApplyDO.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailIncomeApply : detailApplyDOC) {
                    if (detailIncomeApply.getDynamicObject("contpro") == null || !detailIncomeApply.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())) {
                        continue;
                    }
                    totalRegisterAmount = totalRegisterAmount.add(detailIncomeApply.getBigDecimal("entryrecamount"));
                }
            }
        }
        // Caches the raw project-currency total, not the formatted text, so getContractAmount and
        // the pie chart can do arithmetic on it.
        this.getPageCache().put("totalincontamount", totalInAmount.toString());
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        String sign = projectCurrency.getString("sign");
        // Shows the total in units of ten thousand with the currency sign in front. Dividing at
        // scale 10, stripping trailing zeros and printing plainly turns 1234500 into "123.45", and
        // 100000 into "10" rather than "1E+1".
        this.getModel().setValue("totalincontamount", sign + totalInAmount.divide(BigDecimal.valueOf(10000), 10, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString());
        this.getModel().setValue("totalinsettleamt", totalSettleAmount);
        this.getModel().setValue("totalinapplyamt", totalApplyAmount);
        this.getModel().setValue("totalinregisteramt", totalRegisterAmount);
        this.getView().updateView("totalincontamount");
        this.getView().updateView("totalinsettleamt");
        this.getView().updateView("totalinapplyamt");
        this.getView().updateView("totalinregisteramt");

        // 支出合同
        BigDecimal totalOutAmount = BigDecimal.ZERO;
        // The settle and apply accumulators are reused from the income pass and must be reset
        // here, or the outgoing figures would include the income sums.
        totalSettleAmount = BigDecimal.ZERO;
        totalApplyAmount = BigDecimal.ZERO;
        DynamicObjectCollection outContractEntry = this.getModel().getEntryEntity("outcomecontdetail");
        for (DynamicObject entry : outContractEntry) {
            DynamicObject contract = entry.getDynamicObject("outcomecontract");
            BigDecimal rate = outExchangeRateMap.get(contract.getPkValue());
            // 合同金额
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotaloftaxamount")).multiply(rate);
            totalOutAmount = totalOutAmount.add(amount);
            // 结算金额
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            // 申请金额
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);
        }
        // 登记金额
        totalRegisterAmount = BigDecimal.ZERO;
        //登记金额根据已审核付款申请单的含税实付金额计算
        if (project != null) {
            QFilter applyFilter = new QFilter("entryentity.contpro", "=", project.getPkValue())
                    .and("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObject[] paymentApply = BusinessDataServiceHelper.load("pmct_paymentapply",
                    String.join(",", "entryentity.contpro", "entryentity.entrypaidamount", "entryentity.entrypaidexcltaxamount"), new QFilter[]{applyFilter});
            for (DynamicObject payment : paymentApply) {
                DynamicObjectCollection detailPayments = payment.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailPay : detailPayments) {
                    if (detailPay.getDynamicObject("contpro") == null || !detailPay.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())) {
                        continue;
                    }
                    totalRegisterAmount = totalRegisterAmount.add(detailPay.getBigDecimal("entrypaidamount"));
                }
            }
        }
        // The sign from the project currency is reused, so both contract totals and the profit
        // share one currency prefix.
        this.getPageCache().put("totaloutcontamount", totalOutAmount.toString());
        this.getModel().setValue("totaloutcontamount", sign + totalOutAmount.divide(BigDecimal.valueOf(10000), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());
        this.getModel().setValue("totaloutsettleamt", totalSettleAmount);
        this.getModel().setValue("totaloutapplyamt", totalApplyAmount);
        this.getModel().setValue("totaloutregisteramt", totalRegisterAmount);
        this.getView().updateView("totaloutcontamount");
        this.getView().updateView("totaloutsettleamt");
        this.getView().updateView("totaloutapplyamt");
        this.getView().updateView("totaloutregisteramt");

        // 利润（万元）
        BigDecimal profit = totalInAmount.subtract(totalOutAmount);
        this.getModel().setValue("profit", sign + profit.divide(BigDecimal.valueOf(10000), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());
        // 利润率
        if (totalInAmount.compareTo(BigDecimal.ZERO) != 0) {
            this.getModel().setValue("profitrate", profit.divide(totalInAmount, 10, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100L)));
            this.getView().updateView("profitrate");
        }
        this.getView().updateView("profit");
    }

    /**
     * For each row of the chosen grid, CurrencyHelper derives a rate from the row's contract, the
     * project currency and the project rate table. The rate is stored under the contract's primary
     * key, so duplicate rows for one contract collapse to a single entry. updateContractAmount
     * consumes the result.
     */
    protected Map<Object, BigDecimal> getContractExchangeRateMap(boolean isIncome) {
        HashMap<Object, BigDecimal> exchangeRateMap = new HashMap<Object, BigDecimal>();
        DynamicObject projectCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject exchangeTable = (DynamicObject) this.getModel().getValue("projectratetable");
        DynamicObjectCollection contDetailCol =
                this.getModel().getEntryEntity(isIncome ? "incomecontdetail" : "outcomecontdetail");
        for (DynamicObject entry : contDetailCol) {
            DynamicObject contract = entry.getDynamicObject(isIncome ? "incomecontract" : "outcomecontract");
            BigDecimal exchangeRate = CurrencyHelper.getExchangeRateByContract(contract, projectCurrency, exchangeTable);
            exchangeRateMap.put(contract.getPkValue(), exchangeRate);
        }
        return exchangeRateMap;
    }


    /**
     * Rebuilds the income contract grid in two passes, giving each contract one row. The first
     * pass adds contracts that are not multipart-settled, taking their own totals. The second pass
     * adds multipart-settled contracts, with amounts summed from checked apply, register and
     * settlement bills of this project. project must not be null, since its primary key is read at
     * once.
     */
    protected void updateIncomeContDetail(DynamicObject project) {
        // Clearing first means repeated calls replace the rows instead of appending duplicates,
        // and it lets the first pass use row indexes 0 to n−1 directly.
        this.getModel().deleteEntryData("incomecontdetail");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "in");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // Only contracts with multipartsettlement false are taken here. Each later pass skips
        // those contracts, so no contract gets rows from both passes.
        QFilter multiContractFilter = new QFilter("multipartsettlement", "=", false);
        DynamicObject[] inContractCol = BusinessDataServiceHelper.load("pmct_incontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount",
                new QFilter[]{projectFilter, payDirectionFilter, billStatusFilter, multiContractFilter});
        if (inContractCol != null && inContractCol.length > 0) {
            // The rows are created in bulk and then filled by index inside beginInit/endInit, so
            // the writes run in the model's init mode rather than as one-by-one edits.
            this.getModel().batchCreateNewEntryRow("incomecontdetail", inContractCol.length);
            this.getModel().beginInit();
            for (int i = 0; i < inContractCol.length; i++) {
                this.getModel().setValue("incontractcurrency", inContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("incomecontract", inContractCol[i].getPkValue(), i);
                this.getModel().setValue("intotaloftaxamount", inContractCol[i].getBigDecimal("totaloftaxamount"), i);
                this.getModel().setValue("intotalsettleamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // Remaining amount is contract total minus settled total, e.g. 100 − 30 = 70.
                this.getModel().setValue("insurplusamount",
                        inContractCol[i].getBigDecimal("totaloftaxamount").subtract(inContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                this.getModel().setValue("intotalapplyoftaxamount", inContractCol[i].getBigDecimal("totalapplyoftaxamount"), i);
                this.getModel().setValue("intotalapplyamount", inContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                BigDecimal totalSettleOfTaxAmount = inContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // The collection ratio is realised over settled, at scale 10, stored as a double,
                // e.g. 45 / 60 = 0.75. It is left unset when settled is null or zero.
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("inapplyradio",
                            inContractCol[i].getBigDecimal("totalrealoftaxamount").
                                    divide(totalSettleOfTaxAmount, 10, RoundingMode.HALF_UP).doubleValue(), i);
                }
                // Received-but-uncollected is settled minus realised, e.g. 60 − 45 = 15.
                this.getModel().setValue("inrecvuncolamount",
                        inContractCol[i].getBigDecimal("totalsettleoftaxamount").subtract(inContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                this.getModel().setValue("intotalinvoiceamount", inContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);
            }
            this.getModel().endInit();
        }
        this.getView().updateView("incomecontdetail");

        // The list keeps each multipart contract once, in first-seen order: apply bills, then
        // register bills, then settlement bills. That order becomes the order of the appended
        // rows. The maps hold per-contract sums keyed by primary key.
        List<Object> multiContractList = new ArrayList<>(10);
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap<>(16);
        //contractId, applyoftaxamount
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap<>(16);
        //contractId, receiptoftaxamount
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap<>(16);

        //1.获取收入申请单中的合同
        String properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "applyoftaxamount");
        // The query filters only on checked status, so it loads checked income apply bills for all
        // projects. The project match happens in memory on each entry's contpro.
        DynamicObject[] incomeApplyS = BusinessDataServiceHelper.load(
                "pmct_incomeapply", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeApplyS.length > 0) {
            for (DynamicObject incomeApply : incomeApplyS) {
                DynamicObjectCollection contractEntry = incomeApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    //筛选合同项目为本项目的分录
                    List<DynamicObject> contractList =
                            contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null &&
                                    contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                // The full contract is reloaded to read multipartsettlement and
                                // originaloftaxamount, which costs one query per matching entry.
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                                //只处理按分次结算的合同
                                if (!contract.getBoolean("multipartsettlement")) {
                                    continue;
                                }
                                //判断合同是否已经添加
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                // Apply amounts add up per contract across entries and bills, e.g.
                                // entries of 10 and 15 give 25.
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("applyoftaxamount");
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        //2.获取收入登记单中的合同
        properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "receiptoftaxamount");
        // Same steps as the apply bills, but summing receiptoftaxamount from checked income
        // register entries of this project into the register map.
        DynamicObject[] incomeRegisters = BusinessDataServiceHelper.load(
                "pmct_incomeregister", properties, new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeRegisters != null && incomeRegisters.length > 0) {
            for (DynamicObject incomeRegister : incomeRegisters) {
                DynamicObjectCollection contractEntry = incomeRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    //筛选合同项目为本项目的分录
                    List<DynamicObject> contractList =
                            contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null &&
                                    contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                                //只处理按分次结算的合同
                                if (!contract.getBoolean("multipartsettlement")) {
                                    continue;
                                }
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                BigDecimal registerAmount = contractObject.getBigDecimal("receiptoftaxamount");
                                if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    registerAmount = registerAmount.add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        //3.获取合同结算单中的合同
        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap<>(16);
        properties = String.join(",", "contract", "project", "settleoftaxamount");
        // Unlike the first two sources, the settlement bills are filtered by project, checked
        // status and inbound pay direction in the query itself.
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        projectFilter.and(new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue()));
        DynamicObject[] inContractSettles = BusinessDataServiceHelper.load(
                "pmct_incontract_settle", properties, new QFilter[]{projectFilter});
        if (inContractSettles != null && inContractSettles.length > 0) {
            for (DynamicObject inContractSettle : inContractSettles) {
                DynamicObject contract = inContractSettle.getDynamicObject("contract");
                if (contract != null) {
                    // The settlement bill's contract reference is reloaded as a full contract so
                    // its multipart flag can be tested; non-multipart contracts are ignored.
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                    //筛选分次结算的合同
                    if (contract.getBoolean("multipartsettlement")) {
                        if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                            contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                        }
                        // Settlement amounts add up per contract, e.g. two settlements of 40 and
                        // 20 give 60.
                        BigDecimal settleOfTaxAmount = inContractSettle.getBigDecimal("settleoftaxamount");
                        if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                        }
                    }
                }
            }
        }

        // Appends one row per multipart contract after the first-pass rows. createNewEntryRow
        // returns the new row's index, which the setValue calls below target.
        if (multiContractList.size() > 0) {
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {
                int newEntryRow = this.getModel().createNewEntryRow("incomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, EntityMetadataCache.getDataEntityType("pmct_incontract"));
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;
                // A sum that is missing or exactly zero leaves the total at zero, so contracts
                // found in only one or two of the three sources still get well-defined values.
                if (contractSettleOfTaxAmountMap.get(contractId) != null && contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                }
                if (contractRegisterOfTaxAmountMap.get(contractId) != null && contractRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);
                }
                if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);
                }
                this.getModel().setValue("incomecontract", contractId, newEntryRow);
                this.getModel().setValue("incontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                this.getModel().setValue("intotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);
                this.getModel().setValue("intotalsettleamount", totalSettleAmount, newEntryRow);
                this.getModel().setValue("intotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                // The register sum goes into intotalapplyamount, the same column the first pass
                // fills from totalrealoftaxamount, so the ratio and uncollected columns are
                // computed the same way for both kinds of row.
                this.getModel().setValue("intotalapplyamount", totalRegisterAmount, newEntryRow);
                this.getModel().setValue("insurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // This ratio is rounded to scale 4 rather than 10, e.g. 45 / 60 becomes
                    // 0.7500. It is skipped when nothing is settled.
                    this.getModel().setValue("inapplyradio", totalRegisterAmount.divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }
                this.getModel().setValue("inrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("intotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            this.getModel().endInit();
            // Only this path needs another refresh; the first pass already refreshed the grid
            // after its own rows.
            this.getView().updateView("incomecontdetail");
        }
    }

    /*
     * Builds and refreshes the outgoing-contract detail grid of a project board form, and styles its
     * side-menu navigation. updateOutComeContDetail first clears the "outcomecontdetail" entry and
     * writes one row per audited, non-multipart-settlement out contract of the project. It then
     * gathers per-contract totals from audited payment applies, contract payment applications, payment
     * registers and multipart settlements into maps keyed by contract id. Finally it either writes the
     * apply total onto rows that already exist or appends new rows. The navigation helpers share fixed
     * lists of button and panel keys: the clicked button's panel is shown and the rest hidden, and the
     * clicked button gets a highlighted style while the others are reset.
     */
    /*
     * Form plugin for the project board that declares itself a hyperlink and cell click listener and
     * holds the grid refresh and navigation helpers.
     */

    /**
     * Rebuilds the contract grid for one project; the project must be non-null with a primary key,
     * since that key drives every filter and every entry-row match below. Bulk setValue calls are
     * wrapped in beginInit/endInit, and the grid is redrawn with updateView after each phase.
     */
    protected void updateOutComeContDetail(DynamicObject project) {
        // Clearing first makes the rows created next start at index 0, so row i lines up with
        // outContractCol[i].
        this.getModel().deleteEntryData("outcomecontdetail");
        //过滤条件
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // Only audited outgoing contracts with multipartsettlement false are loaded here;
        // multipart contracts can reach the grid only through the later passes.
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "out");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        QFilter multipartsettlementFilter = new QFilter("multipartsettlement", "=", false);
        // 查询项目下已审核的非分次结算支出合同
        DynamicObject[] outContractCol = BusinessDataServiceHelper.load("pmct_outcontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount", new QFilter[]{projectFilter, payDirectionFilter, billstatusFilter, multipartsettlementFilter});
        // contractIdList records which contracts already have a row; indexMap maps each contract
        // key to its row index so later passes can update that row in place.
        List<Object> contractIdList = new ArrayList<>(10);
        // 存储明细已存在的行号
        Map<Object, Integer> indexMap = new HashMap<>(10);
        if (outContractCol != null && outContractCol.length > 0) {
            // 添加对应的输行数
            this.getModel().batchCreateNewEntryRow("outcomecontdetail", outContractCol.length);
            this.getModel().beginInit();
            // 更新数据
            for (int i = 0; i < outContractCol.length; i++) {
                this.getModel().setValue("outcomecontract", outContractCol[i].getPkValue(), i);
                this.getModel().setValue("outcontractcurrency", outContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("outtotaloftaxamount", outContractCol[i].getBigDecimal("totaloftaxamount"), i);
                this.getModel().setValue("outtotalsettleamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                this.getModel().setValue("outtotalapplyamount", outContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                // Remaining amount is contract total minus settled total, e.g. 1000 - 600 = 400.
                this.getModel().setValue("outsurplusamount", outContractCol[i].getBigDecimal("totaloftaxamount").subtract(outContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                BigDecimal totalSettleOfTaxAmount = outContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // 只有在除数不为空且不为0的情况下才将结果赋值给outapplyradio
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Ratio is real paid amount over settled amount, rounded half-up to 4
                    // decimals, e.g. 450 / 600 = 0.75; when the settled amount is null or zero the
                    // field is left unset on that row.
                    this.getModel().setValue("outapplyradio",
                            outContractCol[i].getBigDecimal("totalrealoftaxamount")
                                    .divide(totalSettleOfTaxAmount,
                                            4, RoundingMode.HALF_UP)
                                    .doubleValue(),
                            i);

                }
                // Settled but not yet paid, e.g. 600 - 450 = 150.
                this.getModel().setValue("outrecvuncolamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount").subtract(outContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                this.getModel().setValue("outtotalinvoiceamount", outContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);
                // Recording the key and row index here lets the merge step skip creating a second
                // row for this contract.
                contractIdList.add(outContractCol[i].getPkValue());
                indexMap.put(outContractCol[i].getPkValue(), i);
            }
            this.getModel().endInit();
        }
        // Redrawing here shows the first-pass rows even when no later pass adds or changes
        // anything.
        this.getView().updateView("outcomecontdetail");
        // 申请金额及申请含税金额赋值
        // 		1)付款申请单获取金额
        String properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "thispayableamount", "contcurrency");
        // Payment applies are loaded across all projects; the project restriction is applied per
        // entry row through contpro below.
        DynamicObject[] paymentApplyS = BusinessDataServiceHelper.load("pmct_paymentapply",
                properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        // 多次申请的合同存储起来
        List<Object> multiContractList = new ArrayList<>(10);
        // 存储合同的含税总额
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap<>(16);
        // 存储合同的申请含税总额
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap<>(16);
        if (paymentApplyS != null && paymentApplyS.length > 0) {
            for (DynamicObject paymentApply : paymentApplyS) {
                DynamicObjectCollection contractEntry = paymentApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {
                    // Keeps only entry rows whose contpro key equals the project key; rows without
                    // contpro are dropped.
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            // 			对应合同
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                // Reloads the full contract to read originaloftaxamount, costing
                                // one load per matching entry row.
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                //  判断合同的含税总额是否已经存储
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    //     合同含税总额
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    // The contract's original tax-inclusive amount is cached on
                                    // first sight only; later passes never overwrite it.
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                // Amounts for the same contract add up across entry rows and
                                // bills, e.g. rows of 300 and 200 store 500.
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("thispayableamount");
                                //   判断合同的申请含税总额是否已经存储
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    // 存在的时候，汇总金额
                                    applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                // 存储到申请含税总额中
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                                // multiContractList is an ordered list without duplicates of every
                                // contract touched by any pass; it drives the final merge.
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        //        2)合同申请付款单：按合同汇总本次申请含税金额
        properties = String.join(",", "id", "contract", "project",
                "curpaytotal");// 这个是含税金额的汇总值
        // Unlike the payment apply pass, these bills are filtered by project at header level, so
        // no per-row project check is needed.
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        // 查询当前项目下已审核的合同申请付款单
        DynamicObject[] applyPayments = BusinessDataServiceHelper.load("pmct_applymentpay",
                properties,
                new QFilter[]{projectFilter});
        // curpaytotal is added into the same apply map as the payment apply pass, so a contract
        // present in both gets the combined sum, e.g. 500 + 200 = 700.
        if (applyPayments != null && applyPayments.length > 0) {
            // 进行遍历合同
            for (DynamicObject applyPayment : applyPayments) {
                DynamicObject contract = applyPayment.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    //  判断合同的含税总额是否已经存储
                    if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        //     合同含税总额
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    BigDecimal applyOfTaxAmount = applyPayment.getBigDecimal("curpaytotal");
                    //   判断合同的申请含税总额是否已经存储
                    if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        // 存在的时候，汇总金额
                        applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                    }
                    contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                    if (!multiContractList.contains(contract.getPkValue())) {
                        multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }
        // 		3)付款登记：合同：单据体， 项目： 付款登记单，此处 合同付款登记本次付款含税总额 的汇总值
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap<>(16);
        // Payment registers are loaded across all projects and matched to the project per entry
        // row through contpro, as with payment applies.
        properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "thispaymentoftaxamount");
        // 查询条件 单据状态是审核的，
        DynamicObject[] paymentRegisters = BusinessDataServiceHelper.load("pmct_paymentregister",
                properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (paymentRegisters != null && paymentRegisters.length > 0) {
            // 进行遍历合同
            for (DynamicObject paymentRegister : paymentRegisters) {
                DynamicObjectCollection contractEntry = paymentRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry != null && contractEntry.size() > 0) {
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            // 			对应合同
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                //  判断合同的含税总额是否已经存储
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    //     合同含税总额
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                // Registered amounts accumulate per contract the same way, e.g.
                                // 100 then 250 store 350.
                                BigDecimal registerAmount = contractObject.getBigDecimal("thispaymentoftaxamount");
                                //   判断合同的登记含税总额是否已经存储
                                if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    // 存在的时候，汇总金额
                                    registerAmount = registerAmount.add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                // 存储到登记含税总额中
                                contractRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);
                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        //        4)已结算金额：单据“pmct_outcontract_settle  合同结算单”，合同结算单结算含税总额的汇总值(仅分次结算的合同)
        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap<>(16);
        // Settlements are restricted to this project, audited status and the outgoing pay
        // direction.
        properties = String.join(",", "billno", "contract", "project", "settleoftaxamount");
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        projectFilter.and(new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue()));
        DynamicObject[] outContractSettles = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                properties,
                new QFilter[]{projectFilter});
        if (outContractSettles != null && outContractSettles.length > 0) {
            // 进行遍历合同
            for (DynamicObject outContractSettle : outContractSettles) {
                DynamicObject contract = outContractSettle.getDynamicObject("contract");
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    // Only multipart-settlement contracts are summed; the others already took
                    // their settled total from totalsettleoftaxamount in the first pass.
                    if (contract.getBoolean("multipartsettlement")) {
                        //  判断合同的含税总额是否已经存储
                        if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            //     合同含税总额
                            BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                            contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                        }
                        BigDecimal settleOfTaxAmount = outContractSettle.getBigDecimal("settleoftaxamount");
                        //   判断合同的已结算含税总额是否已经存储
                        if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                            // 存在的时候，汇总金额
                            settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        // Settled amounts accumulate per contract, e.g. two settlements of 400 and
                        // 200 store 600.
                        contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                        }
                    }


                }
            }
        }
        // 将上述数据需要对应到分录中，
        if (multiContractList.size() > 0) {
            // The merge runs only when some pass touched a contract, so an empty result leaves the
            // first-pass grid untouched.
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {
                // A contract that already has a row receives only outtotalapplyoftaxamount, and
                // only when that total is non-zero; its register and settlement sums are not
                // written here.
                if (contractIdList.contains(contractId)) {
                    //更新已申请金额（含税）
                    if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        this.getModel().setValue("outtotalapplyoftaxamount", contractApplyOfTaxAmountMap.get(contractId), indexMap.get(contractId));
                    }
                    // Skips row creation so each contract keeps a single row.
                    continue;
                }
                // 合同分录中不存在该合同，添加
                int newEntryRow = this.getModel().createNewEntryRow("outcomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                // Totals default to zero, so a contract absent from a map, or with a zero sum,
                // still gets numeric values.
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;
                // 基于合同获取已结算含税金额
                if (contractSettleOfTaxAmountMap.get(contractId) != null && contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                }
                // 登记金额
                if (contractRegisterOfTaxAmountMap.get(contractId) != null && contractRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);
                }
                // 基于合同获取申请金额
                if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);
                }
                // 赋值处理分录
                this.getModel().setValue("outcomecontract", contractId, newEntryRow);
                this.getModel().setValue("outcontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                this.getModel().setValue("outtotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);
                // For appended rows, settled comes from summed settlements, apply total from the
                // apply map, and outtotalapplyamount from summed registers instead of the
                // contract's totalrealoftaxamount.
                this.getModel().setValue("outtotalsettleamount", totalSettleAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyamount", totalRegisterAmount, newEntryRow);
                // With no settlement the remaining amount equals the contract total, e.g. 1000 - 0
                // = 1000.
                this.getModel().setValue("outsurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                // 已登记付款 分之 已结算
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("outapplyradio",
                            totalRegisterAmount.divide(totalSettleAmount,
                                    4, RoundingMode.HALF_UP).doubleValue(),
                            newEntryRow);
                }
                // Can go negative when registered exceeds settled, e.g. 0 - 300 = -300 for a
                // contract with payments but no settlement.
                this.getModel().setValue("outrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("outtotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            this.getModel().endInit();
            // Second redraw so the appended rows and the updated apply totals appear.
            this.getView().updateView("outcomecontdetail");
        }

    }

    /**
     * Returns the given amount, or BigDecimal.ZERO when it is null.
     */
    protected BigDecimal getDefaultZeroBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 按各个入口的自定义容器进行显隐处理：显示按钮对应的面板，隐藏其他面板
     */
    private void setVisibleFlexPanel(String buttonKey) {
        // An unlisted button key leaves this null, so no panel is taken off the hide list below.
        String showPanelKey = null;
        // The panel list must stay in step with the switch cases; each button key maps to exactly
        // one panel.
        List<String> panelList = new ArrayList<>();
        panelList.add("baseflexpanelap");
        panelList.add("teamflexpanelap");
        panelList.add("objeflexpanelap");
        panelList.add("fundflexpanelap");
        panelList.add("progflexpanelap");
        panelList.add("contractflexpanelap");
        panelList.add("workspvflexpanelap");
        panelList.add("probudgetflexpanelap");
        panelList.add("profileflexpanelap");
        panelList.add("regrebillflexpanelap");//内部收益认列单
        panelList.add("modifyinfoflexpanelap");
        switch (buttonKey) {
            case "workspvbuttonap":
                showPanelKey = "workspvflexpanelap";
                break;
            case "basebuttonap":
                showPanelKey = "baseflexpanelap";
                break;
            case "teambuttonap":
                showPanelKey = "teamflexpanelap";
                break;
            case "objebuttonap":
                showPanelKey = "objeflexpanelap";
                break;
            case "fundbuttonap":
                showPanelKey = "fundflexpanelap";
                break;
            case "progbuttonap":
                showPanelKey = "progflexpanelap";
                break;
            case "contractbuttonap":
                showPanelKey = "contractflexpanelap";
                break;
            case "probudgetbuttonap":
                showPanelKey = "probudgetflexpanelap";
                break;
            case "profilebuttonap":
                showPanelKey = "profileflexpanelap";
                break;
            case "modifybuttonap":
                showPanelKey = "modifyinfoflexpanelap";
                break;
            // The income recognition button maps to regrebillflexpanelap, whose key does not
            // follow the button-name pattern.
            case "inrevrecognbuttonap":
                showPanelKey = "regrebillflexpanelap";
                break;

        }
        // The shown panel is removed first so the hide loop does not hide it again.
        panelList.remove(showPanelKey);
        this.getView().setVisible(Boolean.TRUE, new String[]{showPanelKey});
        for (String panel : panelList) {
            getView().setVisible(Boolean.FALSE, new String[]{panel});
        }
    }

    /**
     * 通过被点击的按钮按键，来设置该按钮的选中样式
     * 此处使用border属性来将选中的按钮左边框显示为蓝色
     */
    private void setBtnClickStyle(String buttonKey) {
        // Only the left border side is 2px in the accent colour and the other sides are 0px, so
        // the selected button shows a single left-edge bar.
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#5e80eb");
        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "2px_solid_#5e80eb");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        ctrl.put("bc", "#f2f6ff");
        this.getView().updateControlMetadata(buttonKey, ctrl);

    }

    /**
     * 设置按钮的未选中样式
     */
    private void setBtnUnClickStyle(String buttonKey) {
        // Sets every property the selected style sets, so applying it fully overwrites a previous
        // selection style.
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#000000");
        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "0px_solid_#000000");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        ctrl.put("bc", "#ffffff");
        this.getView().updateControlMetadata(buttonKey, ctrl);
    }


    /**
     * 通过excludeBtnKey字段来判断本次点击的按钮是哪一个，设置该按钮的选中样式，并调用setBtnUnClickStyle方法清除其他按钮的选中样式。
     *
     * @param excludeBtnKey 本次点击的按钮标识
     */
    private void changeButtonStyle(String excludeBtnKey) {
        // 先设置当前点击的样式
        // 其他按钮的样式清空。
        List<String> buttonList = new ArrayList<>();
        // This list must match the button keys handled in setVisibleFlexPanel; a key not in it
        // changes no styles at all.
        buttonList.add("basebuttonap");
        buttonList.add("teambuttonap");
        buttonList.add("objebuttonap");
        buttonList.add("fundbuttonap");
        buttonList.add("progbuttonap");
        buttonList.add("contractbuttonap");
        buttonList.add("workspvbuttonap");
        buttonList.add("probudgetbuttonap");
        buttonList.add("profilebuttonap");
        buttonList.add("inrevrecognbuttonap");// 内部收益认列单
        buttonList.add("modifybuttonap");
        if (buttonList.contains(excludeBtnKey)) {
            // The clicked key is removed first so the reset loop restyles only the other buttons
            // and does not undo the highlight.
            buttonList.remove(excludeBtnKey);
            setBtnClickStyle(excludeBtnKey);
            //循环处理
            for (String buttonKey : buttonList) {
                setBtnUnClickStyle(buttonKey);
            }
        }
    }

    /*
     * Fills a project dashboard detail form from a project approval record (proApp), whose "pro" field
     * holds the project itself. initBaseData fills the header fields, preferring the newest audited
     * info adjustment over the approval for dates and address. It also sums fund-source amounts, loads
     * the project leader, stage milestones and close dates, and builds the crux-node grid through
     * updateCruxNodeEntry. initInRevRecognBillData and initModifyInfoData each clear their entry grids,
     * reload the project's related bills newest first, then push the rows to the entry cache and
     * refresh the view. Every method reads proApp.getDynamicObject("pro"), so proApp must carry a
     * loaded project; the form model and the page cache are the shared state.
     */
    /*
     * 项目看板详情页面
     */


	/**
	 * Fills the header from proApp, with currency and crux nodes set first. proAdjust stays null
	 * when no audited adjustment exists and is passed as such to getAllField. The page cache key
	 * "cache_dynamic_field_info" is read only after that call, so whatever is stored there by then
	 * decides whether the specialty panel is built or hidden.
	 */
	private void initBaseData(DynamicObject proApp) {
		IDataModel model = this.getModel();

		this.updateProjectCurrencyInfo(proApp);
		this.updateCruxNodeEntry(proApp);
		DynamicObject project = proApp.getDynamicObject("pro");
		// The project must have a status, because its number later picks the close-date branch.
		DynamicObject proStatus = project.getDynamicObject("prostatus");
		QFilter filterPro = new QFilter("pro", "=", project.getPkValue());
		QFilter filterSta = new QFilter("billstatus", "=", "C");
		// Only adjustment bills of this project in status "C" count; when none exist, every date
		// and address value below comes from proApp instead.
		boolean existAdjust = QueryServiceHelper.exists("pmas_pro_approvaladjust", new QFilter[] { filterPro, filterSta });
		DynamicObject[] proAdjust = null;
		if (existAdjust) {
			proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
					"id,planbegindate,planenddate,proaddress,proadmindivision", new QFilter[] { filterPro, filterSta }, "version desc");

			// Sorted by version descending, so index 0 is the highest version; with versions 1, 2
			// and 3, the dates of version 3 are shown.
			model.setValue("planbegindate", proAdjust[0].getDate("planbegindate"));
			model.setValue("planenddate", proAdjust[0].getDate("planenddate"));
			model.setValue("proaddress", proAdjust[0].getString("proaddress"));
			model.setValue("proadmindivision", proAdjust[0].get("proadmindivision"));
		} else {
			model.setValue("planbegindate", proApp.getDate("planbegindate"));
			model.setValue("planenddate", proApp.getDate("planenddate"));
			model.setValue("proaddress", proApp.getString("proaddress"));
			model.setValue("proadmindivision", proApp.get("proadmindivision"));
		}

		model.setValue("pronumber", project.getString("number"));
		model.setValue("project", project);
		model.setValue("parentpro", project.getDynamicObject("parent")); 
		model.setValue("group", proApp.getDynamicObject("kind"));
		model.setValue("org", proApp.getDynamicObject("org"));
		model.setValue("department", proApp.getDynamicObject("department")); 
		model.setValue("syscreateorg", proApp.getDynamicObject("syscreateorg"));
		model.setValue("accountorg", proApp.getDynamicObject("accountorg"));
		model.setValue("prostatus", project.getDynamicObject("prostatus"));
		model.setValue("projectlevel", proApp.get("projectlevel"));
		model.setValue("projectset", proApp.get("projectset")); 
		model.setValue("incontract", proApp.get("incontract"));
		getModel().setValue("proproposal", proApp.get("proproposal"));
		getModel().setValue("bugproname", proApp.get("bugproname"));
		getModel().setValue("proctrltype", proApp.get("proctrltype"));
		getModel().setValue("assetratio", proApp.get("assetratio"));
		getModel().setValue("isreport", proApp.get("isreport"));
		getModel().setValue("reportorg", proApp.get("reportorg"));
		getModel().setValue("repaudstatus", proApp.get("repaudstatus"));

		// Only a fund source flagged valid for the project is used; otherwise the budget falls
		// back to the approval amounts.
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		projectFilter.and(new QFilter("isvalid", "=", true));
		boolean isFundSources = QueryServiceHelper.exists("pmas_projfundsource", new QFilter[] { projectFilter });
		if (isFundSources) {
			DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[] { projectFilter });
			DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection("fundentry");
			// Totals "amount" over all fund entries, and an empty entry list gives ZERO; amounts
			// 100 and 250 give 350, written to "projcetbugamt", while the "currententryamt" sum
			// goes to "proyearbudgetamt".
			BigDecimal sumAmount = fundEntry.stream().map(obj -> obj.getBigDecimal("amount")).reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
			// 本年额度金额之和
			BigDecimal yearAmount = fundEntry.stream().map(obj -> obj.getBigDecimal("currententryamt"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			getModel().setValue("proyearbudgetamt", yearAmount);
			getModel().setValue("projcetbugamt", sumAmount);
		} else {
			// The year comes from the form's "curyear" value, or today when it is empty, and is
			// cast to Date, so that field must hold a Date when it is set.
			Object year = getModel().getValue("curyear");

			if (year == null) {
				year = new Date();
			}
			// Without a fund source, the yearly amount is taken from the helper for that year, and
			// the total is copied straight from the approval.
			BigDecimal proYearAmt = new ProjectInitiationHelper().obtainLastApprovalAmt((Date) year, project, proApp);
			getModel().setValue("proyearbudgetamt", proYearAmt);
			getModel().setValue("projcetbugamt", proApp.get("projcetbugamt"));
		}

		// The report org and report audit status fields are shown only when the approval is marked
		// for reporting.
		if (proApp.getBoolean("isreport")) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "reportorg" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "repaudstatus" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "reportorg" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "repaudstatus" });
		}

		/* 项目负责人内容 */
		final DynamicObject proLeaderRoleObj = BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2", "perm_role");// 项目负责人的角色
		QFilter proFilter = new QFilter("project", "=", project.getPkValue());
		proFilter.and(new QFilter("role", "=", proLeaderRoleObj.getPkValue()));
		// Looks up the current team record holding the leader role for this project; when none
		// exists, the leader and contact fields keep whatever they held before.
		DynamicObject nowTeamObj = BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam", new QFilter[] { proFilter });
		if (nowTeamObj != null) {
			getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
			getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
		}

		// 里程碑信息
		String selectProperties = String.join(",", "projectstage", "projectstatus", "statuspercent");
		// Ordered by projectstage.serial, so the milestone rows follow stage order.
		DynamicObject[] stageStatus = BusinessDataServiceHelper.load("pmas_prostatus", selectProperties,
				new QFilter[] { new QFilter("project", "=", project.getPkValue()) }, "projectstage.serial");

		// When the project has no status records, the stage entry is left as it was rather than
		// cleared.
		if (stageStatus != null && stageStatus.length > 0) {
			DynamicObjectCollection stageEntities = model.getDataEntity().getDynamicObjectCollection("stageentity");
			// Cleared before refilling so repeated loads do not duplicate stage rows.
			stageEntities.clear();
			for (DynamicObject item : stageStatus) {// 按照阶段的顺序插入到entity
				DynamicObject entry = new DynamicObject(stageEntities.getDynamicObjectType());
				entry.set("prostage", item.getDynamicObject("projectstage"));
				entry.set("stagestatus", item.getDynamicObject("projectstatus"));
				entry.set("currentstatus", item.getBigDecimal("statuspercent"));
				stageEntities.add(entry);
			}
			model.updateEntryCache(stageEntities);
		}

		// 项目状态为业务关闭
		if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "busclosedate" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
			// 存在项目执行状态表--取执行状态为业务关闭的生效日期
			QFilter busProjectFilter = new QFilter("project", "=", project.getPkValue());
			// Audit dates are sorted descending, so index 0 is the latest business-close change;
			// when none exists, both date fields are hidden even though the status is business
			// close.
			QFilter busCloseFilter = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] busCloseRecords = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
					new QFilter[] { busProjectFilter, busCloseFilter }, "auditdate desc");
			if (busCloseRecords.length > 0) {
				model.setValue("busclosedate", busCloseRecords[0].getDate("auditdate"));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "busclosedate" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
			}
		} else if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "finclosedate" });
			// 存在项目执行状态表--取执行状态为业务关闭的生效日期
			QFilter busProjectFilter = new QFilter("project", "=", project.getPkValue());
			QFilter busCloseFilter = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] busCloseRecords = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
					new QFilter[] { busProjectFilter, busCloseFilter }, "auditdate desc");
			if (busCloseRecords.length > 0) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "busclosedate" });
				model.setValue("busclosedate", busCloseRecords[0].getDate("auditdate"));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "busclosedate" });
			}

			QFilter finProjectFilter = new QFilter("project", "=", project.getPkValue());
			// Same lookup as above but for the financial-close status, giving the latest
			// financial-close audit date.
			QFilter finCloseFilter = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
			DynamicObject[] finCloseRecords = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",
					new QFilter[] { finProjectFilter, finCloseFilter }, "auditdate desc");
			if (finCloseRecords.length > 0) {
				model.setValue("finclosedate", finCloseRecords[0].getDate("auditdate"));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "busclosedate" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "finclosedate" });
		}

		// The approval's audit date is shown as the approval date.
		model.setValue("appdate", proApp.getDate("auditdate"));

		this.getAllField(proApp, proAdjust);
		String info = this.getPageCache().get("cache_dynamic_field_info");
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)) {
			createSpecPanel(info);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "professionalpanelap" });
		}
		// Refreshes the base panel once, after all header values and visibilities have been set.
		this.getView().updateView("baseflexpanelap");
	}

	/**
	 * 入账收入确认单信息
	 * 
	 * @param proApp
	 */
	protected void initInRevRecognBillData(DynamicObject proApp) {
		// Rows are deleted first so that calling this again replaces the grid instead of appending
		// to it.
		this.getModel().deleteEntryData("regrebillentryentity");

		DynamicObject project = proApp.getDynamicObject("pro");

		// 入账收入确认单信息
		String properties = String.join(",", new String[] { "billno", "billstatus", "thisconfirmamt", "currencyfield", "id", "billname",
				"pro", "createtime" });
		QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
		// Only bills whose status matches the CHECKED or UNCHECKED enum values are listed, newest
		// creation time first.
		QFilter statusFilter = new QFilter("billstatus", "in", Arrays.asList(StatusEnum.CHECKED.getValue(), StatusEnum.UNCHECKED.getValue()));
		DynamicObject[] regReBillCol = BusinessDataServiceHelper.load("pmco_inrevrecognbill", properties,
				new QFilter[] { proFilter, statusFilter }, "createtime desc");
		DynamicObjectCollection regReBillEntry = this.getModel().getEntryEntity("regrebillentryentity");

		if (regReBillCol.length > 0) {

			for (DynamicObject entity : regReBillCol) {
				DynamicObject newEntry = new DynamicObject(regReBillEntry.getDynamicObjectType());

				newEntry.set("regrebillbillno", entity.get("billno"));
				newEntry.set("regrebillbillname", entity.get("billname"));
				newEntry.set("regrebillbillstatus", entity.get("billstatus"));
				newEntry.set("regrebillthisamt", entity.get("thisconfirmamt"));
				newEntry.set("regrebillcurrency", entity.get("currencyfield"));
				// Each row keeps the bill's primary key alongside its display values.
				newEntry.set("regrebillid", entity.getPkValue());
				regReBillEntry.add(newEntry);
			}
		}

		// The cache and view are refreshed even with no bills, so an emptied grid is also shown.
		this.getModel().updateEntryCache(regReBillEntry);
		this.getView().updateView("regrebillentryentity");
	}

	/**
	 * 变更信息
	 * 
	 * @param proApp
	 */
	protected void initModifyInfoData(DynamicObject proApp) {

		// All three change grids are cleared up front so each call rebuilds them from the current
		// data.
		this.getModel().deleteEntryData("amtmodifyentryentity");
		this.getModel().deleteEntryData("infoadjustentryentity");
		this.getModel().deleteEntryData("originapprovalentryentity");
		DynamicObject project = proApp.getDynamicObject("pro");

		// 金额变更单
		String properties = String.join(",", new String[] { "billno", "billstatus", "createorg", "org", "year", "projectbugamt",
				"afterproamt", "proyearbudgetamt", "afterproyearamt", "createtime", "creator" });
		QFilter qFilter = new QFilter("project", "=", project.getPkValue());
		// Amount-change bills of every status for the project, newest first.
		DynamicObject[] amtModifyCol = BusinessDataServiceHelper.load("pmas_approval_amtmodify", properties, new QFilter[] { qFilter },
				"createtime desc");

		DynamicObjectCollection amtModifyEntry = this.getModel().getEntryEntity("amtmodifyentryentity");

		if (amtModifyCol.length > 0) {

			for (DynamicObject entity : amtModifyCol) {
				DynamicObject newEntry = new DynamicObject(amtModifyEntry.getDynamicObjectType());

				newEntry.set("amtmodifybillno", entity.get("billno"));
				newEntry.set("amtmodifybillstatus", entity.get("billstatus"));
				newEntry.set("amtmodifyorg", entity.get("org"));
				newEntry.set("amtmodifycreateorg", entity.get("createorg"));
				newEntry.set("changeyear", entity.get("year"));
				// Before and after pairs: projectbugamt/afterproamt are the total,
				// proyearbudgetamt/afterproyearamt the yearly amount.
				newEntry.set("modifyproamt", entity.get("projectbugamt"));
				newEntry.set("modifyafterproamt", entity.get("afterproamt"));
				newEntry.set("modifyyearamt", entity.get("proyearbudgetamt"));
				newEntry.set("modifyafteryearamt", entity.get("afterproyearamt"));
				newEntry.set("amtmodifycreatetime", entity.get("createtime"));
				newEntry.set("amtmodifycreator", entity.get("creator"));
				newEntry.set("amtmodifyid", entity.getPkValue());

				amtModifyEntry.add(newEntry);
			}
		}

		// 信息调整单
		properties = String.join(",",
				new String[] { "billno", "billstatus", "createorg", "org", "version", "createtime", "creator", "auditor", "auditdate" });
		// Unlike the header lookup, this lists info adjustments of every status, not just status
		// "C".
		DynamicObject[] approvalAdjustCol = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", properties,
				new QFilter[] { new QFilter("pro", "=", project.getPkValue()) }, "createtime desc");

		DynamicObjectCollection infoAdjustEntry = this.getModel().getEntryEntity("infoadjustentryentity");

		if (approvalAdjustCol.length > 0) {

			for (DynamicObject entity : approvalAdjustCol) {
				DynamicObject newEntry = new DynamicObject(infoAdjustEntry.getDynamicObjectType());

				newEntry.set("infoadjustbillno", entity.get("billno"));
				newEntry.set("infoadjustorg", entity.get("org"));
				newEntry.set("infoadjustversion", entity.get("version"));
				newEntry.set("infoadjustbillstatus", entity.get("billstatus"));
				newEntry.set("infoadjustcreateorg", entity.get("createorg"));
				newEntry.set("infoadjustcreator", entity.get("creator"));
				newEntry.set("infoadjustcreatetime", entity.get("createtime"));
				newEntry.set("infoadjustauditor", entity.get("auditor"));
				newEntry.set("infoadjustauditdate", entity.get("auditdate"));
				newEntry.set("infoadjustid", entity.getPkValue());

				infoAdjustEntry.add(newEntry);
			}
		}

		// 原项目立项信息
		DynamicObjectCollection originalApprovalEntry = this.getModel().getEntryEntity("originapprovalentryentity");
		// The original approval gives at most one row; its createorg is stored in the
		// "originalsyscreateorg" column.
		DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
				new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
		if (approval != null) {
			DynamicObject newEntry = new DynamicObject(originalApprovalEntry.getDynamicObjectType());

			newEntry.set("originalbillno", approval.get("billno"));
			newEntry.set("originalbillname", approval.get("billname"));
			newEntry.set("originalprostatus", approval.get("prostatus"));
			newEntry.set("originalorg", approval.get("org"));
			newEntry.set("originalkind", approval.get("kind"));
			newEntry.set("originalbillstatus", approval.get("billstatus"));
			newEntry.set("originalneedapproval", approval.get("needapproval"));
			newEntry.set("originalpromanager", approval.get("promanager"));
			newEntry.set("originalsyscreateorg", approval.get("createorg"));
			newEntry.set("originaldepartment", approval.get("department"));
			newEntry.set("originalparentpro", approval.get("parentpro"));
			newEntry.set("originalprojectset", approval.get("projectset"));
			newEntry.set("originalproaddress", approval.get("proaddress"));
			originalApprovalEntry.add(newEntry);
		}

		// Caches and views are refreshed only after all three grids are filled, including grids
		// that stayed empty.
		this.getModel().updateEntryCache(amtModifyEntry);
		this.getModel().updateEntryCache(infoAdjustEntry);
		this.getModel().updateEntryCache(originalApprovalEntry);
		this.getView().updateView("amtmodifyentryentity");
		this.getView().updateView("infoadjustentryentity");
		this.getView().updateView("originapprovalentryentity");
	}

	/**
	 * 加载关键节点及其内容
	 * 
	 * @param proApp
	 */
	private void updateCruxNodeEntry(DynamicObject proApp) {
		// Cleared first, so a project without crux-node tasks ends with an empty grid; that early
		// return leaves the "nodelap" visibility unchanged.
		this.getModel().deleteEntryData("cruxnodeentry");
		DynamicObject project = proApp.getDynamicObject("pro");

		QFilter filter = new QFilter("project", "=", project.getPkValue());
		filter.and("islatest", "=", "1");
		filter.and("tasktype", "=", TASKTYPE_CRUXNODE_ID);
		boolean existTask = QueryServiceHelper.exists("pmpt_task", new QFilter[] { filter });
		if (!existTask) {
			return;
		}

		// The load is narrower than the existence check: it also requires status "C", a plan type
		// other than the department decomposition plan, and relationtask 0. When nothing passes,
		// "nodelap" is hidden.
		filter = new QFilter("islatest", "=", "1");
		filter.and(new QFilter("project", "=", project.getPkValue()));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("belongplantype.plantype", "!=", PlanTypeEnum.DEPTFENJIEPLAN.getValue()));
		filter.and(new QFilter("relationtask", "=", 0));
		filter.and(new QFilter("tasktype", "=", TASKTYPE_CRUXNODE_ID));
		DynamicObject[] taskArr = BusinessDataServiceHelper.load("pmpt_task",
				"id,taskseq,name,planendtime,realendtime,majortype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor",
				new QFilter[] { filter }, "taskseq");
		if (taskArr.length > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "nodelap" });
			// Rows are created in one batch, and then row i is filled from task i, keeping the
			// taskseq order.
			this.getModel().batchCreateNewEntryRow("cruxnodeentry", taskArr.length);
			for (int rowIndex = 0; rowIndex < taskArr.length; rowIndex++) {
				DynamicObject task = taskArr[rowIndex];
				this.getModel().setValue("cruxtask", task, rowIndex);
				this.getModel().setValue("cruxtaskstatus", task.get("completionstatus"), rowIndex);
				this.getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
				this.getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
			}
			this.getView().updateView("cruxnodeentry");
			// Both arrows start hidden; only with more than 10 tasks is "beginIndex" set to "0"
			// and the right arrow shown. With 12 tasks, the right arrow shows and the left stays
			// hidden.
			this.getView().setVisible(Boolean.FALSE, new String[] { "rightarrowap" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "leftarrowap" });
			if (taskArr.length > 10) {
				this.getPageCache().put("beginIndex", "0");
				this.getView().setVisible(Boolean.TRUE, new String[] { "rightarrowap" });
			}
			// Receives the full sorted task array, not only the first rows.
			this.updateCruxFlex(taskArr);
		} else
			this.getView().setVisible(Boolean.FALSE, new String[] { "nodelap" });
	}

	/**
	 * 加载关键节点里的关键节点信息，按风险颜色设置单元格样式
	 * 
	 * @param task
	 * @param rowIndex
	 * @param styles
	 */
	protected void setCruxTaskDetail(DynamicObject task, int rowIndex, List<CellStyle> styles) {
		// Writes the same three values as the grid loop for one row and adds a style for the name
		// cell to the caller's list. Risk color "01" gives yellow, "02" gives #FD6C6A, and any
		// other value still adds a style, with no back color.
		this.getModel().setValue("cruxtaskstatus", task.get("completionstatus"), rowIndex);
		this.getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
		this.getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
		CellStyle style = new CellStyle();
		style.setRow(rowIndex);
		style.setFieldKey("cruxtaskname");
		String riskColor = task.getString("riskcolor");
		if ("01".equals(riskColor)) {
			style.setBackColor("yellow");
		} else if ("02".equals(riskColor)) {
			style.setBackColor("#FD6C6A");
		}
		styles.add(style);

	}

	protected void updateProjectCurrencyInfo(DynamicObject proApp) {
		DynamicObject currency = (DynamicObject) proApp.get("currencyfield");
		// The form currency holds only the primary key of the approval's currency, or null when
		// that is unset.
		this.getModel().setValue("currency", currency == null ? null : currency.getPkValue());
		if (currency != null) {
			return;
		} else {
			DynamicObject org = (DynamicObject) proApp.get("org");
			if (org != null) {
				Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(org.getLong("id"), Boolean.FALSE,
						Boolean.TRUE);
				if ((mapOrg != null) && (!mapOrg.isEmpty()) && (mapOrg.get("id") != null)) {
					Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
					if ((map != null) && (!map.isEmpty())) {
						DynamicObject table = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"), "bd_exratetable");
						this.getModel().setValue("currency", table == null ? null : table.getPkValue());
					}
				}
			}
		}
	}

    /*
     * Project board form plugin that caches the project's dynamic extension fields as JSON, embeds a
     * read-only dynamic-field form, and turns hyperlink clicks in its grids and task list into bill
     * pages or attachment downloads. getAllField builds a sorted field list from the project or its
     * adjustment bill and stores it in the page cache under "cache_dynamic_field_info".
     * getAllFieldFromCache reads that JSON back, preferring a copy passed in the form's custom
     * parameters. createSpecPanel passes such a string to the "pmas_dynamicfield" form shown inside
     * "professionalpanelap". hyperLinkClick dispatches on the clicked field name; resultNameHyperLink
     * goes from a task to its approved report, then its achievement entries, then the uploaded
     * document ids, then the attachment URLs, and downloads them.
     */
    /*
     * Handles hyperlink cells from several entry grids and from the task bill list "billlistap". Most
     * branches open the target bill in a new main tab, usually in view status.
     */

    /**
     * 寻找所有的字段缓存到页面
     *
     * @param proAdjust 如填写参数菜调整视图下，需根据调整单读取动态字段信息
     */
    private void getAllField(DynamicObject proObject, DynamicObject[] proAdjust) {
        // Each map is one field keyed by fieldkey, showname, fieldtype, fieldvalue and
        // ismustinput, plus "<fieldkey>_groupId" for assist-data fields. The list keeps the
        // comparator's order.
        List<HashMap<String, Object>> result = new ArrayList<>();

        // 排序规则：长文本类型排列最后，其他按照序号排序
        Comparator<DynamicObject> dynamicObjectComparator = (d1, d2) -> {
            String fieldType1 = (String) d1.get("fieldtype");
            String fieldType2 = (String) d2.get("fieldtype");
            // When the types differ but neither is long text, or both share a type, the order
            // falls through to seq alone.
            if (!fieldType1.equals(fieldType2)) {
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
                    return 1;
                }
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
                    return -1;
                }
            }
            Integer seq1 = (Integer) d1.get("seq");
            Integer seq2 = (Integer) d2.get("seq");
            return seq1 - seq2;
        };

        // 有调整单时从调整单读取动态字段
        DynamicObject objectBill;
        // Only the first adjustment bill is used, so a non-null array must have at least one
        // element. It is reloaded in full by its pk so that its entryentity_dynamic rows are
        // available.
        if (proAdjust != null) {
            objectBill = BusinessDataServiceHelper.loadSingle(proAdjust[0].getPkValue(), "pmas_pro_approvaladjust");
        } else {
            objectBill = proObject;
        }
        DynamicObjectCollection proFieldObjects = objectBill.getDynamicObjectCollection("entryentity_dynamic");
        if (!proFieldObjects.isEmpty()) {
            // 重排顺序
            proFieldObjects.sort(dynamicObjectComparator);
            for (DynamicObject proField : proFieldObjects) {
                HashMap<String, Object> map = new HashMap<>();
                String fieldKey = proField.getString("fieldkey");
                map.put("fieldkey", fieldKey);
                map.put("showname", proField.get("fieldname"));
                map.put("fieldtype", proField.get("fieldtype"));
                map.put("fieldvalue", proField.get("fieldvalue"));
                // The required flag is stored as the text "true" or "false". A null flag fails
                // when it is unboxed for Boolean.toString.
                map.put("ismustinput", Boolean.toString((Boolean) proField.get("ismustinput")));
                // 扩展字段如果为辅助资料类型，保存该动态字段关联数据源结构相关信息
                if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))) {
                    // Assist-data fields also carry their group under a key derived from the field
                    // key, so the data source for that field can be found from the cached JSON.
                    map.put(fieldKey + "_groupId", proField.get("group"));
                }
                result.add(map);
            }
        }
        // The cache is written only when at least one field was found. With no fields, any JSON
        // cached earlier stays in place.
        if (this.getPageCache() != null && result.size() > 0) {
            String fieldInfo = JSONObject.toJSONString(result);
            this.getPageCache().put("cache_dynamic_field_info", fieldInfo);
        }
    }

    /**
     * 读取缓存动态字段信息
     */
    protected List<HashMap<String, Object>> getAllFieldFromCache() {
        JSONArray fieldArray;
        JSONObject fieldObject;

        List<HashMap<String, Object>> result = null;

        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("cache_dynamic_field_info");
        String info;
        // A value passed in by the opener wins, and it is copied into this page's cache so later
        // calls still find it once only the cache is read.
        if (StringUtils.isNotEmpty(customParam)) {
            info = customParam;
            this.getPageCache().put("cache_dynamic_field_info", info);
        } else {
            info = this.getPageCache().get("cache_dynamic_field_info");
        }
        if (StringUtils.isNotEmpty(info)) {
            // The cached text must be a top-level JSON array of objects; any other shape fails on
            // the casts.
            fieldArray = (JSONArray) JSONArray.parse(info);
            result = new ArrayList<>(10);
            for (int i = 0; i <= fieldArray.size() - 1; i++) {
                fieldObject = (JSONObject) fieldArray.get(i);
                HashMap<String, Object> fieldMap = new HashMap<>();
                for (String key : fieldObject.keySet()) {
                    fieldMap.put(key, fieldObject.getString(key));
                }
                result.add(fieldMap);
            }
        }
        return result;
    }

    /**
     * 创建专业动态面板
     */
    private void createSpecPanel(String info) {
        this.getView().setVisible(Boolean.TRUE, "professionalpanelap");

        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmas_dynamicfield");

        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);


        parameter.getCustomParams().put("cache_dynamic_field_info", info);
        parameter.getCustomParams().put("field_enable", "false");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("professionalpanelap");
        this.getView().showForm(parameter);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        switch (fieldName) {
            // Both contract fields fall through to one handler. The field name is passed so the
            // handler can tell income from outcome.
            case "incomecontract":
                // 收入合同
            case "outcomecontract": // 支出合同
                contractHyperLinkClick(fieldName, rowIndex);
                break;
            case "supervisionfinishno":
                // The record entry row's own pk serves as the pk of the supervision finish bill.
                DynamicObject recordEntryRowEntity = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                Object pk = recordEntryRowEntity.getPkValue();
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmfs_supervisionfinish");
                map.put("pkId", pk.toString());

                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            case "bizbillno":
                DynamicObject bizRecordEntryRow = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                // Two-level lookup: the row's sysbill reference holds another sysbill reference,
                // whose number becomes the form id. The bill pk comes from the row's bizbillid
                // text. Both references must be set.
                DynamicObject sysBillObj = bizRecordEntryRow.getDynamicObject("sysbill");
                DynamicObject sysBill = sysBillObj.getDynamicObject("sysbill");
                String bizFormId = sysBill.getString("number");

                Map<String, Object> bizBillMap = new HashMap<>();
                bizBillMap.put("formId", bizFormId);
                bizBillMap.put("pkId", bizRecordEntryRow.getString("bizbillid"));

                FormShowParameter bizBillParameter = FormShowParameter.createFormShowParameter(bizBillMap);
                bizBillParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(bizBillParameter);
                break;
            case "billno":
                billNoHyperLinkClick(rowIndex);
                break;
            case "processbillno":
                DynamicObject processEntryRow = this.getModel().getEntryRowEntity("processfileentry", rowIndex);
                // The process file row's pk is opened as a pmfs_projectprocessdoc bill through the
                // shared bill-parameter helper.
                BillShowParameter showParam = OpenPageUtils.buildBillShowParam(processEntryRow.getPkValue(), "pmfs_projectprocessdoc");
                this.getView().showForm(showParam);
                break;
            case "approvalbillno":
                DynamicObject approvalEntryRow = this.getModel().getEntryRowEntity("approvalfileentry", rowIndex);
                String approvalBillNo = approvalEntryRow.getString("approvalbillno");
                // The bill number decides the form: pmas_pro_approval if an approval with that
                // billno exists, otherwise the adjustment form. In both branches the pk passed is
                // the entry row's pk, not the pk of the loaded approval.
                DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("billno", "=", approvalBillNo)});
                if (approval != null) {
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(), "pmas_pro_approval");
                } else {
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(), "pmas_pro_approvaladjust");
                }
                this.getView().showForm(showParam);
                break;
            case "auditbillno":
                DynamicObject auditEntryRow = this.getModel().getEntryRowEntity("auditfileentry", rowIndex);
                // The audit and project-audit branches work alike. The row pk of each file entry
                // is opened in its own audit form.
                showParam = OpenPageUtils.buildBillShowParam(auditEntryRow.getPkValue(), "pmas_proj_audit");
                this.getView().showForm(showParam);
                break;
            case "proauditbillno":
                DynamicObject proAuditEntryRow = this.getModel().getEntryRowEntity("proauditfileentry", rowIndex);
                showParam = OpenPageUtils.buildBillShowParam(proAuditEntryRow.getPkValue(), "pmas_pro_app_audit");
                this.getView().showForm(showParam);
                break;
            case "resultname":
                resultNameHyperLink(event);
                break;
            case "name":
                // This branch reads the list's currently selected row rather than the event's row
                // index.
                BillList taskbilllist = this.getControl("billlistap");
                ListSelectedRow row = taskbilllist.getCurrentSelectedRowInfo();
                // A null primary key shows a two-second tip instead of opening the report-task
                // view.
                Long taskPk = (Long) row.getPrimaryKeyValue();
                if (taskPk != null) {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("formId", "pmpt_reporttaskview");
                    paramMap.put("pkId", String.valueOf(taskPk));
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("任务已经被删除，请重新查询数据后再操作。", "ProjectKanBanUI_30", "pmgt-pmba-formplugin", new Object[0]), 2000);
                }
                break;
            // 项目目标单据编号
            case "billnumber":
                // billnumber is a reference field, so the cell value is the objective itself. Its
                // pk opens pmas_projectobjective read-only, and an empty cell does nothing.
                DynamicObject proObjective = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);

                if (proObjective != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(proObjective.getPkValue());
                    showParameter.setFormId("pmas_projectobjective");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            // 金额变更单 amtmodifyid 单据号字段amtmodifybillno
            case "amtmodifybillno":
                // The bill number cell is only the label; the hidden amtmodifyid column supplies
                // the pk. An id of 0 means no linked bill, so nothing opens.
                Long amtModifyBillId = (Long) this.getModel().getValue("amtmodifyid", rowIndex);
                if (amtModifyBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(amtModifyBillId);
                    showParameter.setFormId("pmas_approval_amtmodify");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            // 信息调整单 infoadjustid infoadjustbillno
            case "infoadjustbillno":
                // Same id-column pattern as the amount change: infoadjustid holds the pk of the
                // information adjustment bill.
                Long infoAdjustBillId = (Long) this.getModel().getValue("infoadjustid", rowIndex);
                if (infoAdjustBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(infoAdjustBillId);
                    showParameter.setFormId("pmas_pro_approvaladjust");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "inbudgetbillno":
                // 内部预算单 inbudgetid inbudgetbillno
                Long inBudgetId = (Long) this.getModel().getValue("inbudgetid", rowIndex);
                if (inBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(inBudgetId);
                    showParameter.setFormId("pmas_inbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "totalbudgetbillno":
                // 全面预算单 totalbudgetid totalbudgetbillno
                Long totalBudgetId = (Long) this.getModel().getValue("totalbudgetid", rowIndex);
                if (totalBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(totalBudgetId);
                    showParameter.setFormId("pmas_totalbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "yearbudgetbillno":
                // 年度预算单 yearbudgetid yearbudgetbillno
                Long yearBudgetId = (Long) this.getModel().getValue("yearbudgetid", rowIndex);
                if (yearBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(yearBudgetId);
                    showParameter.setFormId("pmas_outbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            case "originalbillno":
                // 原始立项
                DynamicObject originalEntryRow = this.getModel().getEntryRowEntity("originapprovalentryentity", rowIndex);
                // The lookup uses column "originalbillno". Unlike approvalbillno, this
                // branch opens the loaded approval's own pk and marks the page with
                // openSource=viewOriginal. If no approval has that number, nothing happens.
                String originalBillNo = originalEntryRow.getString("originalbillno");
                DynamicObject approvalObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("billno", "=", originalBillNo)});
                if (approvalObj != null) {
                    BillShowParameter showParameter = OpenPageUtils.buildBillShowParam(approvalObj.getPkValue(), "pmas_pro_approval");
                    showParameter.setCustomParam("openSource", "viewOriginal");
                    this.getView().showForm(showParameter);
                }
                break;
            case "regrebillbillno":
                // 财务入账单(内部收入确认)
                // 保存的实体ID字段：regrebillid，单号：regrebillbillno
                Long regReBillId = (Long) this.getModel().getValue("regrebillid", rowIndex);
                if (regReBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(regReBillId);
                    showParameter.setFormId("pmco_inrevrecognbill");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);

                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the clicked task in the list by row key, then locates document attachments through its
     * reports and downloads them, with a tip at each step that finds nothing.
     */
    private void resultNameHyperLink(HyperLinkClickEvent args) {
        BillList taskbilllist = this.getControl("billlistap");
        ListSelectedRowCollection rows = taskbilllist.getCurrentListAllRowCollection();
        // Matches the list row whose row key equals the clicked row index. If none matches, the
        // method returns with no message.
        Optional<ListSelectedRow> currentRow = rows.stream().filter(row -> row.getRowKey() == args.getRowIndex()).findFirst();
        if (!currentRow.isPresent()) {
            return;
        }
        Object taskid = currentRow.get().getPrimaryKeyValue();
        DynamicObject[] taskReports;
        List<Object> docEntryIdList = new ArrayList<>();
        //获取任务审核状态【已审核】状态的最新那份汇报
        List<QFilter> filters = new ArrayList<>();
        QFilter taskFilter = new QFilter("task", "=", taskid);
        filters.add(taskFilter);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters.add(statusFilter);
        // Loads only the achievement entry fields of the task's audited reports, newest
        // modification first.
        taskReports = BusinessDataServiceHelper.load("pmpt_taskreport", "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency", filters.toArray(new QFilter[0]), "modifytime desc");
        if (taskReports == null || taskReports.length == 0) {
            // With no audited report for this task, the search moves to other versions that share
            // the same source task. A task with no source task stops here with the "not reported"
            // tip.
            DynamicObject lastTask = BusinessDataServiceHelper.loadSingle(taskid, "pmpt_task");
            DynamicObject sourceTask = lastTask.getDynamicObject("sourcetask");
            if (sourceTask == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务未开始汇报。", "ProjectKanBanUI_31", "pmgt-pmba-formplugin", new Object[0]), 2000);
                return;
            }
            // 查找同源任务的其他版本中最近一份带成果文档的汇报
            QFilter sourceTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            QFilter excludeCurrFilter = new QFilter("id", "!=", taskid);
            // Other versions of the same source task, current one excluded, highest version first.
            // The first version whose audited reports contain any achievement entry replaces
            // taskReports. The id list is reset on every pass.
            DynamicObject[] tasks = BusinessDataServiceHelper.load("pmpt_task", "id", new QFilter[]{sourceTaskFilter, excludeCurrFilter}, "version desc"
            );
            List<Long> versionTaskIds = Arrays.stream(tasks).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            for (Long versionTaskId : versionTaskIds) {
                QFilter versionTaskFilter = new QFilter("task", "=", versionTaskId);
                QFilter versionStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] versionTaskReports = BusinessDataServiceHelper.load("pmpt_taskreport", "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency", new QFilter[]{versionTaskFilter, versionStatusFilter}, "modifytime desc");
                docEntryIdList = new ArrayList<>();
                for (DynamicObject report : versionTaskReports) {
                    DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
                    if (!entries.isEmpty()) {
                        for (DynamicObject resultdoc : entries) {
                            docEntryIdList.add(resultdoc.getPkValue());
                        }
                    }
                }
                if (!docEntryIdList.isEmpty()) {
                    taskReports = versionTaskReports;
                    break;
                }
            }

        }
        //当前任务未汇报
        if (taskReports == null || taskReports.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务未开始汇报。", "ProjectKanBanUI_31", "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        // Gathers the pk of every achievement entry across all the chosen reports, in report
        // order.
        for (DynamicObject report : taskReports) {
            DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
            if (!entries.isEmpty()) {
                for (DynamicObject resultdoc : entries) {
                    docEntryIdList.add(resultdoc.getPkValue());
                }
            }
        }
        if (docEntryIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProjectKanBanUI_32", "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        List<String> results = new ArrayList<>();
        // Queries T_PMPT_UPLOADDOC on the "cr" route once per entry and stops at the first entry
        // that yields any rows, so only one entry's documents are downloaded. Example: e1 returns
        // nothing, e2 returns [b1, b2]; e3 is never queried and results is [b1, b2].
        for (Object docEntryId : docEntryIdList) {
            if (!results.isEmpty()) {
                break;
            }
            String sql = "SELECT FBASEDATAID FROM T_PMPT_UPLOADDOC WHERE FENTRYID = ?";
            results = DB.query(new DBRoute("cr"), sql, new Object[]{docEntryId}, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getString(1));
                    }
                    return result;
                }
            });
        }
        if (results == null || results.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProjectKanBanUI_32", "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        List<String> files;
        for (String basedataId : results) {
            String sql = "SELECT FURL FROM T_BD_ATTACHMENT WHERE FID =  ?";
            // Each document id must parse as a long. It is looked up in T_BD_ATTACHMENT on the
            // "basedata" route, and only the first URL is used, so an id with no attachment row
            // fails on get(0).
            files = DB.query(new DBRoute("basedata"), sql, new Object[]{Long.parseLong(basedataId)}, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getString(1));
                    }
                    return result;
                }
            });
            // The full attachment URL is session-encrypted before the download is triggered. Each
            // document id causes its own download.
            String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
            this.getView().download(attUrl);
        }
    }

    /**
     * The row's billtype reference supplies the form id through its number, and billid supplies
     * the pk. billtype must be set, or getString fails on null.
     */
    protected void billNoHyperLinkClick(int rowIndex) {
        // 业务对象Id
        Object billId = this.getModel().getValue("billid", rowIndex);
        // 业务对象类型
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", rowIndex);
        String formId = billType.getString("number");
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billId, formId);
        this.getView().showForm(showParam);
    }



    /*
     * Backs a project kanban page that reacts to grid cell clicks and draws a key-task strip.
     * cellClick sends clicks on the outbudgetentry grid to checkBill and clicks on the spventryentity
     * grid to viewSuperVisionHyperLink. Each of those clears a detail entry, then refills it from
     * stored budget-perform or supervision-finish records. Each also toggles a page-cache key holding
     * the id of the row now expanded, so clicking the same row again collapses it. updateCruxFlex and
     * contractHyperLinkClick are called from subclasses or other events to paint up to ten task nodes
     * or open a contract kanban tab.
     */
    /*
     * Form plugin for the project kanban page.
     */

    /**
     * Expands or collapses the perform bills of one outbudgetentry row. It loads the
     * pmas_projectbudgetperform record whose key equals the row's key and copies qualifying
     * perform entries into performbillentry.
     */
    protected void checkBill(int rowIndex) {
        //展开的时候
        DynamicObjectCollection performBillEntryEntity = this.getModel().getEntryEntity("performbillentry");
        // The detail entry is emptied and its cache updated before the toggle check. Both the
        // collapse and the expand paths therefore start from an empty grid.
        performBillEntryEntity.clear();
        this.getModel().updateEntryCache(performBillEntryEntity);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("outbudgetentry",rowIndex);
        String checkBillId = this.getPageCache().get("checkbillid");
        // If the clicked row's id matches the stored "checkbillid", the row is already expanded.
        // Removing the key leaves the grid empty, which collapses it. For example, clicking row 3
        // twice fills the grid and then clears it, while clicking row 2 and then row 4 reloads for
        // row 4.
        if( kd.bos.dataentity.utils.StringUtils.equals(checkBillId,rowEntity.getPkValue().toString()) ){
            this.getPageCache().remove("checkbillid");
        }else {
            // Row 0 is the budget total row and has no perform record. It still makes the grid
            // visible and records its id, but the grid stays empty.
            this.getView().setVisible(Boolean.TRUE, new String[]{"performbillentry"});

            //等于0是预算总计那一行
            if (rowIndex != 0) {
                //查找预算绩效表，使用项目预算rowEntity.getPkValue()
                DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(rowEntity.getPkValue(), "pmas_projectbudgetperform");
                // With no perform record for this budget key, nothing is added. The row id is
                // still cached below.
                if (budgetPerform != null) {
                    DynamicObject currency = budgetPerform.getDynamicObject("currency");
                    DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
                    for (DynamicObject performEntryObj : performEntry) {
                        // buildPerformEntry returns null for entries that do not qualify, and
                        // those are skipped.
                        DynamicObject performEntryObject = buildPerformEntry(performEntryObj, performBillEntryEntity.getDynamicObjectType(), currency);
                        if (performEntryObject != null) {
                            performBillEntryEntity.add(performEntryObject);
                        }
                    }
                    // The entry cache is refreshed and the view redrawn only after every row is
                    // added, so the client gets one update.
                    this.getModel().updateEntryCache(performBillEntryEntity);
                    this.getView().updateView("performbillentry");
                }
            }
            // Remembering the expanded row lets the next click on the same row take the collapse
            // branch.
            this.getPageCache().put("checkbillid", rowEntity.getPkValue().toString());
        }
    }

    /**
     * Maps one stored perform entry onto a new row of the given entry type. The field names match
     * one for one, and the record-level currency is added as billcurrency.
     */
    protected DynamicObject buildPerformEntry(DynamicObject performEntryObj, DynamicObjectType dynamicObjectType, DynamicObject currency) {
        //构建对象，使用项目预算performEntryObj.getPkValue()
        DynamicObject billType = performEntryObj.getDynamicObject("billtype");
        // A row is built only when performtype is true or the bill type number is
        // pmct_applymentpay or pmco_procostsplit. Every other entry yields null.
        if (performEntryObj.getBoolean("performtype")
                || (billType != null && billType.getString("number").equals("pmct_applymentpay"))
                || (billType != null && billType.getString("number").equals("pmco_procostsplit"))) {
            DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
            budgetEntry.set("id", performEntryObj.getPkValue());
            budgetEntry.set("billtype", billType);
            budgetEntry.set("billno", performEntryObj.getString("billno"));
            budgetEntry.set("billname", performEntryObj.getString("billname"));
            budgetEntry.set("billamt", performEntryObj.getBigDecimal("billamt"));
            budgetEntry.set("billstatus", performEntryObj.getString("billstatus"));
            budgetEntry.set("billcreator", performEntryObj.getDynamicObject("billcreator"));
            budgetEntry.set("billcreatedate", performEntryObj.getDate("billcreatedate"));
            budgetEntry.set("billauditor", performEntryObj.getDynamicObject("billauditor"));
            budgetEntry.set("billauditdate", performEntryObj.getDate("billauditdate"));
            budgetEntry.set("billid", performEntryObj.getLong("billid"));
            // billcurrency is left unset when the perform record has no currency.
            if (currency != null) {
                budgetEntry.set("billcurrency", currency);
            }
            return budgetEntry;
        }
        // Returning null instead of an empty object lets checkBill filter rows with a simple null
        // check.
        return null;
    }

    //监督任务--查看监督单对应内容
    protected void viewSuperVisionHyperLink(int rowIndex) {

        // Works like checkBill for the supervision grid. It keeps the id of the expanded
        // spventryentity row under "viewbillId" and fills recordentryentity from matching
        // pmfs_supervisionfinish bills.
        DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity("recordentryentity");//监督记录单
        recordEntryEntity.clear();
        this.getModel().updateEntryCache(recordEntryEntity);

        //获取需要展开监督记录的监督任务单号
        DynamicObject spvEntryRowEntity = this.getModel().getEntryRowEntity("spventryentity",rowIndex);
        String viewBillId = this.getPageCache().get("viewbillId");
        // A second click on the same supervision row removes the cache key, and the record grid
        // stays cleared.
        if( kd.bos.dataentity.utils.StringUtils.equals(viewBillId,spvEntryRowEntity.getPkValue().toString()) ){
            this.getPageCache().remove("viewbillId");
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"recordentryentity"});
            //查找对应的监督记录单：工作项指向选中行的监督任务 && 单据状态为已审核 && 标识类型不为未审核
            QFilter workItemFilter = new QFilter("workitem", "=", spvEntryRowEntity.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter idenTypeFilter = new QFilter("identificationtype", "!=", SupervisionIdentTypeEnum.UNAUDIT.getValue());
            // The three filters are combined with AND: the work item is the selected row, the bill
            // is audited, and the identification type is not the unaudited value. Only the four
            // listed fields are loaded, and these are the ones copied below.
            DynamicObject[] finishRecords = BusinessDataServiceHelper.load("pmfs_supervisionfinish",
                    "billno, sysbill, bizbillno,bizbillid",
                    new QFilter[]{workItemFilter, statusFilter, idenTypeFilter});
            DynamicObjectType dt = recordEntryEntity.getDynamicObjectType();
            for (DynamicObject finishRecord : finishRecords) {
                DynamicObject finishRecordObj = new DynamicObject(dt);
                finishRecordObj.set("id", finishRecord.getPkValue());
                finishRecordObj.set("supervisionfinishno", finishRecord.getString("billno"));//监督记录单的单号
                finishRecordObj.set("sysbill", finishRecord.getDynamicObject("sysbill"));//监督来源 bos业务单号
                finishRecordObj.set("bizbillno", finishRecord.getString("bizbillno"));//订单单号
                finishRecordObj.set("bizbillid", finishRecord.getString("bizbillid"));//单据id
                recordEntryEntity.add(finishRecordObj);
            }

            // Storing the id before the refresh means a repeat click on this row takes the
            // collapse branch.
            this.getPageCache().put("viewbillId", spvEntryRowEntity.getPkValue().toString());
            this.getModel().updateEntryCache(recordEntryEntity);
            this.getView().updateView("recordentryentity");
        }

    }

    /**
     * Paints a strip of at most ten key-task nodes, cruxtasknodeap0 to cruxtasknodeap9, from the
     * first ten tasks. Slot i uses the colorap, tasknamelabel and planendtimeap controls with the
     * same suffix.
     */
    protected void updateCruxFlex( DynamicObject[] taskArr){
        //先都隐藏,然后根据现有数据设置
        int i = 0;
        // All ten slots are hidden first, so slots beyond the array length stay hidden. With four
        // tasks, slots 4 to 9 remain invisible.
        for(i = 0;i < 10;i++){
            this.getView().setVisible(Boolean.FALSE, new String[]{"cruxtasknodeap" + i});
        }
        // The i <= 9 bound caps the loop at ten tasks, and any later entries in taskArr are
        // ignored.
        for(i = 0;i < taskArr.length && i <= 9;i++){
            String completionStatus = taskArr[i].getString("completionstatus");
            if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(),completionStatus)){
                // Each known completion status sets the "bc" property of colorap i to a fixed
                // color. A status that matches none of the six branches leaves that control's
                // metadata untouched.
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FF585A");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#2DECE9");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#00BBFF");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.UNSTART.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#D2DBDE");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#83F348");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }else if(kd.bos.dataentity.utils.StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FFC000");
                this.getView().updateControlMetadata("colorap"+i,propMap);
            }
            Label taskNameLabel = this.getControl("tasknamelabel"+i);
            taskNameLabel.setText(taskArr[i].getString("name"));
            Label planEndTimeLabel = this.getControl("planendtimeap"+i);
            // The plan end date is shown as year-month-day text.
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
            String planEndTimeString = dateFormat.format(taskArr[i].getDate("planendtime"));
            planEndTimeLabel.setText(planEndTimeString);
            this.getView().setVisible(Boolean.TRUE, new String[]{"cruxtasknodeap" + i});
        }
    }

    /**
     * Opens the pmct_contractkanban form in a new main tab for the contract referenced by the
     * given field and row. The contract id is passed as the custom parameter "contractId". An
     * empty field opens nothing.
     */
    protected void contractHyperLinkClick(String fieldName,int rowIndex){
        DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName,rowIndex);
        if(contract != null){
            Map<Object, Object> customMap = new HashMap<>();
            customMap.put("contractId",contract.getPkValue().toString());
            Map<String,Object> map = new HashMap<>();
            map.put("formId","pmct_contractkanban");
            map.put("customParams",customMap);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            // The show type is set on the parameter built from the map before showForm is called.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    //支出预算行展开、查看监督单超链接
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        int rowIndex = cellClickEvent.getRow();
        String columnKey = cellClickEvent.getFieldKey();
        Control source = (Control) cellClickEvent.getSource();
        // The grid is told apart by its control key, and the column by its field key. The column
        // match ignores case, and clicks on any other grid or column are ignored.
        if(kd.bos.dataentity.utils.StringUtils.equals("spventryentity", source.getKey())){
            if("viewspvbill".equalsIgnoreCase(columnKey)){
                viewSuperVisionHyperLink(rowIndex);
            }
        }else if(kd.bos.dataentity.utils.StringUtils.equals("outbudgetentry", source.getKey())){
            if("checkbill".equalsIgnoreCase(columnKey)){
                checkBill(rowIndex);
            }
        }
    }

    /**
     * Double clicks have no effect. The method is present only to complete the CellClickListener
     * interface.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
