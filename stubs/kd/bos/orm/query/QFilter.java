/*
 * Stand-in for the host platform's API: a filter on one property path, with more filters joined
 * by and. Values compare as the platform's database would: a reference by its primary key, an
 * empty reference as 0, numbers by value, booleans as 1 and 0, anything else by its text. A path
 * goes through references ("project.id") and through the rows of an entry ("entryentity.contpro",
 * where any row may match).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public boolean test(DynamicObject obj) {
        boolean any = false;
        List<String> wanted = new ArrayList<>();
        Collection<?> given = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object v : given) {
            wanted.add(text(v));
        }
        for (Object v : values(obj, property)) {
            any |= wanted.contains(text(v));
        }
        if ("!=".equals(cp) ? any : !any) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(obj)) {
                return false;
            }
        }
        return true;
    }

    /** The values that a property path reaches from a record. */
    private static List<Object> values(DynamicObject obj, String path) {
        List<Object> current = Collections.singletonList(obj);
        for (String name : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof DynamicObject ? ((DynamicObject) o).get(name) : null;
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    /** The first value that a property path reaches, or null. */
    public static Object value(DynamicObject obj, String path) {
        List<Object> values = values(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A value as the database compares it. */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "0";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }
}
