/*
 * Stand-in for the host platform's API: new ids, and queries on the stand-in's store.
 */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
    /**
     * Ids come from a counter in this process that restarts at each run, unlike the platform,
     * whose ids stay unique across restarts.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1000000000L);

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.incrementAndGet();
        }
        return ids;
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        rows.addAll(BusinessDataServiceHelper.find(entityName, filters, null));
        return rows;
    }
}
