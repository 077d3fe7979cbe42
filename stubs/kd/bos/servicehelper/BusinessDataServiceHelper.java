/*
 * Stand-in for the host platform's bill loading service: returns copies of whole stored bills
 * from the in-memory store. A bill matches when any of its entry rows meets the filters.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored: each match comes back as a copy of the whole bill, while the
     * platform loads only the selected properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<String> paths = QueryServiceHelper.filterPaths(filters);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : DataStore.rows(entityName)) {
            if (DataStore.contexts(bill, paths).stream().anyMatch(ctx -> QueryServiceHelper.matches(bill, ctx, filters))) {
                found.add(bill);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort((a, b) -> DataSet.comparator(orderBy.split(",")).compare(header(a), header(b)));
        }
        return found.stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    private static Row header(DynamicObject bill) {
        Map<String, Object> values = new LinkedHashMap<>();
        bill.getValues().forEach((k, v) -> values.put(k, DataStore.resolve(bill, new LinkedHashMap<>(), k)));
        return new Row(values);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject bill = DataStore.find(entityName, pk);
        return bill == null ? null : bill.copy();
    }

    /**
     * Nothing is cached in this stub; each call copies the stored bill afresh.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : load(entityName, selectProperties, filters, orderBy)) {
            result.put(bill.getPkValue(), bill);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        Arrays.stream(pks).map(pk -> loadSingle(pk, type.getName())).filter(b -> b != null)
                .forEach(bill -> result.put(bill.getPkValue(), bill));
        return result;
    }
}
