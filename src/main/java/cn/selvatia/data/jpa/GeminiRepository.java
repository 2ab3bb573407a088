/*
 * Runs generic reads and writes for any entity class through the injected EntityManager, with
 * criteria queries built from a QueryParameters by QueryUtils. The fluent where, include, orderBy,
 * pageIndex and pageSize methods only fill the object returned by QueryParameters.instance(). A
 * following read overload that takes just a class then runs with those settings and calls
 * QueryParameters.clean() in finally. So the expected order is: chain the builder methods, then
 * call one class-only read. The overloads that take an explicit QueryParameters ignore that shared
 * state. save and delete use Spring Data entity information to choose between persist, merge and
 * remove.
 */
package cn.selvatia.data.jpa;

import cn.selvatia.core.data.query.FilterGroupCreator;
import cn.selvatia.core.data.query.QueryParameters;
import cn.selvatia.data.jpa.utils.QueryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.JpaEntityInformationSupport;
import org.springframework.data.util.ProxyUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Repository
public class GeminiRepository {
	
	@Autowired
	private EntityManager entityManager;
	
    /**
     * 简单分页查询
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> Page<T> findPage(Class<T> clazz) {
    	try {
    		// clean() runs in finally, so the chained settings are cleared even when the query
    		// throws.
    		return findPage(clazz, QueryParameters.instance());
		} finally {
			QueryParameters.clean();
		}
    }

    /**
     * 传参数的分页查询公共方法
     *
     * @param clazz 具体的实体
     * @param queryParameters 查询参数
     * @param <T> 实体Class，用于查询该Class实体所持有的查询数据
     * @return 返回Page分页类型
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> Page<T> findPage(Class<T> clazz, QueryParameters queryParameters) {
        List<T> content = new ArrayList<>();
        // The count runs first. When it is zero, no row query runs and the page comes back empty
        // with a total of 0.
        long count = count(clazz, queryParameters);
        Pageable page = QueryUtils.createPageable(queryParameters);
        if (count > 0) {
            // A negative page index returns every match in one page, the same convention
            // DynamicRepository uses.
            if (queryParameters.getPageIndex() < 0) {
                content = QueryUtils.createTypedQuery(entityManager, clazz, queryParameters).getResultList();
            } else {
                // The offset is pageSize times pageIndex. For example, size 20 and index 2 skip 40
                // rows and return rows 41 to 60.
                content = QueryUtils.createTypedQuery(entityManager, clazz, queryParameters)
                        .setFirstResult(queryParameters.getPageSize() * queryParameters.getPageIndex())
                        .setMaxResults(queryParameters.getPageSize())
                        .getResultList();
            }
        }
        return new PageImpl<>(content, page, count);
    }

    /**
     * 获取全部
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> List<T> findList(Class<T> clazz) {
    	try {
    		return findList(clazz, QueryParameters.instance());
		} finally {
			QueryParameters.clean();
		}
    }

    /**
     * 传参数查询
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> List<T> findList(Class<T> clazz, QueryParameters queryParameters) {
        return QueryUtils.createTypedQuery(entityManager, clazz, queryParameters).getResultList();
    }

    /**
     * 获取一个
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> Optional<T> findOne(Class<T> clazz) {
    	try {
    		return findOne(clazz, QueryParameters.instance());
		} finally {
			QueryParameters.clean();
		}
    }

    /**
     * 获得一个
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> Optional<T> findOne(Class<T> clazz, QueryParameters queryParameters) {
        try {
            // getSingleResult throws NoResultException when nothing matches, and that case becomes
            // an empty Optional. If several rows match, NonUniqueResultException is not caught and
            // propagates to the caller.
            return Optional.of(QueryUtils.createTypedQuery(entityManager, clazz, queryParameters).getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    /**
     * 根据ID查询
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> Optional<T> findById(Class<T> clazz, Object id) {

        Assert.notNull(id, "The given id must not be null!");

        // EntityManager.find returns null for a missing id, which ofNullable turns into an empty
        // Optional.
        return Optional.ofNullable(entityManager.find(clazz, id));
    }

    /**
     * 获得单个实体
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> Optional<T> getOne(Class<T> clazz, Object id) {
        // getReference may return an uninitialized proxy without querying. A missing row then
        // surfaces as EntityNotFoundException on first access, not as an empty Optional.
        return Optional.of(entityManager.getReference(clazz, id));
    }

    /**
     * 获得总数
     */
    public long count(Class<?> clazz) {
    	try {
    		return count(clazz, QueryParameters.instance());
		} finally {
			QueryParameters.clean();
		}
    }

