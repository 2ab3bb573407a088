package cn.selvatia.data.jpa.example;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application that uses the library: the scan picks up GeminiRepository and
 * ObjectMapperConfiguration, and Spring Boot sets up BookRepository.
 */
@SpringBootApplication(scanBasePackages = "cn.selvatia.data.jpa")
public class ExampleApplication {

}
