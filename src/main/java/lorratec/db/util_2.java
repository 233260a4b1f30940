/*
 * Static helpers that turn partial date and time text into completed strings or Calendar objects,
 * format Calendar fields back into text, match values against '*' and '?' patterns, and build
 * quoted SQL fragments. Several methods only forward to CalendarUtilities or StringUtilities,
 * while many of the others work directly on string indexes and Calendar fields. The two date
 * completers check the text field by field and return a two-element Vector: the first element is
 * null, and the second is the completed value, or null for empty input. The Calendar formatters
 * fill each unset field either from the current time or from a low or high truncation value,
 * depending on whether an earlier field was set. The only shared state is the static Random behind
 * generateRandomNumber.
 */
package lorratec.db;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.util.CalendarUtilities;
import lorratec.util.Language;
import lorratec.util.StringTokenizerHE;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesException;

/**
 * Utility methods for database management.
 *
 * Contains conversion methods between java and database formats for dates,
 * wildcard matching helpers and SQL quoting helpers.
 *
 * Input-output format is yyyy-mm-dd hh:mm:ss for the dates.
 */
@Deprecated
public final class util_2 
{

	/**
	 * One generator, created when the class loads, serves every call to generateRandomNumber.
	 */
	private static Random rand = new Random();
	
	/** Converts a String into a Calendar.
	 *
	 * @param date The input date String exactly on the format:
	 * yyyy-MM-dd hh:mm:ss
	 *
	 * @param truncation 0 = low truncation (default)
	 *                      1 = high truncation
	 * @return Calendar containing a date.
         * @deprecated
         * @see lorratec.util.CalendarUtilities#getCalendarFromString(java.lang.String, int) 
	 */
	public static Calendar getCalendarFromString(String date, int truncation) throws NumberFormatException
	{
          return CalendarUtilities.getCalendarFromString(date, truncation);
	}


	/**
	 * As getCalendarFromStringString except the input string does not contain a date but only time.
         * @deprecated
         * @see lorratec.util.CalendarUtilities#getCalendarFromDayTimeString(java.lang.String, int) 
	 */
	public static Calendar getCalendarFromDayTimeString(String date, int truncation) throws NumberFormatException
	{
          return CalendarUtilities.getCalendarFromDayTimeString(date, truncation);
	}

	/**
	 * As getCalendarFromStringString except the input string
	 * is exactly like that: hh:mm am/pm/AM/PM/a/p/A/P
         * 
         * @deprecated 
         * @see lorratec.util.CalendarUtilities#getCalendarFromTimeString(java.lang.String, int) 
	 */
	public static Calendar getCalendarFromTimeString(String date, int truncation) throws NumberFormatException
	{
          return CalendarUtilities.getCalendarFromTimeString(date, truncation);
	}


