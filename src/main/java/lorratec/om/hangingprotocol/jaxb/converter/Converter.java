/*
 * Turns one value of type U into a result of type T.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

public interface Converter<T, U> {

  public T convert(U pValue);
}
