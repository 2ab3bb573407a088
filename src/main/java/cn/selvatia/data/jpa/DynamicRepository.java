/*
 * Combines the Spring Data JPA repository and specification executor with QueryService, so that a
 * QueryParameters object drives filtered, sorted and paged reads. Each method wraps
 * QueryUtils.setQueryParameters in a Specification lambda, so paging and counting build their
 * predicates the same way. The intersection cast with Serializable makes each lambda serializable
 * as well as a Specification. findPage picks one of three strategies from the page index and size.
 */
package cn.selvatia.data.jpa;

import cn.selvatia.core.data.query.QueryParameters;
import cn.selvatia.core.data.query.QueryService;
import cn.selvatia.data.jpa.utils.QueryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.transaction.annotation.Transactional;

@NoRepositoryBean
public interface DynamicRepository<T, TIdType extends Serializable> extends JpaRepository<T, TIdType>, JpaSpecificationExecutor<T>,
        QueryService<T, DynamicRepository<T, TIdType>> {

    /**
     * A negative page index returns every match, sorted. A page size of 1 takes the one row at its
     * index. Any other size pages in the database.
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    default Page<T> findPage(QueryParameters queryParameters) {
        Sort sort = QueryUtils.createSort(queryParameters);
        Pageable pageable = QueryUtils.createPageable(queryParameters);

        // With a negative index there is no database paging: every match is loaded with the sort
        // applied, and the total is the list size. For example, 7 matches give a page of 7 with a
        // total of 7.
        if (queryParameters.getPageIndex() < 0) {
            List<T> content = findAll((Specification<T> & Serializable) (root, query, criteriaBuilder) ->
                    QueryUtils.setQueryParameters(queryParameters, root, criteriaBuilder, query), sort);
            return new PageImpl<>(content, pageable, content.size());
        } else if (queryParameters.getPageSize() == 1) {
            // The row comes from a paged query, so several matches and the page index work, and the
            // total counts every match.
            Page<T> resultPage = findAll((Specification<T> & Serializable) (root, query, criteriaBuilder) ->
                    QueryUtils.setQueryParameters(queryParameters, root, criteriaBuilder, query), pageable);
            // With a page size of 1 the page holds at most one element. findFirst copies that
            // element, or nothing if the index is past the last match.
            ArrayList<T> content = new ArrayList<>();
            resultPage.stream().findFirst().ifPresent(content::add);
            return new PageImpl<>(content, pageable, resultPage.getTotalElements());
        } else {
            return findAll((Specification<T> & Serializable) (root, query, criteriaBuilder) ->
                    QueryUtils.setQueryParameters(queryParameters, root, criteriaBuilder, query), pageable);
        }
    }

    /**
     * Counts use the same predicate builder as findPage, so this count agrees with the totals that
     * findPage reports.
     */
    default long countQuery(QueryParameters queryParameters) {
        return count((Specification<T> & Serializable) (root, query, criteriaBuilder) ->
                QueryUtils.setQueryParameters(queryParameters, root, criteriaBuilder, query));
    }

}
