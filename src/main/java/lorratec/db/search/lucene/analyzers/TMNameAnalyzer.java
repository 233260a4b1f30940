/*
 * Indexes a name as one whole token that is lowercased and then passed through TMAccentFilter,
 * with no StandardFilter step.
 */
package lorratec.db.search.lucene.analyzers;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

/**
 * Filters KeywordTokenizer with LowerCaseFilter and TMAccentFilter.
 */
public final class TMNameAnalyzer extends Analyzer
{
    private final Version matchVersion;

    public TMNameAnalyzer(Version matchVersion)
    {
        this.matchVersion = matchVersion;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, final Reader reader)
    {
        // Lowercasing runs before TMAccentFilter, so the accent filter only sees lowercase input;
        // "ÉMILE" becomes "émile" before reaching it.
        final Tokenizer src = new KeywordTokenizer(reader);
        TokenStream tok = new LowerCaseFilter(matchVersion, src);
        tok = new TMAccentFilter(tok);
        return new TokenStreamComponents(src, tok);
    }
}
