/*
 * Reads the version fields once from a classpath properties resource when the class is first used,
 * and joins them into a version string that marks non-release builds.
 */
package de.prinelix.bmu.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class loads version information from a property file.
 */
public final class Version
{

	private static final String VERSIONPROPFILE = "/bmuviewer_version.properties";

	private static final String PROP_MAJORVERSION = "majorVersion";
	private static final String PROP_MINORVERSION = "minorVersion";
	private static final String PROP_REVISIONNUMBER = "revisionNumber";
	private static final String PROP_RELEASE = "release";

	private static String _majorVersion;
	private static String _minorVersion;
	private static String _revisionNumber;
	private static boolean _release;

	static
	{
		Properties props = new Properties();
		// The leading slash makes the resource path absolute on the classpath rather than relative
		// to this package.
		try (InputStream is = Version.class.getResourceAsStream(VERSIONPROPFILE))
		{
			props.load(is);

			_majorVersion = props.getProperty(PROP_MAJORVERSION);
			_minorVersion = props.getProperty(PROP_MINORVERSION);
			_revisionNumber = props.getProperty(PROP_REVISIONNUMBER);

			String rel = props.getProperty(PROP_RELEASE);
			// Only "true", in any letter case, counts as a release; a missing or other value
			// counts as a snapshot.
			_release = Boolean.parseBoolean( rel );
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private Version() {};

	public static String getVersion()
	{
		// For example, 1, 2 and 3 with release false give "1.2.3-SNAPSHOT".
		String version = _majorVersion+"."+_minorVersion+"."+_revisionNumber;
		if( !_release )
		{
			version+="-SNAPSHOT";
		}
		return version;
	}

}
