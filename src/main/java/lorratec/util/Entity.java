package lorratec.util;

/**
 * A program that lorratec.entity.EntityLauncher starts: the launcher loads the configuration, creates
 * the entity from its class name and hands it the command line arguments.
 */
public interface Entity {

	/**
	 * Runs the entity.
	 * 
	 * @param args the command line arguments
	 * @return the exit code (one of lorratec.runtime.ExitCode)
	 */
	int start(String[] args);
}
