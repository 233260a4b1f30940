/*
 * Daily action that requeues media for printing within one configured queue. When performed, it
 * turns the queue name into a queue index through QueueDescriptionDao, asks the tmp process's
 * Scheduler for the media matching that index and the configured hour count, and calls printMedia
 * on each one. The schedule-only constructor keeps the defaults of 24 hours and an empty queue
 * name. The XML constructor reads both settings and rejects the action with an
 * IllegalArgumentException when either one is missing or invalid.
 */
package lorratec.entity.tmp.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.List;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.community.db.dao.QueueDescriptionDao;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmp.Scheduler;
import lorratec.entity.tmp.tmp;
import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.util.XmlUtilities;

/**
 *	Consists in publish Media that has been suspended/failed during the last hours, within a given queue.
 */
public class WebRepublishMediaHavingErrorStatusDailyAction extends DailyAction
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);

	/**
	 * Number of hours used as the beginning date for finding the tasks to re-publish
	 */
  private int lastNumberOfHours = 24;

  /**
   * Name of the queue in which the failed or suspended tasks to republish have been
   */
  private String queueName = "";

  public WebRepublishMediaHavingErrorStatusDailyAction(int inputDay, int inputHour, int inputMinutes, int inputRepetition)
  {
  	// Nothing in this constructor sets the queue or the hour count, so lastNumberOfHours stays 24
  	// and queueName stays empty.
  	super("WebrepublishMediaErrorStatus", "Web republish media failed during the last x hours", "Webrepublish_Media_ErrorStatus", inputDay, inputHour, inputMinutes, inputRepetition);
  }

  public WebRepublishMediaHavingErrorStatusDailyAction(XmlUtilities xml) throws IllegalArgumentException
  {
    super(xml);

    try
    {
      Node actionNode = findActionNode(xml);

      String lastXHours = null;
      String queueNameTemp = null;
      try
      {
      	lastXHours = readStringFromNode(xml, (Element) actionNode, "last_number_of_hours", true);

    		if ((lastXHours == null) || (lastXHours.isEmpty()))
	        throw new IllegalArgumentException("<last_number_of_hours> value is not correct ("
	            + lastXHours
	            + "). Action may not start.");
    		else
    		{
    			// Zero and negative numbers are accepted here. NumberFormatException is a subclass
    			// of IllegalArgumentException, so a value such as "abc" goes to the next catch and
    			// leaves unchanged instead of becoming a parsing exception.
    			lastNumberOfHours = Integer.parseInt(lastXHours);
    		}
      }
      catch (IllegalArgumentException iae)
      {
      	// This rethrow keeps validation errors from being wrapped by the generic catch below.
      	throw iae;
      }
      catch (Exception e)
      {
        // Any other failure while reading the node becomes an XMLParsingException, which the outer
        // catch converts.
        throw new XmlUtilities.XMLParsingException(xml.getFile(), " <last_number_of_hours> must be defined in the action");
      }

      try
      {
      	queueNameTemp = readStringFromNode(xml, (Element) actionNode, "queue_name", true);

    		if ((queueNameTemp == null) || (queueNameTemp.isEmpty()))
	        throw new IllegalArgumentException("<queue_Name> value is not correct ("
	        		+ queueNameTemp
	            + "). Action may not start.");
    		else
    		{
    			queueName = queueNameTemp;
    		}
      }
      catch (IllegalArgumentException iae)
      {
      	throw iae;
      }
      catch (Exception e)
      {
        throw new XmlUtilities.XMLParsingException(xml.getFile(), " <queue_name> must be defined in the action");
      }

    }
    catch (XmlUtilities.XMLParsingException e)
    {
      // The caller only ever gets IllegalArgumentException, carrying the parsing message.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   *	The function to be run.
   */
  @Override
  protected boolean perform() throws Exception
  {
  	try
  	{
  		// This cast requires the running entity to be a tmp. Otherwise the ClassCastException
  		// falls into the catch below, and perform returns false.
  		Scheduler scheduler = (((tmp) BasicEntity.getInstance()).getScheduler());
  		
	  	int queueIndex = QueueDescriptionDao.getInstance().getQueueIndex(queueName, DailyActionManager.getLorratecSQL());

	  	List<Integer> mediasWithQueueAndLastXHours = scheduler.findMediasWithQueueIdAndLastXHours(queueIndex, lastNumberOfHours);

	    if (!mediasWithQueueAndLastXHours.isEmpty())
	    {
	    	mediasWithQueueAndLastXHours.forEach(media -> scheduler.printMedia(media, 1));
	    	// The count in this message is the number of media passed to printMedia, not a
	    	// confirmation that each one was printed.
	    	LOGGER.info("Last {} hours, there are {} media failed and suspended in the queue {} that have been requeued for printing", lastNumberOfHours, mediasWithQueueAndLastXHours.size(), queueName);
	    }
  		else
  			LOGGER.info("Last {} hours, there is no media failed and suspended in the queue {}", lastNumberOfHours, queueName);

      return true;
  	}
  	catch (Exception e)
  	{
  		// The exception is logged without its message or stack, and false is returned instead of
  		// propagating it.
  		LOGGER.error("impossible to republish the media having error status");
  		return false;
  	}

  }
}
