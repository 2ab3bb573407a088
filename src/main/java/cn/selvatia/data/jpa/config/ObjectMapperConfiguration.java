/*
 * Adjusts the application's ObjectMapper while this configuration is built. Unknown JSON
 * properties are ignored, and Hibernate5Module serializes Hibernate lazy proxies and collections
 * without forcing them to load.
 */
package cn.selvatia.data.jpa.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectMapperConfiguration {
	
	public ObjectMapperConfiguration(@Autowired ObjectMapper objectMapper) {
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.registerModule(new Hibernate5Module());
	}
}
