/*
 * Builds a Lucene analysis chain that splits text at a configurable set of separator characters,
 * then applies StandardFilter, lowercasing and TMAccentFilter in that order. The separators are
 * kept as a string that TMCharTokenizer scans for each character.
 */
package lorratec.db.search.lucene.analyzers;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.util.Version;

public class TMCharAnalyzer extends Analyzer
{
    private final Version matchVersion;
    private final String separators;

    /** Builds an analyzer with the given separators. */
    public TMCharAnalyzer(Version matchVersion, String separators)
    {
        this.matchVersion = matchVersion;
        this.separators = separators;
    }

    /** Builds an analyzer with the given separator. */
    public TMCharAnalyzer(Version matchVersion, char separator)
    {
        this.matchVersion = matchVersion;
        // Concatenation turns the single char into a one-character separator string, so ','
        // becomes ",".
        this.separators = "" + separator;
    }


    @Override
    protected TokenStreamComponents createComponents(String fieldName, final Reader reader)
    {
        // The tokenizer is passed as the source of TokenStreamComponents, so a reader supplied
        // later for reuse reaches it rather than a filter.
        final Tokenizer src = new TMCharTokenizer(matchVersion, separators, reader);
        TokenStream tok = new StandardFilter(matchVersion, src);
        tok = new LowerCaseFilter(matchVersion, tok);
        //remove accents only if there is some
        tok = new TMAccentFilter(tok);
        return new TokenStreamComponents(src, tok)
        {
            @Override
            protected void setReader(final Reader reader) throws IOException
            {
                super.setReader(reader);
            }
        };
    }
    
    public String getSeparators() { return separators;}
    
}
