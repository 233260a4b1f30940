package lorratec.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A text file to which lines are appended.
 */
public abstract class AppendFileCommon {

	/**
	 * Appends a line to the file.
	 */
	public abstract void write(String s);

	/**
	 * Closes the file.
	 */
	public abstract void close();

	/**
	 * Appends one line to a file (created when missing), opening and closing it.
	 *
	 * @return false if the line could not be written
	 */
	public static boolean addToFile(File file, String line) {
		// Append mode creates a missing file; text is written in the platform default charset, and
		// try-with-resources closes the writer even when write fails.
		try (Writer out = new FileWriter(file, true)) {
			// The platform line separator is used, so the file mixes nothing but its own endings.
			out.write(line + System.getProperty("line.separator"));
			return true;
		} catch (IOException e) {
			System_Out_Display.addSaveError(e, "AppendFile.addToFile: cannot write to [" + file + "]");
			return false;
		}
	}
}