        /** Takes a DateString and completes it to full length.
         * 
         * @deprecated
         */
        public static Vector<String> completeDateString(String date,boolean useWildcards)
        {
		// Every return path adds exactly two elements, and element 0 is always null. Callers must
		// read index 1. Null or empty input gives two nulls rather than an exception.
		Vector<String> resultVector = new Vector<String>();

		if (date == null || date.compareTo("") == 0)
		{
			resultVector.addElement(null);
			resultVector.addElement(null);
			return resultVector;
		}
		// The trailing '*' is stripped only when wildcards are requested. With useWildcards false,
		// an input such as "yyyy-05*" keeps its star, and the month "05*" is rejected further down
		// because it is longer than two characters.
		if (useWildcards && date.endsWith("*"))
		{
			date = date.substring(0, date.length() - 1);
		}

		String result = null;
		String year = null;
		String month = null;

		// The year runs up to the first '-'. When there is no '-', the whole input is taken as the
		// year.
		int pos = date.indexOf("-");
		if (pos == -1)
		{
			year = date;
		}
		else
		{
			year = date.substring(0, pos);
		}
		// Only two or four characters are accepted. A three-character year is rejected here before
		// any digit is checked.
		if (year == null || (year.length() != 2 && year.length() != 4))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + date + ")");
		}
		if (year.length() == 2)
		{
			// For a two-digit year, the value plus 2000 is compared with the current year. If it
			// is not later, the "20" prefix is used, otherwise "19". Non-numeric text makes
			// Integer.valueOf throw, and the catch logs the error and reports an erroneous year.
			try
			{
				// two digit years in the future belong to the previous century
				int y = Integer.valueOf(year).intValue() + 2000;
				if (y > Calendar.getInstance().get(Calendar.YEAR))
				{
					year = "19" + year;
				}
				else
				{
					year = "20" + year;
				}
			}
			catch (Exception e)
			{
				System_Out_Display.addSaveError("util_2.completeDateString(" + date + ") : " + e.toString());
				throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + year + ")");
			}
		}
		else
		{
			try
			{
				int y = Integer.valueOf(year);
				// Four-digit years must lie in 1800 to 2100. The IllegalArgumentException thrown
				// here is caught by the catch below, logged, and rethrown with the same message.
				if (y < 1800 || y > 2100)
				{
					throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + year + ")");
				}
			}
			catch (Exception e)
			{
				System_Out_Display.addSaveError("util_2.completeDateString(" + date + ") : " + e.toString());
				throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + year + ")");
			}
		}

		// result builds up the normalized prefix, starting with "yyyy-".
		result = year + "-";
		// Year only: the wildcard form is "yyyy-*", and otherwise it is the first day of the year,
		// "yyyy-01-01".
		if (pos == -1)
		{
			resultVector.addElement(null);
			resultVector.addElement(useWildcards ? result + "*" : result + "01-01");
			return resultVector;
		}

		// date2 is the text after the first '-'. The month runs from its start to the next '-', or
		// to its end.
		String date2 = date.substring(pos + 1);
		pos = date2.indexOf("-");
		if (pos == -1)
		{
			month = date2;
		}
		else
		{
			month = date2.substring(0, pos);
		}
		// An input such as "yyyy-" leaves the month empty and is completed exactly like a year
		// alone.
		if (month == null || month.isEmpty())
		{
			resultVector.addElement(null);
			resultVector.addElement(useWildcards ? result + "*" : result + "01-01");
			return resultVector;
		}
		if (month.length() > 2)
		{
			throw new IllegalArgumentException(Language.translate("Erroneous month") + " (" + month + ")");
		}
		// A one-digit month is padded, so "5" becomes "05" before the character check.
		if (month.length() == 1)
		{
			month = "0" + month;
		}
		// The check looks at each character on its own: the first must be 0 or 1 and the second
		// any digit. The value itself is not compared with a month count.
		if (!(month.charAt(0) >= '0' && month.charAt(0) <= '1' && month.charAt(1) >= '0'
				&& month.charAt(1) <= '9'))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous month") + " (" + month + ")");
		}

		result = result + month + "-";
		// Year and month without a day: the result is "yyyy-mm-*" with wildcards, or "yyyy-mm-01"
		// without.
		if (pos == -1)
		{
			resultVector.addElement(null);
			resultVector.addElement(useWildcards ? result + "*" : result + "01");
			return resultVector;
		}

		date2 = date2.substring(pos + 1);
		// A trailing '-' after the month leaves the day empty and is handled like a missing day.
		if (date2.isEmpty())
		{
			resultVector.addElement(null);
			resultVector.addElement(useWildcards ? result + "*" : result + "01");
			return resultVector;
		}
		// A two-character day with a first digit of 0 to 3 completes the date. It is returned
		// without '*' even when wildcards are requested, because nothing is left to match.
		if (date2.length() == 2)
		{
			if (date2.charAt(0) >= '0' && date2.charAt(0) <= '3' && date2.charAt(1) >= '0'
					&& date2.charAt(1) <= '9')
			{
				resultVector.addElement(null);
				resultVector.addElement(result + date2);
				return resultVector;
			}
			throw new IllegalArgumentException(Language.translate("Erroneous day") + " (" + date2 + ")");
		}
		// A one-digit day is padded: "7" becomes "07".
		if (date2.length() == 1)
		{
			if (date2.charAt(0) >= '0' && date2.charAt(0) <= '9')
			{
				resultVector.addElement(null);
				resultVector.addElement(result + "0" + date2);
				return resultVector;
			}
			throw new IllegalArgumentException(Language.translate("Erroneous day") + " (" + date2 + ")");
		}
		// Only days of three or more characters reach this point, and the message quotes the whole
		// input.
		throw new IllegalArgumentException(Language.translate("Erroneous date") + " (" + date + ")");
        }


	/** Takes a DateString and completes it to full length ...
	 * @param useWildcards returns a result containing wildcards or not for last element
	 *
         * @deprecated 
	 */
	public static Vector completeDateTimeString(String date,boolean useWildcards)throws IllegalArgumentException
	{
          // Uses low truncation, so missing fields take their lowest values.
          return completeDateTimeString(date, useWildcards, 0);
	}

	/** Takes a DateString and completes it to full length ...
	 * @param useWildcards returns a result containing wildcards or not for last element
	 * @param truncation 0 = low truncation (default)
	 * 			  1 = high truncation
	 *
         * @deprecated 
	 */
	public static Vector completeDateTimeString(String date, boolean useWildcards, 
																							int truncation)throws IllegalArgumentException
	{
		// Same result shape as completeDateString: element 0 is null and element 1 is the
		// completed value. Empty or null input gives two nulls.
		Vector<String> resultVector = new Vector<String>();

		if (date == null || date.compareTo("") == 0)
		{
			resultVector.addElement(null);
			resultVector.addElement(null);
			return resultVector;
		}
		// Unlike completeDateString, a trailing '*' is stripped here whatever useWildcards is.
		if (date.endsWith("*"))
		{
			date = date.substring(0, date.length() - 1);
		}

		Calendar resultCal = null;
		// Exactly one of result and resultCal is used. With wildcards the text is built in result.
		// Without them each parsed field is written into a calendar that starts at January 1,
		// 00:00:00, so fields that are not given keep their low values. The year is always
		// overwritten further down.
		if (!useWildcards)
		{
			resultCal = new GregorianCalendar(0, 0, 1, 0, 0, 0);
		}
		String result = null;
		String year = null;
		String month = null;
		String day = null;
		String hour = null;
		String minute = null;

		int pos = date.indexOf("-");
		if (pos == -1)
		{
			year = date;
		}
		else
		{
			year = date.substring(0, pos);
		}
		if (year == null || (year.length() != 2 && year.length() != 4))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + date + ")");
		}
		if (year.length() == 2)
		{
			try
			{
				// two digit years in the future belong to the previous century
				int y = Integer.valueOf(year).intValue() + 2000;
				if (y > Calendar.getInstance().get(Calendar.YEAR))
				{
					year = "19" + year;
				}
				else
				{
					year = "20" + year;
				}
			}
			catch (Exception e)
			{
				System_Out_Display.addSaveError("util_2.completeDateTimeString(" + date + ") : " + e.toString());
				throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + year + ")");
			}
		}
		else
		{
			try
			{
				int y = Integer.valueOf(year);
				// The accepted four-digit range here is 1800 to 2200. As above, the exception
				// thrown inside the try is caught, logged and rethrown.
				if (y < 1800 || y > 2200)
				{
					throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + year + ")");
				}
			}
			catch (Exception e)
			{
				System_Out_Display.addSaveError("util_2.completeDateTimeString(" + date + ") : " + e.toString());
				throw new IllegalArgumentException(Language.translate("Erroneous year") + " (" + year + ")");
			}
		}

		// Each field follows the same pattern: append it to result in wildcard mode, or set it on
		// resultCal otherwise.
		if (useWildcards)
		{
			result = year + "-";
		}
		else
		{
			resultCal.set(Calendar.YEAR, Integer.parseInt(year));
		}
		if (pos == -1)
		{
			// Year only: endDateTimeCompletion uses YEAR as the last given field, so high
			// truncation moves to January 1 of the following year.
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation, Calendar.YEAR);
		}

		// month
		String date2 = date.substring(pos + 1);
		// As for the year, the month runs up to the next '-', or to the end when there is no
		// further '-'.
		pos = date2.indexOf("-");
		if (pos == -1)
		{
			month = date2;
		}
		else
		{
			month = date2.substring(0, pos);
		}
		if (month == null || month.isEmpty())
		{
			// An empty month, as in "yyyy-", completes at year level.
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation, Calendar.YEAR);
		}
		if (month.length() > 2)
		{
			throw new IllegalArgumentException(Language.translate("Erroneous month") + " (" + month + ")");
		}
		if (month.length() == 1)
		{
			month = "0" + month;
		}
		// Same per-character rule as in completeDateString: the first digit is 0 or 1 and the
		// second is any digit.
		if (!(month.charAt(0) >= '0' && month.charAt(0) <= '1' && month.charAt(1) >= '0'
				&& month.charAt(1) <= '9'))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous month") + " (" + month + ")");
		}
		if (useWildcards)
		{
			result = result + month + "-";
		}
		else
		{
			// Calendar months are zero-based, so the text "05" is stored as 4.
			resultCal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
		}
		if (pos == -1)
		{
			// Year-month input such as "yyyy-05" with truncation 1 sets MONTH to 4. The increment
			// makes it 5, and the calendar then formats as June 1 at 00:00:00.
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation, Calendar.MONTH);
		}

		// day
		date2 = date2.substring(pos + 1);
		// The date and time parts are separated by a single space, so the day runs up to the first
		// space.
		pos = date2.indexOf(" ");
		if (pos == -1)
		{
			day = date2;
		}
		else
		{
			day = date2.substring(0, pos);
		}
		if (day == null || day.isEmpty())
		{
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation, Calendar.MONTH);
		}
		if (day.length() > 2)
		{
			throw new IllegalArgumentException(Language.translate("Erroneous day") + " (" + day + ")");
		}
		if (day.length() == 1)
		{
			day = "0" + day;
		}
		// The day's first character must be 0 to 3 and the second any digit.
		if (!(day.charAt(0) >= '0' && day.charAt(0) <= '3' && day.charAt(1) >= '0'
				&& day.charAt(1) <= '9'))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous day") + " (" + day + ")");
		}
		if (useWildcards)
		{
			result = result + day + " ";
		}
		else
		{
			resultCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
		}
		if (pos == -1)
		{
			// Date without time: with high truncation the day is incremented, giving midnight of
			// the next day.
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation,
			                             Calendar.DAY_OF_MONTH);
		}

		// hour
		date2 = date2.substring(pos + 1);
		// From here on the fields are separated by ':'. The hour runs up to the first ':'.
		pos = date2.indexOf(":");
		if (pos == -1)
		{
			hour = date2;
		}
		else
		{
			hour = date2.substring(0, pos);
		}
		if (hour == null || hour.isEmpty())
		{
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation,
			                             Calendar.DAY_OF_MONTH);
		}
		if (hour.length() > 2)
		{
			throw new IllegalArgumentException(Language.translate("Erroneous hour") + " (" + hour + ")");
		}
		if (hour.length() == 1)
		{
			hour = "0" + hour;
		}
		// The hour check allows a first digit of 0 to 5, the same rule used for minutes and
		// seconds.
		if (!(hour.charAt(0) >= '0' && hour.charAt(0) <= '5' && hour.charAt(1) >= '0'
				&& hour.charAt(1) <= '9'))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous hour") + " (" + hour + ")");
		}
		if (useWildcards)
		{
			result = result + hour + ":";
		}
		else
		{
			// HOUR_OF_DAY is the 24-hour field, so "14" stays 14.
			resultCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		}
		if (pos == -1)
		{
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation,
			                             Calendar.HOUR_OF_DAY);
		}

		// minute
		date2 = date2.substring(pos + 1);
		// The minute runs up to the next ':', or to the end of the text.
		pos = date2.indexOf(":");
		if (pos == -1)
		{
			minute = date2;
		}
		else
		{
			minute = date2.substring(0, pos);
		}
		if (minute == null || minute.isEmpty())
		{
			// Input ending in "hh:" completes at hour level.
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation,
			                             Calendar.HOUR_OF_DAY);
		}
		if (minute.length() > 2)
		{
			throw new IllegalArgumentException(Language.translate("Erroneous minute") + " (" + minute + ")");
		}
		if (minute.length() == 1)
		{
			minute = "0" + minute;
		}
		if (!(minute.charAt(0) >= '0' && minute.charAt(0) <= '5' && minute.charAt(1) >= '0'
				&& minute.charAt(1) <= '9'))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous minute") + " (" + minute + ")");
		}
		if (useWildcards)
		{
			result = result + minute + ":";
		}
		else
		{
			resultCal.set(Calendar.MINUTE, Integer.parseInt(minute));
		}
		if (pos == -1)
		{
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation,
			                             Calendar.MINUTE);
		}

		// second
		date2 = date2.substring(pos + 1);
		// What remains after the second ':' is the seconds text. If it is empty, the input
		// completes at minute level.
		if (date2.isEmpty())
		{
			return endDateTimeCompletion(resultVector, result, resultCal, useWildcards, truncation,
			                             Calendar.MINUTE);
		}
		if (date2.length() > 2)
		{
			throw new IllegalArgumentException(Language.translate("Erroneous second") + " (" + date2 + ")");
		}
		if (date2.length() == 1)
		{
			date2 = "0" + date2;
		}
		if (!(date2.charAt(0) >= '0' && date2.charAt(0) <= '5' && date2.charAt(1) >= '0'
				&& date2.charAt(1) <= '9'))
		{
			throw new IllegalArgumentException(Language.translate("Erroneous second") + " (" + date2 + ")");
		}
		if (useWildcards)
		{
			result = result + date2;
		}
		else
		{
			resultCal.set(Calendar.SECOND, Integer.parseInt(date2));
		}
		// Every field is present here, so no wildcard is appended and truncation has no effect.
		// The calendar is formatted with truncation 0.
		resultVector.addElement(null);
		if (result != null)
		{
			resultVector.addElement(result);
		}
		else
		{
			resultVector.addElement(getStringFromCalendar(resultCal, 0));
		}
		return resultVector;
	}

	/**
	 * Ends a partial date-time completion: appends a wildcard, or the calendar
	 * string with the last given field incremented on high truncation.
	 */
	private static Vector<String> endDateTimeCompletion(Vector<String> resultVector, String result,
	                                                    Calendar resultCal, boolean useWildcards,
	                                                    int truncation, int field)
	{
		// Keeps the two-element shape: null first, then exactly one string.
		resultVector.addElement(null);
		if (useWildcards)
		{
			resultVector.addElement(result + "*");
			return resultVector;
		}
		// With lenient calendar normalization the increment carries over. For example, MONTH 11
		// plus 1 becomes January of the next year, and the result is the first instant after the
		// given period.
		if (truncation == 1)
		{
			resultCal.set(field, resultCal.get(field) + 1);
		}
		// resultCal is non-null here, because wildcard mode returned above.
		resultVector.addElement(getStringFromCalendar(resultCal, 0));
		return resultVector;
	}

	/**
	 * Extracts the first date from a list of dates separated
	 * by '-' or '\'.
	 *
	 * i.e. "20090804\20080101" returns 20090804
	 */

	private static String selectFirstDate(String date)
	{
		// Null and empty input both give null, which lets callers treat them alike.
		if (date == null)
		{
			return null;
		}
		if (date.isEmpty())
		{
			return null;
		}

		int separator = -1;
		// The first '-' is looked for first, and a '\' only when no '-' exists. A separator at
		// index 0 is ignored because the test is greater than zero, so such input is returned
		// unchanged. Any text holding a '-' is cut there, so "yyyy-mm-dd" would keep only the year
		// digits.
		separator = date.indexOf("-");
		if (separator < 0)
		{
			separator = date.indexOf("\\");
		}
		if (separator > 0)
		{
			date = date.substring(0,separator);
		}

		return date;
	}

	/** Converts a String into a Calendar as defined by the DICOM standard.
	 *
	 *
	 * @param date The input date String exactly on the format: yyyymmdd
	 *
	 * @param truncation 0 = low truncation (default)
	 *		  1 = high truncation
	 * @return Calendar containing a date.
         *
         * @deprecated 
	 */

	public static Calendar getCalendarFromDicomString(String date, int truncation) throws NumberFormatException
	{
		// Missing month or day become January and day 1 for truncation 0, or December and the last
		// day of the month for truncation 1.
		int i = 0;
		// Only the first entry of a list is parsed. Null or empty input returns null.
		date = selectFirstDate(date);
		if (date == null)
		{
			return null;
		}

		Calendar cal = null;
		try
		{
			// The calendar starts at the current instant, and only date fields are set. Hour,
			// minute, second and millisecond keep their current values.
			cal = Calendar.getInstance();
			// Fewer than four characters makes substring throw IndexOutOfBoundsException, which
			// returns null below. Non-digits throw NumberFormatException, which is not caught and
			// reaches the caller.
			i = Integer.valueOf(date.substring(0,4));
			if (i < 1000 || i > 9999)
			{
				throw new NumberFormatException("getCalendarFromDicomString: [" + i + "] is not a valid year");
			}
			cal.set(Calendar.YEAR,i);
			// A length above 5 means at least six characters, so a month is present. For input
			// "yyyy0804" the text "08" is stored as MONTH 7.
			if (date.length() > 5)
			{
				i = Integer.valueOf(date.substring(4,6)).intValue() - 1;
				if (i < 0 || i > 11)
				{
					throw new NumberFormatException("getCalendarFromDicomString: [" + (i + 1) + "] is not a valid month");
				}
				cal.set(Calendar.MONTH,i);
			}
			else
			{
				cal.set(Calendar.MONTH,truncation * 11);
			}
			if (date.length() > 7)
			{
				// The day takes everything from index 6 onward. In "yyyy0804" that is "04", so the
				// day is 4.
				i = Integer.valueOf(date.substring(6));
				if (i < 1 || i > 31)
				{
					throw new NumberFormatException("getCalendarFromDicomString: [" + i + "] is not a valid day");
				}
				cal.set(Calendar.DAY_OF_MONTH,i);
			}
			else
			{
				// The day is set to 1 first so that getActualMaximum measures the month just
				// chosen. If the current day were 31 and the month February, the leniently
				// normalized date would fall in March and report 31 instead of 28 or 29.
				cal.set(Calendar.DAY_OF_MONTH,1);
				cal.set(Calendar.DAY_OF_MONTH,truncation == 1 ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
			}
			return cal;
		}
		catch (IndexOutOfBoundsException e)
		{
			// Input of one to three characters ends here.
			return null;
		}
        }
	

	/* 
	 * Combines getCalendarFromDicomString and getCalendarFromDicomHour
	 * to read a DICOM date-time string into one Calendar.
	 */

	 public static Calendar getCalendarFromDicomDateTime(String date) throws NumberFormatException
	 {
		// The text goes through selectFirstDate, so for list input only the first entry is checked
		// and parsed.
		date = selectFirstDate(date);
		if (date == null)
		{
			return null;
		}
                // Accepted lengths are 8, 12, 14, 17, 18 and 21 characters. Any other length
                // throws IllegalArgumentException carrying the text.
                if (date.length() != "yyyymmdd".length() && date.length() != "yyyymmddhhmm".length() &&
                    date.length() != "yyyymmddhhmmss".length() && date.length() != "yyyymmddhhmmss.0+0000".length() &&
                    date.length() != "yyyymmddhhmmss.000".length() && date.length() != "yyyymmddhhmmss.00".length())
                {
                        throw new IllegalArgumentException(date);
                }
		int dateLength = "yyyymmdd".length();
		// The date part is parsed with low truncation, and the calendar keeps the current time of
		// day until the time is copied in.
		Calendar calendar = util_2.getCalendarFromDicomString(date.substring(0,dateLength),0);
		// For an eight-character input the time text is empty, getCalendarFromDicomHour returns
		// null, and the current time of day stays in the result.
		Calendar time = util_2.getCalendarFromDicomHour(date.substring(dateLength),0);
		if (time != null)
		{
			// Only hour, minute and second are copied. Milliseconds keep the value from the moment
			// the calendar was created.
			calendar.set(Calendar.HOUR_OF_DAY,time.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE,time.get(Calendar.MINUTE));
			calendar.set(Calendar.SECOND,time.get(Calendar.SECOND));
		}
		return calendar;
	 }

	/** Converts a String into a Calendar as defined by the DICOM standard.
	 *
	 *
	 * @param hour The input time String on the format: hhmm, hhmmss or hhmmss.fff
	 *
	 * @param truncation 0 = low truncation (default)
	 *		  1 = high truncation
	 * @return Calendar containing a time.
         *
         * @deprecated 
	 */

	public static Calendar getCalendarFromDicomHour(String hour, int truncation) throws NumberFormatException
	{
		int i = 0;
		// The time also passes through selectFirstDate, so only the first entry of a '-' or '\'
		// separated list is read.
		hour = selectFirstDate(hour);
		if (hour == null)
		{
			return null;
		}
		if (hour.compareTo("") == 0)
		{
			return null;
		}

		Calendar cal = null;
		try
		{
			// The calendar starts at the current instant, so the date fields keep today's date.
			cal = Calendar.getInstance();
			// Hours 0 to 24 pass this check. Non-digits throw NumberFormatException, which reaches
			// the caller.
			i = Integer.valueOf(hour.substring(0,2));
			if (i < 0 || i > 24)
			{
				throw new NumberFormatException("getCalendarFromDicomString: [" + i + "] is not a valid hour");
			}
			cal.set(Calendar.HOUR_OF_DAY,i);
			// A length above 3 means the minutes at index 2 to 3 are present.
			if (hour.length() > 3)
			{
				i = Integer.valueOf(hour.substring(2,4));
				if (i < 0 || i > 60)
				{
					throw new NumberFormatException("getCalendarFromDicomString: [" + i
							+ "] is not a valid minute");
				}
				cal.set(Calendar.MINUTE,i);
			}
			else
			{
				// Missing minutes become 0 or 59, and missing seconds 0 or 59, depending on
				// truncation.
				cal.set(Calendar.MINUTE,truncation * 59);
			}
			// A length above 5 means the seconds at index 4 to 5 are present.
			if (hour.length() > 5)
			{
				i = Integer.valueOf(hour.substring(4,6));
				if (i < 0 || i > 60)
				{
					throw new NumberFormatException("getCalendarFromDicomString: [" + i + "] is not a valid second");
				}
				cal.set(Calendar.SECOND,i);
			}
			else
			{
				cal.set(Calendar.SECOND,truncation * 59);
			}
			// Beyond seven characters the fraction is read from index 7, one place after the
			// seconds. The character at index 6 is not examined.
			if (hour.length() > 7)
			{
				// fraction of second after the '.'
				String millis = hour.substring(7);
				// The literal tail "0+0000" of the 21-character date-time layout means zero
				// milliseconds.
				if ("0+0000".equals(millis))
				{
					cal.set(Calendar.MILLISECOND,0);
				}
				else
				{
					// The fraction is cut or padded to three digits: ".5" becomes "500" and 500
					// ms, and ".123456" becomes "123".
					if (millis.length() > 3)
					{
						millis = millis.substring(0,3);
					}
					while (millis.length() < 3)
					{
						millis = millis + "0";
					}
					i = Integer.valueOf(millis);
					cal.set(Calendar.MILLISECOND,i);
				}
			}
			return cal;
		}
		catch (IndexOutOfBoundsException e)
		{
			// A one-character time such as "1" ends here with null.
			return null;
		}
	}

        /** Converts a number of milliseconds since the epoch into a Calendar.
        *
        * @deprecated 
	*/
	public static Calendar getCalendarFromMilliSeconds(long milli)
	{      
		// The calendar uses the default time zone and locale, so the same milliseconds can show
		// different field values on different systems.
		Calendar cal = null;
		Date date = new Date(milli);
		cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
  
        /** Converts a Calendar into a String using a vector describing the type of Calendar.
         * 
         * @deprecated 
         * @see lorratec.util.CalendarUtilities#getStringFromCalendar(java.util.Calendar, int[], int) 
         */
	 public static String getStringFromCalendar (Calendar date, int[] propertyDescription, int position)
            throws PropertiesException
	 {
                String result = null;
                try
                {
                  // The shared implementation is tried first. Only when it returns null is the
                  // local fallback below used.
                  result = CalendarUtilities.getStringFromCalendar(date, propertyDescription, position);
                }
                catch (PropertiesException propertiesExceptionCommon)
                {
                  throw propertiesExceptionCommon;
                }

                if (result == null)
                {
                  // Code 308 is formatted as a day name with hours and minutes, with low
                  // truncation. Any other code throws PropertiesException carrying the whole
                  // description.
                  switch(propertyDescription[position])
                  {
                        case 308:
                                return getStringDDDHHMMFromCalendar(date,0);
                        default:
                                throw new PropertiesException("util.getStringFromCalendar",propertyDescription);
                  }
                }
                return result;
	}
  
         /** Converts a String into a Calendar using a vector describing the type of Calendar to create.
         * 
         * @deprecated 
         * @see lorratec.util.CalendarUtilities#getCalendarFromString(java.lang.String, int[], int) 
         */
        public static Calendar getCalendarFromString(String date, int[] propertyDescription, int position) throws PropertiesException
        {
          try
          {
            return CalendarUtilities.getCalendarFromString(date, propertyDescription, position);
          }
          catch (PropertiesException propertiesExceptionCommon)
          {
            throw propertiesExceptionCommon;
          }
        }
        
        
	 /**
	  * @deprecated 
          * @see lorratec.util.CalendarUtilities#getStringFromCalendar(java.util.Calendar, int) 
	  */
	 public static String getStringFromCalendar (Calendar date, int truncation)
	 {
           // Both extra flags of CalendarUtilities are passed as false.
           return CalendarUtilities.getStringFromCalendar(date, truncation, false, false);
	 }
  
         /**
         * @deprecated 
         * @see lorratec.util.CalendarUtilities#getStringFromCalendar(java.util.Calendar, int) 
         */
         public static String getStringFromCalendar (Calendar date, int truncation, boolean displayCentiSec)
	 {
           return CalendarUtilities.getStringFromCalendar(date, truncation, displayCentiSec, false);
         }
  
        /**
         * Converts a Calendar to a String in the format hh:mm:ss
         *
         * @deprecated 
         */
        public static String getStringFromTimeCalendar (Calendar date)
        {
          // Null in gives null out.
          if (date == null)
          {
            return null;
          }

          // The text is always hh:mm:ss in 24-hour form. Each part is read with get, so fields
          // that were never set come from the calendar's computed time.
          StringBuffer result2 = new StringBuffer();

          result2.append(StringUtilities.zeroPrepend(date.get(Calendar.HOUR_OF_DAY),2));
          result2.append(":");
          result2.append(StringUtilities.zeroPrepend(date.get(Calendar.MINUTE),2));
          result2.append(":");
          result2.append(StringUtilities.zeroPrepend(date.get(Calendar.SECOND),2));
          return result2.toString();
        }

         /** Dicom time hhmmss.ffffff
         * translated from StringHHMMSSmmfromTimeCalendar
         * 
         * @deprecated 
         */
	 public static String getDicomStringFromTimeCalendar (Calendar date, int truncation)
	 {
	   // With millis false the source text has three colon-separated parts, so the colons are
	   // dropped: "09:05:07" becomes "090507". Null from the helper returns null.
	   String time = getStringHHMMSSmmmFromTimeCalendar(date, truncation, false);
	   if (time == null)
	   {
		   return null;
	   }
	   StringBuffer sb = new StringBuffer();
	   StringTokenizer st = new StringTokenizer(time,":",false);
	   for (int token = 0; st.hasMoreTokens(); token++)
	   {
		   if (token == 3)
		   {
			   sb.append(".");
		   }
		   sb.append(st.nextToken());
	   }
	   return sb.toString();
	 }


        /**
         * Converts a Calendar to a String in the format HH:MM:SS:mmm
         *
         * @param zeroOrHigh 0 means low truncation ( h,m,s set to 0 )
         *                   any other = high truncation ( h,m,s set to 23,59,59 )
         * @deprecated 
         */
        public static String getStringHHMMSSmmmFromTimeCalendar (Calendar date,
                                                                 int zeroOrHigh)
        {
          // Includes the millisecond part.
          return getStringHHMMSSmmmFromTimeCalendar(date, zeroOrHigh, true);
	}

        /**
         *
         * @deprecated 
         */
	public static String getStringHHMMSSmmmFromTimeCalendar (Calendar date, int zeroOrHigh,
                                                                 boolean millis)
	{
		if (date == null)
		{
			return null;
		}

		// inDate becomes true once any field is found set. Before that, missing fields are taken
		// from the current time. After it, missing fields take 00 or 000 for zeroOrHigh 0 and the
		// high values 59 or 999 otherwise.
		String res = "";
		Calendar now = Calendar.getInstance();
		boolean inDate = false;

		if (date.isSet(Calendar.HOUR_OF_DAY))
		{
			res = zeroPrepend(date.get(Calendar.HOUR_OF_DAY),2);
			inDate = true;
		}
		else if (!inDate)
		{
			// When the hour is unset, the current hour is used, and the text starts with a space.
			res = res + " " + zeroPrepend(now.get(Calendar.HOUR_OF_DAY),2);
		}
		else if (zeroOrHigh == 0)
		{
			res = res + " 00";
		}
		else
		{
			res = res + " 23";
		}
		if (date.isSet(Calendar.MINUTE))
		{
			res = res + ":" + zeroPrepend(date.get(Calendar.MINUTE),2);
			inDate = true;
		}
		else if (!inDate)
		{
			res = res + ":" + zeroPrepend(now.get(Calendar.MINUTE),2);
		}
		else if (zeroOrHigh == 0)
		{
			res = res + ":00";
		}
		else
		{
			res = res + ":59";
		}
		// Example: hour 14 and minute 30 are set but the second is not. zeroOrHigh 0 gives
		// "14:30:00", and any other value gives "14:30:59".
		if (date.isSet(Calendar.SECOND))
		{
			res = res + ":" + zeroPrepend(date.get(Calendar.SECOND),2);
			inDate = true;
		}
		else if (!inDate)
		{
			res = res + ":" + zeroPrepend(now.get(Calendar.SECOND),2);
		}
		else if (zeroOrHigh == 0)
		{
			res = res + ":00";
		}
		else
		{
			res = res + ":59";
		}
		// The millisecond part is added only when millis is true, padded to three digits.
		if (millis)
		{
			if (date.isSet(Calendar.MILLISECOND))
			{
				res = res + ":" + zeroPrepend(date.get(Calendar.MILLISECOND),3);
				inDate = true;
			}
			else if (!inDate)
			{
				res = res + ":" + zeroPrepend(now.get(Calendar.MILLISECOND),3);
			}
			else if (zeroOrHigh == 0)
			{
				res = res + ":000";
			}
			else
			{
				res = res + ":999";
			}
		}

		now = null;

		return res;
        }

        /**
         * Converts a Calendar to a String in the format DDD hh:mm
         *
         * @param truncation 0 means low truncation ( h,m set to 0 )
         *                   any other = high truncation ( h,m set to 23,59 )
         * @deprecated 
         */
	public static String getStringDDDHHMMFromCalendar (Calendar date, int truncation)
	{
		if (date == null)
		{
			return null;
		}

		String res = null;
		Calendar now = Calendar.getInstance();
		boolean inDate = false;

		// Without a day of week the method returns null and formats no time.
		if (!date.isSet(Calendar.DAY_OF_WEEK))
		{
			return null;
		}
		// Calendar numbers days from SUNDAY = 1 to SATURDAY = 7. The short names are passed
		// through Language.translate.
		switch (date.get(Calendar.DAY_OF_WEEK))
		{
			case 1:
				res = Language.translate("Sun");
				break;
			case 2:
				res = Language.translate("Mon");
				break;
			case 3:
				res = Language.translate("Tue");
				break;
			case 4:
				res = Language.translate("Wed");
				break;
			case 5:
				res = Language.translate("Thu");
				break;
			case 6:
				res = Language.translate("Fri");
				break;
			case 7:
				res = Language.translate("Sat");
				break;
			default:
				break;
		}
		// inDate is forced true, so a missing hour or minute never comes from the current time. It
		// takes 00 or 23 and 00 or 59 according to truncation.
		inDate = true;
		if (date.isSet(Calendar.HOUR_OF_DAY))
		{
			res = res + " " + zeroPrepend(date.get(Calendar.HOUR_OF_DAY),2);
			inDate = true;
		}
		else if (!inDate)
		{
			res = res + " " + zeroPrepend(now.get(Calendar.HOUR_OF_DAY),2);
		}
		else if (truncation == 0)
		{
			res = res + " 00";
		}
		else
		{
			res = res + " 23";
		}
		// Example: a Monday with hour 8 set and minute unset, with truncation 1, gives the
		// translated "Mon 08:59".
		if (date.isSet(Calendar.MINUTE))
		{
			res = res + ":" + zeroPrepend(date.get(Calendar.MINUTE),2);
			inDate = true;
		}
		else if (!inDate)
		{
			res = res + ":" + zeroPrepend(now.get(Calendar.MINUTE),2);
		}
		else if (truncation == 0)
		{
			res = res + ":00";
		}
		else
		{
			res = res + ":59";
		}

		now = null;

		return res;
        }

        /**
         * Converts a Calendar to a String in the format hh:mm
         *
         * @param zeroOrHigh 0 means low truncation ( h,m,s set to 0 )
         *                   any other = high truncation ( h,m,s set to 23,59,59 )
         * @deprecated 
         */
	public static String getStringHHMMFromCalendar (Calendar date, int zeroOrHigh)
	{
		if (date == null)
		{
			return null;
		}

		String res = null;
		boolean inDate = false;
		Calendar now = Calendar.getInstance();

		// The rules match getStringHHMMSSmmmFromTimeCalendar without seconds. With neither field
		// set, the current hh:mm is returned. With the hour unset but the minute set, the current
		// hour is joined with the given minute.
		if (date.isSet(Calendar.HOUR_OF_DAY))
		{
			res = zeroPrepend(date.get(Calendar.HOUR_OF_DAY),2);
			inDate = true;
		}
		else if (!inDate)
		{
			res = zeroPrepend(now.get(Calendar.HOUR_OF_DAY),2);
		}
		else if (zeroOrHigh == 0)
		{
			res = "00";
		}
		else
		{
			res = "23";
		}
		if (date.isSet(Calendar.MINUTE))
		{
			res = res + ":" + zeroPrepend(date.get(Calendar.MINUTE),2);
			inDate = true;
		}
		else if (!inDate)
		{
			res = res + ":" + zeroPrepend(now.get(Calendar.MINUTE),2);
		}
		else if (zeroOrHigh == 0)
		{
			res = res + ":00";
		}
		else
		{
			res = res + ":59";
		}

		now = null;

		return res;
        }


        /**
         * Converts a Calendar to a String in the format yyyy-mm-dd
         *
         * @param zeroOrHigh 0 means low truncation ( missing date are set to 01 )
         *                   any other = high truncation ( missing date are set to 31 )
         * @deprecated 
         * @see lorratec.util.CalendarUtilities#getStringFromDateCalendar(java.util.Calendar, int)  
         */
        public static String getStringFromDateCalendar (Calendar date, int zeroOrHigh)
        {
          return CalendarUtilities.getStringFromDateCalendar(date, zeroOrHigh);
        }

        /**
         * Same as getStringFromDateCalendar but in the format yyyymmdd
         *
         * @param zeroOrHigh 0 means low truncation ( missing date are set to 01 )
         *                   any other = high truncation ( missing date are set to 31 )
         * @deprecated 
         */
        public static String getShortStringFromDateCalendar (Calendar date, int zeroOrHigh)
	{
		if (date == null)
			return null;

		// now is fetched lazily, only when a field falls back to the current date.
		String res = "";
		Calendar now = null;
		boolean inDate = false;

		// An unset year is taken from the current date, and inDate stays false. A missing month or
		// day after it then also comes from today.
		if (date.isSet(Calendar.YEAR))
		{
			res = StringUtilities.zeroPrepend(date.get(Calendar.YEAR),4);
			inDate = true;
		}
		else
		{
			if (now == null)
				now = Calendar.getInstance();
			res = StringUtilities.zeroPrepend(now.get(Calendar.YEAR),4);
		}
		// MONTH is zero-based, so 1 is added before padding: MONTH 4 is written as "05".
		if (date.isSet(Calendar.MONTH))
		{
			res = res 
				+ StringUtilities.zeroPrepend(date.get(Calendar.MONTH)+1,2);
			inDate = true;
		}
		else if (!inDate)
		{
			if (now == null)
				now = Calendar.getInstance();
			res = res + StringUtilities.zeroPrepend(now.get(Calendar.MONTH)+1,2);
		}
		else if (zeroOrHigh == 0)
			res += "01";
		else
			res += "12";
		// Example: year set, month and day unset, zeroOrHigh 1. The result is the year followed by
		// "1231".
		if (date.isSet(Calendar.DAY_OF_MONTH))
		{
			res = res + 
				StringUtilities.zeroPrepend(date.get(Calendar.DAY_OF_MONTH),2);
			inDate = true;
		}
		else if (!inDate)
		{
			if (now == null)
				now = Calendar.getInstance();
			res = res + StringUtilities.zeroPrepend(now.get(Calendar.DAY_OF_MONTH),2);
		}
		else if (zeroOrHigh == 0)
			res = res + "01";
		else
			res += "31";

		now = null;

		return res;
	}

        /**
         * Same as getStringFromDateCalendar but in the DICOM yyyymmdd format.
         *
         * @param zeroOrHigh 0 means low truncation ( missing date are set to 01 )
         *                   any other = high truncation ( missing date are set to 31 )
         * @deprecated 
         */
        public static String getDicomStringFromDateCalendar (Calendar date,
                                                                    int zeroOrHigh)
        {
          if (date == null)
          {
            return null;
          }

          // Follows the same rules as getShortStringFromDateCalendar, but fetches the current time
          // once up front.
          String res = "";
          Calendar now = Calendar.getInstance();
          boolean inDate = false;

          if (date.isSet(Calendar.YEAR))
          {
            res = StringUtilities.zeroPrepend(date.get(Calendar.YEAR),4);
            inDate = true;
          }
          else
          {
            res = StringUtilities.zeroPrepend(now.get(Calendar.YEAR),4);
          }
          // MONTH is zero-based, so 1 is added before padding.
          if (date.isSet(Calendar.MONTH))
          {
            res = res 
                                    + StringUtilities.zeroPrepend(date.get(Calendar.MONTH)+1,2);
            inDate = true;
          }
          else if (!inDate)
          {
            res = res + StringUtilities.zeroPrepend(now.get(Calendar.MONTH)+1,2);
          }
          else if (zeroOrHigh == 0)
          {
            res += "01";
          }
          else
          {
            res += "12";
          }
          // A missing day after a set year or month becomes "01" for zeroOrHigh 0 and "31"
          // otherwise.
          if (date.isSet(Calendar.DAY_OF_MONTH))
          {
            res = res + 
                                    StringUtilities.zeroPrepend(date.get(Calendar.DAY_OF_MONTH),2);
            inDate = true;
          }
          else if (!inDate)
          {
            res = res + StringUtilities.zeroPrepend(now.get(Calendar.DAY_OF_MONTH),2);
          }
          else if (zeroOrHigh == 0)
          {
            res = res + "01";
          }
          else
          {
            res += "31";
          }

          now = null;

          return res;
        }

	/**
	 *
	 * Returns a random number between min and max, zero-prepended to digits.
	 *
	 */
	public static String generateRandomNumber(int min, int max, int digits)
	{
		// nextFloat is in [0, 1), so the product truncates to 0 through max - min, and r falls in
		// min to max inclusive. Example: min 1, max 6 and a draw of 0.99 give 5.94, truncated to
		// 5, so r is 6.
		int r = min + (int)(rand.nextFloat() * (max - min + 1 ));
		return zeroPrepend(r,digits);
	}

	/**
	 *
	 * Prepends zeros to a string to get to a number of digits
         * @deprecated 
         * @see lorratec.util.StringUtilities#zeroPrepend(int, int)
	 */
	public static String zeroPrepend(int i, int digits)
	{
		// Kept only as a forwarder.
		return StringUtilities.zeroPrepend(i, digits);
	}

	/**
	 * Standard method to convert a Byte array to a string starting by 0x....
	 */
	public static String byteArrayToHexaString(byte[] toConvert)
	{
		// Each byte is masked with 0xFF, so negative bytes print as their 0 to 255 value. Values
		// below 16 get a leading 0, which keeps two lowercase digits per byte: -1 gives "ff" and
		// 10 gives "0a". An empty array gives "0x".
		String res = "0x";

		if (toConvert == null)
			return null;
		for (byte aToConvert : toConvert)
			if ((aToConvert&0xFF)< 16)
				 res += "0" + Integer.toString(aToConvert&0xFF,16);
			else
				res += Integer.toString(aToConvert&0xFF,16);
		return res;
	}

	/**
	 * Reads a date on the format yyyy/mm/dd hhh mmm sss into a Calendar.
	 */
	public static Calendar getCalendarFromDMString(String date)
	{
		if (date == null)
			return null;

		Calendar cal = null;

		try
		{
			// The calendar starts at the current instant. Fields are overwritten one at a time,
			// and each one after the year is set only if its terminator is found; otherwise the
			// calendar is returned with the remaining fields from now.
			cal = Calendar.getInstance();
			int slashIndex = date.indexOf("/");
			// Without any '/' the method returns null, not a calendar.
			if (slashIndex == -1)
			return null;
			cal.set(Calendar.YEAR,Integer.valueOf(date.substring(0,slashIndex)));
			int secondSlashIndex = date.indexOf("/",slashIndex+1);
			if (secondSlashIndex == -1)
				return cal;
			cal.set(Calendar.MONTH,Integer.valueOf(date.substring(slashIndex+1,secondSlashIndex))-1);
			int spaceIndex = date.indexOf(" ",secondSlashIndex+1);
			if (spaceIndex == -1)
				return cal;
			cal.set(Calendar.DAY_OF_MONTH,Integer.valueOf(date.substring(secondSlashIndex+1,spaceIndex)));
			// The terminators are '/' after year and month, a space after the day, "h " after the
			// hour, "m " after the minute and "s" after the second. For example, "yyyy/05/17 08h
			// 30m 15s" sets MONTH 4, day 17 and 08:30:15. Non-numeric pieces throw
			// NumberFormatException, which is not caught here.
			int hourIndex = date.indexOf("h ",spaceIndex+1);
			if (hourIndex == -1)
				return cal;
			cal.set(Calendar.HOUR_OF_DAY,Integer.valueOf(date.substring(spaceIndex+1,hourIndex)));
			int minuteIndex = date.indexOf("m ",hourIndex+2);
			if (minuteIndex == -1)
				return cal;
			cal.set(Calendar.MINUTE,Integer.valueOf(date.substring(hourIndex+2,minuteIndex)));
			int secondIndex = date.indexOf("s",minuteIndex+2);
			if (secondIndex == -1)
				return cal;
			cal.set(Calendar.SECOND,Integer.valueOf(date.substring(minuteIndex+2,secondIndex)));
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}

		return cal;
	}

	static public Vector<String> readStringVectorFromOIS(ObjectInputStream ois)
	{
	    int number = 0;

		Vector<String> tempVector = new Vector<String>();
		try
		{
			// Expects the layout written by writeStringVectorToOOS: an Integer count followed by
			// that many objects, each cast to String. Any failure is logged, including IO errors,
			// a wrong type or a null count, and null is returned instead of a partial vector.
			number = (Integer) ois.readObject();
			for (int i=0;i<number;i++)
				tempVector.addElement((String)ois.readObject());
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("util.readStringVectorFromOIS: " + e.toString());
			return null;
		}
		return tempVector;
	}

	static public void writeStringVectorToOOS(ObjectOutputStream oos, Vector toWrite)
	{

		// A null vector is written as count 0, so it reads back as an empty vector. Elements are
		// written as whatever objects they are. Errors are logged, not thrown, so the caller
		// cannot tell that the stream may hold a partial record.
		try
		{
			if (toWrite == null)
				oos.writeObject(Integer.valueOf(0));
			else
			{
				oos.writeObject(Integer.valueOf(toWrite.size()));
				for (int i=0;i<toWrite.size();i++)
					oos.writeObject(toWrite.elementAt(i));
			}
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("util.writeStringVectorToOOS: " + e.toString());
		}
	}

        public static byte[] cloneByteArray(byte[] inputBA)
	{
		if (inputBA == null)
			return null;

		// The copy is a new array, so changes to it do not affect the input.
		byte[] outputBA = new byte[inputBA.length];
		System.arraycopy(inputBA,0,outputBA,0,inputBA.length);

		return outputBA;
	}

        /**
         *
         * Returns the longest string, starting at the beginning of the 2 strings,
         * on which both are equal.
         *
         */
        public static String getMinimumCommonString(String s1, String s2)
        {
                int ite, max;

                // Null in either argument gives null.
                if ((s1 == null) || (s2 == null))
                {
                        return null;
                }
                max = s1.length();
                if (s2.length() < max)
                {
                        max = s2.length();
                }
                // Characters are compared case-sensitively up to the shorter length, and the
                // prefix before the first difference is returned. "abcd" and "abxy" give "ab". If
                // no difference is found, the shorter string is returned ("ab" and "abc" give
                // "ab"); for equal lengths that is s2.
                for (ite=0;ite<max;ite++)
                {
                        if (s1.substring(ite,ite+1).
                            compareTo(s2.substring(ite,ite+1)) != 0)
                        {
                                return s1.substring(0,ite);
                        }
                }
                return (s1.length() < s2.length() ? s1 : s2);
        }

        /**
         * Function wildcardEqualMultiple.
         *
         * operatorAnd = true for AND operator
         * operatorAnd = false for OR operator
         */
        public static boolean wildcardEqualMultiple(String value,
                                                        String pattern,
                                                        String separator,
                                                        boolean operatorAnd)
        {
                // The pattern is split on any character of separator, and each token is passed to
                // wildcardEqual as the target, with value as the mask. AND starts from true and OR
                // from false, so a null or empty pattern returns operatorAnd itself. Example:
                // value "smith", pattern "sm*|jo*", separator "|" and OR gives true.
                StringTokenizer st;
                // initial values
                boolean result = operatorAnd, intermRes;

                if (pattern == null)
                {
                  pattern = "";
                }
                st = new StringTokenizer(pattern,separator);
                while (st.hasMoreTokens())
                {
                        intermRes = util_2.wildcardEqual(value,st.nextToken());
                        if (operatorAnd)
                                result &= intermRes;
                        else
                                result |= intermRes;
                }
                return result;
        }

	/**
	 * Returns true if mask and target match.
	 * 
         * @deprecated 
	 */

	public static boolean wildcardEqual(String mask, String target)
	{
		// Uses the non-strict mode, in which a target that matches only the start of the mask
		// still matches.
		return wildcardEqual(mask, target, false);
	}

        /**
		 * @deprecated 
         */
	public static boolean wildcardEqual(String mask, String target, 
	                                                            boolean strictEqual)
	{
	  // The wildcards are read from target only. A '?' skips one mask character, and a '*' stands
	  // for any run; characters in mask are literal.
	  int maskPos = 0, targetPos = 0;
		  boolean matched = true;

		  if (mask==null)
		  {
		    mask = "";
		  }
		  if (target==null)
		  {
		    target = "";
		  }
		  
		  // '^' is turned into a space in both strings before matching.
		  mask = mask.replace('^', ' ');
		  target = target.replace('^', ' ');
		
		  // match headers
		  if (mask.isEmpty() && target.isEmpty())
		  {
		    // Empty strings are settled first. If exactly one side is empty, it matches only when
		    // the other starts with '*'. The end checks below can still reject it, as for an empty
		    // mask with target "*abc".
		    matched = true;
		  }
		  else if (mask.isEmpty())
		  {
		    if (target.charAt(0)=='*')
		    {
		      matched = true;
		    }
		    else
		    {
		      matched = false;
		    }
		  }
		  else if (target.isEmpty())
		  {
		    if (mask.charAt(0)=='*')
		    {
		      matched = true;
		    }
		    else
		    {
		      matched = false;
		    }
		  }

		  while (matched && maskPos<mask.length() && targetPos<target.length())
		  {
		    // A '?' consumes exactly one mask character of any kind.
		    if (target.charAt(targetPos)=='?')
		    {
		      maskPos++;
		      targetPos++;
		    }
		    else if (target.charAt(targetPos)=='*')
		    {
		      // A '*' at the end of target accepts the rest of mask. Otherwise each mask suffix is
		      // tried recursively against the target text after the star, and the first suffix
		      // that matches ends the whole match as a success. Example: mask "abcxyz" and target
		      // "a*yz" try "bcxyz", "cxyz" and "xyz", then match on "yz".
		      targetPos++;
		      if (targetPos<target.length())
		      {					
		        while (maskPos<mask.length()
		               && !util_2.wildcardEqual(mask.substring(maskPos,mask.length()),
		                                target.substring(targetPos,target.length())))
		        {
		          maskPos++;
		        }
		        if (maskPos>=mask.length())
		        {
		          matched = false;
		        }
		        else
		        {
		          maskPos = mask.length();
		          targetPos = target.length();
		        }
		      }
		      else
		      {
		        maskPos = mask.length();
		      }
		    }
		    else
		    {
		      // Both strings are lowercased for the comparison, so "ABC" matches "abc".
		      if (mask.toLowerCase().charAt(maskPos)==
		          target.toLowerCase().charAt(targetPos))
		      {
		        maskPos++;
		        targetPos++;
		      }
		      else
		      {
		        matched = false;
		      }
		    }
		  }
		  // Once mask is used up, only '*' characters may remain in target. When target is used up
		  // first, the leftover mask is not checked, so mask "abcdef" matches target "abc" in
		  // non-strict mode.
		  if (maskPos>=mask.length()) // mask ends
		  {
		    while (targetPos<target.length() && target.charAt(targetPos)=='*')
		    {
		       targetPos++;
		    }
		    if (targetPos<target.length())
		    {
		      matched = false;
		    }
		  }

		  // Strict mode, for targets that do not end in '*', also requires the literal text after
		  // the last wildcard to equal the end of mask. This comparison is case-sensitive. For
		  // target "a*b?c" the last '*' is at 1 and the '?' inside "b?c" adds 2, giving index 3,
		  // so "c" must end the mask. For mask "abcdef" and target "abc" the tail "def" differs
		  // from "abc", so strict mode returns false.
		  if (strictEqual && !mask.isEmpty() && !target.isEmpty()
		      && target.charAt(target.length()-1)!='*')
		  {

		      int indexOfLastToken = target.lastIndexOf('*');
		      if (indexOfLastToken == -1)
		      {
		          indexOfLastToken = target.lastIndexOf('?');
		      }
		      else
		      {
		          String lastToken = target.substring(indexOfLastToken+1);
		          int subIndexOfLastToken = lastToken.lastIndexOf('?');
		          if (subIndexOfLastToken != -1)
		              indexOfLastToken += subIndexOfLastToken+1;
		      }

		      String lastToken;
		      if (indexOfLastToken != -1)
		          lastToken = target.substring(indexOfLastToken+1);
		      else
		          lastToken = target;

		      String endOfMask = mask.substring (Math.max(0,
		                            mask.length()-lastToken.length()));
		      if (!endOfMask.equals(lastToken))
		      {
		          matched = false;
		      }
		  }

		  return matched;
 
	}

	/**
	 * Transform a string by replacing every element of charactersToReplace
         * by _ (for use with wildcardEqual)
         *
         * @deprecated 
         */
	public static String wildcardString(String inputString,
	                                             String charactersToReplace)
	{
		if (inputString == null || charactersToReplace == null)
			return null;
		else
		{
		  // Each character of charactersToReplace is replaced with "_" in turn through
		  // StringUtilities.replace. Null in either argument gives null.
		  String result = inputString;
		  for (int i = 0; i<charactersToReplace.length(); i++)
		  {
			result = StringUtilities.replace(result, 
			                      charactersToReplace.substring(i,i+1),"_");
		  }
		  return result;
		}
	}

	/**
	 * Transform a name by converting to wildcard form and adding =/LIKE.
         * 
         * @deprecated 
	 */
	
	public static String quoteAndWildcardName(String name)
	{
		if (name == null)
		{
			return null;
		}

		// Spaces, '^' and ',' become '_'. Any '_' in the result, including one already in the
		// name, switches to LIKE, because '_' is SQL's single-character wildcard. "ab cd" gives
		// "LIKE 'ab_cd'", and "abcd" gives "= 'abcd'".
		String wildcardedName = util_2.wildcardString(name, " ^,");

		if (wildcardedName == null)
		{
			return null;
		}
		if (wildcardedName.contains("_"))
		{
			return "LIKE " + util_2.Quote(wildcardedName);
		}
		else
		{
			return "= " + util_2.Quote(wildcardedName);
		}
	}

	public static boolean sameCalendars(Calendar d1, Calendar d2)
	{
		if (d1 == null && d2 == null)
		{
			return true;
		}
		if (d1 == null || d2 == null)
		{
			return false;
		}

		// Year, day of year, hour, minute and second are compared, each read in its own calendar's
		// zone. Milliseconds are ignored, so two calendars that differ only in milliseconds are
		// reported as the same.
		if (d1.get(Calendar.YEAR) != d2.get(Calendar.YEAR))
		{
			return false;
		}
		if (d1.get(Calendar.DAY_OF_YEAR) != d2.get(Calendar.DAY_OF_YEAR))
		{
			return false;
		}
		if (d1.get(Calendar.HOUR_OF_DAY) != d2.get(Calendar.HOUR_OF_DAY))
		{
			return false;
		}
		if (d1.get(Calendar.MINUTE) != d2.get(Calendar.MINUTE))
		{
			return false;
		}
		if (d1.get(Calendar.SECOND) != d2.get(Calendar.SECOND))
		{
			return false;
		}
		return true;
	}

        public static String getDicomStringFromDateAndTimeCalendar(
                                                Calendar dateAndTime,
                                                int afterLast)
        {
          if (dateAndTime == null)
          {
            return null;
          }
          // The yyyymmdd date and the hhmmss time are joined with no separator, and both use the
          // same truncation value.
          return getDicomStringFromDateCalendar(dateAndTime, afterLast)
            + getDicomStringFromTimeCalendar(dateAndTime, afterLast);
        }

  	/**
  	  * Quotes a value and prefixes it with "=", or returns "IS NULL" for null.
  	  *
          * @deprecated 
  	 */

        public static String QuotePlusOperator(String in)
        {
          // Null becomes "IS NULL", because an "= NULL" comparison is never true in SQL. Other
          // values get "=" before the quoted text: "it's" gives "='it''s'".
          if (in == null)
          {
            return "IS NULL";
          }
          return "=" + util_2.Quote(in);
        }

	public static String Quote(String in)
	{
		if (in == null)
		{
			return null;
		}
		// The text is split on '\' with StringTokenizerHE, and the parts are rejoined with two
		// backslash characters between each pair.
		if (in.contains("\\"))
		{
			StringTokenizerHE st = new StringTokenizerHE(in,"\\");
			StringBuffer sb = new StringBuffer();
			while (st.hasMoreElements())
			{
				sb.append(st.nextToken());
				if (st.hasMoreElements())
				{
					sb.append("\\\\");
				}
			}
			in = sb.toString();
		}
		// Single quotes are doubled and the whole value is wrapped in quotes: "a'b" becomes
		// "'a''b'".
		return "'" + in.replace("'", "''") + "'";
	}
	
	public static String trimAndQuote(String in)
	{
    if (in == null)
    {
      return null;
    }
	  // Surrounding whitespace is removed before quoting: " x " becomes "'x'".
	  return util_2.Quote(in.trim());
	}
	
	public static String Quote(Object in)
	{
		if (in == null) return null;
		// Boolean, Long, Integer, Double and Float are written bare, so Integer 5 gives "5". Any
		// other type, such as Short or Character, is quoted through its toString text.
		if ((in instanceof Boolean) || (in instanceof Long)
			|| (in instanceof Integer) || (in instanceof Double)
			|| (in instanceof Float))
		{
			return in.toString();
		}
		return Quote(in.toString());
	}

        public static <T> String convertListForINCondition(List<T> list)
        {
                // The list is rendered in parentheses with ", " between items: [1, "x"] gives "(1,
                // 'x')". An empty list gives "()". Each element goes through Quote(Object) because
                // T is erased to Object, and a null element appends the text "null", since
                // StringBuilder writes a null String that way.
                StringBuilder result = new StringBuilder("(");
                for (int i = 0; i<list.size(); i++)
                {
                        if (i!=0)
                        {
                                result.append(", ");
                        }
                        result.append(Quote(list.get(i)));
                }
                result.append(")");
                return result.toString();
        }

        public static String Quote(int in)
        {
          // The value is boxed and formatted by StringUtilities.sqlFormat. Integers in a list
          // reach Quote(Object) instead, so they do not come here.
          return StringUtilities.sqlFormat(Integer.valueOf(in));
        }
}
