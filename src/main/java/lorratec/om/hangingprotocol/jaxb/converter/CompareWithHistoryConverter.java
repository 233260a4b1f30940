/*
 * Formats a history comparison as "N-" plus the depth, a tab, then the order. For example, depth 2
 * gives "N-2", then a tab, then the order's string form.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public final class CompareWithHistoryConverter
    implements Converter<String, HangingProtocol.Comparison.CompareWithHistory> {

  private static final CompareWithHistoryConverter INSTANCE = new CompareWithHistoryConverter();

  private CompareWithHistoryConverter() {
    super();
  }

  public static CompareWithHistoryConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public String convert(HangingProtocol.Comparison.CompareWithHistory pValue) {
    return "N-" + pValue.getDepth() + "\t" + pValue.getOrder();
  }

}
