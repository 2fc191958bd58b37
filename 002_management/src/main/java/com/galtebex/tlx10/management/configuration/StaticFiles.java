package com.galtebex.tlx10.management.configuration;

import com.galtebex.tlx10.common.configuration.ApplicationConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.PathResourceResolver;

@Configuration
public class StaticFiles implements WebMvcConfigurer {

    private static Logger logger = LoggerFactory.getLogger(StaticFiles.class);

    @Value("${tlx10.staticWebFolder}")
    private String webFolder;

    private static final String DEFAULT_STATIC_WEB_FOLDER = "web";
    
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {

        // The folder is resolved against the parent of the executing folder; for example,
        // executing folder /opt/app/bin and webFolder web give /opt/app/web.
        Path workingDirectory = Path.of(ApplicationConfiguration.getExecutingFolder()).getParent();
        if (webFolder == null) {
            webFolder = DEFAULT_STATIC_WEB_FOLDER;
        }

        String staticWebFolder = Path.of(workingDirectory.toAbsolutePath().toString(), webFolder).toString();

        // Creating folder if not exists
        File directory = new File(staticWebFolder);
        if (!directory.exists()) {
            logger.info("Creating static web directory: {}", staticWebFolder);
            // mkdir creates only the last path element.
            directory.mkdir();
        }

        logger.info("Using static web folder: {}", staticWebFolder);

        registry.addResourceHandler("/static/**").addResourceLocations("file:///" + staticWebFolder + "/static/");

        registry.addResourceHandler("/admin/**")
                .addResourceLocations("file:///" + staticWebFolder + "/")
                .resourceChain(false)
                .addResolver(new PathResourceResolver() {
                    @Override
                    protected Resource getResource(String resourcePath, Resource location) throws IOException {
                        // Any path that is missing or unreadable falls back to index.html at the
                        // folder root; for example, /admin/users/5 with no such file returns
                        // index.html.
                        Resource requestedResource = location.createRelative(resourcePath);
                        return requestedResource.exists() && requestedResource.isReadable() ? requestedResource
                                : location.createRelative("index.html");
                    }
                });
    }

    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        // A request path with a trailing slash also matches a mapping without one, so /api/x/
        // reaches the handler for /api/x.
        configurer.setUseTrailingSlashMatch(true);
    }
}
