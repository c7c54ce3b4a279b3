package es.galvifen.papi.config;

import es.galvifen.papi.exception.PAPIException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from a properties file.
 */
public class Config {

    private final Properties properties = new Properties();

    /**
     * Loads the properties file at the given path.
     *
     * @param fileName path of the properties file
     * @throws PAPIException if the file cannot be read
     */
    public Config(String fileName) throws PAPIException {
        // The stream is closed even when load fails part way.
        try (InputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        } catch (IOException e) {
            // Any read failure, a missing file included, becomes the checked PAPIException naming
            // the path.
            throw new PAPIException("Unable to read configuration file: " + fileName, e);
        }
    }

    /**
     * Returns the value of a setting, or null when it is absent.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
