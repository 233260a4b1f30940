/*
 * Holds one outgoing mail, applies fallback values to missing fields, sends it through an IMailer
 * and writes it to or reads it from a line-based text record. The public constructors lead to the
 * fourteen-argument one, which validates each input. The reader constructor must consume lines in
 * exactly the order saveToDisk writes them, and neither side stores tries or additionalHeaders.
 * The queue compares requests with isIdenticalTo and with timestamps, which addRequest resets
 * through refreshTimestamp.
 */
package lorratec.util.mail;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;

/**
 * MailRequest objects can be stored in the MailRequestsQueue in order to be processed by the Mailer.
 */
public class MailRequest
{
   
   private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

   public MailRequest(String inputFrom, String inputFromName, String inputTo, String inputSubject, String inputText, File inputAttachFile, 
		   String inputAddress, String inputPriority, String userName, String password, int port){
	   // Fills id and type with their defaults, then goes through the chain with a try count of 0.
	   this(inputFrom, inputFromName, inputTo, inputSubject, inputText, inputAttachFile, inputAddress, inputPriority, MailValues.DEFAULT_ID, 
			   MailValues.DEFAULT_TYPE, userName, password, port);
   }
   
   public MailRequest(String inputFrom, String inputFromName, String inputTo, String inputSubject, String inputText, File inputAttachFile,
           String inputAddress, String inputPriority, String inputId, int inputType, String userName, String password, int port)
   {
       this(inputFrom, inputFromName, inputTo, inputSubject, inputText, inputAttachFile, inputAddress, inputPriority, inputId, inputType, 0, 
    		   userName, password, port);
   }

   public MailRequest(String inputFrom, String inputFromName, String inputTo, String inputSubject, String inputText, File inputAttachFile,
           String inputAddress, String inputPriority, String inputId, int inputType, int inputTries, String userName, String password, int port)
   {
	   this.userName = userName;
	   this.password = password;
	   this.smtpPort = port;
	   
	   // Null and empty inputs both fall back to a default, and the same rule applies to fromName,
	   // subject, text and id below.
	   from = (inputFrom != null && !inputFrom.isEmpty()) ? inputFrom : MailValues.DEFAULT_SENDER;
       if (from.equals(MailValues.DEFAULT_SENDER) && LOGGER.isDebugEnabled()) {
           LOGGER.warn("'from' field has default value - 'ASfrom' property could be missing "
                    + "in configuration file '" + MailValues.DEFAULT_CONFIG_FILE + "'");
	   }
	   // Splits on commas, spaces and semicolons, drops exact duplicates and rejoins with commas:
	   // "a@x; b@x a@x" becomes "a@x,b@x". Null or empty input gives "", which then selects the
	   // default recipients.
	   String convertedInputTo = MailUtilities.convertEmailAddress(inputTo);
       to = (convertedInputTo != null && !convertedInputTo.isEmpty()) ? convertedInputTo : MailValues.DEFAULT_RECIPIENTS;
       if (to.equals(MailValues.DEFAULT_RECIPIENTS) && LOGGER.isDebugEnabled()) {
           LOGGER.warn("'to' field has default value - 'ASto' property could be missing "
                    + "in configuration file '" + MailValues.DEFAULT_CONFIG_FILE + "'");
	   }
       address = (inputAddress != null && !inputAddress.isEmpty()) ? inputAddress : MailValues.DEFAULT_MAIL_SERVER;
	   if (address.equals(MailValues.DEFAULT_MAIL_SERVER) && LOGGER.isDebugEnabled()) {
            LOGGER.warn("'SMTP' field has default value - 'ASsmtp' property could be missing from configuration file '" + MailValues.DEFAULT_CONFIG_FILE +"'");

	   }

       // Only the exact, case-sensitive strings high, normal and low are kept; "High" or "urgent"
       // becomes normal.
       priority = (inputPriority != null && (MailValues.LOW_PRIORITY.equals(inputPriority)//
               || MailValues.NORMAL_PRIORITY.equals(inputPriority)//
               || MailValues.HIGH_PRIORITY.equals(inputPriority))) ? inputPriority : MailValues.DEFAULT_PRIORITY;
       fromName = (inputFromName != null && !inputFromName.isEmpty()) ? inputFromName : MailValues.DEFAULT_ENTITY;
       subject = (inputSubject != null && !inputSubject.isEmpty()) ? inputSubject : MailValues.DEFAULT_SUBJECT;
       text = (inputText != null && !inputText.isEmpty()) ? inputText : MailValues.DEFAULT_BODY;
       attachedFile = inputAttachFile;
       id = (inputId != null && !inputId.isEmpty()) ? inputId : MailValues.DEFAULT_ID;
       type = inputType;
       // A negative count is clamped, so -3 becomes 0.
       tries = Math.max(inputTries, 0);
       timestamp = getCurrentTimeStamp();
   }
   
