/*
 * Reads the viewer's settings from a properties file at the given path through one shared
 * instance. The instance keeps no state of its own, so each call to init reads the file again.
 */
package de.prinelix.bmu.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the viewer's settings (BMUViewer.properties).
 */
public final class BMUViewerInitializer {

	private static final Logger _logger = LogManager.getLogger(BMUViewerInitializer.class);

	private static final BMUViewerInitializer _instance = new BMUViewerInitializer();

	private BMUViewerInitializer() {
	}

	public static BMUViewerInitializer getInstance() {
		return _instance;
	}

	/**
	 * @param path the properties file
	 * @return its settings, null where it is missing or unreadable
	 */
	public Properties init(String path) {
		File propFile = new File(path);
		// A missing file returns null without logging; only a read failure below is logged.
		if (!propFile.exists()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(propFile)) {
			props.load(is);
		} catch (IOException e) {
			_logger.error("Einstellungen können nicht gelesen werden: " + path, e);
			return null;
		}
		return props;
	}
}
