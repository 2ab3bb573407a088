package cn.selvatia.core.data.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conditions, groups, includes, orders and paging of one query. A group is a QueryParameters too:
 * its conditions and groups are joined by its type, and it joins the others with and.
 */
public class QueryParameters {

    private static final ThreadLocal<QueryParameters> CURRENT = ThreadLocal.withInitial(QueryParameters::new);

    private static final List<String> COMPARE_TYPES = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "like", "in");

    private int pageIndex = 0;

    private int pageSize = 20;

    private boolean or;

    private final List<Condition> conditions = new ArrayList<>();

    private final List<QueryParameters> groups = new ArrayList<>();

    private final List<String> includes = new ArrayList<>();

    /** Field to asc or desc, in the order they were added. */
    private final Map<String, String> orders = new LinkedHashMap<>();

    /**
     * The current thread's parameters, made on first use.
     */
    public static QueryParameters instance() {
        return CURRENT.get();
    }

    public static void clean() {
        CURRENT.remove();
    }

    public QueryParameters where(String field, String compareType, Object value) {
        if (!COMPARE_TYPES.contains(compareType)) {
            throw new IllegalArgumentException("Unknown compare type: " + compareType);
        }
        conditions.add(new Condition(field, compareType, value));
        return this;
    }

    public QueryParameters where(String field, Object value) {
        return where(field, "=", value);
    }

    /**
     * @param type and, or or
     */
    public QueryParameters whereGroup(String type, FilterGroupCreator creator) {
        QueryParameters group = new QueryParameters();
        group.or = "or".equalsIgnoreCase(type);
        creator.create(group);
        groups.add(group);
        return this;
    }

    /**
     * The association is fetched with the results.
     */
    public QueryParameters include(String field) {
        includes.add(field);
        return this;
    }

    /**
     * @param order asc or desc
     */
    public QueryParameters orderBy(String field, String order) {
        orders.put(field, order);
        return this;
    }

    public QueryParameters orderBy(String field) {
        return orderBy(field, "asc");
    }

    /**
     * A negative page index means no paging.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isOr() {
        return or;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public List<QueryParameters> getGroups() {
        return groups;
    }

    public List<String> getIncludes() {
        return includes;
    }

    public Map<String, String> getOrders() {
        return orders;
    }

    public static class Condition {

        private final String field;

        private final String compareType;

        private final Object value;

        Condition(String field, String compareType, Object value) {
            this.field = field;
            this.compareType = compareType;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public String getCompareType() {
            return compareType;
        }

        public Object getValue() {
            return value;
        }
    }
}
