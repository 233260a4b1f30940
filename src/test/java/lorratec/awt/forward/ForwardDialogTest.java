/*
 * Checks that the forward dialog's modifyAddress writes every chosen recipient's address into each
 * document header's still-to-deliver list. The test skips when there is no display and always
 * disposes the dialog.
 */
package lorratec.awt.forward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lorratec.db.DocMM;
import lorratec.db.UserParam;

/**
 * Forward dialog: the documents go to every chosen recipient. Needs a display.
 */
class ForwardDialogTest {

	@Test
	void everyRecipientIsKeptToDeliver() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ForwardDialog dialog = new ForwardDialog(null, null, "Forward", null);
		try {
			DocMM doc = new DocMM();
			// The header starts with an empty list, so every address in it comes from
			// modifyAddress.
			doc.recipientsStillToDeliver = new Vector<String>();
			dialog.setHeaders(Arrays.asList(doc));
			// Recipients are set on the field directly, without going through the dialog's
			// selection.
			dialog.recipients = Arrays.asList(user("Ann", "ann@host"), user("Bob", "bob@host"));

			dialog.modifyAddress();

			// Both addresses must be present, in the same order as the recipients.
			assertEquals(List.of("ann@host", "bob@host"), doc.recipientsStillToDeliver);
		} finally {
			dialog.dispose();
		}
	}

	/**
	 * Builds a recipient with a name and the address that modifyAddress copies.
	 */
	private static UserParam user(String name, String address) {
		UserParam user = new UserParam();
		user.setName(name);
		user.setTmAddress(address);
		return user;
	}
}
