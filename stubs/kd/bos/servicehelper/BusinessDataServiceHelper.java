/*
 * Stand-in for the host platform's data service: records kept in memory, by entity name and id.
 * Saving stores a copy and loading hands out a copy; the selected fields are not narrowed.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return STORE.getOrDefault(entityName, new LinkedHashMap<>()).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entityName, "", filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /** Stores a copy of the row, giving it a new id where it has none. */
    public static void store(DynamicObject row) {
        if (row.getLong("id") == 0) {
            row.set("id", NEXT_ID.incrementAndGet());
        }
        STORE.computeIfAbsent(row.getDataEntityType().getName(), name -> new LinkedHashMap<>())
                .put(row.getString("id"), row.copy());
    }
}
