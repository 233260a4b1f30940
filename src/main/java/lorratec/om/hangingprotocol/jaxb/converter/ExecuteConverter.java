/*
 * Joins the execute entries of an Executes element into one comma-separated string, using a shared
 * singleton.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public final class ExecuteConverter implements Converter<String, HangingProtocol.Actions.Executes> {

  private static final ExecuteConverter INSTANCE = new ExecuteConverter();

  private ExecuteConverter() {
    super();
  }

  public static ExecuteConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public String convert(HangingProtocol.Actions.Executes pValue) {
    String result = "";
    for (String execute : pValue.getExecute()) {
      result += execute + ",";
    }

    // Drops the trailing comma, so execute entries a and b give "a,b".
    result = result.substring(0, result.length() - 1);
    return result;
  }

}
