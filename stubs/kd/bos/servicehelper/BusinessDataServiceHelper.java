/*
 * Stand-in for the host platform's API: an in-memory store of records per entity (the record's
 * type name). A run fills it with save; every load hands out copies, so that what a job changes
 * stays out of the store. The selected properties are not narrowed: a load gives whole records.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, List<DynamicObject>> STORE = new LinkedHashMap<>();

    /** How a run fills the store: a record, and each row of its entries, without an id gets a new one. */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            giveIds(obj);
            List<DynamicObject> records = STORE.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new ArrayList<>());
            records.removeIf(r -> QFilter.text(r.getPkValue()).equals(QFilter.text(obj.getPkValue())));
            records.add(obj.copy());
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", ORM.create().genLongIds(obj.getDynamicObjectType(), 1)[0]);
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(BusinessDataServiceHelper::giveIds);
            }
        }
    }

    /** Empties the store. */
    public static synchronized void clear() {
        STORE.clear();
    }

    /** Copies of the records of an entity that pass all filters (null ones passed over), ordered. */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : STORE.getOrDefault(entityName, new ArrayList<>())) {
            boolean pass = true;
            for (int i = 0; filters != null && i < filters.length; i++) {
                pass &= filters[i] == null || filters[i].test(record);
            }
            if (pass) {
                result.add(record.copy());
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String clause : orderBy.split(",")) {
                String[] parts = clause.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compare(QFilter.value(a, parts[0]), QFilter.value(b, parts[0]));
                c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject || a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : b == null ? 1 : QFilter.text(a).compareTo(QFilter.text(b));
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    private static DynamicObject first(List<DynamicObject> records) {
        return records.isEmpty() ? null : records.get(0);
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(find(entityName, byPk(pk), null));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(find(entityName, filters, null));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(find(entityName, filters, null));
    }

    /**
     * Unlike the platform's helper, which reads through a cache, this stub has none and reads the
     * store on every call, so each call gives a fresh copy of what was last saved; the filter form
     * below does the same.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = loadSingle(pk, type);
            if (record != null) {
                result.add(record);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}
