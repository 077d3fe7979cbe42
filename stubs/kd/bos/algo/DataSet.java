/*
 * Stand-in for the host platform's query result set: a list of rows held in memory, with the
 * union, sort, join and group steps the module uses.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /**
     * Closing does nothing in this stub, since its rows are a plain list. On the host platform,
     * close releases the resources a DataSet holds.
     */
    public void close() {
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(all);
    }

    /** Each field may end in " desc"; nulls sort first. */
    public DataSet orderBy(String[] fields) {
        List<Row> sorted = new ArrayList<>(rows);
        sorted.sort(comparator(fields));
        return new DataSet(sorted);
    }

    public static Comparator<Row> comparator(String[] fields) {
        Comparator<Row> result = (a, b) -> 0;
        for (String spec : fields) {
            if (spec == null || spec.trim().isEmpty()) {
                continue;
            }
            String[] parts = spec.trim().split("\\s+");
            Comparator<Row> one = (a, b) -> {
                Object x = a.get(parts[0]);
                Object y = b.get(parts[0]);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                Integer order = QFilter.order(x, y);
                return order == null ? x.toString().compareTo(y.toString()) : order;
            };
            result = result.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        return result;
    }

    public Join join(DataSet right, JoinType type) {
        return new Join(right, type);
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    public class Join {
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private String[] fields;

        Join(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        public Join on(String leftField, String rightField) {
            keys.add(new String[] {leftField, rightField});
            return this;
        }

        public Join select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DataSet finish() {
            List<Row> out = new ArrayList<>();
            for (Row left : rows) {
                boolean matched = false;
                for (Row r : right.rows) {
                    if (keys.stream().allMatch(k -> QFilter.equal(left.get(k[0]), r.get(k[1])))) {
                        matched = true;
                        out.add(pick(left, r));
                    }
                }
                if (!matched && type == JoinType.LEFT) {
                    out.add(pick(left, null));
                }
            }
            return new DataSet(out);
        }

        private Row pick(Row left, Row right) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                values.put(field, left.values.containsKey(field) ? left.get(field) : right == null ? null : right.get(field));
            }
            return new Row(values);
        }
    }

    public class GroupBy {
        private final String[] fields;
        private final List<String[]> aggregates = new ArrayList<>();

        GroupBy(String[] fields) {
            this.fields = fields;
        }

        public GroupBy min(String field, String alias) {
            aggregates.add(new String[] {"min", field, alias});
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : rows) {
                List<Object> key = new ArrayList<>();
                for (String field : fields) {
                    key.add(row.get(field));
                }
                Map<String, Object> group = groups.get(key);
                boolean first = group == null;
                if (first) {
                    group = new LinkedHashMap<>();
                    for (String field : fields) {
                        group.put(field, row.get(field));
                    }
                    groups.put(key, group);
                }
                for (String[] agg : aggregates) {
                    Object value = row.get(agg[1]);
                    Object held = group.get(agg[2]);
                    if (first || held == null || value != null && Objects.requireNonNull(QFilter.order(value, held)) < 0) {
                        group.put(agg[2], first || value != null ? value : held);
                    }
                }
            }
            List<Row> out = new ArrayList<>();
            for (Map<String, Object> group : groups.values()) {
                out.add(new Row(group));
            }
            return new DataSet(out);
        }
    }

}
