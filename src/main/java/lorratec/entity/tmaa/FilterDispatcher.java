/*
 * Serves a TMAA server's filter instances to remote clients over RMI. The data lives in two
 * places: the pending, in-treatment filters held by FilterListManager, and the ready instances
 * held by FilterInstanceProcessingQueue. Both are fetched on first use into the fields allFilters
 * and fipq. Clients send their own FilterInstance objects, and each method finds the server-side
 * counterpart with sameAs before it changes priority, recipients, status or worklist association.
 * Requests arrive through three routes that all reach the same methods: direct interface calls,
 * typed TmaaMessage objects through the nested FilterDispatcherGeneric, and plain objects through
 * execute(Object).
 */
package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Image;
import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.entity.tmaa.log.ProcessedFilterLogItem;
import lorratec.entity.tmaa.log.ProcessedFilterLogItem4_00;
import lorratec.entity.tmaa.message.GetFilterCountRequestMessage;
import lorratec.entity.tmaa.message.GetFilterCountResponseMessage;
import lorratec.entity.tmaa.message.GetSentFilterListRequestMessage;
import lorratec.entity.tmaa.message.GetSentFilterListResponseMessage;
import lorratec.entity.tmaa.message.TmaaMessage;
import lorratec.entity.tmaa.message.TmaacLogConnectionMessage;
import lorratec.entity.tmaa.message.TmaacLogConnectionResponseMessage;
import lorratec.entity.tmaa.message.UnknownMessageException;
import lorratec.entity.tmaac.message.AssociateWorklistMessage;
import lorratec.entity.tmaac.message.ChangePriorityMessage;
import lorratec.entity.tmaac.message.FindNearlyMatchingWkObjectResponse;
import lorratec.entity.tmaac.message.FindNearlyMatchingWkObjectsMessage;
import lorratec.entity.tmaac.message.MessageTreatmentFilterList;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.util.DicomUtilities;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkObject;

/**
 * Remote object exported on construction by UnicastRemoteObject; meant to be obtained through
 * getInstance so the whole server shares one dispatcher.
 */
