package com.galtebex.tlx10.common.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.boot.system.ApplicationHome;

/**
 * Where the application runs from: the executing folder, the config folder beside it and the
 * build properties on the class path.
 */
public final class ApplicationConfiguration {

    private static final String CONFIG_FOLDER = "config";
    private static final String BUILD_PROPERTIES = "build.properties";

    private static String executingFolder;

    private ApplicationConfiguration() {
    }

    /**
     * Sets the executing folder to the folder holding the jar of the given class, or for a classes
     * folder (as in a build) its parent. With useWorkingDirectory the working directory is taken.
     */
    public static void setExecutingFolder(Class<?> mainClass, boolean useWorkingDirectory) throws URISyntaxException {
        if (useWorkingDirectory) {
            executingFolder = new File(System.getProperty("user.dir")).getAbsolutePath();
            return;
        }
        File source = new ApplicationHome(mainClass).getSource();
        executingFolder = source.getAbsoluteFile().getParent();
    }

    /**
     * Sets the executing folder directly.
     */
    public static void setExecutingFolder(String folder) {
        executingFolder = new File(folder).getAbsolutePath();
    }

    public static String getExecutingFolder() {
        return executingFolder;
    }

    /**
     * The folder "config" beside the executing folder.
     */
    public static Path getConfigFolder() {
        return Path.of(executingFolder).getParent().resolve(CONFIG_FOLDER);
    }

    public static String getBuildProperty(String name) throws IOException {
        Properties props = new Properties();
        try (InputStream is = ApplicationConfiguration.class.getClassLoader().getResourceAsStream(BUILD_PROPERTIES)) {
            if (is == null) {
                throw new FileNotFoundException(BUILD_PROPERTIES + " not found");
            }
            props.load(is);
        }
        return props.getProperty(name);
    }
}
