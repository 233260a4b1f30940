package lorratec.db.dose;

import lorratec.util.System_Out_Display;

/**
 * Builds literal SQL fragments; null input always becomes the unquoted keyword null rather than a
 * quoted string.
 */
public final class DoseTmSQLUtils {
	/**
	 * Will return null instead of an exception if number is null
	 */
	public static String getSQLNumberFromDoubleWithNullCheck(Double number){
		if (number == null)
			return "null";
		else
			return number.toString();
	}
	/**
	 * Will return null instead of an exception if number is null
	 */
	public static String getSQLNumberFromIntegerWithNullCheck(Integer number){
		if (number == null)
			return "null";
		else
			return number.toString();
	}
	/**
	 * Will return null instead of 'null' if s is null
	 */
	public static String getSQLQuotedStringFromString(String s){
		if(s == null)
			return "null";
		else
			// escape backslashes and single quotes
			return "'"+s.replace("\\", "\\\\").replace("'", "\\'")+"'";
	}
	/**
	 * Converts the empty string, "0" and any number equals zero to the string 'null' suitable for SQL queries
	 */
	public static String getSQLQuotedStringFromStringWithoutZeros(String s){
		// Only numeric text is kept: "0", "0.0" and "" give null, and text that is not a number is
		// logged and also gives null, so "abc" never reaches the SQL.
		if (s == null || s.isEmpty())
			return "null";
		try {
			// A comparison on the parsed double catches every zero spelling, including "-0" and
			// "0e5".
			double d = Double.parseDouble(s);
			if(d == 0)
				return "null";
		} catch (Exception e){
			System_Out_Display.addSaveError("DoseTmSQLUtils.getSQLQuotedStringFromStringWithoutZeros("+s+"): "+e);
			return "null";
		}
		// escape backslashes and single quotes
		return "'"+s.replace("\\", "\\\\").replace("'", "\\'")+"'";
	}
	/**
	 * returns 'null' for null, the number <code>toString()</code> method otherwise. Works for integer, Double, Float and any other class extending number.
	 */
	public static String getSQLNumberFromNumberWithNullCheck(Number n){
		if (n == null)
			return "null";
		else
			return n.toString();
	}
	/**
	 * Will convert strings to integers.
	 * Null or the string 'null' will return null. 
	 * @throws NumberFormatException if number format is not as expected. 
	 */
	public static Integer convertToInteger(String s)throws NumberFormatException{
		// The text "null" in any case is read as a SQL null, which reverses the null written by
		// the builders above.
		if (isNull(s))
			return null;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe){
			System_Out_Display.addSaveError("DoseTmSQLUtils.convertToInteger - could not convert '"+s+"' to integer: "+nfe.getMessage());
			// Logged, then rethrown, so the caller still sees the failure.
			throw nfe;
		}
	}
	/**
	 * Will convert strings to Double.
	 * Null or the string 'null' will return null. 
	 * @throws NumberFormatException if number format is not as expected. 
	 */
	public static Double convertToDouble(String s)throws NumberFormatException{
		if (isNull(s))
			return null;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException nfe){
			System_Out_Display.addSaveError("DoseTmSQLUtils.convertToDouble - could not convert '"+s+"' to double: "+nfe.getMessage());
			throw nfe;
		}
	}
	/**
	 * Will convert strings to Float.
	 * Null or the string 'null' will return null. 
	 * @throws NumberFormatException if number format is not as expected. 
	 */
	public static Float convertToFloat(String s) throws NumberFormatException{
		if (isNull(s))
			return null;
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException nfe){
			System_Out_Display.addSaveError("DoseTmSQLUtils.convertToFloat - could not convert '"+s+"' to float: "+nfe.getMessage());
			throw nfe;
		}
	}
	/**
	 * Will convert strings to Short.
	 * Null or the string 'null' will return null. 
	 * @throws NumberFormatException if number format is not as expected. 
	 */
	public static Short convertToShort(String s) throws NumberFormatException {
		if (isNull(s))
			return null;
		try {
			return Short.parseShort(s);
		} catch (NumberFormatException nfe){
			System_Out_Display.addSaveError(nfe, "DoseTmSQLUtils.convertToShort - could not convert '"+s+"' to short: "+nfe.getMessage());	
			throw nfe;
		}
	}
	private static boolean isNull(String s){
		return (s == null || "null".equalsIgnoreCase(s));
	}
}
