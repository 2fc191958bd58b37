/*
 * Boots the management web application in Spring with the JDBC, transaction manager and Hibernate
 * auto-configuration switched off, after first setting the instance identifier and the executing
 * folder that other startup code reads. The running context is kept in a static field so that
 * restart can close it and start a fresh one with the same command-line arguments.
 */
package com.galtebex.tlx10.management;

import com.galtebex.tlx10.common.configuration.ApplicationConfiguration;
import com.galtebex.tlx10.common.configuration.ApplicationInstanceIdentifierInitializer;
import com.galtebex.tlx10.common.persistence.UnitOfWork;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
@EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class,
		DataSourceTransactionManagerAutoConfiguration.class,
		HibernateJpaAutoConfiguration.class})
@OpenAPIDefinition(info = @Info(title = "TLX10 API", version = "1.0", description = "TLX10 API Doc v1.0"))
public class ManagementApplication {

	private static Logger logger = LoggerFactory.getLogger(ManagementApplication.class);

	// Written by main and again by restart on its worker thread, which replaces it with the new
	// context.
	private static ConfigurableApplicationContext context;

	public static void main(String[] args) {
		ApplicationInstanceIdentifierInitializer.setIdentifier("DEFAULT");
		try {
			// Must run before SpringApplication.run, since StaticFiles reads the executing folder
			// while registering resource handlers; a failure here is only logged and startup goes
			// on.
			ApplicationConfiguration.setExecutingFolder(ManagementApplication.class, false);
		} catch (URISyntaxException e) {
			logger.error("Error occurred while loading executing folder: ", e);
		}
		context = SpringApplication.run(ManagementApplication.class, args);
	}

	public static void restart() {
		// The arguments are taken from the current context before it is closed, so the new context
		// starts with the same source arguments.
		ApplicationArguments args = context.getBean(ApplicationArguments.class);
		Thread thread = new Thread(() -> {

			logger.info("Waiting to restart...");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.info("Starting restart procedure...");
			UnitOfWork.destroy();
			context.close();
			context = SpringApplication.run(ManagementApplication.class, args.getSourceArgs());
		});

		// Non-daemon so the JVM stays up while the old context shuts down and the new one starts
		// on this thread.
		thread.setDaemon(false);
		thread.start();
	}

}
