/*
 * Stand-in for the host platform's API: one row of a list, with its row key and primary key.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final int rowKey;
    private final Object primaryKeyValue;

    public ListSelectedRow(int rowKey, Object primaryKeyValue) {
        this.rowKey = rowKey;
        this.primaryKeyValue = primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
