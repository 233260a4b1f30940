/*
 * Writes a sort definition as comma-separated field names, with "-" in front of descending fields.
 * It adds ";" and the conversion file name when one is set.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public final class SortFieldConverter implements Converter<String, HangingProtocol.Display.Viewers.Default.Sort> {

  private static final SortFieldConverter INSTANCE = new SortFieldConverter();

  private SortFieldConverter() {
    super();
  }

  public static SortFieldConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public String convert(HangingProtocol.Display.Viewers.Default.Sort pValue) {
    String result = "";
    for (HangingProtocol.Display.Viewers.Default.Sort.Fields.Field field : pValue.getFields()
        .getField()) {
      // For example, name ascending and date descending give "name,-date", and a conversion file
      // conv.xml makes it "name,-date;conv.xml".
      if (!field.isAscending()) {
        result += "-";
      }
      result += field.getName() + ",";
    }

    result = result.substring(0, result.length() - 1);
    String conversionFile = pValue.getConversionFile();
    if (conversionFile != null && !conversionFile.isEmpty()) {
      result += ";" + conversionFile;
    }

    return result;
  }

}
