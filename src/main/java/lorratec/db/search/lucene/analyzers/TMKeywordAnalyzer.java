/*
 * Keeps the whole input as a single token and normalizes it with StandardFilter, lowercasing and
 * TMAccentFilter.
 */
package lorratec.db.search.lucene.analyzers;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.util.Version;

/**
 * Filters KeywordTokenizer with StandardFilter, LowerCaseFilter and TMAccentFilter.
 */
public class TMKeywordAnalyzer extends Analyzer
{
  private final Version matchVersion;
  public TMKeywordAnalyzer(Version matchVersion) { this.matchVersion = matchVersion; }

  @Override
  protected TokenStreamComponents createComponents(String fieldName, final Reader reader)
  {
      // KeywordTokenizer emits the entire reader content as one token, so spaces or commas stay
      // inside it; "Jean Dupont" remains one term, lowercased to "jean dupont".
      final Tokenizer src = new KeywordTokenizer(reader);
      TokenStream tok = new StandardFilter(matchVersion, src);
      tok = new LowerCaseFilter(matchVersion, tok);
      //remove accents only if there is some
      tok = new TMAccentFilter(tok);
      // src is passed separately so that resetting the components with a new reader goes to the
      // tokenizer.
      return new TokenStreamComponents(src, tok)
      {
          @Override
          protected void setReader(final Reader reader) throws IOException
          {
              super.setReader(reader);
          }
      };
  }
}
