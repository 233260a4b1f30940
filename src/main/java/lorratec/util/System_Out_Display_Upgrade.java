/*
 * Appends timestamped lines tagged INFO or ERROR to upgrade.log, with each public method passing
 * its level to one writer. That writer picks the folder, builds the line and opens, writes and
 * closes a new AppendFile for every line.
 */
package lorratec.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The trace of the upgrade program: the lines go to the rotating file upgrade.log in the folder
 * localSysInfoPath (or the current folder).
 */
public final class System_Out_Display_Upgrade {

	private System_Out_Display_Upgrade() {
	}

	public static void addSaveMsg(String text) {
		write("INFO", text, null);
	}

	public static void addSaveError(String text) {
		write("ERROR", text, null);
	}

	public static void addSaveError(Throwable t, String text) {
		write("ERROR", text, t);
	}

	/**
	 * The class-wide lock keeps lines from concurrent callers from interleaving in the file.
	 */
	private static synchronized void write(String level, String text, Throwable t) {
		String folder = thisLorratecApplicationCommon.getProperties("localSysInfoPath");
		// An empty localSysInfoPath falls back to the working directory.
		if (folder.isEmpty()) {
			folder = System.getProperty("user.dir");
		}
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ').append(level).append(": ").append(text);
		// The stack trace follows the text, starting on its own line.
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line.append(System.getProperty("line.separator")).append(sw);
		}
		AppendFile file = new AppendFile(new File(folder, "upgrade.log").getPath(), true);
		file.write(line.toString());
		file.close();
	}
}
