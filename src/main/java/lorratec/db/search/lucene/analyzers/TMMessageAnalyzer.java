/*
 * Splits message text at spaces, common punctuation, brackets, quotes and apostrophes, via
 * TMCharAnalyzer.
 */
package lorratec.db.search.lucene.analyzers;

import org.apache.lucene.util.Version;

/**
 * Separator used for lucene message
 */
public class TMMessageAnalyzer extends TMCharAnalyzer
{
  public TMMessageAnalyzer(Version matchVersion)
  {
    super(matchVersion, " ,;.:?!_=+-/&@<>(){}^\\~\" '");
  }
}
