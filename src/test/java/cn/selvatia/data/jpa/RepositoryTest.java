/*
 * Integration tests against the example application's database, run through GeminiRepository,
 * which takes the entity class on each call, and through BookRepository. Before every test the
 * data is reset to three books: Alpha with 100 pages and Beta with 200, both by Ann, and Gamma
 * with 300 by Bob. Each expected list below is derived from those rows.
 */
package cn.selvatia.data.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.selvatia.core.data.query.QueryParameters;
import cn.selvatia.data.jpa.example.Author;
import cn.selvatia.data.jpa.example.Book;
import cn.selvatia.data.jpa.example.BookRepository;
import cn.selvatia.data.jpa.example.ExampleApplication;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest(classes = ExampleApplication.class)
class RepositoryTest {

    @Autowired
    private GeminiRepository gemini;

    @Autowired
    private BookRepository books;

    private Author ann;

    private Book alpha;

    private Book gamma;

    @BeforeEach
    void setUp() {
        // Books are removed first because each book refers to its author.
        books.deleteAllInBatch();
        gemini.findList(Author.class).forEach(gemini::delete);
        // Each author is saved before the books that point to it. The returned instances are kept
        // because they carry the generated ids.
        ann = gemini.save(new Author("Ann"));
        alpha = gemini.save(new Book("Alpha", 100, ann));
        gemini.save(new Book("Beta", 200, ann));
        gamma = gemini.save(new Book("Gamma", 300, gemini.save(new Author("Bob"))));
    }

    private static List<String> titles(List<Book> books) {
        return books.stream().map(Book::getTitle).collect(Collectors.toList());
    }

    private static QueryParameters page(int pageIndex, int pageSize) {
        QueryParameters parameters = new QueryParameters();
        parameters.setPageIndex(pageIndex);
        parameters.setPageSize(pageSize);
        return parameters;
    }

    @Test
    void savePersistsNewAndMergesExisting() {
        assertTrue(gemini.findById(Book.class, alpha.getId()).isPresent());
        alpha.setTitle("Omega");
        // Saving an existing entity is expected to return a different instance, while the changed
        // title still reaches the database.
        assertNotSame(alpha, gemini.save(alpha));
        assertEquals("Omega", gemini.findById(Book.class, alpha.getId()).get().getTitle());
    }

    /**
     * The transaction spans the whole test and, by Spring's test default, is rolled back
     * afterwards.
     */
    @Test
    @Transactional
    void findByIdAndGetOne() {
        assertFalse(gemini.findById(Book.class, -1L).isPresent());
        assertEquals("Ann", gemini.getOne(Author.class, ann.getId()).get().getName());
    }

    @Test
    void deleteAndDeleteById() {
        gemini.delete(alpha);
        gemini.deleteById(Book.class, gamma.getId());
        assertEquals(1, gemini.count(Book.class));
        // A second delete of the same id must throw, unlike findById, which answers a missing id
        // with an empty Optional.
        assertThrows(EmptyResultDataAccessException.class, () -> gemini.deleteById(Book.class, gamma.getId()));
    }

