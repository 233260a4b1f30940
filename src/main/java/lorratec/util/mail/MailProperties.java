package lorratec.util.mail;

import java.io.IOException;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Access to the email sending properties.
 */
public final class MailProperties {

  /**
  * Get emailsending ADaddress.
  *
  * @return result. A default value is returned if the property cannot be read.
  */
  public static String getADaddress() {
    String result = "Unknown sender";
    try {
      result = getEMailSendingProperty("ADaddress");
    } catch (final Exception exception) {
      result = "Unknown sender";
      System_Out_Display.addSaveError(exception,
          MailProperties.class.getName() + " - getADaddress() - Cannot get property ADaddress - Returning default value: " + result);
    }
    return result;
  }

  /**
  * Get emailsending ASautomaticSupportEmail.
  *
  * @return result. A default value is returned if the property cannot be read.
  */
  public static String getASautomaticSupportEmail() {
    String result = "error@mailhost.example";
    try {
      result = getEMailSendingProperty("ASautomaticSupportEmail");
    } catch (final Exception exception) {
      result = "error@mailhost.example";
      System_Out_Display.addSaveError(exception,
          MailProperties.class.getName() + " - getASautomaticSupportEmail() - Cannot get property 'ASautomaticSupportEmail - Returning default value: " + result);
    }
    return result;
  }

  /**
  * Get emailsending ASfrom.
  *
  * @return result. A default value is returned if the property cannot be read.
  */
  public static String getASfrom() {
    String result = "Unknown sender";
    try {
      result = getEMailSendingProperty("ASfrom");
    } catch (final Exception exception) {
      result = "Unknown sender";
      System_Out_Display.addSaveError(exception,
          MailProperties.class.getName() + " - getASfrom() - Cannot get property ASfrom - Returning default value: " + result);
    }
    return result;
  }

  /**
  * Get emailsending ASsmtp.
  *
  * @return result. A default value is returned if the property cannot be read.
  */
  public static String getASsmtp() {
    String result = "error.mailhost.example";
    try {
      result = getEMailSendingProperty("ASsmtp");
    } catch (final Exception exception) {
      result = "error.mailhost.example";
      System_Out_Display.addSaveError(exception,
          MailProperties.class.getName() + " - getASsmtp() - Cannot get property ASsmtp - Returning default value: " + result);
    }
    return result;
  }

  /**
  * Get emailsending ASsmtpPort.
  *
  * @return result. Result is -1 if undefined or if the property cannot be read.
  */
  public static int getASsmtpPort() {
    // Returns -1, meaning the default port, both when the property is absent and when reading it
    // throws.
    int result = -1;
    try {
      result = getEMailSendingIntProperty("ASsmtpPort", -1);
    } catch (final Exception e) {
    }
    return result;
  }

  /**
   * Unlike the getters above, there is no fallback; any exception from the lookup reaches the
   * caller.
   */
  public static String getASusername() {
    return MailProperties.getEMailSendingProperty("ASuserName");
  }

  public static String getASpassword() {
    return MailProperties.getEMailSendingProperty("ASpassword");
  }

  /**
   * Get whether body is encrypted
   */
  public static boolean getASEncryptBody() {
    // Encryption is on unless the property explicitly disables it.
    return getEMailSendingBooleanProperty("ASencryptContent", true);
  }

  /**
  * Get emailsending lorratecName.
  *
  * @return result. A default value is returned if the property cannot be read.
  */
  public static String getLorratecName() {
    String result = "Unknown entity";
    try {
      result = getEMailSendingProperty("lorratecName");
    } catch (final Exception exception) {
      result = "Unknown entity";
      System_Out_Display.addSaveError(exception,
          MailProperties.class.getName() + " - getLorratecName() - Cannot get property lorratecName - Returning default value: " + result);
    }
    return result;
  }

  private static String getEMailSendingProperty(String propertyKey) {
    loadProperties();
    return thisLorratecApplication.getProperties(propertyKey);
  }

  private static int getEMailSendingIntProperty(String propertyKey, int defaultValue) {
    loadProperties();
    return thisLorratecApplication.getIntProperty(propertyKey, defaultValue);
  }

  private static boolean getEMailSendingBooleanProperty(String propertyKey, boolean defaultValue) {
    loadProperties();
    return thisLorratecApplication.getBooleanProperty(propertyKey, defaultValue);
  }

  public static boolean isMailEnabled() {
    loadProperties();
    return thisLorratecApplication.getBooleanProperty("emailSending", false);
  }

  private static boolean propertiesLoaded = false;
  private static boolean isListenerAdded = false;

  public static void loadProperties() {
    // Unsynchronized fast path; the flag is checked again under the lock so only one thread loads
    // the file.
    if (propertiesLoaded)
      return;
    synchronized (MailProperties.class) {
      try {
        if (propertiesLoaded)
          return;
        if (thisLorratecApplication.getBooleanProperty("emailSending", false)) {
          try {
            // The extra config file is read only when sending is enabled; a read failure turns
            // sending off.
            thisLorratecApplication.includeThisEntityFile("emailsending.lorratec.cfg", thisLorratecApplication.getProperties("localCfgPath"));
          } catch (IOException e) {
            System_Out_Display.addSaveError("Failed to load emailsending.lorratec.cfg. Disabling email sending. [" + e.getMessage() + "]");
            thisLorratecApplication.setProperty("emailSending", "no");
          }
        }

        // Reload the properties on next access once the application properties change
        if (!isListenerAdded) {
          thisLorratecApplication.getProperties().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(final Event event) {
              propertiesLoaded = false;
            }
          });
          isListenerAdded = true;
        }
      } finally {
        // Set in finally, so even a failed load is not retried until a property change event
        // resets the flag.
        propertiesLoaded = true;
      }
    }
  }

  public static int getCleaningDelayPropertyInMilliseconds() {
    // The property is in seconds and converted to milliseconds; the default of 20 gives 20000 ms.
    // Large values can overflow int.
    return getEMailSendingIntProperty("CleaningDelay", 20) * 1000;
  }

  public static int getBlacklistDelayPropertyInMilliseconds() {
    // The default of 300 seconds gives 300000 ms.
    return getEMailSendingIntProperty("BlacklistDelay", 5 * 60) * 1000;
  }

  public static int getRetryDelayPropertyInMilliseconds() {
    return getEMailSendingIntProperty("RetryDelay", 5 * 60) * 1000;
  }
}
