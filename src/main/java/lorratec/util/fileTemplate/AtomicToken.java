package lorratec.util.fileTemplate;

/**
 * A token that stands alone (opens no block).
 */
public abstract class AtomicToken extends Token {

	protected AtomicToken(int s, int e, String text, BasicTokenFactory factory) {
		super(s, e, text, factory);
	}

	@Override
	public int skip(String filename, String source) {
		// A standalone token has no block to pass over: generation goes on right after it.
		return getEnd();
	}
}
