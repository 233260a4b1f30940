package lorratec.util.mail;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.util.System_Out_Display;

/**
 * MailRequestsQueue is a queue of mail requests.
 */
public class MailRequestsQueue
{
   /**
    * @return the delay in milliseconds. Used to know if a request can be sent again/renewed soon enough.
    */
   public int getDelayInMilliseconds()
   {
      // Compared against the first request's timestamp in getNextReadyTimeStamp.
      return delay;
   }

   /**
    * @param newDelayInMilliseconds
    *           the delay in milliseconds to set.
    */
   public void setDelayInMilliseconds(int newDelayInMilliseconds)
   {
      // Zero or negative values become 1 ms, so the delay is always positive.
      delay = (newDelayInMilliseconds > 0) ? newDelayInMilliseconds : 1;
   }

   /**
    * @return The size of the queue.
    */
   public int size()
   {
      return queue.size();
   }

   /**
    * @return True if queue is empty
    */
   public boolean isEmpty()
   {
      return queue.isEmpty();
   }

   /**
    * @return True if we can send mail. This does not take the black list into account.
    */
   public boolean isReadyToSend()
   {
      // Uses strict less-than. Only the first request's timestamp decides readiness: with a 300000
      // ms delay and a request added at t, the queue is ready after t+300000.
      return !isEmpty() && (getNextReadyTimeStamp() < getCurrentTimestampInMilliseconds());
   }
   
   /**
    * Add a request to the queue
    * 
    * @param request the request.
    * 
    * @return true if the request is in the queue.
    */
   public boolean addRequest(MailRequest request)
   {
      // A null request is ignored and the method returns false. The same object may be added more
      // than once.
      if (request != null)
      {
         try
         {
            queue.addElement(request);
            // Adding restarts the request's delay clock, including when a retried request is
            // re-queued.
            request.refreshTimestamp();
         } catch (Exception exception)
         {
            System_Out_Display.addSaveError(exception);
         }
      }
      return isRequestInTheQueue(request);
   }

   /**
    * @param request the request
    * 
    * @return True if the given request is in the queue.
    */
   public boolean isRequestInTheQueue(MailRequest request)
   {
      boolean result = false;
      for (int requestIndex=0;requestIndex<size();requestIndex++)
      { //looking for the object (not the content)
         // Compares by identity, so a different request with identical content does not count.
         if (request == requestAt(requestIndex))
         {
            result = true;
            break;
         }
      }
      return result;
   }
   
   /**
    * @return First mail request in the queue. Does not take the black list into account.
    */
   public MailRequest firstRequest()
   {
      MailRequest result = null;
      if (!isEmpty())
      {
         try
         {
            result = (MailRequest) queue.firstElement();
         } catch (Exception exception)
         {
            System_Out_Display.addSaveError(exception);
            result = null;
         }
      }
      return result;
   }

   /**
    * @param requestIndex the number of the request in the queue (index)
    * 
    * @return the request at the given position (index).
    */
   public MailRequest requestAt(int requestIndex)
   {
      MailRequest result = null;
      if (requestIndex >= 0 && !isEmpty() && requestIndex < size())
      {
         try
         {
            result = (MailRequest) queue.elementAt(requestIndex);
         } catch (Exception exception)
         {
            System_Out_Display.addSaveError(exception);
            result = null;
         }
      }
      return result;
   }

   /**
    * Remove a request from the queue.
    * @param request the request.
    * @return True if the request is not in the queue anymore: request removed.
    */
   public boolean removeRequest(MailRequest request)
   {
      if (request != null && !isEmpty())
      {
         try
         {
            // Vector.removeElement removes only the first occurrence. A request added twice stays
            // queued, and the method then returns false.
            queue.removeElement(request);
         } catch (Exception exception)
         {
            System_Out_Display.addSaveError(exception, getClass().getName() + " - removeRequest() - Error while removing request");
         }
      }
      return !isRequestInTheQueue(request);
   }

   /**
    * Remove from the queue all mail requests of the given list.
    * 
    * @param mailRequests
    *           the list. Non {@link MailRequest} objects will be ignored.
    */
   public void removeFromQueue(Vector mailRequests)
   {
      if (mailRequests != null && !mailRequests.isEmpty() && !isEmpty())
      {
         Object currentElement = null;
         for (int requestIndex=0;requestIndex<mailRequests.size();requestIndex++)
         {
            try
            {
               currentElement = mailRequests.elementAt(requestIndex);
            } catch (Exception exception)
            {
               System_Out_Display.addSaveError(exception);
               currentElement = null;
            }
            if (currentElement != null && (currentElement instanceof MailRequest))
            {
               // Matching is by identity, so requests not in this queue are skipped.
               removeRequest((MailRequest) currentElement);
            }
         }
      }
   }

