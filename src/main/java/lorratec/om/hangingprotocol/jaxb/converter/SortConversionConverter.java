/*
 * Builds a source-to-destination lookup map from the items of a sort-conversion element.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import java.util.HashMap;
import java.util.Map;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public final class SortConversionConverter
    implements Converter<Map<String, String>, HangingProtocol.Display.Viewers.Default.Sort.SortConversion> {

  private static final SortConversionConverter INSTANCE = new SortConversionConverter();

  private SortConversionConverter() {
    super();
  }

  public static SortConversionConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public Map<String, String> convert(
      HangingProtocol.Display.Viewers.Default.Sort.SortConversion pValue) {
    Map<String, String> result = new HashMap<>();
    for (HangingProtocol.Display.Viewers.Default.Sort.SortConversion.Item item : pValue.getItem()) {
      // A later item with the same source overwrites the earlier one. The HashMap does not keep
      // item order.
      result.put(item.getSource(), item.getDestination());
    }

    return result;
  }

}
