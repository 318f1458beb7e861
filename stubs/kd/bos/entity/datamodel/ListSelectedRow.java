/*
 * Stand-in for the host platform's API: one row of a list, with its row key and primary keys.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final int rowKey;
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;

    public ListSelectedRow(int rowKey, Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.rowKey = rowKey;
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
