/*
 * Stand-in for the host platform's API: queries on the stand-in's store that give plain rows of
 * the selected properties, a reference by its primary key.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject record : BusinessDataServiceHelper.find(entityName, filters, orderBy)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = QFilter.value(record, field);
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BusinessDataServiceHelper.find(entityName, filters, null).isEmpty();
    }
}
