package lorratec.db.search.lucene.analyzers;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;

/**
 * Wrapper class between the TM Analyzers and the Lucene Analyzers.
 * 
 */
public abstract class TMAnalyzerWrapper extends AnalyzerWrapper
{
    /**
     * Subclasses choose the analyzer per field name.
     */
    @Override
    public abstract Analyzer getWrappedAnalyzer(String fieldName);


    /**
     * The wrapped analyzer's components are passed through with no extra filters.
     */
    @Override
    protected TokenStreamComponents wrapComponents(String fieldName, TokenStreamComponents components)
    {
        return components;
    }

}
