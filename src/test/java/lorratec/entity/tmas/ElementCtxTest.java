package lorratec.entity.tmas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvetro.entity.tmas.sunraster.SunrasterElementCtx;

/**
 * The element context files of tmas: their RECEIVER lines give the receivers of the documents.
 */
class ElementCtxTest {

	@TempDir
	Path tmp;

	@Test
	void receiverLinesGiveTheReceiversAndTheReceiversToParse() throws Exception {
		Path ctx = Files.writeString(tmp.resolve("a.sunraster.elctx"),
				"RECEIVER\tNAME\tdoctor1\nRECEIVER\tPARSE\tPATIENT\tNONE\tx\ty\n");
		ElementCtx elementCtx = new SunrasterElementCtx();
		elementCtx.loadFromFile(ctx.toString());
		assertEquals(List.of("doctor1"), elementCtx.receiver);
		assertEquals(List.of(List.of("PATIENT", "NONE", "x", "y")), elementCtx.toParseReceiver);
	}
}
