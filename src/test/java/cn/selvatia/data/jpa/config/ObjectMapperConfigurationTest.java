/*
 * Checks the application's ObjectMapper. Reading JSON must ignore a property that the entity
 * lacks, and writing a book loaded by id must succeed even though its author is a lazy
 * association.
 */
package cn.selvatia.data.jpa.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.selvatia.data.jpa.GeminiRepository;
import cn.selvatia.data.jpa.example.Author;
import cn.selvatia.data.jpa.example.Book;
import cn.selvatia.data.jpa.example.ExampleApplication;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class ObjectMapperConfigurationTest {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private GeminiRepository gemini;

    @Test
    void ignoresUnknownPropertiesAndWritesLazyProxies() throws Exception {
        assertEquals("Alpha", objectMapper.readValue("{\"title\":\"Alpha\",\"unknown\":1}", Book.class).getTitle());
        Book book = gemini.save(new Book("Beta", 200, gemini.save(new Author("Ann"))));
        String json = objectMapper.writeValueAsString(gemini.findById(Book.class, book.getId()).get());
        // The author is expected to be written as null, after the title and pages, rather than as
        // the saved Ann.
        assertTrue(json.contains("\"title\":\"Beta\",\"pages\":200,\"author\":null"), json);
    }
}
