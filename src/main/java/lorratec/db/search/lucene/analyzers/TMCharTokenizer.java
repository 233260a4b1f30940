package lorratec.db.search.lucene.analyzers;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

/** A TMCharTokenizer is a tokenizer that divides text at any of the given separator characters.
 */
public final class TMCharTokenizer extends CharTokenizer
{
  private final CharSequence separators;
  
  public TMCharTokenizer(Version matchVersion, final CharSequence separators, Reader in)
  {
    super(matchVersion, in);
    this.separators = separators;
  }

  /**
   * Linear scan over the separators for every char; the separator sets used here are short.
   */
  @Override
  protected boolean isTokenChar(int c)
  {
    // Character must NOT be one of the separators
    for (int i = 0; i < separators.length(); )
      if (c == separators.charAt(i++)) return false;

    return true;
  }
}
