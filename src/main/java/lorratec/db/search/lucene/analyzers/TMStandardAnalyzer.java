package lorratec.db.search.lucene.analyzers;

import org.apache.lucene.util.Version;

/**
 * Splits on standard separators, but not on characters with accent.
 */
public final class TMStandardAnalyzer extends TMCharAnalyzer
{
  public TMStandardAnalyzer(Version matchVersion)
  {
    // Unlike TMMessageAnalyzer, this set also splits on '[', ']' and '|', but not on '?', '=',
    // '+', '-' or '@'.
    super(matchVersion, " ,;.:!_/&|<>(){}[]^\\~\" '");
  }
}
