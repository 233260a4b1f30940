package lorratec.entity.launchertest;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Entity;

/**
 * The entity that EntityLauncherTest makes EntityLauncher start (globalName = launchertest): it remembers
 * what it was started with.
 */
public class launchertest implements Entity {

	/**
	 * Static, so the test can read them after start has returned.
	 */
	static String[] startArguments;
	static String configuredGreeting;

	@Override
	public int start(String[] args) {
		startArguments = args;
		configuredGreeting = thisLorratecApplication.getProperties("greeting");
		// A distinctive exit code, which proves the launcher returns the entity's own.
		return 7;
	}
}
