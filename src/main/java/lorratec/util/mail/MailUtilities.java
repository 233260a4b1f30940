package lorratec.util.mail;

import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class provides static methods to handle mail management and achive several purposes like:
 * - making sure that two {@link MailRequest} are identical
 * - cleaning email adresses by removing duplications
 * It is based on static methods and final strings.
 */
public final class MailUtilities
{   
   //local variables
   public static final String ADDRESS_DELIMITERS = ", ;";//default addresses delimiters
   /**
    * Used to split subjects and bodies into words for duplicate comparison.
    */
   public static final String TEXT_DELIMITERS = " \n";//default text delimiters
   
   /**@param emailAddresses A String containing the list of email addresses
    * @return A String with delimiters and duplications removed, addresses separated by commas.
    * NB: the only check is done on email address duplications, nothing is done on the address field itself.
    */
   public static String convertEmailAddress(String emailAddresses)
   {
      // Returns "" for null or empty input, which callers treat as "no recipient".
      String result = "";
      if (emailAddresses != null && !emailAddresses.isEmpty())
      {
         final StringTokenizer tokenizer = new StringTokenizer(emailAddresses, ADDRESS_DELIMITERS);
         String currentToken;
         boolean addCurrentToken;
         final Vector<String> knownRecipients = new Vector<String>();
         while (tokenizer.hasMoreTokens())
         {
            currentToken = tokenizer.nextToken();
            addCurrentToken = true;
            if (currentToken != null && !currentToken.isEmpty())
            {
               for (int recipientIndex=0;recipientIndex<knownRecipients.size();recipientIndex++)
               { //looking for duplication
                  // The duplicate check is case-sensitive: "A@x" and "a@x" are both kept.
                  if (currentToken.equals(knownRecipients.elementAt(recipientIndex)))
                  {
                     addCurrentToken = false;
                  }
               }
            } else
            {
               addCurrentToken = false;
            }
            if (addCurrentToken)
            {
               result += currentToken+",";
               knownRecipients.addElement(currentToken);
            }
         }
         if (!result.isEmpty())
         {
            // Drops the trailing comma. For example, "a@x,b@y," becomes "a@x,b@y".
            result = result.substring(0, result.length() - 1);
         }
      }
      return result;
   }

   /**
    * @param dateText a String representing potentially a date.
    * @return true if the String is a valid date description (yyyy-MM-dd).
    */
   public static boolean isAnActiveSupportDate(String dateText)
   {
      boolean result = true;
      // Leniency is off, so out-of-range values such as month 13 fail. DateFormat.parse(String)
      // can still succeed on a valid prefix followed by extra characters. A null input throws and
      // yields false.
      final SimpleDateFormat dateFormat = new SimpleDateFormat();
      dateFormat.applyPattern("yyyy-MM-dd");
      dateFormat.setLenient(false);
      try
      {
         result = (dateFormat.parse(dateText) != null);
      } catch (Exception e)
      {
         result = false;
      }
      return result;
   }

   /**
    * @param timeText a String representing potentially a Time.
    * @return true if the String is a valid time description (HH:mm:ss).
    */
   public static boolean isAnActiveSupportTime(String timeText)
   {
      boolean result = true;
      // Same rules as isAnActiveSupportDate, with the HH:mm:ss pattern. For example, "25:00:00" is
      // rejected.
      final SimpleDateFormat dateFormat = new SimpleDateFormat();
      dateFormat.applyPattern("HH:mm:ss");
      dateFormat.setLenient(false);
      try
      {
         result = (dateFormat.parse(timeText) != null);
      } catch (Exception e)
      {
         result = false;
      }
      return result;
   }

   /**
    * @return true if the given email contents are identical (appart from date and time fields)
    * There are 2 different cases:
    * - any of the 2 contents is null: the result is false except if both contents are null.
    * - contents are strings to be parsed
    */
   public static boolean areIdenticalAppartFromDateAndTime(String firstString, String secondString)
   {
      boolean result = false;
      if (firstString == null || secondString == null)
      {
         result = (firstString == null && secondString == null);
      } else
      {
         final StringTokenizer firstStringTokenizer = new StringTokenizer(firstString, MailUtilities.TEXT_DELIMITERS);
         final StringTokenizer secondStringTokenizer = new StringTokenizer(secondString, MailUtilities.TEXT_DELIMITERS);
         // Different word counts mean different content. Tokens are compared pairwise by position.
         if (firstStringTokenizer.countTokens() == secondStringTokenizer.countTokens())
         {
            result = true;
            String firstToken = null;
            String secondToken = null;
            while (result && firstStringTokenizer.hasMoreTokens() && secondStringTokenizer.hasMoreTokens())
            {
               firstToken = firstStringTokenizer.nextToken();
               secondToken = secondStringTokenizer.nextToken();
               // Two tokens match if they are equal, or both are times, or both are dates. A date
               // never matches a time.
               result = (firstToken.equals(secondToken) || ((MailUtilities.isAnActiveSupportTime(firstToken) && MailUtilities.isAnActiveSupportTime(secondToken)) || ((MailUtilities.isAnActiveSupportDate(firstToken) && MailUtilities.isAnActiveSupportDate(secondToken)))));
               
            }
         } else
         { //content with different sizes
            result = false;
         }
      }
      return result;
   }
}
