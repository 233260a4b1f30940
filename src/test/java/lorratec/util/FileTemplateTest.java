/*
 * Checks the text template engine on strings only: each test builds a PropertiesObjects context,
 * renders a template with generateFromString, then compares the text or expects a
 * FileTemplateException. Together the tests pin down dotted variable lookup, if/else/endif
 * branches, foreach/next loops over a list, the "defined" guard, HTML escaping switched on by a
 * "url" entry, and the rejection of unbalanced or unterminated tokens.
 */
package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import lorratec.notes.NoteMessage;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * Text templates ({$...$} tokens) filled from property values, as the note/message mails and the
 * web publication use them.
 */
class FileTemplateTest {

	/**
	 * The message has no recipients and a null fifth argument; the templates below read only its
	 * user, content and closed status.
	 */
	private static NoteMessage message(String user, String content, boolean closed) {
		return new NoteMessage("id-" + user, user, content, Collections.<NoteMessage.RecipientInformation> emptyList(), null, closed);
	}

	@Test
	void mailTemplateFillsVariablesConditionsAndLoops() throws Exception {
		PropertiesObjects context = new PropertiesObjects();
		context.put("message", message("Dr Who", "Please review", false));
		// Each element of this list is bound to m in turn by the foreach loop of the template.
		context.put("threadMessages", new VectorPropertiesAdapter<>(Arrays.asList(message("Ann", "first", false), message("Bob", "second", true))));

		String text = new FileTemplate(context).generateFromString(
				"{$message.user$} wrote{$if message.closedStatus$} (closed){$else$} (open){$endif$}: {$message.content$}"
						+ "{$foreach m in threadMessages$} [{$m.user$}: {$m.content$}{$if defined study and study.examindex$}!{$endif$}]{$next$}");

		// Dr Who's message is not closed, so the else branch gives " (open)"; the context has no
		// "study" entry, so the guard adds no "!" after Ann or Bob.
		assertEquals("Dr Who wrote (open): Please review [Ann: first] [Bob: second]", text);
	}

	@Test
	void unknownVariablesAreErrorsUnlessGuardedByDefined() throws Exception {
		PropertiesObjects context = new PropertiesObjects("message", message("Dr Who", "x", false));

		assertThrows(FileTemplateException.class, () -> new FileTemplate(context).generateFromString("a {$nobody.name$} b"));
		// A known object with an unknown property fails just as an unknown top-level name does.
		assertThrows(FileTemplateException.class, () -> new FileTemplate(context).generateFromString("a {$message.nothing$} b"));
		// Behind "defined", the missing name only selects the else branch instead of throwing.
		assertEquals("guarded", new FileTemplate(context).generateFromString("{$if defined nobody.name$}{$nobody.name$}{$else$}guarded{$endif$}"));
	}

	@Test
	void webDocumentVariablesAreHtmlEscaped() throws Exception {
		PropertiesObjects context = new PropertiesObjects("name", "<b>Tom & \"Jerry\"</b>");
		assertEquals("<b>Tom & \"Jerry\"</b>", new FileTemplate(context).generateFromString("{$name$}"));

		// Adding a "url" entry turns on escaping of &, <, > and double quotes for the same value.
		context.put("url", Boolean.TRUE);
		assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;/b&gt;", new FileTemplate(context).generateFromString("{$name$}"));
	}

	@Test
	void unbalancedTokensAreErrors() {
		PropertiesObjects context = new PropertiesObjects("list", Arrays.asList("a", "b"));
		// Each template breaks the token balance: an if without endif, a foreach without next, a
		// next or else with no opener, and a token never closed by "$}".
		for (String template : new String[] { "{$if list$}a", "{$foreach x in list$}{$x$}", "a{$next$}", "{$else$}", "a {$list" }) {
			assertThrows(FileTemplateException.class, () -> new FileTemplate(context).generateFromString(template), template);
		}
	}
}
