/*
 * Stand-in for the host platform's API: a series of a pie chart, with radius, centre and data
 * items kept as HashMaps (name, value, color).
 */
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieSeries {
    private String[] radius;
    private String[] center;
    private final List<Object> data = new ArrayList<>();

    public void setRadius(String inner, String outer) {
        radius = new String[]{inner, outer};
    }

    public void setCenter(String x, String y) {
        center = new String[]{x, y};
    }

    public void addData(String name, BigDecimal value, String color) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        item.put("value", value);
        item.put("color", color);
        data.add(item);
    }

    public List<Object> getData() {
        return data;
    }
}
