package cn.selvatia.core.data.query;

/**
 * Fills a nested group of conditions through the group's own where and whereGroup calls.
 */
@FunctionalInterface
public interface FilterGroupCreator {

    void create(QueryParameters group);

}
