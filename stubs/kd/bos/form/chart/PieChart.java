/*
 * Stand-in for the host platform's API: a pie chart with its series and title settings; there is
 * no client here to bind them to.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();

    public PieChart(String key, IFormView view) {
        super(key, view);
    }

    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String name) {
        settings.put("title", name);
        PieSeries pieSeries = new PieSeries();
        series.add(pieSeries);
        return pieSeries;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public void setShowTooltip(boolean showTooltip) {
        settings.put("showTooltip", showTooltip);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        settings.put("titleAlign", x + "," + y);
    }

    public void setTitlePropValue(String property, Object value) {
        settings.put(property, value);
    }

    public void bindData(Object data) {
    }
}
