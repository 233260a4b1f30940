/*
 * Shared constants for the mail package: the three priority strings, fallback field values that
 * MailRequest uses for missing input, delays in milliseconds, the configuration file name and
 * configuration key names.
 */
package lorratec.util.mail;

/**
 * This class holds mail field values and configuration keys.
 */
public final class MailValues
{   
   //---------------------------------------------------------------------------------
   // Inner values
   //---------------------------------------------------------------------------------
   
   //priority fields
   public static final String HIGH_PRIORITY = "high";
   /**
    * MailRequest compares priorities with equals, so these spellings must match the incoming
    * strings exactly.
    */
   public static final String NORMAL_PRIORITY = "normal";
   public static final String LOW_PRIORITY = "low";
   public static final String DEFAULT_PRIORITY = NORMAL_PRIORITY;

   public static final String DEFAULT_SENDER = "Unknown sender";
   public static final String DEFAULT_ENTITY = "Unknown entity";
   public static final String DEFAULT_RECIPIENTS = "error@mailer.example";
   public static final String DEFAULT_SUBJECT = "No subject";
   public static final String DEFAULT_BODY = "No body";
   public static final String DEFAULT_MAIL_SERVER = "error.mailer.example";
   public static final String DEFAULT_ID = "Unknown ID";
   /**
    * The eleven-argument MailRequest constructor passes this as the type when none is given.
    */
   public static final int DEFAULT_TYPE = -1;
   public static final int DEFAULT_CLEANING_DELAY_IN_MILLISECONDS = 20000;//20 seconds
   public static final int DEFAULT_BLACKLIST_DELAY_IN_MILLISECONDS = 300000;//5 minutes
   public static final int DEFAULT_RETRY_DELAY_IN_MILLISECONDS = 300000;//5 minutes

   //---------------------------------------------------------------------------------
   // Configuration files and configuration values
   //---------------------------------------------------------------------------------
   
   public static final String DEFAULT_CONFIG_FILE = "emailsending.lorratec.cfg";
   
   //keys
   public static final String ASAUTOMATICSUPPORTEMAIL_KEY = "ASautomaticSupportEmail";
   /**
    * MailRequest's warnings spell ASfrom, ASto and ASsmtp as literal text, not through these
    * constants, so renaming a key here leaves those messages unchanged.
    */
   public static final String ADADDRESS_KEY = "ADaddress";
   public static final String ASFROM_KEY = "ASfrom";
   public static final String ASTO_KEY = "ASto";
   public static final String ASSMTP_KEY = "ASsmtp";
   public static final String ASUSER_NAME_KEY = "ASuserName";
   public static final String ASPASSWORD_KEY = "ASpassword";
   public static final String ASSMTP_PORT_KEY = "ASsmtpPort";
   public static final String ASENCRYPT_BODY = "ASencryptContent";
   public static final String ENTITYNAME_KEY = "lorratecName";
   
   public static final String CLEANING_DELAY_KEY = "CleaningDelay";
   public static final String BLACKLIST_DELAY_KEY = "BlacklistDelay";
   public static final String RETRY_DELAY_KEY = "RetryDelay";
}
