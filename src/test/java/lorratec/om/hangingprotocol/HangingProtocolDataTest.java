/*
 * Loads sort conversions from a text file and expects only KEY=value lines with a non-empty value
 * to be kept.
 */
package lorratec.om.hangingprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HangingProtocolDataTest {

	@Test
	void conversionLineWithoutValueIsSkipped(@TempDir Path dir) throws Exception {
		// LMLO has no '=' and RCC has an empty value, so of the four lines only LCC=1 and RMLO=4
		// remain.
		Files.writeString(dir.resolve("conv.txt"), "LCC=1\nLMLO\nRCC=\nRMLO=4\n");
		HangingProtocolData hp = new HangingProtocolData();
		// The protocol's real name places it in dir, the folder where conv.txt was written.
		hp.setRealName(dir.resolve("mammo.thp").toString());
		hp.setSortConversionFromFile("conv.txt");
		assertEquals(Map.of("LCC", "1", "RMLO", "4"), hp.getSortConversions());
	}
}
