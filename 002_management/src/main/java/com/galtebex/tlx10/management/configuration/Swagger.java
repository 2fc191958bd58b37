/*
 * Publishes an OpenAPI group named TLX10-V1 that documents only the controllers package;
 * ComponentScan without arguments scans this class's own package.
 */
package com.galtebex.tlx10.management.configuration;

import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class Swagger {

	@Bean
	public GroupedOpenApi api() {
		return GroupedOpenApi.builder().group("TLX10-V1")
				.packagesToScan("com.galtebex.tlx10.management.controllers").build();
	}

}