    /**
     * 获得总数
     */
	public long count(Class<?> clazz, QueryParameters queryParameters) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> query = criteriaBuilder.createQuery(Long.class);
        // The root comes from the entity class while the selection is a Long, so the predicates
        // filter the entities and the select counts them.
        Root<?> root = query.from(clazz);
        Predicate predicate = QueryUtils.setQueryParameters(queryParameters, root, criteriaBuilder, query);
        query.where(predicate);
        // If building the predicates marked the query distinct, countDistinct counts each root
        // entity once. The count then matches the rows the distinct row query would return.
        if (query.isDistinct()) {
            query.select(criteriaBuilder.countDistinct(root));
        } else {
            query.select(criteriaBuilder.count(root));
        }
        return entityManager.createQuery(query).getSingleResult();
    }

    /**
     * 保存一个实体，返回保存后的实体
     */
    @Transactional(rollbackFor = Exception.class)
    public <T> T save(T entity) {
        Assert.notNull(entity, "Entity must not be null!");
        // getUserClass unwraps a proxy subclass to the real entity class, so the metadata lookup
        // finds the mapped type.
        Class<T> type = (Class<T>)ProxyUtils.getUserClass(entity);
        JpaEntityInformation<T, ?> entityInformation = JpaEntityInformationSupport.getEntityInformation(type, this.entityManager);
        // New entities are persisted and the same instance is returned. Others are merged, and the
        // returned managed copy, not the argument, is the one to keep using.
        if (entityInformation.isNew(entity)) {
            entityManager.persist(entity);
            return entity;
        } else {
            return entityManager.merge(entity);
        }
    }

    /**
     * 删除实体
     */
    @Transactional(rollbackFor = Exception.class)
    public <T> void delete(T entity) {
        Assert.notNull(entity, "Entity must not be null!");
        Class<T> type = (Class<T>)ProxyUtils.getUserClass(entity);
        JpaEntityInformation<T, ?> entityInformation = JpaEntityInformationSupport.getEntityInformation(type, this.entityManager);
        // An entity judged new is ignored. For the rest, find checks that the row still exists, so
        // deleting an entity whose row is already gone does nothing.
        if (!entityInformation.isNew(entity)) {
            T existing = entityManager.find(type, entityInformation.getId(entity));
            if (existing != null) {
                // remove only accepts managed instances, so a detached entity is merged first to
                // get its managed copy.
                entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
            }
        }
    }

    /**
     * 通过ID删除
     */
    @Transactional(rollbackFor = Exception.class)
    public <T> void deleteById(Class<T> clazz, Object id) {
        Assert.notNull(id, "id must not be null!");
        // A missing id throws EmptyResultDataAccessException with an expected size of 1, not a
        // silent no-op like delete.
        this.delete(findById(clazz, id).orElseThrow(() ->
                new EmptyResultDataAccessException(String.format("No %s entity with id %s exists!", clazz.getName(), id), 1)));
    }
    
    /**
     * Each builder method changes the shared QueryParameters.instance() and returns this for
     * chaining. No query runs until a class-only read method is called.
     */
    public GeminiRepository where(String field, String compareType, Object value) {
    	QueryParameters.instance().where(field, compareType, value);
    	return this;
    }
    
    public GeminiRepository where(String field, Object value) {
    	QueryParameters.instance().where(field, value);
    	return this;
    }
    
    public GeminiRepository whereGroup(String type, FilterGroupCreator creator) {
    	QueryParameters.instance().whereGroup(type, creator);
    	return this;
    }
    
    public GeminiRepository include(String field) {
    	QueryParameters.instance().include(field);
    	return this;
    }
    
    public GeminiRepository orderBy(String field, String order) {
    	QueryParameters.instance().orderBy(field, order);
    	return this;
    }
    
    public GeminiRepository orderBy(String field) {
    	QueryParameters.instance().orderBy(field);
    	return this;
    }
    
    /**
     * A negative value here makes the following findPage return every match unpaged.
     */
    public GeminiRepository pageIndex(int pageIndex) {
    	QueryParameters.instance().setPageIndex(pageIndex);
    	return this;
    }
    
    public GeminiRepository pageSize(int pageSize) {
    	QueryParameters.instance().setPageSize(pageSize);
    	return this;
    }
}
