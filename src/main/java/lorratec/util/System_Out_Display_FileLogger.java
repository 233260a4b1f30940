package lorratec.util;

import java.io.File;

import lorratec.util.log.ErrorType;
import lorratec.util.log.System_Out_Display_Logger;

/**
 * Writes the kept messages of {@link System_Out_Display} (all but the plain messages of addMsg) to
 * the rotating log file of the program: &lt;localSysInfoPath&gt;/&lt;globalName&gt;.log.
 */
public class System_Out_Display_FileLogger implements System_Out_Display_Logger {

	@Override
	public void log(ErrorType type, String text, Throwable exception, String id, String completeMsgText) {
		// Plain messages from addMsg go to the log only.
		if (type == ErrorType.TYPE_MESSAGE) {
			return;
		}
		String folder = thisLorratecApplicationCommon.getProperties("localSysInfoPath");
		// An empty property falls back to the working directory.
		if (folder.isEmpty()) {
			folder = System.getProperty("user.dir");
		}
		String name = thisLorratecApplicationCommon.getProperties("globalName");
		File logFile = new File(folder, (name.isEmpty() ? "lorratec" : name) + ".log");
		// The class lock keeps concurrent messages to the same file from interleaving. The file is
		// opened and closed for each message.
		synchronized (System_Out_Display_FileLogger.class) {
			AppendFile file = new AppendFile(logFile.getPath(), true);
			file.write(completeMsgText);
			file.close();
		}
	}

	@Override
	public String getLoggerName() {
		return "File logger";
	}
}