   /**
    * Field initializers run before this body, so tries restarts at 0 and additionalHeaders stays
    * null after a reload.
    */
   public MailRequest(BufferedReader reader) throws IOException
   {
       // Any other value, including null at end of stream, throws StreamCorruptedException before
       // any field is read.
       String serializationVersion = reader.readLine();
       if (!"1".equals(serializationVersion))
       {
           throw new StreamCorruptedException("Invalid version number when reading mail request from file");
       }

       address = reader.readLine();
       String attachedFilePath = reader.readLine();
       if ("null".equals(attachedFilePath))
       {
           attachedFile = null;
       } else
       {
           attachedFile = new File(attachedFilePath);
       }
       from = reader.readLine();
       fromName = reader.readLine();
       id = reader.readLine();
       password = reader.readLine();
       // saveToDisk writes the literal "null" when there are no credentials.
       if ("null".equals(password))
       {
           password = null;
       }
       priority = reader.readLine();
       // A malformed number makes parseInt throw NumberFormatException, and the record is
       // abandoned partway.
       smtpPort = Integer.parseInt(reader.readLine());
       subject = reader.readLine();
       // saveToDisk writes the body's line breaks and backslashes escaped, on one line.
       text = StringUtilities.transformToEscapedChars(reader.readLine());
       timestamp = Long.parseLong(reader.readLine());
       to = reader.readLine();
       type = Integer.parseInt(reader.readLine());
       userName = reader.readLine();
       if ("null".equals(userName))
       {
           userName = null;
       }
   }

