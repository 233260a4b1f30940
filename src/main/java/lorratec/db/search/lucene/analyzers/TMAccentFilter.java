package lorratec.db.search.lucene.analyzers;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Folds the accented chars of each token to their latin transcription with {@link AccentRemover};
 * a token without any char that may be accented is left untouched.
 */
public final class TMAccentFilter extends TokenFilter {

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

	private final AccentRemover accentRemover = new AccentRemover();

	public TMAccentFilter(TokenStream input) {
		super(input);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (!input.incrementToken()) {
			return false;
		}
		// The buffer may be longer than the term; only its first length chars belong to it.
		final char[] buffer = termAtt.buffer();
		final int length = termAtt.length();
		// Same range as AccentRemover: below U+00C0 no char is changed.
		for (int i = 0; i < length; i++) {
			// One char in the range is enough to send the whole term through the remover once; the
			// break keeps it from being folded again.
			if (buffer[i] >= '\u00C0' && buffer[i] <= '\uFB06') {
				int outputLength = accentRemover.removeAccents(buffer, length);
				// The folded term may differ in length from the input, so the returned length is
				// the one copied.
				termAtt.copyBuffer(accentRemover.getOutput(), 0, outputLength);
				break;
			}
		}
		return true;
	}
}
