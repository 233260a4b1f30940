package com.lorratec.semantics;

/**
 * Conversions between Java values and the XSD typed literals of RDF ("value"^^xsd:type).
 */
public interface RdfTypeMap {

	/**
	 * @return the typed literal of the value
	 */
	String getXSDTypedLiteral(Object value);

	/**
	 * @return the xsd:dateTime literal, in UTC, of the local date and time
	 */
	String getXSDDateTimeUTCLiteral(int localYear, int localMonth, int localDayOfMonth, int localHour, int localMinute, int localSecond, int localNanoOfSecond);

	/**
	 * @return the xsd:date literal of the local date
	 */
	String getXSDDateUTCLiteral(int localYear, int localMonth, int localDayOfMonth);

	/**
	 * @return the xsd:time literal of the local time
	 */
	String getXSDTimeUTCLiteral(int localHour, int localMinute, int localSecond, int localNanoOfSecond);

	/**
	 * @return the Java value of the typed literal
	 */
	Object getValueFromXSDTypedLiteral(String xsdTypedLiteral);
}
