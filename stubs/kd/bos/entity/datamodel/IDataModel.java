/*
 * Stand-in for the host platform's API: the form's data, built from its layout: the header values
 * and one row collection per entry, all held by one data entity. setValue finds a field's entry
 * from the layout, and for a reference field loads a primary key from the store into its record.
 */
package kd.bos.entity.datamodel;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDataModel {
    private final DynamicObject dataEntity;
    /** field -> its entry, or "" for a header field */
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final JSONObject references;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public IDataModel(JSONObject layout) {
        dataEntity = new DynamicObject(new DynamicObjectType(layout.getString("formId")));
        for (Object field : layout.getJSONArray("header")) {
            fieldEntries.put((String) field, "");
        }
        JSONObject entries = layout.getJSONObject("entries");
        for (String entry : entries.keySet()) {
            dataEntity.getDynamicObjectCollection(entry);
            for (Object field : entries.getJSONArray(entry)) {
                fieldEntries.put((String) field, entry);
            }
        }
        references = layout.getJSONObject("references");
    }

    private DynamicObject holder(String field, int row) {
        String entry = fieldEntries.get(field);
        if (entry == null) {
            throw new IllegalArgumentException("the layout has no field " + field);
        }
        return entry.isEmpty() ? dataEntity : getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    public void setValue(String field, Object value) {
        setValue(field, value, -1);
    }

    public void setValue(String field, Object value, int row) {
        if (value != null && !(value instanceof DynamicObject) && references.containsKey(field)) {
            value = BusinessDataServiceHelper.loadSingle(value, references.getString(field));
        }
        holder(field, row).set(field, value);
    }

    public Object getValue(String field) {
        return getValue(field, -1);
    }

    public Object getValue(String field, int row) {
        return holder(field, row).get(field);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        if (!(dataEntity.get(entry) instanceof DynamicObjectCollection)) {
            throw new IllegalArgumentException("the layout has no entry " + entry);
        }
        return dataEntity.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryEntity(entry).size() - 1;
    }

    public void batchCreateNewEntryRow(String entry, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entry);
        }
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    /** How a run selects a row of an entry. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /**
     * Both init brackets do nothing in this stub. In the platform, setValue calls made between
     * beginInit and endInit raise no change events. This stub's setValue raises none at any time,
     * so code that relies on those events can't be tested through it.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDynamicObjectType();
    }
}
