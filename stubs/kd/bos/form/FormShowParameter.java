/*
 * Stand-in for the host platform's API: what a form is opened with: its form id, custom
 * parameters, open style and status, and the id of the page it gets.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status;
    private final String pageId = UUID.randomUUID().toString();

    /** From a map with formId, pkId (a bill's parameter then) and customParams. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = map.get("pkId") == null ? new FormShowParameter() : new BillShowParameter();
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(map.get("pkId"));
        }
        parameter.setFormId((String) map.get("formId"));
        if (map.get("customParams") != null) {
            ((Map<Object, Object>) map.get("customParams")).forEach((k, v) -> parameter.setCustomParam(String.valueOf(k), v));
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getPageId() {
        return pageId;
    }
}