   /**
    * Writes one field per line in the order the reader constructor expects, so a change to either
    * method must be mirrored in the other. writeBytes keeps only the low byte of each char, while
    * subject and text go through getBytes with the platform default charset.
    */
   public void saveToDisk(DataOutputStream output) throws IOException
   {
       output.writeBytes("1" + FileUtilities.lineSeparator);
       output.writeBytes(address + FileUtilities.lineSeparator);
       // The absolute path keeps a reloaded record independent of the working directory.
       output.writeBytes((attachedFile == null ? "null" : attachedFile.getAbsoluteFile()) + FileUtilities.lineSeparator);
       output.writeBytes(from + FileUtilities.lineSeparator);
       output.writeBytes(fromName + FileUtilities.lineSeparator);
       output.writeBytes(id + FileUtilities.lineSeparator);
       // A null password or user name is written through string concatenation as the text null,
       // which the reader maps back to null.
       output.writeBytes(password + FileUtilities.lineSeparator);
       output.writeBytes(priority + FileUtilities.lineSeparator);
       output.writeBytes(smtpPort + FileUtilities.lineSeparator);
       output.write((subject + FileUtilities.lineSeparator).getBytes());
       // Backslashes are escaped first; otherwise the backslash added for a newline would itself
       // be doubled and read back as a backslash followed by n.
       output.write((text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n") + FileUtilities.lineSeparator).getBytes());
       output.writeBytes(timestamp + FileUtilities.lineSeparator);
       output.writeBytes(to + FileUtilities.lineSeparator);
       output.writeBytes(type + FileUtilities.lineSeparator);
       output.writeBytes(userName + FileUtilities.lineSeparator);
   }
      
   /**
    * Sender, recipient, id and type must match exactly, while subject and body are compared token
    * by token, with any two HH:mm:ss or yyyy-MM-dd tokens treated as equal. For example, "Error at
    * 10:15:00" matches "Error at 11:20:30". Priority, server, attachment, tries and timestamp are
    * ignored, and a null argument gives false.
    */
   public boolean isIdenticalTo(MailRequest suspect)
   {
       boolean result;
       if (suspect != null)
       {
           result = getSender().equals(suspect.getSender())//
                   && getRecipient().equals(suspect.getRecipient())//
                   && MailUtilities.areIdenticalAppartFromDateAndTime(getSubject(), suspect.getSubject())//
                   && MailUtilities.areIdenticalAppartFromDateAndTime(getBody(), suspect.getBody())//
                   && getId().equals(suspect.getId())//
                   && getType() == suspect.getType();
       } else
       {
           result = false;
       }
       return result;
   }

   public boolean send(IMailer mailer)
   {
       boolean result = false;
       // An empty recipient skips the mailer entirely, but the attempt is still counted below.
       if (getRecipient() != null && !getRecipient().isEmpty())
       {
           try
           {
               LOGGER.info("Sending mail from [" + from + "] to [" + to + "]. Subject=[" + subject + "] via [" + address + "] Attached file: "
                       + hasAttachedFile());
               if (LOGGER.isDebugEnabled()) {
                   // Bodies longer than 2000 characters are logged by length only.
                   LOGGER.debug("Mail body = " + ((text == null) ? "null" : ((text.length() > 2000) ? text.length() + " characters" : "[" + text + "]")));
               }
               // Credentials are pushed to the mailer before each send and may be null.
               mailer.setAuthentication(userName, password);
               result = mailer.send(from,//
            		   				to,//
            		   				subject,//
            		   				text,//
            		   				attachedFile,//
            		   				address,//
            		   				priority,//
            		   				smtpPort,//
            		   				additionalHeaders);

           } catch (Exception exception)
           {
               // Any exception from the mailer ends here, so callers only ever see false.
               LOGGER.error("Failed to send email", exception);
               result = false;
           }
       }
       // Counts every call, whether it succeeded, failed or never reached the mailer.
       tries++;
       return result;
   }

   // SETTERS AND GETTERS
   public String getSender(){ return from;}
   public String getEntity() { return fromName; }
   public String getRecipient(){ return to;}
   public String getSubject(){ return subject;}
   public String getBody(){ return text;}
   public File getAttachedFilePath(){ return attachedFile;}
   public String getServerAddress(){ return address;}
   public String getPriority(){ return priority;}
   /**
    * Unlike the constructor, this accepts any string without checking it.
    */
   public void setPriority(String newPriority) { priority = newPriority; }
   public String getId(){ return id;}
   public int getType(){ return type;}
   public long getTimestamp(){ return timestamp;}
   public int getNumberOfTries(){ return tries;}
   /**
    * The queue calls this when a request is added, which restarts the delay measured from this
    * timestamp.
    */
   public void refreshTimestamp(){ timestamp = getCurrentTimeStamp();}
   private long  getCurrentTimeStamp(){ return System.currentTimeMillis(); }

   //local variables : mail fields
   private String from = MailValues.DEFAULT_SENDER;
   private String fromName = MailValues.DEFAULT_ENTITY;
   private String to = MailValues.DEFAULT_RECIPIENTS;
   private String subject = MailValues.DEFAULT_SUBJECT;
   private String text = MailValues.DEFAULT_BODY;
   private File attachedFile = null;
   private String address = MailValues.DEFAULT_MAIL_SERVER;
   private int smtpPort;
   private String userName = null;
   private String password = null;
   private String priority = MailValues.DEFAULT_PRIORITY;
   
  
   private String id = MailValues.DEFAULT_ID;
   private int type = MailValues.DEFAULT_TYPE;
   /**
    * Stays null unless set, is passed unchanged to the mailer and is never written by saveToDisk.
    */
   private Map<String,String> additionalHeaders;

   //timestamp is used to know when the mail request has been issued or last processed. It is not used for sorting along other mail requests of the same queue.
   private long timestamp = getCurrentTimeStamp();
   //number of tries to this mail request
   private int tries = 0;
   public int getSmtpPort() {return smtpPort;}
   public void setSmtpPort(int smtpPort) {this.smtpPort = smtpPort;}
   public void setAddress(String address){this.address = address;}
   public void setPassword(String password){this.password = password;}
   public void setUserName(String userName){this.userName = userName;}
   public String getPassword(){return password;}
   public String getUserName(){return userName;}
   public boolean hasAttachedFile(){return attachedFile!=null;}
public Map<String, String> getAdditionalHeaders() {
	return additionalHeaders;
}

/**
 * @param additionalHeaders the additionalHeaders to set
 */
public void setAdditionalHeaders(Map<String, String>additionalHeaders) {
	// Stores the given map reference as is.
	this.additionalHeaders = additionalHeaders;
}
}
