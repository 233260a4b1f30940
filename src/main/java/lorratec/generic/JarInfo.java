package lorratec.generic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the build and version information from the jarInfo.properties resource.
 */
public class JarInfo {
	private static final String JAR_INFO_LOCATION = "/lorratec/jarInfo.properties";
	protected String versionNumber = null;
	protected String versionMicro;
	protected String versionPatch;
	protected String buildNumber = null;
	protected String buildAuthor = null;
	protected String buildDate = null;
	protected String branch = null;

	public JarInfo() {
		loadInfo();
	}

	/**
	 * Loads the properties, falling back to placeholder values for missing entries.
	 */
	protected void loadInfo() {
		// Kept outside the try so the finally block can close whatever stream was opened.
		InputStream in = null;
		Properties prop = new Properties();
		try {
			in = getClass().getResourceAsStream(JAR_INFO_LOCATION);
			if (in != null) {
				prop.load(in);
			} else {
				// A missing resource is not an error: loading goes on with an empty Properties, so
				// all defaults apply.
				System.out.println("[WARNING] JarInfo not present");
			}
		} catch (IOException e) {
			System.out.println("[WARNING] Could not load jarInfo: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// A failure to close is only printed, so it never stops the fields from being set
			// below.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Every field falls back to its own placeholder text, so callers never see null, even when
		// the resource is absent or failed to load.
		versionNumber = prop.getProperty("version.number", "VERSION.NUMBER");
		versionMicro = prop.getProperty("version.micro", "VERSION.MICRO");
		versionPatch = prop.getProperty("version.patch", "VERSION.PATCH");
		buildNumber = prop.getProperty("build.number", "BUILD.NUMBER");
		buildAuthor = prop.getProperty("build.author", "BUILD.AUTHOR");
		buildDate = prop.getProperty("build.date", "BUILD.DATE");
		branch = prop.getProperty("build.branch", "BUILD.BRANCH");
	}

	/**
	 * @return The version number.
	 */
	public String getVersionNumber() {
		return versionNumber;
	}

	/**
	 * @return the branch.
	 */
	public String getBranch() {
		return branch;
	}

	/**
	 * @return The build author.
	 */
	public String getBuildAuthor() {
		return buildAuthor;
	}

	/**
	 * @return the build number.
	 */
	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * @return The build date.
	 */
	public String getBuildDate() {
		return buildDate;
	}

	/**
	 * @return the micro version.
	 */
	public String getVersionMicro() {
		return versionMicro;
	}

	/**
	 * @return the maintenance version
	 */
	public String getVersionPatch() {
		return versionPatch;
	}

	/**
	 * @return the complete version of the build, including the maintenance version.
	 */
	public String getFullVersion() {
		// Joins four fields in a fixed layout, e.g. "5.2", "1234", "3", "1" give "5.2.1234-u3.1";
		// with no resource it yields the placeholder names joined the same way.
		return versionNumber + "." + buildNumber + "-u" + versionMicro + "." + versionPatch;
	}
}
