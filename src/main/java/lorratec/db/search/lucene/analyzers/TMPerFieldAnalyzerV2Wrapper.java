package lorratec.db.search.lucene.analyzers;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.util.Version;

import lorratec.db.search.lucene.TMField;

/**
 * This analyzer is used to facilitate scenarios where different
 * fields in a document require different analysis techniques.
 * Fields without a specific analyzer use a TMKeywordAnalyzer.
 *
 * <p>It can be used like any other analyzer, for both indexing
 * and query parsing.
 */
public final class TMPerFieldAnalyzerV2Wrapper extends TMAnalyzerWrapper
{
    protected  Analyzer defaultAnalyzer;
    protected  Map<String,Analyzer> fieldAnalyzers;

    /**
     * Constructs with default analyzer.
     *
     * @param version Lucene version to match
     */
    public TMPerFieldAnalyzerV2Wrapper(Version version)
    {
        // Fields without an entry below fall back to a single lowercased, accent-folded token.
        defaultAnalyzer = new TMKeywordAnalyzer(version);
        fieldAnalyzers = new HashMap<String, Analyzer>();
        
        //don't try to select analyzer depending on separator field
        fieldAnalyzers.put(TMField.EL_I.getIndexName(), new KeywordAnalyzer());
        fieldAnalyzers.put(TMField.EL_ID.getIndexName(), new KeywordAnalyzer());
        fieldAnalyzers.put(TMField.DOC_ID.getIndexName(), new KeywordAnalyzer());
        fieldAnalyzers.put(TMField.STUDY_IUID.getIndexName(), new KeywordAnalyzer());
        fieldAnalyzers.put(TMField.DICOM_STUDY_ID.getIndexName(), new KeywordAnalyzer());
        fieldAnalyzers.put(TMField.SERIES_IUID.getIndexName(), new KeywordAnalyzer());
        fieldAnalyzers.put(TMField.PATIENT_I.getIndexName(), new KeywordAnalyzer());
        
        //define analyzers depending on separator
        fieldAnalyzers.put(TMField.LABELS.getIndexName(), new TMCharAnalyzer(version, ','));
        fieldAnalyzers.put(TMField.PATIENT_ID.getIndexName(), new TMCharAnalyzer(version, ','));
        fieldAnalyzers.put(TMField.USER_ACCESS.getIndexName(), new TMCharAnalyzer(version, ','));
        fieldAnalyzers.put(TMField.MESSAGES.getIndexName(), new TMMessageAnalyzer(version));
        fieldAnalyzers.put(TMField.USER_ACCESS.getIndexName(), new TMCharAnalyzer(version, ','));
        
        //for long storage comments
        fieldAnalyzers.put(TMField.REPORT_COMMENT.getIndexName(), new TMStandardAnalyzer(version));
        // This replaces the TMMessageAnalyzer put earlier for MESSAGES, because a later put on the
        // same key wins. MESSAGES is therefore split on spaces only.
        fieldAnalyzers.put(TMField.MESSAGES.getIndexName(), new TMCharAnalyzer(version, ' '));
        fieldAnalyzers.put(TMField.NOTES.getIndexName(), new TMCharAnalyzer(version, ' '));
    }

    @Override
    public Analyzer getWrappedAnalyzer(String fieldName)
    {
        // A null or unknown field name gets the default analyzer.
        Analyzer analyzer = fieldAnalyzers.get(fieldName);
        return analyzer != null ? analyzer : defaultAnalyzer;
    }
    
    @Override
    public String toString() {
        return "PerFieldAnalyzerWrapper(" + fieldAnalyzers + ", default=" + defaultAnalyzer + ")";
    }
}
