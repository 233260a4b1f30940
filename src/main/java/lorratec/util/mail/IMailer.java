package lorratec.util.mail;

import java.io.File;
import java.util.Map;

/**
 * Implementations send one message per call and track whether the latest attempt failed.
 */
public interface IMailer {

  /**
   * Send a new email
   *
   * @param from from email
   * @param to destination address
   * @param subject subject of the mail
   * @param text to be send
   * @param attachFile file to attach to the mail (null for nothing)
   * @param address smtp server
   * @param priority high or low (otherwise its normal)
   * @param smtpPort port number for the smtp server (-1 for default)
   * @param additionalHeaders extra headers to add to the mail (may be null)
   * @return true if sent, false otherwise
   */
  public boolean send(final String from, final String to, final String subject, final String text, final File attachFile, final String address, final String priority, final int smtpPort, final Map<String, String> additionalHeaders);

  /**
   * Check if sending mails is failing.
   *
   * @return true if there was an error sending an email
   */
  public boolean isFailing();

  /**
   * Set SMTP credentials (username/password)
   *
   * @param userName username
   * @param password password
   */
  public void setAuthentication(final String userName, final String password);
}
