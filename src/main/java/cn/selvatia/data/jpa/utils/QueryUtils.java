/*
 * Translates QueryParameters into Spring Data paging and a JPA criteria query. createSort keeps
 * the insertion order of the orders, and createPageable adds the page to it. setQueryParameters
 * applies the includes and then builds one predicate, walking down through the nested groups.
 * createTypedQuery chains these but leaves paging to its caller.
 */
package cn.selvatia.data.jpa.utils;

import cn.selvatia.core.data.query.QueryParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Turns QueryParameters into Spring Data paging and JPA criteria.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * Each entry becomes a Sort.Order in map order, so author desc followed by title asc sorts by
     * author and breaks ties by title; Sort.Direction.fromString throws IllegalArgumentException
     * for anything but asc or desc.
     */
    public static Sort createSort(QueryParameters queryParameters) {
        List<Sort.Order> orders = new ArrayList<>();
        queryParameters.getOrders().forEach((field, order) -> orders.add(new Sort.Order(Sort.Direction.fromString(order), field)));
        return Sort.by(orders);
    }

    /**
     * A negative page index is unpaged.
     */
    public static Pageable createPageable(QueryParameters queryParameters) {
        // Any negative index, not just -1, gives an unpaged result, and the page size is then
        // ignored.
        if (queryParameters.getPageIndex() < 0) {
            return Pageable.unpaged();
        }
        // PageRequest.of throws IllegalArgumentException for a size below one; with index 1 and
        // size 2 over three rows, the page holds only the third row.
        return PageRequest.of(queryParameters.getPageIndex(), queryParameters.getPageSize(), createSort(queryParameters));
    }

    /**
     * Joins the includes and returns the predicate of the conditions. It does not order.
     */
    public static Predicate setQueryParameters(QueryParameters queryParameters, Root<?> root, CriteriaBuilder criteriaBuilder,
            CriteriaQuery<?> query) {
        for (String field : queryParameters.getIncludes()) {
            // A count query cannot fetch, so it joins instead.
            if (Long.class.equals(query.getResultType())) {
                root.join(field, JoinType.LEFT);
            } else {
                root.fetch(field, JoinType.LEFT);
            }
            // A fetched collection repeats its root once per element, so two authors with three
            // books between them would give three rows without distinct.
            query.distinct(true);
        }
        return createPredicate(queryParameters, root, criteriaBuilder);
    }

    public static <T> TypedQuery<T> createTypedQuery(EntityManager entityManager, Class<T> clazz, QueryParameters queryParameters) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> query = criteriaBuilder.createQuery(clazz);
        Root<T> root = query.from(clazz);
        query.select(root).where(setQueryParameters(queryParameters, root, criteriaBuilder, query));
        // Each Sort.Order becomes a criteria order on the root; no first or max result is set
        // here, so the query returns every match.
        query.orderBy(org.springframework.data.jpa.repository.query.QueryUtils.toOrders(createSort(queryParameters), root, criteriaBuilder));
        return entityManager.createQuery(query);
    }

    /**
     * Conditions come first, then child groups, and all of them are joined by this group's and or
     * or. An empty and is true and an empty or is false, so parameters without conditions match
     * every row. Example: pages > 100 with an or group of title Alpha and title Gamma becomes
     * pages > 100 and (title = Alpha or title = Gamma), which keeps only Gamma.
     */
    private static Predicate createPredicate(QueryParameters group, Root<?> root, CriteriaBuilder criteriaBuilder) {
        List<Predicate> predicates = new ArrayList<>();
        for (QueryParameters.Condition condition : group.getConditions()) {
            predicates.add(createPredicate(condition, root, criteriaBuilder));
        }
        for (QueryParameters child : group.getGroups()) {
            predicates.add(createPredicate(child, root, criteriaBuilder));
        }
        Predicate[] restrictions = predicates.toArray(new Predicate[0]);
        return group.isOr() ? criteriaBuilder.or(restrictions) : criteriaBuilder.and(restrictions);
    }

    /**
     * The raw Path lets the value be compared without knowing the attribute's Java type; the field
     * must name an attribute of the root entity.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Predicate createPredicate(QueryParameters.Condition condition, Root<?> root, CriteriaBuilder criteriaBuilder) {
        Path path = root.get(condition.getField());
        Object value = condition.getValue();
        switch (condition.getCompareType()) {
            case "=":
                return criteriaBuilder.equal(path, value);
            case "!=":
                return criteriaBuilder.notEqual(path, value);
            case ">":
                // A value that is not Comparable fails here with ClassCastException; pages > 200
                // keeps only Gamma at 300.
                return criteriaBuilder.greaterThan(path, (Comparable) value);
            case ">=":
                return criteriaBuilder.greaterThanOrEqualTo(path, (Comparable) value);
            case "<":
                return criteriaBuilder.lessThan(path, (Comparable) value);
            case "<=":
                return criteriaBuilder.lessThanOrEqualTo(path, (Comparable) value);
            case "like":
                return criteriaBuilder.like(path, (String) value);
            // The value must be a Collection, for example 100 and 300, which selects Alpha and
            // Gamma; any other value makes the cast fail.
            default:
                // QueryParameters.where lets no other compare type through than in.
                return path.in((Collection<?>) value);
        }
    }
}
