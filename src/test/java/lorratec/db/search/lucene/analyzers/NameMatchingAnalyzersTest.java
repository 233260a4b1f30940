/*
 * Checks that the program's Lucene analyzers fold text into the same tokens at indexing and at
 * search. The tokens helper runs an analyzer over one field's text and collects its terms. The
 * per-field wrapper keeps a patient name as one lowercased, accent-free token, and splits labels
 * and notes before folding them. It also leaves a study UID untouched.
 */
package lorratec.db.search.lucene.analyzers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

import lorratec.db.search.lucene.TMField;

/**
 * Indexed names and searched names meet only if both are folded the same way: lowercased and with
 * the accents replaced by their latin transcription, per field as TMPerFieldAnalyzerV2Wrapper
 * chooses.
 */
class NameMatchingAnalyzersTest {

	private static final Version VERSION = Version.LUCENE_4_9;

	private static List<String> tokens(Analyzer analyzer, String field, String text) throws IOException {
		List<String> result = new ArrayList<>();
		// Lucene's TokenStream requires reset before the first incrementToken and end after the
		// last; try-with-resources then closes the stream.
		try (TokenStream stream = analyzer.tokenStream(field, text)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			stream.reset();
			while (stream.incrementToken()) {
				result.add(term.toString());
			}
			stream.end();
		}
		return result;
	}

	@Test
	void patientNameIsOneTokenWithoutCaseOrAccents() throws IOException {
		TMAnalyzerWrapper analyzer = new TMPerFieldAnalyzerV2Wrapper(VERSION);
		String field = TMField.PATIENT_NAME.getIndexName();
		// The whole name, space included, stays one token; uppercase accented and plain lowercase
		// spellings give the same token.
		assertEquals(Arrays.asList("dupont helene"), tokens(analyzer, field, "DUPONT HÉLÈNE"));
		assertEquals(tokens(analyzer, field, "Dupont Hélène"), tokens(analyzer, field, "dupont helene"));
		// TMNameAnalyzer used on its own folds É to e as well.
		assertEquals(Arrays.asList("elodie"), tokens(new TMNameAnalyzer(VERSION), field, "ÉLODIE"));
	}

	@Test
	void umlautsAndLigaturesBecomeTwoLetters() throws IOException {
		Analyzer analyzer = new TMNameAnalyzer(VERSION);
		// Ü becomes ue, ß becomes ss and Œ becomes oe, so MÜLLER and the already transcribed
		// Mueller index alike.
		assertEquals(Arrays.asList("mueller strasse coeur"), tokens(analyzer, "patientName", "MÜLLER STRAßE CŒUR"));
		assertEquals(Arrays.asList("mueller"), tokens(analyzer, "patientName", "Mueller"));
	}

	@Test
	void longNamesAreFoldedWhole() throws IOException {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			name.append("Ä");
		}
		name.append("z");
		// 200 letters Ä and a final z make 201 characters, which must fold whole into 400
		// characters of "ae" plus z, with nothing cut.
		assertEquals(Arrays.asList(name.toString().replace("Ä", "ae").toLowerCase()),
				tokens(new TMNameAnalyzer(VERSION), "patientName", name.toString()));
	}

	@Test
	void separatedFieldsAreSplitThenFolded() throws IOException {
		TMAnalyzerWrapper analyzer = new TMPerFieldAnalyzerV2Wrapper(VERSION);
		// Labels are split at commas and notes at spaces, and each piece is then folded. The study
		// UID keeps its case and dots as one token.
		assertEquals(Arrays.asList("urgent", "coeur", "revue"), tokens(analyzer, TMField.LABELS.getIndexName(), "Urgent,CŒUR,Revue"));
		assertEquals(Arrays.asList("tres", "bien"), tokens(analyzer, TMField.NOTES.getIndexName(), "Très bien"));
		assertEquals(Arrays.asList("1.2.840.ABC"), tokens(analyzer, TMField.STUDY_IUID.getIndexName(), "1.2.840.ABC"));
	}
}
