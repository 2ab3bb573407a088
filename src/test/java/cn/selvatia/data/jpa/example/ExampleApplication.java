package cn.selvatia.data.jpa.example;

import cn.selvatia.core.data.query.QueryParameters;
import cn.selvatia.data.jpa.GeminiRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An application that uses the library: the scan picks up GeminiRepository and
 * ObjectMapperConfiguration, and Spring Boot sets up BookRepository. The tests start it without main.
 */
@SpringBootApplication(scanBasePackages = "cn.selvatia.data.jpa")
public class ExampleApplication {

    /**
     * Saves each argument, a row author:title:pages, then prints two pages and a count as JSON.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !Arrays.stream(args).allMatch(row -> row.matches("[^:]+:[^:]+:\\d{1,9}"))) {
            System.err.println("Usage: ExampleApplication author:title:pages [author:title:pages ...]");
            System.exit(1);
        }
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            GeminiRepository gemini = context.getBean(GeminiRepository.class);
            BookRepository books = context.getBean(BookRepository.class);
            ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
            for (String arg : args) {
                String[] row = arg.split(":");
                Author author = gemini.where("name", row[0]).findOne(Author.class).orElseGet(() -> gemini.save(new Author(row[0])));
                gemini.save(new Book(row[1], Integer.parseInt(row[2]), author));
            }
            System.out.println(objectMapper.writeValueAsString(gemini.where("pages", ">=", 100).orderBy("title").findPage(Book.class)));
            QueryParameters parameters = new QueryParameters().include("author").orderBy("pages", "desc");
            System.out.println(objectMapper.writeValueAsString(books.findPage(parameters)));
            System.out.println(objectMapper.writeValueAsString(books.countQuery(parameters)));
        }
    }
}
