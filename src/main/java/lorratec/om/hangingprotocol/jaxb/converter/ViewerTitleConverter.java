package lorratec.om.hangingprotocol.jaxb.converter;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public final class ViewerTitleConverter
    implements Converter<String, HangingProtocol.Display.Viewers.Default.ViewerTitle> {

  private static final ViewerTitleConverter INSTANCE = new ViewerTitleConverter();

  private ViewerTitleConverter() {
    super();
  }

  public static ViewerTitleConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public String convert(HangingProtocol.Display.Viewers.Default.ViewerTitle pValue) {
    String result = "";
    for (String field : pValue.getField()) {
      result += field + ",";
    }

    // Drops the trailing comma, for example fields a and b give "a,b"; an empty field list gives
    // an empty title.
    if (!result.isEmpty()) {
      result = result.substring(0, result.length() - 1);
    }

    return result;
  }

}
