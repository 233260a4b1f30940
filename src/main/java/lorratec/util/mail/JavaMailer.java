package lorratec.util.mail;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lorratec.extention.BasicExtension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * JavaMailer class interface for sending mails.
 *
 */
public class JavaMailer extends BasicExtension implements IMailer {

  private boolean isFailing = false;

  private String userName = null;
  private String password = null;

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
  @Override
  public boolean send(final String from, final String to, final String subject, final String text, final File attachFile, final String address, final String priority, final int smtpPort,
      final Map<String, String> additionalHeaders) {

    final String mailer = "msgsend";

    //Get system properties
    final Properties props = new Properties(System.getProperties());

    //Setup mail server
    props.put("mail.smtp.host", address);

    //Set transport protocol and add smtp port if defined
    props.put("mail.transport.protocol", "smtp");
    // Only a positive port is set; -1 or 0 keeps the JavaMail default port.
    if (smtpPort > 0)
      props.put("mail.smtp.port", smtpPort);

    try {
      Session session;
      if (isAuthenticationUsed()) {
        props.put("mail.smtp.auth", "true");
        // TLS encryption enabling
        if (thisLorratecApplication.getBooleanProperty("ASuseTLS", false)) {
          props.put("mail.smtp.starttls.enable", "true");
          props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
          props.put("mail.smtp.socketFactory.fallback", "false");
        }
        final Authenticator auth = new SMTPAuthenticator();
        // A new session is created for each call, so the current properties and authenticator
        // are used.
        session = Session.getInstance(props, auth);
      } else
        session = Session.getInstance(props, null);

      if (thisLorratecApplication.isDevModeEnabled())
        session.setDebug(true);

      //Define message
      final Message msg = new MimeMessage(session);
      if (from != null)
        msg.setFrom(new InternetAddress(from));
      else
        msg.setFrom();
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
      msg.setSubject(subject);
      msg.setHeader("X-Mailer", mailer);
      // convertPriority treats a null priority as normal priority.
      msg.addHeader("X-Priority", convertPriority(priority));

      if (additionalHeaders != null) {
        for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
          msg.addHeader(entry.getKey(), entry.getValue());
        }
      }

      if (attachFile != null) {
        final MimeBodyPart mbpText = new MimeBodyPart();
        mbpText.setText(text);

        final MimeBodyPart mbpAttachement = new MimeBodyPart();
        mbpAttachement.setDataHandler(new DataHandler(new FileDataSource(attachFile)));
        mbpAttachement.setFileName(attachFile.getName());

        final Multipart multiPart = new MimeMultipart();

        multiPart.addBodyPart(mbpText);
        multiPart.addBodyPart(mbpAttachement);

        msg.setContent(multiPart);
      } else {
        msg.setText(text);
      }
      msg.setSentDate(new Date());

      // Use Transport to deliver the message.
      final Transport transport = session.getTransport();
      try {
        if (isAuthenticationUsed()) {
          if (smtpPort > 0)
            transport.connect(address, smtpPort, userName, password);
          else
            transport.connect(address, userName, password);
        } else {
          if (smtpPort > 0)
            transport.connect(address, smtpPort, null, null);
          else
            transport.connect(address, null, null);
        }
        transport.sendMessage(msg, msg.getRecipients(Message.RecipientType.TO));
      } finally {
        // Closed even when connect or send throws, so the connection is released before the error
        // is handled.
        transport.close();
      }
    } catch (final AddressException e) {
      System_Out_Display.addSaveError(e);
      this.isFailing = true;
      return false;
    } catch (final MessagingException e) {
      System_Out_Display.addSaveError(e);
      this.isFailing = true;
      return false;
    }
    // A successful send clears an earlier failure flag, so isFailing reflects only the latest
    // attempt.
    this.isFailing = false;
    return true;
  }

  /**
   * Get whether username and password is used for SMTP authentication
   */
  protected boolean isAuthenticationUsed() {
    // An empty password still counts as authentication; an empty user name does not.
    return userName != null && password != null && !userName.isEmpty();
  }

  @SuppressWarnings("checkstyle:MagicNumber")
  private String convertPriority(final String priority) {
    // Example: "high" gives X-Priority 1, "low" gives 5, and anything else gives 3.
    switch (priority == null ? "" : priority) {
    case "high":
      return "1";
    case "low":
      return "5";
    default:
      return "3";
    }
  }

  /**
   * Check if sending mails is failing.
   *
   * @return true if there was an error sending an email
   */
  @Override
  public boolean isFailing() {
    return this.isFailing;
  }

  /**
   * Set SMTP credentials (username/password)
   *
   * @param userName username
   * @param password password
   */
  @Override
  public void setAuthentication(final String userName, final String password) {
    this.userName = userName;
    this.password = password;
  }

  /**
   * Supplies the current credentials each time the session asks, so later setAuthentication calls
   * are picked up.
   */
  private class SMTPAuthenticator extends Authenticator {

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(userName, password);
    }
  }
}

// end of JavaMailer.java
