/*
 * Repository for Book with Long ids; the tests call its findPage and countQuery.
 */
package cn.selvatia.data.jpa.example;

import cn.selvatia.data.jpa.DynamicRepository;

public interface BookRepository extends DynamicRepository<Book, Long> {

}