    @Test
    void findPageWithParameters() {
        // Sorted by title, page 1 of size 2 skips Alpha and Beta and leaves Gamma, while the total
        // still counts all three books.
        QueryParameters parameters = page(1, 2).orderBy("title");
        Page<Book> result = gemini.findPage(Book.class, parameters);
        assertEquals(3, result.getTotalElements());
        assertEquals(Arrays.asList("Gamma"), titles(result.getContent()));
        // A negative index turns paging off, so the same parameters return every book.
        parameters.setPageIndex(-1);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(gemini.findPage(Book.class, parameters).getContent()));
        // where adds to the existing parameters, so this query stays unpaged and ordered by title,
        // and no book has over 1000 pages.
        result = gemini.findPage(Book.class, parameters.where("pages", ">", 1000));
        assertEquals(0, result.getTotalElements());
        assertTrue(result.getContent().isEmpty());
    }

    @Test
    void findListAndFindOne() {
        // The author condition compares the association with the saved Ann entity.
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(gemini.findList(Book.class, new QueryParameters().where("author", ann))));
        assertEquals("Beta", gemini.findOne(Book.class, new QueryParameters().where("title", "Beta")).get().getTitle());
        assertFalse(gemini.findOne(Book.class, new QueryParameters().where("title", "none")).isPresent());
    }

    @Test
    void includeOfCollectionFetchesAndCountsDistinctRoots() {
        // Including the books collection must not inflate the count: two authors come back even
        // though a join over their books yields three rows.
        QueryParameters parameters = new QueryParameters().include("books");
        assertEquals(2, gemini.count(Author.class, parameters));
        List<Author> authors = gemini.findList(Author.class, parameters);
        assertEquals(3, authors.stream().mapToInt(author -> author.getBooks().size()).sum());
    }

    @Test
    void buildersFeedTheNoArgumentFindersAndAreCleanedAfterEach() {
        // Pages above 100 leaves Beta and Gamma, so the total is 2, and descending titles with a
        // page size of one put Gamma first.
        Page<Book> result = gemini.where("pages", ">", 100).orderBy("title", "desc").pageIndex(0).pageSize(1).findPage(Book.class);
        assertEquals(2, result.getTotalElements());
        assertEquals(Arrays.asList("Gamma"), titles(result.getContent()));
        // If the previous chain's conditions were still present, pages > 100 would exclude Alpha;
        // finding it shows that each chain starts from empty parameters.
        assertEquals(Arrays.asList("Alpha"), titles(gemini.where("title", "Alpha").findList(Book.class)));
        assertFalse(gemini.whereGroup("or", group -> group.where("title", "none")).findOne(Book.class).isPresent());
        assertEquals(2, gemini.include("books").count(Author.class));
        // No include or condition from the earlier chains carries over into this count.
        assertEquals(3, gemini.count(Book.class));
    }

    @Test
    void compareTypes() {
        // Each case compares pages with 200 and gives the expected titles joined by commas; for
        // example, <= keeps Alpha at 100 and Beta at 200.
        String[][] cases = { { "=", "Beta" }, { "!=", "Alpha,Gamma" }, { ">", "Gamma" }, { ">=", "Beta,Gamma" },
                { "<", "Alpha" }, { "<=", "Alpha,Beta" } };
        for (String[] compare : cases) {
            QueryParameters parameters = new QueryParameters().where("pages", compare[0], 200).orderBy("title");
            // The compare type is passed as the failure message, so a failure names its case.
            assertEquals(compare[1], String.join(",", titles(gemini.findList(Book.class, parameters))), compare[0]);
        }
        assertEquals(Arrays.asList("Gamma"), titles(gemini.findList(Book.class, new QueryParameters().where("title", "like", "G%"))));
        QueryParameters in = new QueryParameters().where("pages", "in", Arrays.asList(100, 300)).orderBy("title");
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(gemini.findList(Book.class, in)));
        // An unknown compare type is rejected as soon as where is called, and the exception
        // message names it.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new QueryParameters().where("pages", "~", 1))
                .getMessage().contains("~"));
    }

    @Test
    void orGroupJoinsTheOthersWithAnd() {
        // The or group alone matches Alpha and Gamma, but joined by and with pages > 100 it keeps
        // only Gamma.
        List<Book> result = gemini.where("pages", ">", 100)
                .whereGroup("or", group -> group.where("title", "Alpha").where("title", "Gamma")).findList(Book.class);
        assertEquals(Arrays.asList("Gamma"), titles(result));
    }

    @Test
    void ordersApplyInTheOrderAdded() {
        QueryParameters parameters = new QueryParameters().orderBy("author", "desc").orderBy("title");
        // The expected list puts Bob's Gamma first by the author order, and the title order only
        // sorts Ann's two books.
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), titles(gemini.findList(Book.class, parameters)));
    }

    @Test
    void dynamicRepositoryFindPageAndCountQuery() {
        // Unpaged, with the author included; the first book's author is then read directly from
        // the result.
        QueryParameters parameters = page(-1, 20).include("author").orderBy("title", "desc");
        Page<Book> result = books.findPage(parameters);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), titles(result.getContent()));
        assertEquals("Bob", result.getContent().get(0).getAuthor().getName());
        parameters.setPageIndex(1);
        parameters.setPageSize(2);
        // Descending titles are Gamma, Beta, Alpha, so page 1 of size 2 holds Alpha and page 1 of
        // size 1 holds Beta.
        result = books.findPage(parameters);
        assertEquals(3, result.getTotalElements());
        assertEquals(Arrays.asList("Alpha"), titles(result.getContent()));
        parameters.setPageSize(1);
        result = books.findPage(parameters);
        assertEquals(3, result.getTotalElements());
        assertEquals(Arrays.asList("Beta"), titles(result.getContent()));
        parameters.setPageIndex(0);
        // Page 0 with the title Beta condition returns Beta, and countQuery counts the same single
        // match.
        assertEquals(Arrays.asList("Beta"), titles(books.findPage(parameters.where("title", "Beta")).getContent()));
        assertEquals(1, books.countQuery(parameters));
        // Conditions accumulate, so title Beta together with pages > 1000 matches nothing.
        parameters.where("pages", ">", 1000);
        assertEquals(0, books.findPage(parameters).getTotalElements());
        assertEquals(0, books.countQuery(parameters));
    }
}
