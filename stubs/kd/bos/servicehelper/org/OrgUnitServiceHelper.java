/*
 * Plain stand-in for the host platform's API: called only from a branch that can't run, so it
 * finds no company.
 */
package kd.bos.servicehelper.org;

import java.util.Map;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyByOrg(long orgId, Boolean includeSelf, Boolean onlyCompany) {
        return null;
    }
}
