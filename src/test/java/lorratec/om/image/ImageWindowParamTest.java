package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImageWindowParamTest {

	@Test
	void loneQuoteTokenGivesEmptyText() {
		ImageWindowParam.ImageComment comment = new ImageWindowParam.ImageComment(1);
		// the tokenizer splits the label at its comma, leaving a token that is a lone quote
		comment.store("\"Dr, \"");
		// Copied into a list so the last parameter can be taken by index.
		List<?> params = new ArrayList<>(comment.getParams());
		// The lone quote gives empty text; it is neither kept as a quote nor dropped.
		assertEquals("", params.get(params.size() - 1));
	}
}
