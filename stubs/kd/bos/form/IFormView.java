/*
 * Stand-in for the host platform's API: the view of a form opened with a FormShowParameter,
 * holding its model, page cache and controls, built from the form's layout (the resource
 * layout/<formId>.json). It records what the plug-in asks of it, for a run to read: visibility,
 * control metadata, forms shown, tips and downloads. A form shown in a container gets a view of
 * its own. open plays the host's part: it binds the plug-in, then calls registerListener and
 * afterBindData; invokeOperation runs an operation through the bound plug-in.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class IFormView {
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final IPageCache pageCache = new IPageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private AbstractFormPlugin plugin;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, IFormView> childViews = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();

    private IFormView(FormShowParameter formShowParameter, JSONObject layout) {
        this.formShowParameter = formShowParameter;
        this.model = layout == null ? null : new IDataModel(layout);
        if (layout != null) {
            for (String entry : layout.getJSONObject("entries").keySet()) {
                controls.put(entry, new EntryGrid(entry, this));
            }
            JSONObject kinds = layout.getJSONObject("controls");
            for (Object key : kinds.getJSONArray("button")) {
                controls.put((String) key, new Control((String) key, this));
            }
            for (Object key : kinds.getJSONArray("label")) {
                controls.put((String) key, new Label((String) key, this));
            }
            for (Object key : kinds.getJSONArray("piechart")) {
                controls.put((String) key, new PieChart((String) key, this));
            }
            for (Object key : kinds.getJSONArray("attachment")) {
                controls.put((String) key, new AttachmentEdit((String) key, this));
            }
            JSONObject lists = kinds.getJSONObject("billlist");
            for (String key : lists.keySet()) {
                controls.put(key, new BillList(key, this, lists.getString(key)));
            }
        }
    }

    /** The host's part: opens the form, binds the plug-in, calls registerListener and afterBindData. */
    public static IFormView open(FormShowParameter parameter, AbstractFormPlugin plugin) {
        InputStream in = IFormView.class.getResourceAsStream("/layout/" + parameter.getFormId() + ".json");
        JSONObject layout = JSONObject.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        IFormView view = new IFormView(parameter, layout);
        view.plugin = plugin;
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    /** How a run starts an operation of the form. */
    public void invokeOperation(String operateKey) {
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(operateKey)));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(operateKey)));
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public String getPageId() {
        return formShowParameter.getPageId();
    }

    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** The visibility last set for a key, or null. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public void updateView(String key) {
    }

    public void sendFormAction(IFormView view) {
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            childViews.put(parameter.getPageId(), new IFormView(parameter, null));
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public IFormView getView(String pageId) {
        return childViews.get(pageId);
    }

    public void showTipNotification(String tip) {
        tips.add(tip);
    }

    public void showTipNotification(String tip, Integer duration) {
        tips.add(tip);
    }

    public List<String> getTips() {
        return tips;
    }

    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }
}
