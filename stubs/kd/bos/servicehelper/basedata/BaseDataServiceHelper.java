/*
 * Plain stand-in for the host platform's API: called only for a company, which the org stand-in
 * never finds; it finds no accounting info.
 */
package kd.bos.servicehelper.basedata;

import java.util.Map;

public class BaseDataServiceHelper {
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        return null;
    }
}
