/*
 * Writes two lines through one CypheredFile and reads them back through a second instance built
 * with the same string. The test checks that the lines keep their order and that the accented
 * letters survive the round trip.
 */
package lorratec.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ciphered file (e.g. database.dat) gives back the lines that were written to it.
 */
class CypheredFileTest {

	@Test
	void aLineWithAccentedLettersIsReadBackAsWritten(@TempDir Path dir) throws Exception {
		String file = dir.resolve("database.dat").toString();
		CypheredFile written = new CypheredFile("LorratecSQL_crypted_config_file");
		written.setNextLine("user=tm");
		written.setNextLine("password=été");
		written.writeCyphered(file);

		CypheredFile read = new CypheredFile("LorratecSQL_crypted_config_file");
		// The assertions call getFirstLine and then getNextLine, the same order in which
		// setNextLine wrote the two lines.
		read.readCyphered(file);

		assertEquals("user=tm", read.getFirstLine());
		assertEquals("password=été", read.getNextLine());
	}
}
