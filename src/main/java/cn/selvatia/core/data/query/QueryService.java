/*
 * Declares a paged query and a count, both driven by QueryParameters.
 */
package cn.selvatia.core.data.query;

import org.springframework.data.domain.Page;

public interface QueryService<T, R> {

    Page<T> findPage(QueryParameters queryParameters);

    long countQuery(QueryParameters queryParameters);

}
