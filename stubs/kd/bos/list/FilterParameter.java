/*
 * Stand-in for the host platform's API: the filters and order of a list.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
