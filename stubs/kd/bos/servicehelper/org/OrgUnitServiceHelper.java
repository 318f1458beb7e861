/*
 * Plain stand-in for the host platform's API: the host's org structure isn't here, so it finds no
 * company for an org.
 */
package kd.bos.servicehelper.org;

import java.util.Map;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyByOrg(long orgId, Boolean includeSelf, Boolean onlyCompany) {
        return null;
    }
}
