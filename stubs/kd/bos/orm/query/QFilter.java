/*
 * Stand-in for the host platform's query filter: a condition on a property path, joined with and
 * or or, evaluated on the in-memory store's rows.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter and its joined filters read. */
    public List<String> getProperties() {
        List<String> result = new ArrayList<>();
        result.add(property);
        for (Object[] nest : nests) {
            result.addAll(((QFilter) nest[1]).getProperties());
        }
        return result;
    }

    /** Conditions are read left to right, and and or each join the result so far. */
    public boolean test(Function<String, Object> values) {
        boolean result = compare(values.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return !(actual == null || "".equals(actual));
            // The pattern becomes a Java regex with % as .* and _ as . and nothing else escaped,
            // so a dot or bracket in the value acts as a regex sign, unlike SQL LIKE, where only %
            // and _ are wildcards.
            case "like":
                return actual != null && actual.toString()
                        .matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                Integer order = order(actual, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("unknown compare: " + cp);
                }
        }
    }

    private boolean contains(Object actual) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object item : items) {
            if (equal(actual, item)) {
                return true;
            }
        }
        return false;
    }

    static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            v = new BigDecimal(v.toString());
        }
        return v;
    }

    public static boolean equal(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        Integer order = order(a, b);
        return order != null ? order == 0 : a.toString().equals(b.toString());
    }

    /** Numbers, dates and strings in their own order; null where they can't be ordered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        try {
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (a instanceof Date && b instanceof Date || a instanceof String && b instanceof String) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(" ").append(nest[0]).append(" ").append(nest[1]);
        }
        return text.append(")").toString();
    }
}
