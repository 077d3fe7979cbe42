/*
 * Stand-in for the host platform's database: an in-memory store of bills by entity name, filled
 * by the example and the tests. It also hands out ids and flattens a bill into query rows.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    public static void clear() {
        TABLES.clear();
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    /** Stores a copy of the bill, giving the bill and its entry rows ids where they have none. */
    public static DynamicObject put(DynamicObject bill) {
        giveIds(bill);
        TABLES.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(bill.getPkValue(), bill.copy());
        return bill;
    }

    private static void giveIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", genId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    public static Collection<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null ? new ArrayList<>() : table.values();
    }

    /** The stored bill itself, found by a key of any number type. */
    public static DynamicObject find(String entity, Object pk) {
        for (DynamicObject bill : rows(entity)) {
            if (String.valueOf(bill.getPkValue()).equals(String.valueOf(pk))) {
                return bill;
            }
        }
        return null;
    }

    public static boolean remove(String entity, Object pk) {
        DynamicObject bill = find(entity, pk);
        return bill != null && TABLES.get(entity).remove(bill.getPkValue()) != null;
    }

    /**
     * One context per combination of the rows of the entry collections that the paths name: the
     * bill's own values, then those rows under their collection names. A named collection with no
     * rows joins as one empty row, as an outer join does.
     */
    public static List<Map<String, DynamicObject>> contexts(DynamicObject bill, Collection<String> paths) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new LinkedHashMap<>());
        List<String> done = new ArrayList<>();
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (done.contains(head) || !(bill.getValues().get(head) instanceof DynamicObjectCollection)) {
                continue;
            }
            done.add(head);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(head);
            for (Map<String, DynamicObject> ctx : result) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(head, new DynamicObject(head));
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(head, row);
                    next.add(c);
                }
            }
            result = next;
        }
        return result;
    }

    /** A path's value in a context; a referenced object answers with its id. */
    public static Object resolve(DynamicObject bill, Map<String, DynamicObject> ctx, String path) {
        int dot = path.indexOf('.');
        Object value;
        if (dot > 0 && ctx.containsKey(path.substring(0, dot))) {
            value = ctx.get(path.substring(0, dot)).get(path.substring(dot + 1));
        } else {
            value = bill.get(path);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
