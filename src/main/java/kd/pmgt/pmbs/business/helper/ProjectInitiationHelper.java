/*
 * Works out a project's approved amount for a given year from its audited amount modification
 * bills, falling back to the approval's yearly budget.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目立项
 */
public class ProjectInitiationHelper {

    /**
     * 项目某年的批复金额：该年最新一张已审核金额变更单的变更后年度金额，没有时取立项的年度金额
     *
     * @param year    年份
     * @param project 项目
     * @param proApp  项目立项
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project, DynamicObject proApp) {
        QFilter filter = new QFilter("project", "=", project.getPkValue());
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Sorted by auditdate descending, so the first matching bill is the most recently audited
        // one for that year.
        DynamicObject[] amtModifies = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "year,afterproyearamt",
                new QFilter[]{filter}, "auditdate desc");
        for (DynamicObject amtModify : amtModifies) {
            // Bills without a year are skipped; given bills for 2025 and then 2026 in that order,
            // a 2026 request skips the first and returns the second's afterproyearamt.
            if (amtModify.getDate("year") != null && yearOf(amtModify.getDate("year")) == yearOf(year)) {
                return amtModify.getBigDecimal("afterproyearamt");
            }
        }
        return proApp.getBigDecimal("proyearbudgetamt");
    }

    /**
     * Uses the default time zone's calendar, so the year of dates close to midnight on New Year
     * depends on that zone.
     */
    private int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
