package com.galtebex.tlx10.management.configuration;

import com.galtebex.tlx10.common.persistence.UnitOfWorkFilter;
import com.galtebex.tlx10.management.security.BasicSecuritySessionContextFilter;
import com.galtebex.tlx10.management.security.WindowsSecuritySessionContextFilter;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class Filters {

	private static final Logger log = LoggerFactory.getLogger(Filters.class);

	@Bean
	public FilterRegistrationBean<UnitOfWorkFilter> unitOfWorkRegistrationBean() {

		log.info("Setting up unit of work registration bean");

		FilterRegistrationBean<UnitOfWorkFilter> filterRegistrationBean = new FilterRegistrationBean<>();

		// The filter is created with new rather than taken from the context, so it is not itself a
		// Spring bean.
		filterRegistrationBean.setFilter(new UnitOfWorkFilter());
		// The same two URL patterns appear in all three registrations, so a new protected path has
		// to be added to each one.
		filterRegistrationBean.setUrlPatterns(Arrays.asList("/api/*", "/admin/*"));

		return filterRegistrationBean;
	}

	@Profile("prod")
	@Bean
	public FilterRegistrationBean<WindowsSecuritySessionContextFilter> securitySessionRegistrationBean() {

		log.info("Setting up security session registration bean");

		FilterRegistrationBean<WindowsSecuritySessionContextFilter> filterRegistrationBean = new FilterRegistrationBean<>();

		filterRegistrationBean.setFilter(new WindowsSecuritySessionContextFilter());
		filterRegistrationBean.setUrlPatterns(Arrays.asList("/api/*", "/admin/*"));

		return filterRegistrationBean;
	}

	/**
	 * Any run without the prod profile active, including one with no active profile, gets the
	 * basic filter.
	 */
	@Profile("!prod")
	@Bean
	public FilterRegistrationBean<BasicSecuritySessionContextFilter> basicSecuritySessionRegistrationBean() {

		log.info("Setting up basic security session registration bean");

		FilterRegistrationBean<BasicSecuritySessionContextFilter> filterRegistrationBean = new FilterRegistrationBean<>();

		filterRegistrationBean.setFilter(new BasicSecuritySessionContextFilter());
		filterRegistrationBean.setUrlPatterns(Arrays.asList("/api/*", "/admin/*"));

		return filterRegistrationBean;
	}

}
