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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmba.common.helper.ProjectKanbanUIHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin that also implements the hyperlink-click and cell-click listener interfaces; its
 * string constants are control keys used with getModel, getView and getControl.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {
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
    private static final String LRFTARROWAP = "leftarrowap";
    private static final String COLORAP = "colorap";
    private static final String TASKNAMELABEL = "tasknamelabel";
    private static final String PLANENDTIMEAP = "planendtimeap";
    private static final String CRUXTASKNODEAP = "cruxtasknodeap";
    private static final String NODELAP = "nodelap";
    private static final String rightarrowap = "rightarrowap";
    private static final String leftarrowap = "leftarrowap";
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
        EntryGrid entryGrid = (EntryGrid) this.getControl(CHTEAM_ENTRYENTITY);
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
        EntryGrid entryGrid = (EntryGrid) this.getControl(OUTCHTEAM_ENTRYENTITY);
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
        QFilter filter1 = new QFilter("project", "=", project);
        QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");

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
        for (DynamicObject addmember :
                addTeamBills) {
            // 获取单据审核日期
            Object auditDate = addmember.get("auditdate");
            // Every row of a bill is stamped with that bill's audit date, so all rows from one
            // bill share one outdate.
            DynamicObjectCollection outMemberEntries = addmember.getDynamicObjectCollection("outtmemberentry");

            // 获取单据中的人员列表
            for (DynamicObject entry : outMemberEntries) {
                // Each addition row becomes a map with the same keys the history loop reads, typed
                // APPLY_IN and with no previous role.
                HashMap<String, Object> memberMap = new HashMap<>();
                memberMap.put("outchmember", entry.get("outmember"));
                memberMap.put("outchrole", entry.get("outrole"));
                memberMap.put("outchtelno", entry.get("outtelno"));
                memberMap.put("outchnote", entry.get("outnote"));
                memberMap.put("outchchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
                memberMap.put("outdate", auditDate);
                memberMap.put("outprerole", null);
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
        long maxOutdata = outAdjustEntries.stream().mapToLong((item) -> {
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
        BigDecimal i = new BigDecimal(currentOutDate);
        BigDecimal j = new BigDecimal(maxOutdata);
        return i.compareTo(j) == 0;

    }

    /**
     * Always returns a new list, possibly empty, never null.
     */
    @NotNull
    private List<HashMap<String, Object>> getAdjustEntries(Object project) {
        List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
        // 先找出调整记录单
        String selectors = "id,auditdate,type,description,chteamentry,chteamentry.id,chteamentry.chmember,chteamentry.chrole,chteamentry.ischargech,chteamentry.chtelno,chteamentry.chnote,chteamentry.changetype,chteamentry.prerole";
        QFilter filter1 = new QFilter("project", "=", project);
        QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Same bill query as the outer-team variant, but selecting the internal chteamentry
        // fields.
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");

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
        for (DynamicObject addmember :
                addTeamBills) {
            // 获取单据审核日期
            Object auditDate = addmember.get("auditdate");
            // All rows of one addition bill share that bill's audit date as their "date".
            DynamicObjectCollection memberEntries = addmember.getDynamicObjectCollection("tmemberentry");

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



}
