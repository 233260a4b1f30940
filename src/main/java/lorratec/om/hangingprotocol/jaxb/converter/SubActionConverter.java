/*
 * Writes a sub-action as its action, a space, and the text form of its checks. For example, a
 * single check gives "<action> CHECK (field,value)".
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public final class SubActionConverter implements Converter<String, HangingProtocol.Actions.SubAction> {

  private static final SubActionConverter INSTANCE = new SubActionConverter();

  private SubActionConverter() {
    super();
  }

  public static SubActionConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public String convert(HangingProtocol.Actions.SubAction pValue) {
    return pValue.getAction() + " " + CheckConverter.getInstance().convert(pValue.getChecks());
  }

}
