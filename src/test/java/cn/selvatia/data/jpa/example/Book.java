/*
 * Book entity with a generated id, a title, a page count and a lazily loaded author.
 */
package cn.selvatia.data.jpa.example;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Book {

    @Id
    @GeneratedValue
    private Long id;

    private String title;

    private int pages;

    /**
     * The author is loaded on first access unless a query fetches it, as an include of author
     * does.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Author author;

    /**
     * JPA needs a no-argument constructor to create instances; protected keeps it out of ordinary
     * code.
     */
    protected Book() {
    }

    public Book(String title, int pages, Author author) {
        this.title = title;
        this.pages = pages;
        this.author = author;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPages() {
        return pages;
    }

    public Author getAuthor() {
        return author;
    }
}
