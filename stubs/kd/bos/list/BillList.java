/*
 * Stand-in for the host platform's API: a list of a bill entity inside the form. refreshData loads
 * the entity from the stand-in's store with the filter parameter; a run clicks a hyperlink of a
 * row, which becomes the selected row (an empty one past the end), and the click is passed on.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {
    private final String entityName;
    private final FilterParameter filterParameter = new FilterParameter();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private ListSelectedRow selectedRow;

    public BillList(String key, IFormView view, String entityName) {
        super(key, view);
        this.entityName = entityName;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void refreshData() {
        rows.clear();
        for (DynamicObject record : BusinessDataServiceHelper.find(entityName, filterParameter.getQFilters().toArray(new QFilter[0]), filterParameter.getOrderBy())) {
            rows.add(new ListSelectedRow(rows.size(), record.getPkValue()));
        }
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRow;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }

    /** How a run clicks a hyperlink of a list row. */
    public void hyperLinkClick(String fieldName, int row) {
        selectedRow = row < rows.size() ? rows.get(row) : new ListSelectedRow(row, null);
        for (HyperLinkClickListener listener : hyperListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