public class FilterDispatcher
  extends UnicastRemoteObject
  implements lorratec.entity.tmaa.FilterInterface
 {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final Logger WORKLIST_ASSOCIATIONS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST_ASSOCIATIONS);
  private static final Logger TMAAC_CONNECTIONS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TMAAC_CONNECTIONS);
  private static final long serialVersionUID = -1506570237777912126L;
  /**
   * Filled from FilterListManager.getUniqueInstance() by the first method that needs it.
   * getFilterCount reads it without filling it, so it reports zero pending until another method
   * has run.
   */
  private FilterListManager allFilters = null;
  /**
   * Filled from FilterInstanceProcessingQueue.getUniqueInstance() on first use, the same way as
   * allFilters.
   */
  private FilterInstanceProcessingQueue fipq = null;
  /**
   * Inner-class instance tied to this dispatcher; as a UnicastRemoteObject it is exported as a
   * separate remote object and handed out by getFilterDispatcherGeneric.
   */
  private FilterInterfaceGeneric filterDispatcherGeneric = new FilterDispatcherGeneric();
  /**
   * Upper bound on images returned by retrieveImagesFromFilterInstances, checked each time a
   * matching instance is processed.
   */
  private final int MAX_NUMBER_THUMBNAILS = 10;
  
  /**
   * Side length in pixels used for both width and height when the thumbnail property cannot be
   * read.
   */
  private static final int TMAAC_ASSOCIATION_THUMBNAIL_WIDTH_DEFAULT_VALUE = 128;

  
  private static FilterDispatcher instance = null;

  /**
   * Creates the singleton lazily. If construction throws RemoteException, the error is logged and
   * null is returned; instance stays null, so the next call tries again.
   */
  public static FilterDispatcher getInstance()
   {
    if (FilterDispatcher.instance == null)
     {
      try
       {
        FilterDispatcher.instance = new FilterDispatcher();
       }
      catch (java.rmi.RemoteException e)
       {
        FilterDispatcher.LOGGER.error("Problem while getting instance", e);
       }
     }

    return FilterDispatcher.instance;
   }

  
  /**
   * Registers one online-info entry that covers both the pending-filter manager and the processing
   * queue as filter list providers.
   */
  private FilterDispatcher() throws java.rmi.RemoteException
   {
   
    ArrayList<FilterListManagerOnlineInfo.IFilterListProvider> mgrs = new ArrayList<FilterListManagerOnlineInfo.IFilterListProvider>();
    mgrs.add(FilterListManager.getUniqueInstance());
    mgrs.add(FilterInstanceProcessingQueue.getUniqueInstance());
    OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new FilterListManagerOnlineInfo(mgrs));
   }
  
  @Override
  public void ping() throws java.rmi.RemoteException
   {
   
   }

  /**
   * Returns a new Vector with each pending instance passed through getFilterInstanceForOldVersion.
   * The unconverted list comes from getTreatmentOfFilterList.
   */
  @Override
  public Vector<FilterInstance> getTreatmentFilterList() throws java.rmi.RemoteException
   {
   
    if (this.allFilters == null)
     {
      this.allFilters = FilterListManager.getUniqueInstance();
     }

    Vector<FilterInstance> filters = new Vector<FilterInstance>();
    allFilters.getFilterInstances().forEach(f -> filters.add(f.getFilterInstanceForOldVersion()));
    return filters;
   }

  /**
   * Returns the manager's own vector as is, without the old-version conversion.
   */
  @Override
  public Vector<FilterInstance> getTreatmentOfFilterList() throws java.rmi.RemoteException
   {
   
    if (this.allFilters == null)
     {
      this.allFilters = FilterListManager.getUniqueInstance();
     }

    return allFilters.getFilterInstances();
   }

  /**
   * Same conversion as getTreatmentFilterList, applied to the ready instances in the processing
   * queue.
   */
  @Override
  public Vector<FilterInstance> getReadyFilterList() throws java.rmi.RemoteException
   {
   
    if (this.fipq == null)
     {
      this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
     }
    Vector<FilterInstance> filters = new Vector<FilterInstance>();
    fipq.getFilterInstances().forEach(f -> filters.add(f.getFilterInstanceForOldVersion()));
    return filters;
   }

  /**
   * Unconverted counterpart of getReadyFilterList, used by execute(Object) and
   * getAllFilterInstances(true).
   */
  public Vector<FilterInstance> getReadyOfFilterList() throws java.rmi.RemoteException
   {
   
    if (this.fipq == null)
     {
      this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
     }
    return fipq.getFilterInstances();
   }

  /**
   * Wraps each queued ProcessedFilterLogItem4_00 in a ProcessedFilterLogItem through
   * VectorUtilities.collect. The raw list is cast element by element, so it must hold only the
   * 4_00 type.
   */
  @Override
  public Vector<ProcessedFilterLogItem> getSentFilterList() throws java.rmi.RemoteException
   {
   
    if (this.fipq == null)
     {
      this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
     }
    List processedFilterLogItems = fipq.getProcessedFilterLogItems();
    return VectorUtilities.collect(processedFilterLogItems,
        new Operation<ProcessedFilterLogItem4_00, ProcessedFilterLogItem>()
         {
            @Override
            public ProcessedFilterLogItem perform(ProcessedFilterLogItem4_00 object)
             {
             
              return new ProcessedFilterLogItem(object);
             }
         });
   }

  /**
   * Applies priorities that a client changed to the matching server instances, but never to an
   * instance whose status is GO. The return value is always true, and a null vector skips its
   * section.
   */
  @Override
  public boolean notifyChanges(Vector treatmentModified, Vector readyModified) throws java.rmi.RemoteException
   {
   
    if (this.allFilters == null)
     {
      this.allFilters = FilterListManager.getUniqueInstance();
     }
    List<FilterInstance> pendingFilters = this.allFilters.getFilterInstances();

    if (treatmentModified != null)
     {
      for (FilterInstance modifiedFilterInstance: (Vector<FilterInstance>) treatmentModified)
       {
        for (FilterInstance originalFilterInstance: pendingFilters)
         {
          if (originalFilterInstance.sameAs(modifiedFilterInstance) == true)
           {
            if (originalFilterInstance.getStatus().equals(FilterInstanceStatus.GO) == false)
             {
              originalFilterInstance.setPriority(modifiedFilterInstance.getPriority());
             }
            // Stops at the first pending match, so only one server instance per modified entry is
            // updated.
            break;
           }
         }
       }
     }
    if (readyModified != null)
     {
      for (FilterInstance modifiedFilterInstance: (Vector<FilterInstance>) readyModified)
       {
       
        if (fipq == null)
         {
          this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
         }
        // An entry from the client's ready list is looked up in the processing queue first.
        List<FilterInstance> filterInstances = fipq.getFilterInstances();
        boolean found = false;
        for (FilterInstance filterInstance: filterInstances)
         {
          if (filterInstance.sameAs(modifiedFilterInstance) == true)
           {
            if (filterInstance.getStatus().equals(FilterInstanceStatus.GO) == false)
             {
              filterInstance.setPriority(modifiedFilterInstance.getPriority());
             }
            found = true;
            break; // for the for
           }
         }
        // The entry was not in the queue, so it is searched among pending filters. Every pending
        // match, with no break, gets the priority, is marked send-forced and has its examination
        // limit cut to the studies already associated. For example, 3 associated studies give a
        // maximum of 3.
        if (found == false)
         {
          for (FilterInstance originalFilterInstance: pendingFilters)
           {
            if (originalFilterInstance.sameAs(modifiedFilterInstance) == true)
             {
              if (originalFilterInstance.getStatus().equals(FilterInstanceStatus.GO) == false)
               {
                originalFilterInstance.setPriority(modifiedFilterInstance.getPriority());
                originalFilterInstance.setSendForced(true);
                originalFilterInstance.setMaxNumberOfExaminations(originalFilterInstance.getNumberOfAssociatedStudies());
               }
             }
           }
         }
       }
     }
    return true;
   }

  /**
   * Cancels the given instances wherever they are found: pending managers are detached from their
   * filter, and queued instances are removed from the queue. It returns true if any match was
   * cancelled, and false when both arguments are null or nothing matched.
   */
  @Override
  public boolean removeFilter(FilterInstance treatmentModified, FilterInstance readyModified) throws java.rmi.RemoteException
   {
   
    List<FilterInstance> toTreat = new Vector();
    if (treatmentModified != null)
     {
      toTreat.add(treatmentModified);
     }
    if (readyModified != null)
     {
      toTreat.add(readyModified);
     }

    final Logger LOGGER_DELETE = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DELETE);

    boolean succeeded = false;
    for (FilterInstance instance: toTreat)
     {
      // Re-read for every requested instance, because an earlier pass may have detached managers.
      List<FilterInstanceManager> filters = FilterListManager.getUniqueInstance().getPendingFilterInstanceManagers();
      for (FilterInstanceManager fim: filters)
       {
        if (fim.getFilterInstance().sameAs(instance) == true)
         {
          FilterInstance fi = fim.getFilterInstance();
          // Caps the expected examinations at the current count before setting CANCEL, then
          // unlinks the manager from its filter.
          fi.setMaxNumberOfExaminations(fi.getNumberOfAssociatedStudies());
          fi.setStatus(FilterInstanceStatus.CANCEL);
          fi.getFilter().removeFilterManager(fim);
          succeeded = true;
          LOGGER_DELETE.info("Unknown user removed filter instance " + fi);
         }
       }

      if (this.fipq == null)
       {
        this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
       }
      Vector<FilterInstance> filterInstances = fipq.getFilterInstances();
      for (int i = 0; i < filterInstances.size(); i++)
       {
        FilterInstance currentFilterInstance = filterInstances.elementAt(i);
        if (currentFilterInstance.sameAs(instance) == true)
         {
          // The instance is removed from the queue first and only then marked cancelled and
          // capped, the same as a pending match.
          fipq.remove(currentFilterInstance);
          currentFilterInstance.setStatus(FilterInstanceStatus.CANCEL);
          currentFilterInstance.setMaxNumberOfExaminations(currentFilterInstance.getNumberOfAssociatedStudies());
          succeeded = true;
          LOGGER_DELETE.info("Unknown user removed filter instance " + currentFilterInstance);
         }
       }
     }
    return succeeded;
   }

  /**
   * Delegates to the worklist provider and casts its result to Vector for the RMI signature.
   */
  @Override
  public Vector findNearlyMatchingWkObjects(lorratec.entity.tmaa.FilterInstance fi, boolean forceQuery) throws java.rmi.RemoteException
   {
   
    return (Vector) lorratec.worklist.WorklistProvider.getProvider().findNearlyMatchingWk(fi, forceQuery);
   }

  @Override
  public Vector findNearlyMatchingWkObjects(WkObject wko, boolean forceQuery)
      throws java.rmi.RemoteException
   {
   
    return (Vector) lorratec.worklist.WorklistProvider.getProvider().findNearlyMatchingWk(wko, forceQuery);
   }

  /**
   * Scans every filter's associated managers and attaches the worklist object to the first
   * instance that sameAs the modified one, then lets the filter update its specifics. It returns
   * false when no instance matches, and in that case wkObject is left untouched.
   */
  @Override
  public boolean associateWorklist(WkObject wkObject, FilterInstance modified) throws java.rmi.RemoteException
   {
   
    if (this.allFilters == null)
     {
      this.allFilters = FilterListManager.getUniqueInstance();
     }
    for (int i = 0; i < this.allFilters.getNumberOfFilters(); i++)
     {
      Filter currentFilter = this.allFilters.getFilter(i);

      for (int j = 0; j < currentFilter.getNumberOfAssociatedManagers(); j++)
       {
        FilterInstance toSynchro = currentFilter.getAssociatedFilterManager(j).getFilterInstance();
        if (toSynchro.sameAs(modified) == true)
         {

          // The file name is read before it is cleared, because it becomes the leading text of the
          // association log line. The object stored on the instance carries no file name.
          String message = wkObject.getFileName();
          wkObject.setFileName(null);
          toSynchro.setWkObject(wkObject);
          currentFilter.updateSpecificOfFilterInstance(toSynchro);
          FilterDispatcher.WORKLIST_ASSOCIATIONS_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " " + message + ": filter [" + toSynchro + "] matched with WK [" + wkObject + "]");
          FilterDispatcher.LOGGER.info("WK [" + wkObject + "] associated with filter [" + toSynchro + "]");
          return true;
         }
       }

     }
    return false;
   }

  /**
   * Wraps each image from retrieveImagesFromFilterInstances in a Swing ImageIcon, which is
   * serializable and so can cross RMI.
   */
  @Override
  public List<ImageIcon> retrieveThumbnailsFromFilterInstances(List<FilterInstance> filterInstances) throws java.rmi.RemoteException
   {
   
    List<Image> images = this.retrieveImagesFromFilterInstances(filterInstances);
    List<ImageIcon> thumbnails = new ArrayList<>();
    for (Image image: images)
     {
      thumbnails.add(new ImageIcon(image));
     }
    return thumbnails;
   }

  /**
   * For each requested instance and each matching server instance, renders a square preview of the
   * middle associated file. With 5 files, index 5/2 = 2 is used; with 4 files, index 2, the third
   * file. An instance with no files makes files.get(0) throw IndexOutOfBoundsException.
   */
  public List<Image> retrieveImagesFromFilterInstances(List<FilterInstance> filterInstances) throws java.rmi.RemoteException
   {
   
    if (this.allFilters == null)
     {
      this.allFilters = FilterListManager.getUniqueInstance();
     }
    List<Image> thumbnails = new ArrayList<>();

    int thumbWidthHeight;
    // Any failure reading or parsing the property falls back to 128 pixels.
    try
     {
      thumbWidthHeight = thisLorratecApplication.getIntProperty("tmaac.assocation.thumbnail.width");
     }
    catch (Exception e)
     {
      if (LOGGER.isDebugEnabled())
       {
        LOGGER.debug("Variable 'tmaac.assocation.thumbnail.width' not (correctly) defined ==> using default value instead (128)");
       }
      thumbWidthHeight = TMAAC_ASSOCIATION_THUMBNAIL_WIDTH_DEFAULT_VALUE;
     }

    // The identifier list is built only when debug logging is on, which avoids the work otherwise.
    if (LOGGER.isDebugEnabled())
     {
      ArrayList<String> listOfUID = new ArrayList<>();
      filterInstances.forEach(filterInstance -> listOfUID.add(String.valueOf(filterInstance.getUniqueIdentifier())));
      LOGGER.debug("Lookup for thumbnail(s) with UniqueIdentifiers: " + StringUtilities.concatenateStrings(listOfUID, ","));
     }

    for (FilterInstance filterInstance: filterInstances)
     {
      for (int i = 0; i < this.allFilters.getNumberOfFilters(); i++)
       {
        Filter currentFilter = this.allFilters.getFilter(i);

        for (int j = 0; j < currentFilter.getNumberOfAssociatedManagers(); j++)
         {
          FilterInstance toSynchro = currentFilter.getAssociatedFilterManager(j).getFilterInstance();
          if (toSynchro.sameAs(filterInstance) == true)
           {
            List<File> files = toSynchro.getAssociatedExaminationsFiles();
            int medianIndex = files.size() / 2;
            Image image = DicomUtilities.getPreviewImage(files.get(medianIndex).getAbsolutePath(), thumbWidthHeight, thumbWidthHeight);
            // A null preview is skipped and does not count toward the cap.
            if (image != null)
             {
              if (LOGGER.isDebugEnabled())
               {
                LOGGER.debug("Found thumbnail with UniqueIdentifier: " + toSynchro.getUniqueIdentifier());
               }
              thumbnails.add(image);
             }
            // The check runs after each match, so the method returns as soon as the 10th image is
            // added, even if more instances were requested.
            if (thumbnails.size() == this.MAX_NUMBER_THUMBNAILS)
             {
              return thumbnails;
             }
           }
         }
       }
     }

    return thumbnails;
   }

  /**
   * Works on the unconverted lists from getAllFilterInstances(true). Every server instance that
   * matches any requested entry and whose status allows changes gets the recipients. There is no
   * break, so several matching request entries add the same recipients again.
   */
  @Override
  public void addRecipients(String[] recipientsToAdd, Vector filterInstancesToUpdate) throws java.rmi.RemoteException
   {
   
    List allFilterInstances = getAllFilterInstances(true);

    for (Object allFilterInstance: allFilterInstances)
     {
      FilterInstance tmaaFilterInstance = (FilterInstance) allFilterInstance;

      for (Object aFilterInstancesToUpdate: filterInstancesToUpdate)
       {
        FilterInstance tmaacFilterInstance = (FilterInstance) aFilterInstancesToUpdate;
        if (tmaacFilterInstance.sameAs(tmaaFilterInstance) && tmaaFilterInstance.getStatus().isChangeAuthorized())
         {
          tmaaFilterInstance.addRecipients(recipientsToAdd);
         }
       }
     }
   }

  /**
   * Same as addRecipients, but for a single selected instance; instances whose status forbids
   * changes are left as they are.
   */
  @Override
  public void removeRecipients(String[] recipientsToRemove, FilterInstance selectedFilterInstance) throws java.rmi.RemoteException
   {
   
    List allFilterInstances = getAllFilterInstances(true);

    for (Object allFilterInstance: allFilterInstances)
     {
      FilterInstance tmaaFilterInstance = (FilterInstance) allFilterInstance;
      if (selectedFilterInstance.sameAs(tmaaFilterInstance) && tmaaFilterInstance.getStatus().isChangeAuthorized())
       {
        tmaaFilterInstance.removeRecipients(recipientsToRemove);
       }
     }
   }

  /**
   * Sets the new priority on each authorized server instance that matches a requested entry, then
   * tells the queue through priorityChanged so it can reorder. The break stops after the first
   * matching request entry for each server instance. This version scans the old-version converted
   * lists.
   */
  @Override
  public void changePriority(lorratec.entity.tmaa.FilterPriority newPriority, Vector filterInstancesToUpdate) throws java.rmi.RemoteException
   {
   
    List allFilterInstances = getAllFilterInstances();

    for (Object allFilterInstance: allFilterInstances)
     {
      FilterInstance tmaaFilterInstance = (FilterInstance) allFilterInstance;
      for (FilterInstance tmaacFiterInstance: (Vector<FilterInstance>) filterInstancesToUpdate)
       {
        if (tmaacFiterInstance.sameAs(tmaaFilterInstance) && tmaaFilterInstance.getStatus().isChangeAuthorized())
         {
          tmaaFilterInstance.setPriority(newPriority);
          if (fipq == null)
           {
            this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
           }
          fipq.priorityChanged(tmaaFilterInstance);
          break;
         }
       }
     }
   }

  /**
   * Same as changePriority but scans the unconverted lists; execute(Object) calls this one for
   * ChangePriorityMessage.
   */
  public void changeOfPriority(lorratec.entity.tmaa.FilterPriority newPriority, Vector filterInstancesToUpdate) throws java.rmi.RemoteException
   {
   
    List allFilterInstances = getAllFilterInstances(true);

    for (Object allFilterInstance: allFilterInstances)
     {
      FilterInstance tmaaFilterInstance = (FilterInstance) allFilterInstance;
      for (FilterInstance tmaacFiterInstance: (Vector<FilterInstance>) filterInstancesToUpdate)
       {
        if (tmaacFiterInstance.sameAs(tmaaFilterInstance) && tmaaFilterInstance.getStatus().isChangeAuthorized())
         {
          tmaaFilterInstance.setPriority(newPriority);
          if (fipq == null)
           {
            this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
           }
          fipq.priorityChanged(tmaaFilterInstance);
          break;
         }
       }
     }
   }

  private Vector getAllFilterInstances() throws java.rmi.RemoteException
   {
   
    return getAllFilterInstances(false);
   }

  /**
   * Concatenates the in-treatment instances and then the ready ones. The flag selects the
   * unconverted lists (true) or the old-version conversions (false).
   */
  private Vector getAllFilterInstances(boolean advancedSerialization) throws java.rmi.RemoteException
   {
   
    Vector allFilterInstances = new Vector();

    List inTreatment, ready;

    if (advancedSerialization)
     {
      inTreatment = getTreatmentOfFilterList();
      ready = getReadyOfFilterList();
     }
    else
     {
      inTreatment = getTreatmentFilterList();
      ready = getReadyFilterList();
     }

    allFilterInstances.addAll(inTreatment);
    allFilterInstances.addAll(ready);

    return allFilterInstances;
   }

  public FilterInterfaceGeneric getFilterDispatcherGeneric()
   {
   
    return this.filterDispatcherGeneric;
   }

  /**
   * Message-based entry point: one remote execute call dispatches on the concrete TmaaMessage
   * type.
   */
  public class FilterDispatcherGeneric
      extends UnicastRemoteObject
      implements FilterInterfaceGeneric
   {
    FilterDispatcherGeneric() throws RemoteException
     {
     
     }

    /**
     * Each known request type maps to one handler of the outer dispatcher; any other type raises
     * UnknownMessageException.
     */
    @Override
    public TmaaMessage execute(TmaaMessage message) throws RemoteException, UnknownMessageException
     {
     
      if (message instanceof GetSentFilterListRequestMessage)
       {
        return getSentFilterList((GetSentFilterListRequestMessage) message);
       }
      else if (message instanceof GetFilterCountRequestMessage)
       {
        return getFilterCount((GetFilterCountRequestMessage) message);
       }
      else if (message instanceof TmaacLogConnectionMessage)
       {
        return logTmaacConnection((TmaacLogConnectionMessage) message);
       }
      else
       {
        throw new UnknownMessageException();
       }
     }

    /**
     * Writes one tab-separated connection line with timestamp, IP, host name and user. A null
     * message logs nothing, and any exception is logged, not thrown, so a response is always
     * returned.
     */
    public TmaaMessage logTmaacConnection(TmaacLogConnectionMessage message)
     {
     
      try
       {
        if (message != null)
         {
          TMAAC_CONNECTIONS_LOGGER.info(
              util_2.getStringFromCalendar(Calendar.getInstance(), 1) + "\tIP\t" + message.getIp()
                  + "\thostName\t" + message.getHostName() + "\tWindowsUser\t" + message.getWindowsUser());
         }
       }
      catch (Exception e)
       {
        LOGGER.error("Impossible to log the TMAAC Connection", e);
       }
      return new TmaacLogConnectionResponseMessage();
     }

   }

  /**
   * Unlike the RMI getSentFilterList, this passes the queue's log items to the response without
   * wrapping them.
   */
  public GetSentFilterListResponseMessage getSentFilterList(GetSentFilterListRequestMessage message)
   {
   
    if (this.fipq == null)
     {
      this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
     }
    return new GetSentFilterListResponseMessage(fipq.getProcessedFilterLogItems());
   }

  public TmaaMessage getFilterCount(GetFilterCountRequestMessage message)
   {
   
    if (this.fipq == null)
     {
      this.fipq = FilterInstanceProcessingQueue.getUniqueInstance();
     }
    // The ready count always comes from the queue, because fipq is filled just above; the pending
    // count depends on allFilters already being set.
    int readyCount = fipq.getFilterInstancesCount();
    int pendingCount = this.allFilters == null ? 0 : this.allFilters.getPendingFilterCount();
    return new GetFilterCountResponseMessage(pendingCount, readyCount);
   }

  /**
   * Handles requests that arrive as plain objects. For AssociateWorklistMessage and
   * ChangePriorityMessage the answer stays null, and associateWorklist's boolean result is
   * dropped. An unrecognized input gets a Message carrying an ErrorMessage with security level 7.
   */
  @Override
  public Message execute(Object input) throws Exception
   {
   
    Message answer = null;
    if (input instanceof MessageTreatmentFilterList)
     {
      answer = new MessageTreatmentFilterList(getTreatmentOfFilterList());
     }
    else if (input instanceof lorratec.entity.tmaac.message.ReadyFilterMessage)
     {
      answer = new lorratec.entity.tmaac.message.ReadyFilterMessage(getReadyOfFilterList());
     }
    else if (input instanceof FindNearlyMatchingWkObjectsMessage)
     {
      answer = new FindNearlyMatchingWkObjectResponse(
          (Vector) lorratec.worklist.WorklistProvider.getProvider().findNearlyMatchingWk(((FindNearlyMatchingWkObjectsMessage) input).getWkObject(), ((FindNearlyMatchingWkObjectsMessage) input).forceQuery()));
     }
    else if (input instanceof AssociateWorklistMessage)
     {

      associateWorklist(((AssociateWorklistMessage) input).getWkObject(), ((AssociateWorklistMessage) input).getFilterInstanceToAssociate());
     }
    else if (input instanceof ChangePriorityMessage)
     {
      changeOfPriority(((ChangePriorityMessage) input).getPriority(), ((ChangePriorityMessage) input).getFilterInstancesToUpate());
     }
    else
     {
      answer = new Message();
      answer.setSecurityLevel(7);
      answer.put(new lorratec.net.ErrorMessage("Communication error between TMAA and TMAAC: Unknown message."));
     }

    return answer;
   }

 }
