/*
 * Plain stand-in for the host platform's API: called only from a branch that can't run, so it
 * finds no accounting info.
 */
package kd.bos.servicehelper.basedata;

import java.util.Map;

public class BaseDataServiceHelper {
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        return null;
    }
}
