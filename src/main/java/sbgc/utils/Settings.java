/*
 * Holds string settings in one Properties object, filled once from a file in the user's home
 * directory when the class loads; set changes only memory, and save rewrites the whole file from
 * it.
 */
package sbgc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The program's settings: a properties file in the user's home directory, read at start.
 */
public class Settings {
	
	static final Logger logger = Logger.getLogger(Settings.class.getName());
	
	private static final File file = new File(System.getProperty("user.home"), ".sbgc_gui.properties");
	private static final Properties props = new Properties();
	
	static {
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// A missing or unreadable file leaves the settings empty or partly loaded, and
				// start-up goes on.
				logger.warn("Error reading settings: " + e.toString());
			}
		}
	}
	
	public static synchronized void set(String key, String value) {
		props.setProperty(key, value);
	}
	
	public static synchronized void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			logger.error("Error saving settings: " + e.toString());
		}
	}
}
