// Stand-in for the maker's persistence framework (not available): a condition on columns, either a
// comparison of a column with a value (or another column) or an AND/OR of two criteria. It is
// written as SQL with its values as JDBC parameters, or evaluated on rows already fetched.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Criteria implements Serializable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** "AND" or "OR" for a compound criteria, null for a comparison. */
    public String getOperator() {
        return operator;
    }

    /** The table aliases the criteria names. */
    public void collectTables(List<String> into) {
        if (left != null) {
            left.collectTables(into);
            right.collectTables(into);
            return;
        }
        if (column.getTableAlias() != null && !into.contains(column.getTableAlias())) {
            into.add(column.getTableAlias());
        }
    }

    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder();
        appendSQL(sb, params);
        return sb.toString();
    }

    private void appendSQL(StringBuilder sb, List<Object> params) {
        if (left != null) {
            sb.append('(');
            left.appendSQL(sb, params);
            sb.append(' ').append(operator).append(' ');
            right.appendSQL(sb, params);
            sb.append(')');
            return;
        }
        String col = column.toSQL(params);
        if (value instanceof Column) {
            String other = ((Column) value).toSQL(params);
            if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
                // a DerivedColumn writes its sub-query in parentheses already
                sb.append(col).append(comparator == QueryConstants.IN ? " IN " : " NOT IN ")
                    .append(value instanceof DerivedColumn ? other : "(" + other + ")");
            } else {
                sb.append(col).append(' ').append(sqlOperator()).append(' ').append(other);
            }
            return;
        }
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            List<Object> values = values();
            if (values.isEmpty()) {
                sb.append(comparator == QueryConstants.IN ? "1=0" : "1=1");
                return;
            }
            sb.append(ignoreCase() ? "UPPER(" + col + ")" : col).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(ignoreCase() ? "UPPER(?)" : "?");
                params.add(param(values.get(i)));
            }
            sb.append(')');
            return;
        }
        if (value == null) {
            boolean not = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_LIKE;
            sb.append(col).append(not ? " IS NOT NULL" : " IS NULL");
            return;
        }
        Object v = value;
        if (comparator == QueryConstants.LIKE || comparator == QueryConstants.NOT_LIKE) {
            v = likePattern(String.valueOf(value));
        }
        if (ignoreCase()) {
            sb.append("UPPER(").append(col).append(") ").append(sqlOperator()).append(" UPPER(?)");
        } else {
            sb.append(col).append(' ').append(sqlOperator()).append(" ?");
        }
        params.add(param(v));
    }

    /**
     * Numbers and booleans go to the database as text, which it converts to the column's type, so
     * that a number compared with a text column (or text with a number column) is no error.
     */
    private static Object param(Object v) {
        return v instanceof Number || v instanceof Boolean || v instanceof Character ? v.toString() : v;
    }

    private boolean ignoreCase() {
        if (caseSensitive) {
            return false;
        }
        List<Object> values = values();
        return !values.isEmpty() && values.get(0) instanceof String;
    }

    private String sqlOperator() {
        switch (comparator) {
            case QueryConstants.EQUAL: return "=";
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.LIKE: return "LIKE";
            case QueryConstants.NOT_LIKE: return "NOT LIKE";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    /** The value as a list: the elements of an array or collection, or of a comma-separated string for IN. */
    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            return l;
        }
        if (value instanceof String && (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN)) {
            List<Object> l = new ArrayList<Object>();
            for (String s : ((String) value).split(",")) {
                if (s.trim().length() > 0) {
                    l.add(s.trim());
                }
            }
            return l;
        }
        return value == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(value));
    }

    /** A pattern with '*' as the wildcard becomes a SQL LIKE pattern. */
    private static String likePattern(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
    }

    /** Evaluates the criteria with the column values that the resolver answers. */
    public boolean matches(Function<Column, Object> resolver) {
        if (left != null) {
            boolean l = left.matches(resolver);
            return "OR".equals(operator) ? l || right.matches(resolver) : l && right.matches(resolver);
        }
        Object actual = resolver.apply(column);
        if (value instanceof Column) {
            return compareMatches(actual, resolver.apply((Column) value));
        }
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            boolean found = false;
            for (Object v : values()) {
                found |= actual != null && compare(actual, v) == 0;
            }
            return comparator == QueryConstants.IN ? found : actual != null && !found;
        }
        if (value == null || actual == null) {
            boolean not = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_LIKE;
            return value == null ? (actual == null) != not : false;
        }
        if (comparator == QueryConstants.LIKE || comparator == QueryConstants.NOT_LIKE) {
            String regex = "\\Q" + String.valueOf(value).replace("*", "\\E.*\\Q") + "\\E";
            int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
            boolean m = Pattern.compile(regex, flags).matcher(String.valueOf(actual)).matches();
            return comparator == QueryConstants.LIKE ? m : !m;
        }
        return compareMatches(actual, value);
    }

    private boolean compareMatches(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return comparator == QueryConstants.EQUAL ? actual == expected
                : comparator == QueryConstants.NOT_EQUAL && actual != expected;
        }
        int c = compare(actual, expected);
        switch (comparator) {
            case QueryConstants.EQUAL: return c == 0;
            case QueryConstants.NOT_EQUAL: return c != 0;
            case QueryConstants.GREATER_EQUAL: return c >= 0;
            case QueryConstants.GREATER_THAN: return c > 0;
            case QueryConstants.LESS_EQUAL: return c <= 0;
            case QueryConstants.LESS_THAN: return c < 0;
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    private int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                // not both numbers: compared as text below
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            if (!caseSensitive && a instanceof String) {
                return ((String) a).compareToIgnoreCase((String) b);
            }
            return ((Comparable) a).compareTo(b);
        }
        return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
    }

    public String toString() {
        List<Object> params = new ArrayList<Object>();
        return toSQL(params) + " " + params;
    }
}
