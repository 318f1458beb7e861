/*
 * Builds the show parameter for opening a bill read-only in a new main tab.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 打开页面
 */
public class OpenPageUtils {

    /**
     * 在新主页签中以查看状态打开单据
     */
    public static BillShowParameter buildBillShowParam(Object pkId, String formId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setFormId(formId);
        // getOpenStyle is changed in place on the new parameter, not replaced.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }
}
