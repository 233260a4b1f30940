package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.util_2;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.mail.CleaningQueue;
import lorratec.util.mail.DeliveryQueue;
import lorratec.util.mail.IMailer;
import lorratec.util.mail.JavaMailer;
import lorratec.util.mail.MailProperties;
import lorratec.util.mail.MailRequest;
import lorratec.util.mail.MailRequestsQueue;
import lorratec.util.mail.MailUtilities;

/********************************************************************************/
/**
 * This class asynchronously sends mail requests through a given mailing tool
 * (defined by the class implementing IMailer interface).
 *
 * <br>It is built as a singleton whose own thread processes the cleaning
 * and delivery queues.
 */
/********************************************************************************/
public final class MailSender
  implements Runnable, IOnlineInfoGroup
{
  private static final Logger LOGGER =
    LoggerFactory.getInstance().getDefaultLogger();

  // Priorities
  public static final String HIGH_PRIORITY = "high";
  public static final String NORMAL_PRIORITY = "normal";
  public static final String LOW_PRIORITY = "low";
  public static final String DEFAULT_PRIORITY = NORMAL_PRIORITY;

  // Feedback information
  public static final String MAIL_QUEUED = "Mail queued";
  public static final String MAIL_FAILED = "Failed";

  /****************************************************************************/
  /**
   * The singleton access method.
   *
   * @return  The unique <code>MailSender</code> instance.
   */
  /****************************************************************************/
  public static MailSender
    getInstance()
  {
    // This lazy creation is not synchronized. Two threads calling it for the first time at once
    // can each build an instance, and each starts its own sending thread.
    if (uniqueInstance == null) {
      uniqueInstance =
        new MailSender();
    }
    return uniqueInstance;
  } // URI_getInstance

  /****************************************************************************/
  /**
   * Stops the mail sending thread.
   */
  /****************************************************************************/
  public static void
    stop()
  {
    // This only sets the stop flag. The thread still finishes its current pass and its 10 ms wait
    // before cleanup() releases the queues.
    if (uniqueInstance != null) {
      uniqueInstance.stopMailSendingThread();
    }
  }

  /****************************************************************************/
  /**
   * Use this method to send a mail default from the default application domain.
   *
   * @param  subject    The mail subject.
   * @param  text       The mail text.
   * @param  attachFile The attached file.
   * @param  priority   The mail priority.
   * @return            The delivery report for this operation.
   */
  /****************************************************************************/
  public static String
    sendMail(
      String subject,
      String text,
      File   attachFile,
      String priority
      )
  {
    return
      sendMail(
        MailProperties.getASfrom(),
        MailProperties.getLorratecName(),
        MailProperties.getASautomaticSupportEmail(),
        subject,
        text,
        attachFile,
        priority
        );
  } // URI_sendMail

  /****************************************************************************/
  /**
   * Use this method to send a mail default from the default application domain.
   *
   * @param  to         The mail recipient.
   * @param  subject    The mail subject.
   * @param  text       The mail text.
   * @param  attachFile The attached file.
   * @param  priority   The mail priority.
   * @return            The delivery report for this operation.
   */
  /****************************************************************************/
  public static String
    sendMailTo(
      String to,
      String subject,
      String text,
      File   attachFile,
      String priority
      )
  {
    return
      sendMail(
        MailProperties.getASfrom(),
        MailProperties.getLorratecName(),
        to,
        subject,
        text,
        attachFile,
        priority
        );
  }

  /****************************************************************************/
  /**
   * Use this method to send a mail (non support mail, e.g. directly to a
   * recipient).
   *
   * @param  from       The mail sender.
   * @param  fromName   The mail sender name.
   * @param  to         The mail recipient.
   * @param  subject    The mail subject.
   * @param  text       The mail text.
   * @param  attachFile The attached file.
   * @param  priority   The mail priority.
   * @return            The delivery report for this operation.
   */
  /****************************************************************************/
  public static String
    sendMail(
      String from,
      String fromName,
      String to,
      String subject,
      String text,
      File   attachFile,
      String priority
      )
  {
    // MAIL_QUEUED means only that the request reached the cleaning queue. Actual delivery happens
    // later on the sending thread and is not reported to the caller.
    String
      result = MAIL_FAILED;
    try {
      getInstance().addRequestToCleaningQueue(
        new MailRequest(
          MailUtilities.convertEmailAddress(from),
          fromName,
          to,
          subject,
          text,
          attachFile,
          MailProperties.getASsmtp(),
          priority,
          MailProperties.getASusername(),
          MailProperties.getASpassword(),
          MailProperties.getASsmtpPort()
          )
        );
      // addRequestToCleaningQueue catches its own exceptions, so a failure inside the queue still
      // lets this return MAIL_QUEUED. Only failures while building the request give MAIL_FAILED.
      result =
        MAIL_QUEUED;
    } catch (Exception Ex) {
      System_Out_Display.addSaveError(Ex);
      result = MAIL_FAILED;
    }
    return result;
  } // URI_sendMail

  public static String
    sendSupportMail(
      String from,
      String fromName,
      String to,
      String subject,
      String text,
      File   attachFile,
      String priority,
      String id,
      int    type,
      Map<String, String> headers
      )
  {
    String
      result = MAIL_FAILED;
    try {
      MailRequest request = new MailRequest(
        MailUtilities.convertEmailAddress(from),
        fromName,
        to,
        subject,
        text,
        attachFile,
        MailProperties.getASsmtp(),
        priority,
        id,
        type,
        MailProperties.getASusername(),
        MailProperties.getASpassword(),
        MailProperties.getASsmtpPort()
        );
      request.setAdditionalHeaders(headers);
      getInstance().addRequestToCleaningQueue(request);
      result =
       MAIL_QUEUED;
    } catch (Exception Ex) {
      System_Out_Display.addSaveError(Ex);
      result = MAIL_FAILED;
    }
    return result;
  } // URI_sendSupportMail

  /****************************************************************************/
  /**
   * Use this method to send two mails: the first one without attachment,
   * the second one with the attached file.
   *
   * @param  from       The mail sender.
   * @param  fromName   The mail sender name.
   * @param  to         The mail recipient.
   * @param  subject    The mail subject.
   * @param  text       The mail text.
   * @param  attachFile The attached file.
   * @param  priority   The mail priority.
   * @return            The delivery report for this operation.
   */
  /****************************************************************************/
  public static String
    sendSystemInfo(
      String from,
      String fromName,
      String to,
      String subject,
      String text,
      File   attachFile,
      String priority,
      String id,
      int    type,
      Map<String, String> headers
      )
  {
    String
      result = MAIL_FAILED;
    try {
      // The first mail without attachment
      String
        txt1 = text + " : Part 1 (without attachment) from " + thisLorratecApplication.getLorratecName();
      // Part 1 is queued without the attachment, so the text still reaches the recipient if the
      // large mail with the attachment fails.
      MailRequest request1 = new MailRequest(
        MailUtilities.convertEmailAddress(from),
        fromName,
        to,
        subject,
        txt1,
        null,
        MailProperties.getASsmtp(),
        priority,
        id,
        type,
        MailProperties.getASusername(),
        MailProperties.getASpassword(),
        MailProperties.getASsmtpPort()
        );
      request1.setAdditionalHeaders(headers);
      getInstance().addRequestToCleaningQueue(request1);

      // The attachment in the second one
      String
        txt2 = text + " : Part 2 (with attachment) from " + thisLorratecApplication.getLorratecName();
      MailRequest request2 = new MailRequest(
        MailUtilities.convertEmailAddress(from),
        fromName,
        to,
        subject,
        txt2,
        attachFile,
        MailProperties.getASsmtp(),
        priority,
        id,
        type,
        MailProperties.getASusername(),
        MailProperties.getASpassword(),
        MailProperties.getASsmtpPort()
        );
      request2.setAdditionalHeaders(headers);
      // If this second queuing fails, part 1 is already queued and stays queued, even though the
      // caller gets MAIL_FAILED.
      getInstance().addRequestToCleaningQueue(request2);

      result = MAIL_QUEUED;
    } catch (Exception Ex) {
      System_Out_Display.addSaveError(Ex);
      result = MAIL_FAILED;
    }
    return result;
  } // URI_sendSystemInfo


  /****************************************************************************/
  /**
   * Sends an information email to the unique automatic support email address
   * with a low priority and no attach file.
   *
   * @param  text   The mail body.
   * @return        The delivery report of this operation.
   */
  /****************************************************************************/
  public static String
    sendInfoMail(
      String text
      )
  {
    return
      sendInfoMail(text, (File)null);
  } // URI_sendInfoMail

  /****************************************************************************/
  /**
   * Sends an information email to the unique automatic support email address
   * with a low priority.
   *
   * @param  text         The mail body.
   * @param  attachement  The attachement.
   * @return              The delivery report of this operation.
   */
  /****************************************************************************/
  public static String
    sendInfoMail(
      String text,
      File   attachement
      )
  {
    String subject =
      "INFO from " + thisLorratecApplication.getProfile().getName() + "("
        + MailProperties.getLorratecName() + ")"
        + " , " + util_2.getStringFromCalendar(Calendar.getInstance(), 1);
    return
      sendMail(subject, text, attachement, LOW_PRIORITY);
  } // URI_sendInfoMail

  public static String
    sendInfoMail(
      String        text,
      List<File>    attachements,
      File          zipEntryName
      )
    throws
      FileNotFoundException,
      IOException
  {
    // The zip is written to a temporary file and handed over as the attachment. This method never
    // deletes it.
    File
      unzippedTempFile = File.createTempFile("logs", ".zip");
    zip.makeZip(attachements, unzippedTempFile,zipEntryName);

    return
      sendInfoMail(text,unzippedTempFile);
  }


  /****************************************************************************/
  /**
   * Tells if a request with the given id is in the cleaning or delivery queue.
   *
   * @param id  The request id.
   * @return    <code>true</code> if a matching request is queued or if the id
   * is <code>null</code>, <code>false</code> if not.
   */
  /****************************************************************************/
  public static boolean
    hasCorrespondingRequestInQueue(
      String id
      )
  {
    // A null id counts as a match, so callers treat "no id" as "already queued".
    boolean
      result = id == null;

    if (!result) {
      MailRequestsQueue
        cleaningQueue = MailSender.getInstance().getCleaningQueue();
      MailRequest
        curReq;

      // The queues are read here without holding threadSync, so the sending thread may remove a
      // request while this loop runs.
      for (int reqIndex = 0;
           reqIndex < cleaningQueue.size();
           reqIndex++) {
        curReq = cleaningQueue.requestAt(reqIndex);
        // This assumes every queued request has a non-null id. A request built without one throws
        // NullPointerException here.
        if (curReq.getId().equals(id)) {
          result = true;
          break;
        }
      }
    }

    if (!result) {
      MailRequestsQueue
        deliveryQueue = MailSender.getInstance().getDeliveryQueue();
      MailRequest
        curReq;

      for (int reqIndex = 0;
           reqIndex < deliveryQueue.size();
           reqIndex++) {
        curReq = deliveryQueue.requestAt(reqIndex);
        if (curReq.getId().equals(id)) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /********************** MAIL SENDER MANAGEMENT **********************/
  /****************************************************************************/
  /**
   * Tells if this mail sender has a mailer.
   *
   * @return    <code>true</code> if this mail sender has a mailer,
   * <code>false</code> if not.
   */
  /****************************************************************************/
  public boolean
    hasMailer()
  {
    return (this.mailer != null);
  } // URI_hasMailer

  /****************************************************************************/
  /**
   * Returns the mailer held by this mail sender.
   *
   * @return    The mailer held by this mail sender.
   */
  /****************************************************************************/
  public IMailer
    getMailer()
  {
    // When no mailer is set, the default is resolved again here. This happens after cleanup() has
    // set the mailer to null.
    if (!hasMailer()) {
      setDefaultMailer();
    }
    return this.mailer;
  }

  /****************************************************************************/
  /**
   * Sets the mailer contained by this mail sender.
   *
   * @param  newMailer  The new mailer.
   */
  /****************************************************************************/
  public void
    setMailer(
      IMailer newMailer
      )
  {
    // A null mailer is ignored, so the current mailer is kept.
    if (newMailer != null) {
      synchronized (threadSync) {
        this.mailer = newMailer;
      }
    }
  }

  /****************************************************************************/
  /**
   * Sets the default mailer: the registered <code>IMailer</code> extension,
   * or a <code>JavaMailer</code> if there is none.
   */
  /****************************************************************************/
  public void
    setDefaultMailer()
  {
    // JavaMailer is the fallback passed to the extension lookup, used when no IMailer extension is
    // registered.
    IMailer ldefaultExtension = new JavaMailer();
    IMailer newMailer = ExtensionManager.getUniqueExtension(
      IMailer.class.getName(),
      IMailer.class,
      ldefaultExtension
      );
    setMailer(newMailer);
  } // URI_setDefaultMailer

  /****************************************************************************/
  /**
   * Sets the cleaning delay and writes it in properties.
   *
   * @param  newDelayInMilliseconds The new value for the cleaning delay.
   */
  /****************************************************************************/
  public void
    setCleaningDelayInMilliseconds(
      int newDelayInMilliseconds
      )
  {
    try {
      synchronized (threadSync) {
        // The queue always gets a strictly positive delay; zero or negative input becomes 1 ms.
        cleaningQueue.setCleaningDelayInMilliseconds(
          (newDelayInMilliseconds > 0) ? newDelayInMilliseconds : 1);
      }
      // The saved property is in whole seconds, rounded, with a minimum of 1. For example 1499 ms
      // is stored as "1" and 1500 ms as "2", while the queue keeps the exact millisecond value.
      int delayInSeconds = Math.max(
        1,
        Math.round(newDelayInMilliseconds / 1000.0f)
        );
      thisLorratecApplication.setProperty(
        "CleaningDelay",
        "" + delayInSeconds
        );
    } catch (Exception Ex) {
      System_Out_Display.addSaveError(Ex);
    }
  }

  /****************************************************************************/
  /**
   * Returns the cleaning delay.
   *
   * @return    The cleaning delay.
   */
  /****************************************************************************/
  public int
    getCleaningDelayInMilliseconds()
  {
    return cleaningQueue.getCleaningDelayInMilliseconds();
  } // URI_getCleaningDelayInMilliseconds

  /****************************************************************************/
  /**
   * Sets the blackist delay and writes it in properties.
   *
   * @param  newDelayInMilliseconds The new value for the blackist delay.
   */
  /****************************************************************************/
  public void
    setBlacklistDelayInMilliseconds(
      int newDelayInMilliseconds
      )
  {
    try {
      synchronized (threadSync) {
        cleaningQueue.setBlacklistDelayInMilliseconds(
          (newDelayInMilliseconds > 0) ? newDelayInMilliseconds : 1);
      }
      int delayInSeconds = Math.max(
        1,
        Math.round(newDelayInMilliseconds / 1000.0f)
        );
      thisLorratecApplication.setProperty(
        "BlacklistDelay",
        "" + delayInSeconds
        );
    } catch (Exception Ex) {
      System_Out_Display.addSaveError(Ex);
    }
  }

  /****************************************************************************/
  /**
   * Returns the blacklist delay.
   *
   * @return    The blacklist delay.
   */
  /****************************************************************************/
  public int
    getBlacklistDelayInMilliseconds()
  {
    return cleaningQueue.getBlacklistDelayInMilliseconds();
  } // URI_getBlacklistDelayInMilliseconds

  /****************************************************************************/
  /**
   * Sets the retry delay and writes it in properties.
   *
   * @param  newDelayInMilliseconds The new value for the retry delay.
   */
  /****************************************************************************/
  public void
    setRetryDelayInMilliseconds(
      int newDelayInMilliseconds
      )
  {
    try {
      synchronized (threadSync) {
        deliveryQueue.setRetryDelayInMilliseconds(
          (newDelayInMilliseconds > 0) ? newDelayInMilliseconds : 1);
      }
      int delayInSeconds = Math.max(
        1,
        Math.round(newDelayInMilliseconds / 1000.0f)
        );
      thisLorratecApplication.setProperty(
        "RetryDelay",
        "" + delayInSeconds
        );
    } catch (Exception Ex) {
      System_Out_Display.addSaveError(Ex);
    }
  }

  /****************************************************************************/
  /**
   * Returns the retry delay.
   *
   * @return    The retry delay.
   */
  /****************************************************************************/
  public int
    getRetryDelayInMilliseconds()
  {
    return deliveryQueue.getRetryDelayInMilliseconds();
  } // URI_getRetryDelayInMilliseconds

  /******************************** QUEUES ************************************/
  public CleaningQueue
    getCleaningQueue()
  {
    return cleaningQueue;
  }

  public DeliveryQueue
    getDeliveryQueue()
  {
    return deliveryQueue;
  }

  // Synchronized methods to add a request to a queue
  public void
    addRequestToCleaningQueue(
      MailRequest requestToAdd
      )
  {
    if (requestToAdd != null) {
      try {
        synchronized (threadSync) {
          cleaningQueue.addRequest(requestToAdd);
        }
      } catch (Exception Ex) {
        System_Out_Display.addSaveError(Ex);
      }
    }
  } // URI_addRequestToCleaningQueue

  public void
    addRequestToDeliveryQueue(
      MailRequest requestToAdd
      )
  {
    if (requestToAdd != null) {
      try {
        synchronized (threadSync) {
          deliveryQueue.addRequest(requestToAdd);
        }
      } catch (Exception Ex) {
        System_Out_Display.addSaveError(Ex);
      }
    }
  } // URI_addRequestToDeliveryQueue

  /**************************** OPERATIONS ************************************/
  /************************************************************************/
  /**
   * Sends a mail request without adding it in queue.
   *
   * @param  request  The request to send.
   *
   * @return          <code>true</code> if the operation has succeeded,
   * <code>false</code> if not.
   */
  /************************************************************************/
  public boolean
    sendRequest(
      MailRequest request
      )
  {
    boolean
      result = false;

    // Sending runs on the calling thread. When called from the UI thread, it blocks that thread
    // until the mailer returns.
    if (request != null) {
      try {
        // The result depends on the mailer of this mail sender.
        result =
          request.send(getMailer());
      } catch (Exception Ex) {
        System_Out_Display.addSaveError(Ex);
        result = false;
      }
    }
    return result;
  } // sendRequest()

  /****************************************************************************/
  /**
   * IOnlineInfoGroup implementation.
   *
   * @return    A vector containing the queue and the management online infos
   * of the <code>MailSender</code>.
   */
  /****************************************************************************/
  @Override
  public Vector
    getOnlineinfos()
  {
    Vector
      result = new Vector();
    result.addElement(new MailSenderQueueOnlineInfo());
    result.addElement(new MailSenderManagementOnlineInfo());
    return result;
  } // getOnlineinfos()

  /********************************** THREAD ***********************************/
  /****************************************************************************/
  /**
   * Implements the thread behaviour.
   */
  /****************************************************************************/
  @Override
  public void
    run()
  {
    // run() is public as part of Runnable, so any thread could call it. Only the dedicated sending
    // thread may enter the loop; a call from any other thread returns at once and leaves the
    // queues untouched.
    if (Thread.currentThread() == mailSendingThread) {
      try {
        while (!stop) {
          processCleaningQueue();
          processDeliveryQueue();

          synchronized (threadSync) {
            // The 10 ms wait under threadSync gives the lock to producers adding requests or
            // changing delays between passes. Nothing in this class calls notify, so each pass
            // always sleeps the full timeout.
            threadSync.wait(10);
          }
        }
      } catch (Exception Ex) {
        System_Out_Display.addSaveError(Ex);
      } finally {
        // cleanup() runs on every exit from the loop, through stop() or an exception. It empties
        // both queues and clears uniqueInstance, so a later getInstance() builds a fresh sender
        // with a new thread.
        cleanup();
      }
    }
  } // run()

  /**************************** MODEL OPERATIONS ******************************/
  protected void
    changetoHighPriority(
      Vector mailRequests
      )
  {
    cleaningQueue.changetoHighPriority(mailRequests);
    deliveryQueue.changetoHighPriority(mailRequests);
  } // URI_changeToHighPriority

  protected void
    changetoLowPriority(
      Vector mailRequests
      )
  {
    cleaningQueue.changetoLowPriority(mailRequests);
    deliveryQueue.changetoLowPriority(mailRequests);
  } // URI_changeToLowPriority

  protected void
    removeFromQueue(
      Vector mailRequests
      )
  {
    cleaningQueue.removeFromQueue(mailRequests);
    deliveryQueue.removeFromQueue(mailRequests);
  } // URI_removeFromQueue

  /**
   * The same selected rows are given to both queues. Each queue picks its own requests out of the
   * combined table that fillTableModel builds, cleaning queue rows first and then delivery queue
   * rows.
   */
  protected Vector
    getSelectedRequests(
      TableModel tableModel,
      int []     selectedRows
      )
  {
    Vector result = new Vector();
    int i;
    if (tableModel != null) {
      Vector
        cqueueRequests = cleaningQueue.getSelectedRequests(
          tableModel,
          selectedRows
          );
      for (i=0; i<cqueueRequests.size(); i++) {
        result.addElement(cqueueRequests.elementAt(i));
      }

      Vector
        dqueueRequests = deliveryQueue.getSelectedRequests(
          tableModel,
          selectedRows
          );
      for (i=0; i<dqueueRequests.size(); i++) {
        result.addElement(dqueueRequests.elementAt(i));
      }
    }
    return result;
  } // URI_getSelectedRequests

  /***************************** PRIVATE METHODS ******************************/
  /****************************************************************************/
  /**
   * Private constructor.
   */
  /****************************************************************************/
  private
    MailSender()
  {
    // The thread starts here, inside the constructor, so run() can begin before the caller of
    // getInstance() gets the reference. That is fine only because every field it uses is
    // initialized by its declarator before this constructor body runs.
    mailSendingThread.start();
    OnlineInfoManager
      .getOnlineInfoManager()
      .registerOnlineInfoGroup(this);
  } // URI_MailSender()


  /****************************************************************************/
  /**
   * Implements the cleaning queue management.
   */
  /****************************************************************************/
  private void
    processCleaningQueue()
  {
    String
      resultingMessage = null;

    MailRequest
      nextCleanRequestToSend = null;
    boolean
      hasCleanRequestBeenSent = false;

    if (cleaningQueue.isReadyToSend()) {
      nextCleanRequestToSend = cleaningQueue.firstRequest();
      if (nextCleanRequestToSend != null) {
        try {

          hasCleanRequestBeenSent =
            sendRequest(nextCleanRequestToSend);

        } catch (Exception ex) {
          hasCleanRequestBeenSent = false;
          System_Out_Display.addSaveError(ex);
        }
      }

      // The request is removed whether or not it was sent. On failure it moves to the delivery
      // queue and is retried there, never sent again from the cleaning queue.
      cleaningQueue.removeRequest(nextCleanRequestToSend);

      if (!hasCleanRequestBeenSent) {
        addRequestToDeliveryQueue(nextCleanRequestToSend);
        resultingMessage = "Mail re-queued";
      } else {
        resultingMessage = "Mail sent";
      }
      // If isReadyToSend() was true but firstRequest() returned null, this dereference throws.
      // run() catches it, and the sending thread then ends and cleans up.
      resultingMessage +=
        " - Id: "
        + nextCleanRequestToSend.getId()
        + " - Type: "
        + nextCleanRequestToSend.getType()
        + " - Subject: "
        + nextCleanRequestToSend.getSubject();

      System_Out_Display.addSaveMsg(resultingMessage);
    }
  } // processCleaningQueue()


  /****************************************************************************/
  /**
   * Implements the delivery queue management.
   */
  /****************************************************************************/
  private void
    processDeliveryQueue()
  {
    MailRequest
      nextDeliverRequestToSend = null;
    boolean
      hasDeliverRequestBeenSent = false;

    // getMailer() is checked before the queue is touched. While the mailer reports failure,
    // delivery requests wait in place, though the cleaning queue still tries to send every new
    // request.
    if (deliveryQueue.isReadyToSend() && !getMailer().isFailing()) {
      String
        resultingMessage = "";
      nextDeliverRequestToSend = deliveryQueue.firstRequest();
      if (nextDeliverRequestToSend != null) {
        try {

          hasDeliverRequestBeenSent =
            sendRequest(nextDeliverRequestToSend);

        } catch (Exception ex) {
          hasDeliverRequestBeenSent = false;
          System_Out_Display.addSaveError(ex);
        }
      }

      // A failed delivery is removed and then added back, so it goes through the queue's
      // addRequest ordering again instead of staying at the head.
      deliveryQueue.removeRequest(nextDeliverRequestToSend);

      if (!hasDeliverRequestBeenSent) {
       // Nothing here limits retries. A request that keeps failing cycles through the delivery
       // queue until it is removed by hand or the sender stops.
       addRequestToDeliveryQueue(nextDeliverRequestToSend);
       resultingMessage = "Mail re-queued";
      } else {
       resultingMessage = "Mail sent";
      }
      resultingMessage +=
        " - Id: "
        + nextDeliverRequestToSend.getId()
        + " - Type: "
        + nextDeliverRequestToSend.getType()
        + " - Subject: "
        + nextDeliverRequestToSend.getSubject();

      System_Out_Display.addSaveMsg(resultingMessage);
    }
  } // processDeliveryQueue()

  /****************************************************************************/
  /**
   * Stops the main loop of this <code>MailSender</code> by setting its
   * stop flag.
   */
  /****************************************************************************/
  private void
    stopMailSendingThread()
  {
    synchronized (threadSync) {
      stop = true;
    }
  }

  /****************************************************************************/
  /**
   * Cleans up both queues and releases the mailer and the singleton instance.
   */
  /****************************************************************************/
  private void
    cleanup()
  {
    cleaningQueue.cleanup();
    deliveryQueue.cleanup();
    // Clearing the mailer here makes the next getMailer() resolve the default again.
    this.mailer  = null;
    uniqueInstance = null;
  }


  /*************************** MODEL DECLARATION ******************************/
  private static final class MailSenderQueueOnlineInfo
    implements IOnlineInfo, IOnlineInfoPopupListener
  {
    public Vector
      getPath()
    {
      Vector
        path = new Vector();
      path.addElement("Lorratec");
      path.addElement("Mail Sender");
      return path;
    }

    public String
      getName()
    {
      return "Mail queue";
    }

    public TableModel
      getTableModel()
    {
      DefaultTableModel
        model =
          new DefaultReadOnlyTableModel(columnNames, 0);
      fillTableModel(model);
      return model;
    }

    public Vector
      getOnlineinfos()
    {
      Vector result = new Vector();
      result.addElement(this);
      return result;
    }

    public int[]
      getColumnWidth()
    {
      return columnWidths;
    }

    public JPopupMenu
      buildPopup(
        final TableModel  inputModel,
        final int []      selectedRows,
        int               selectedCol,
        Frame             frame
        )
    {
      JPopupMenu
        menu = new JPopupMenu();
      // The cast assumes the model came from getTableModel(), which always builds a
      // DefaultTableModel. Any other TableModel throws ClassCastException here.
      final
      DefaultTableModel
        model = (DefaultTableModel)inputModel;


      // Refresh
      JMenuItem
        refreshMenuItem = new JMenuItem("Refresh");
      menu.add(refreshMenuItem);
      refreshMenuItem.addActionListener(new ActionListener() {
        public void
          actionPerformed(
            ActionEvent e
            )
        {
          if (LOGGER.isDebugEnabled()) {
            System_Out_Display.addSaveMsg(getClass().getName()
              + " - showPopup() - Menu element: Refresh"
              + " - Event: " + e);
          }

          fillTableModel(model);
        } // actionPerformed()
      });

      // Priority and remove actions appear only when at least one row is selected. Refresh is
      // always available.
      if (selectedRows.length > 0) {
        // High priority
        JMenuItem
          highMenuItem = new JMenuItem("High priority");
        menu.add(highMenuItem);
        highMenuItem.addActionListener(new ActionListener() {
          public void
            actionPerformed(
              ActionEvent e
              )
          {
            if (LOGGER.isDebugEnabled()) {
              System_Out_Display.addSaveMsg(getClass().getName()
                + " - showPopup() - Menu element: High priority"
                + " - Event: " + e);
            }

            // Each action fetches the singleton again. After stop() this builds a new sender with
            // empty queues, so the action finds nothing to change.
            MailSender.getInstance().changetoHighPriority(
              MailSender.getInstance().getSelectedRequests(
              inputModel,
              selectedRows
              ));
            fillTableModel(model);
          } // actionPerformed()
        });

        // Low priority
        JMenuItem
          lowMenuItem = new JMenuItem("Low priority");
        menu.add(lowMenuItem);
        lowMenuItem.addActionListener(new ActionListener() {
          public void
            actionPerformed(
              ActionEvent e
              )
          {
            if (LOGGER.isDebugEnabled()) {
              System_Out_Display.addSaveMsg(getClass().getName()
                + " - showPopup() - Menu element: Low priority"
                + " - Event: " + e);
            }

            MailSender.getInstance().changetoLowPriority(
              MailSender.getInstance().getSelectedRequests(
              inputModel,
              selectedRows
              ));
            fillTableModel(model);
          } // actionPerformed()
        });

        // Remove
        JMenuItem
          deleteMenuItem = new JMenuItem("Remove");
        menu.add(deleteMenuItem);
        deleteMenuItem.addActionListener(new ActionListener() {
          public void
            actionPerformed(
              ActionEvent e
              )
          {
            if (LOGGER.isDebugEnabled()) {
              System_Out_Display.addSaveMsg(getClass().getName()
                + " - showPopup() - Menu element: Remove"
                + " - Event: " + e);
            }

            MailSender.getInstance().removeFromQueue(
              MailSender.getInstance().getSelectedRequests(
              inputModel,
              selectedRows
              ));

            fillTableModel(model);
          } // actionPerformed()
        });
      }

      return menu;
    }

    protected void
      fillTableModel(
        DefaultTableModel tableModel
        )
    {
      if (tableModel != null) {
        // Clearing first, then appending the cleaning queue and then the delivery queue, fixes the
        // row order that getSelectedRequests relies on when it maps selected rows back to
        // requests.
        clearModel(tableModel);
        MailSender.getInstance().getCleaningQueue().addRowsToModel(tableModel);
        MailSender.getInstance().getDeliveryQueue().addRowsToModel(tableModel);
      }
    }

    private void
      clearModel(
        DefaultTableModel model
        )
    {
      // Rows are removed one at a time from the front until the model is empty. An empty model
      // skips the loop.
      while (model.getRowCount() > 0) {
        model.removeRow(0);
      }
    }

    private final String[]
      columnNames =
        {"Queue", "Tries", "Priority", "To", "Subject", "From"};
    /**
     * Widths match columnNames by position. The -1 for the last column has a meaning defined by
     * the online-info viewer, not by this class.
     */
    private final int[]
      columnWidths =
        {10, 8, 13, 40, 250, -1};
  }

  private static class
    MailSenderManagementOnlineInfo
      implements IOnlineInfo
  {
    public Vector
      getPath()
    {
      Vector
        path = new Vector();
      path.addElement("Lorratec");
      path.addElement("Mail Sender");
      return path;
    }

    public String
      getName()
    {
      return "Mail management";
    }

    public TableModel
      getTableModel()
    {
      DefaultTableModel
        model =
          new DefaultReadOnlyTableModel(columnNames, 0);
      fillTableModel(model);
      return model;
    }

    public int[]
      getColumnWidth()
    {
      return columnWidths;
    }

    private void
      fillTableModel(
        DefaultTableModel model
        )
    {
      if (model == null) {
        System_Out_Display.addSaveError(getClass().getName()
          + " - fillTableModel() - Error: argument is null");
        return;
      }
      while (model.getRowCount() > 0) {
        model.removeRow(0);
      }

      model.addRow(new String[]{"SMTP server", MailProperties.getASsmtp()});

      String username = MailProperties.getASusername();
      // A null or empty username is shown as an empty cell.
      model.addRow(new String[]{"Username", (username != null && !username.isEmpty()) ? username : ""});

      int port = MailProperties.getASsmtpPort();
      // The port row is shown only for a positive port; zero or negative leaves the row out.
      if (port > 0) {
        model.addRow(new String[]{"SMTPport", "" + port});
      }

      model.addRow(new String[]{"Sender(s)", MailProperties.getASfrom()});
      model.addRow(new String[]{
        "Application",
        MailProperties.getLorratecName()
      });

      model.addRow(new String[]{
        "Default priority",
        DEFAULT_PRIORITY
      });

      model.addRow(new String[]{
        "Cleaning delay in milliseconds",
        "" + MailSender.getInstance().getCleaningDelayInMilliseconds()
      });
      model.addRow(new String[]{
        "Blacklist delay in milliseconds",
        "" + MailSender.getInstance().getBlacklistDelayInMilliseconds()
      });
      model.addRow(new String[]{
        "Retry delay in milliseconds",
        "" + MailSender.getInstance().getRetryDelayInMilliseconds()
      });
    }

    private final String[]
      columnNames = {"Property", "Value"};
    private final int[]
      columnWidths = {-1, -1};
  }


  /***************************** DATA MEMBERS *********************************/
  private static MailSender  uniqueInstance = null;

  // Mailing queue
  private final CleaningQueue    cleaningQueue = new CleaningQueue();
  private final DeliveryQueue    deliveryQueue = new DeliveryQueue();

  // Mailing utilities
  private final Thread           mailSendingThread =
    new Thread(this, this.getClass().getName());
  private final Object           threadSync          = new Object();
  /**
   * A JavaMailer is created up front, so getMailer() only resolves the registered extension after
   * the mailer has been cleared.
   */
  private IMailer                mailer              = new JavaMailer();

  // Thread state
  private boolean            stop                = false;
}