   /**
    * Change the priority of the given requests to high.
    * @param mailRequests
    */
   public void changetoHighPriority(Vector mailRequests)
   {
      if (mailRequests != null && !mailRequests.isEmpty() && !isEmpty())
      {
         Object currentElement = null;
         for (int requestIndex=0;requestIndex<mailRequests.size();requestIndex++)
         {
            try
            {
               currentElement = mailRequests.elementAt(requestIndex);
            } catch (Exception exception)
            {
               System_Out_Display.addSaveError(exception);
               currentElement = null;
            }
            if (currentElement != null && (currentElement instanceof MailRequest))
            {
               ((MailRequest)currentElement).setPriority(MailValues.HIGH_PRIORITY);
               // Moves the request to the front. When several are given, the last one in the list
               // ends up first.
               queue.removeElement(currentElement);
               queue.insertElementAt(currentElement, 0);
            }
         }
      }
   }

   /**
    * Change the priority of the given requests to low.
    * @param mailRequests
    */
   public void changetoLowPriority(Vector mailRequests)
   {
      if (mailRequests != null && !mailRequests.isEmpty() && !isEmpty())
      {
         Object currentElement = null;
         for (int requestIndex=0;requestIndex<mailRequests.size();requestIndex++)
         {
            try
            {
               currentElement = mailRequests.elementAt(requestIndex);
            } catch (Exception exception)
            {
               System_Out_Display.addSaveError(exception);
               currentElement = null;
            }
            if (currentElement != null && (currentElement instanceof MailRequest))
            {
               ((MailRequest)currentElement).setPriority(MailValues.LOW_PRIORITY);
               // Moves the request to the end of the queue.
               queue.removeElement(currentElement);
               queue.addElement(currentElement);
            }
         }
      }
   }
   
   /**
    * Added all requests to provided table model
    * The order is: queue name, retry number, priority, recipient, subject and sender: items 3 to 5 will be used by getSelectedRequests.
    * @param model
    * @param queueName
    */
   public void addRowsToModel(DefaultTableModel model, String queueName)
   {
      if (model != null && !isEmpty())
      {
         MailRequest currentRequest = null;
         for (int requestIndex=0;requestIndex<size();requestIndex++)
         {
            currentRequest = requestAt(requestIndex);
            // Column order is relied on by getSelectedRequests, which reads columns 3 to 5.
            model.addRow(new String[] {
                  queueName,
                  ""+currentRequest.getNumberOfTries(),
                  currentRequest.getPriority(),
                  currentRequest.getRecipient(),
                  currentRequest.getSubject(),
                  currentRequest.getSender()
                  }
            );
         }
      }
   }

   /**
    * This method returns the given rows in the data model as a Vector of MailRequest objects.
    * Takes the recipient, subject and sender as keys.
    * Status, retry number and priority are subject to change and thus are not used.
    * @param tableModel
    * @param selectedRows
    * @return Vector of MailRequest objects
    */
   public Vector getSelectedRequests(TableModel tableModel, int[] selectedRows)
   {
      Vector result = new Vector();
      if (tableModel != null && !isEmpty())
      {
         MailRequest currentRequest = null;
         String to = null;
         String subject = null;
         String from = null;
         // Every queued request with the same recipient, subject and sender matches a row. A
         // request can therefore appear more than once in the result if selected rows repeat those
         // values.
         for (int selectedRow:selectedRows)
         {
            to = (String) tableModel.getValueAt(selectedRow, 3);
            subject = (String) tableModel.getValueAt(selectedRow, 4);
            from = (String) tableModel.getValueAt(selectedRow, 5);
            for (int requestIndex=0;requestIndex<size();requestIndex++)
            {
               currentRequest = requestAt(requestIndex);
               if (currentRequest.getRecipient().equals(to)
                     && currentRequest.getSubject().equals(subject)
                     && currentRequest.getSender().equals(from))
               {
                  result.addElement(currentRequest);
               }
            }
         }
      }
      return result;
   }
   
   /**
    * @return the next timestamp when a request will be ready to be sent (according to the delay between 2 send requests)
    */
   public long getNextReadyTimeStamp()
   {
      // Long.MAX_VALUE for an empty queue keeps isReadyToSend false.
      long result = Long.MAX_VALUE;
      if (!isEmpty())
      {
         result = firstRequest().getTimestamp()+getDelayInMilliseconds();
      }
      return result;
   }

   /**
    * Reset the queue.
    */
   public void cleanup()
   {
      while (!isEmpty())
      {
         queue.removeElementAt(0);
      }
   }

   /**
    * @return the current timestamp in milliseconds
    */
   private long getCurrentTimestampInMilliseconds()
   {
      return System.currentTimeMillis();
   }

   //local variable : mail requests queue
   private final Vector queue = new Vector();
   //local variable : delay before the first request is ready to be sent
   private int delay = 1;
}
