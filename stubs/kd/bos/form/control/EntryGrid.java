/*
 * Stand-in for the host platform's API: the grid of an entry. It keeps its hyperlink and cell
 * listeners, row back colours and footer data; a run hands it clicks, which it passes on.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final Map<Integer, String> rowBackcolors = new HashMap<>();
    private Map<String, String> floatButtomData = new HashMap<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }

    public void setFloatButtomData(Map<String, String> data) {
        floatButtomData = data;
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }

    /** How a run clicks a hyperlink of the grid. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : hyperListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** How a run clicks a cell of the grid. */
    public void cellClick(String fieldKey, int row) {
        for (CellClickListener listener : cellListeners) {
            listener.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }
}
