/*
 * Stand-in for the host platform's query service: selects flat rows from the in-memory store.
 * A selector or filter that names an entry field ("entry.e_amount") gives one row per entry row;
 * "field as alias" renames a column; a reference is selected by its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                columns.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        paths.addAll(filterPaths(filters));
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : DataStore.rows(entityName)) {
            for (Map<String, DynamicObject> ctx : DataStore.contexts(bill, paths)) {
                if (matches(bill, ctx, filters)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String[] column : columns) {
                        values.put(column[1], DataStore.resolve(bill, ctx, column[0]));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        DataSet dataSet = new DataSet(rows);
        return orderBys == null || orderBys.trim().isEmpty() ? dataSet : dataSet.orderBy(orderBys.split(","));
    }

    public static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        return paths;
    }

    public static boolean matches(DynamicObject bill, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> DataStore.resolve(bill, ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : queryDataSet("query", entityName, selectFields, filters, orderBys)) {
            DynamicObject obj = new DynamicObject(entityName);
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                String name = parts[parts.length - 1].trim();
                obj.set(name, row.get(name));
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entityName, selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !queryDataSet("exists", entityName, "id", filters, null).isEmpty();
    }
}
