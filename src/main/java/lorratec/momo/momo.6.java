package lorratec.momo;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import org.slf4j.Logger;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.NoDBconnectionException;
import lorratec.db.NoUrlException;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.em.image.CodecJPEG2000;
import lorratec.em.image.CodecV7;
import lorratec.em.image.J2KRequest;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.TMRManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.image.DicomCompressor;
import lorratec.om.image.DicomStudyCompressor;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dicomStudySpyJ2K;
import lorratec.om.image.dicomStudySpyMRLL;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.dssParam;
import lorratec.service.interfaces.DmIdentification;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.service.interfaces.FinishEmMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.RetrieveDmMessage;
import lorratec.service.interfaces.RetrieveEmMessage;
import lorratec.util.Controlable;
import lorratec.util.Language;
import lorratec.util.StorageUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;

/**
 * Client-side loader that downloads the elements of several documents in parallel and feeds them,
 * image by image, into one joined dicomStudy; the work is driven by a single round-robin loop over
 * all elements.
 */
public class momo
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

  private MomoRMI mRmi;
  private ClientSession thisSession;

  /**
   * loads several joined documents at once
   */
  public void retrieveDmForJoin(
          List<DocMM> docmms,
          Map offsetsViewer,
          dicomStudy newStudy,
          dicomWindowSpy dws,
          Controlable control,
          boolean pSaveToDisk,
          boolean useTMRManager,
          DMManager.DocumentLoadedCallback callback) throws NoUrlException, NoDBconnectionException, RemoteException, LorratecDBException, DicomHeaderCorruptedException
  {

    PERF_LOGGER.info("Start load joined document");

    int i, j, k, element;
    String tempString = null;
    DownloadContext ctx = null;
    dm tempDm = null;
    byte[] partialBytes = null;
    dicomStudy ds = null;
    dicomStudySpy dss = null;

    boolean onlyLocalDocs = false;
    Vector toDownload = new Vector(); // list of basicElHeaders to download, the other ones
    // have been deleted on the server
    // vectors containing 1 element for each element of each dm
    // i.e: numberOfMessagesToReceive contains the number of messages to receive for each element of each dm
    // indexOfLastMessage index of the last message received for each element of each dm

    Vector newDMs = new Vector();

    // pointers to the right splitters, desplitters, dms and dicomstudies FROM element id
    Map dmFromEl = new Hashtable();
    Map dsFromEl = new Hashtable();
    Map dssFromEl = new Hashtable();
    Vector numberOfMessagesToReceive = new Vector();
    Vector indexOfLastMessageReceived = new Vector();

    Hashtable localSplitters = new Hashtable();

    Vector extractedPackets = null;
    Vector ElementsWithoutUrl = null;

    pingConnection();

    Message answer = null;

    // Create query message
    DmIdentificationList dmIds = new DmIdentificationList();

    DocMM theDoc = null;

    // Starts true and turns false as soon as one document is neither local nor cached; finishAllEm
    // later receives this flag.
    onlyLocalDocs = true;
    for (i = 0; i < docmms.size(); i++)
    {
      theDoc = (DocMM) docmms.get(i);
      if (theDoc.isLocalOrCache() == false)
      {
        dmIds.addElement(new DmIdentification(theDoc));
        onlyLocalDocs = false;
      }
    }
    theDoc = null;

    // Only ask the server when at least one document is remote; with only local documents the list
    // of deleted elements stays empty.
    if (dmIds.size() > 0)
    {
      int rate = getMaxBitRate();

      UserIdentification user = thisLorratecApplication.getUserIdentification();

      RetrieveDmMessage msg = new RetrieveDmMessage(thisSession.getSessionIdentifier(), dmIds, rate, user);
      try
      {
        answer = mRmi.execute(msg);
      }
      catch (RemoteException re)
      {
        LOGGER.error(re.getMessage(), re);
        throw new RemoteException(ManageRemoteError(re.getMessage(), control));
      }
      catch (Exception re)
      {
        LOGGER.error(re.getMessage(), re);
        return;
      }

      // An ErrorMessage as first answer aborts the load; only a message starting with "NO_DB:" is
      // turned into an exception, any other error just returns.
      if (answer.first() instanceof ErrorMessage)
      {
        LOGGER.error(((ErrorMessage) answer.first()).getMessage());
        if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:"))
        {
          throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
        }
        return;
      }

      // get the Vector of the elements without url
      try
      {
        ElementsWithoutUrl = (Vector) answer.first();
      }
      catch (Exception e)
      {
        LOGGER.error("Exception in retrieving Vector of ElementsWithoutUrl = " + e.getMessage(), e);
        return;
      }
      // The server answer must be a Vector of element ids that no longer have a stored coded
      // version; null is treated as a protocol failure.
      if (ElementsWithoutUrl == null)
      {
        LOGGER.error("Invalid null Vector for ElementsWithoutUrl");
        return;
      }
    }
    else
    {
      ElementsWithoutUrl = new Vector();
    }

    // create new dms and collect the elements to download
    DocMM docmm = null;
    dm newDM = null;
    Vector tempImagesPerElement = new Vector();
    boolean hasElements = false;
    boolean hasCodedVersion = false;

    Vector<DocMM> joinedDocs = new Vector<DocMM>();

    // Builds one dm per document and keeps only elements still present on the server. A dm with no
    // remaining element is dropped, so joinedDocs may hold fewer documents than docmms.
    for (i = 0; i < docmms.size(); i++)
    {
      docmm = (DocMM) docmms.get(i);
      newDM = new dm((DocMM) docmm);
      hasElements = false;
      for (element = 0; element < docmm.getNumberElements(); element++)
      {
        basicElHeader bel = (basicElHeader) docmm.getElementsVector().elementAt(element);
        String currentElID = bel.getId();
        // Every dicomStudy is mapped by element id, even if it is later removed for lack of a URL,
        // so later lookups by id find the dm's own copy of the element.
        if (bel instanceof dicomStudy)
        {
          dsFromEl.put(bel.getId(), newDM.getElement(currentElID));
        }
        hasCodedVersion = true;
        for (j = 0; j < ElementsWithoutUrl.size(); j++)
        {
          // An id found in ElementsWithoutUrl marks the element as deleted on the server; the scan
          // does not stop at the first match, which is harmless for duplicates.
          if (currentElID.compareTo((String) ElementsWithoutUrl.elementAt(j)) == 0)
          {
            hasCodedVersion = false;
          }
        }
        if (hasCodedVersion)
        {
          hasElements = true;
          toDownload.addElement(newDM.getElement(currentElID));
          // The element header is cast to El2D here, so every downloadable element must be a 2D
          // element; its slice count sizes its block in the per-image vectors.
          tempImagesPerElement.addElement((int) ((El2D) bel).getNbSlices());
          dmFromEl.put(currentElID, newDM.getId());
        }
        else
        {
          newDM.removeElement(currentElID);
          // Removing the matched id while building means ElementsWithoutUrl ends up holding only
          // ids that belonged to none of the given documents.
          ElementsWithoutUrl.removeElement(currentElID);
        }
        bel = null;
      }
      if (hasElements)
      {
        newDMs.addElement(newDM);
        joinedDocs.addElement(newDM);
      }
      newDM = null;
    }
    newStudy.setJoinedDocuments(joinedDocs);
    docmm = null;

    // initialise the offsets for each dm according to the images per element
    int[] elOffsets = new int[tempImagesPerElement.size()];
    int[] imagesPerElement = new int[tempImagesPerElement.size()];
    if (tempImagesPerElement.size() > 0)
    {
      elOffsets[0] = 0;
      imagesPerElement[0] = ((Integer) tempImagesPerElement.elementAt(0)).intValue();
    }
    // Starts at 1 because index 0 was set just above; an empty list leaves both arrays empty.
    for (i = 1; i < tempImagesPerElement.size(); i++)
    {
      elOffsets[i] = elOffsets[i - 1] + ((Integer) tempImagesPerElement.elementAt(i - 1)).intValue();
      imagesPerElement[i] = ((Integer) tempImagesPerElement.elementAt(i)).intValue();
    }

    if (!ElementsWithoutUrl.isEmpty())
    {
      String elementsList = "";
      for (i = 0; i < ElementsWithoutUrl.size(); i++)
      {
        // Ids are concatenated with no separator between them.
        elementsList = elementsList + (String) ElementsWithoutUrl.elementAt(i);
      }
      LorratecDialog.dialog(Language.translate("Elements deleted on the server"),
              Language.translate("Following element(s) not present on the server any more") + ":\n" + elementsList + "\n" + Language.translate("The elements have probably been deleted because of a lack of storage space."),
              Language.translate("OK"), null,
              thisLorratecApplication.getReferenceFrame(),
              LorratecDialog.ICON_INFORMATION);
      // When the count of unmatched ids equals the number of elements to download, the load is
      // considered impossible and aborted before any transfer.
      if (ElementsWithoutUrl.size() == toDownload.size())
      {
        throw new NoUrlException();
      }
    }

    // transmMode per element: 1 standard splitter, 2 MR lossless (LLMRzip), 3 JPEG 2000, 4 V7
    // codec. Any other value falls to the default branch, which closes the element on the server.
    int[] transmMode = new int[toDownload.size()];
    int progressBarSumOct = 0, progressBarOctIdx = 0;

    for (element = 0; element < toDownload.size(); element++)
    {
      basicElHeader bel = (basicElHeader) toDownload.elementAt(element);
      String currentElID = bel.getId();
      String server = bel.getContainerTms();
      // dsFromEl was filled for every dicomStudy above, so this cast assumes each element to
      // download is a dicomStudy.
      ds = (dicomStudy) dsFromEl.get(currentElID);
      // Remote elements get their transfer mode from the server's RetrieveEmMessage answer. Local
      // or cached elements derive it from their compression and get a splitter that reads the
      // local file.
      if (ds.isLocalOrCache() == false)
      {
        RetrieveEmMessage msg = new RetrieveEmMessage(thisSession.getSessionIdentifier(), currentElID, server);

        try
        {
          answer = mRmi.execute(msg);
        }
        catch (RemoteException re)
        {
          LOGGER.error(re.getMessage(), re);
          throw new RemoteException(ManageRemoteError(re.getMessage(), control));
        }
        catch (Exception re)
        {
          LOGGER.error("There's been a network error. momoRMIImpl.retrieveEM : " + re.getMessage(), re);
          clearSplittersFromHashtable(localSplitters);
          return;
        }

        if (answer.first() instanceof ErrorMessage)
        {
          LOGGER.error((((ErrorMessage) answer.first())).getMessage());
          clearSplittersFromHashtable(localSplitters);
          return;
        }

        transmMode[element] = ((Integer) answer.first()).intValue();
      } // download only if needed
      else
      {
        // The V7 format is tested first, so a V7 study goes to mode 4 whatever its compression
        // type and version say.
        if (ds.getCompressor() instanceof DicomStudyCompressor && ds.getCompressor().getVersionOfCoded().equals("image.Lorratec.7"))
        {
          transmMode[element] = 4;
          try
          {
            localSplitters.put(ds.getId(), new SplitterV7(ds, StorageUtilities.getFileFromUrl(ds.getUrl()), true));
          }
          catch (CodecV7.InvalidDocumentFormatException e)
          {
            LOGGER.error(ds.toString(), e);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
        }
        else if (ds.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless") && ds.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0"))
        {
          transmMode[element] = 2;
          localSplitters.put(ds.getId(), new splitterMRLL(ds, StorageUtilities.getFileFromUrl(ds.getUrl())));
        }
        else if (ds.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("JPEG 2000"))
        {
          transmMode[element] = 3;
          localSplitters.put(ds.getId(), new SplitterJ2K(ds, StorageUtilities.getFileFromUrl(ds.getUrl())));
        }
        else if ((ds.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless") && ds.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0")) == false)
        {
          transmMode[element] = 1;
          splitter sp = new splitter(ds, StorageUtilities.getFileFromUrl(ds.getUrl()));
          localSplitters.put(ds.getId(), sp);
        }
      }
      switch (transmMode[element])
      {
        case 1:
        {
          ctx = new DownloadContext(currentElID, server);
          // Slice index -1 asks for the element header instead of an image.
          ctx.sliceIndex = -1;  // dummy get header ...
          ctx.transferMode = 1;
          try
          {
            partialBytes = retrieveNextPartOfImage(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          // Linear search by dm id with no early exit; if ids were duplicated the last match would
          // win.
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("Internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          dsFromEl.put(currentElID, ds);
          // A desplitter is made only for remote elements, so images received from the server are
          // written to the default local URL; local elements are read from disk already.
          if (pSaveToDisk && !(localSplitters.containsKey(currentElID)))  // only to create desplitter if current element is not already local
          {
            ds.setUrl(basicElHeader.getDefaultUrl(currentElID));
            ds.getCompressor().setDesplitter(new Desplitter(ds.getUrl()));
          }

          // point to the right dicomstudy for this download

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader(partialBytes);
          dssparam.setStartStudySpy(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);
          dss = new dicomStudySpy(dssparam, control);

          // Gives the spy the joined study and this element's first image index so its slices land
          // at the right place.
          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());

          dssFromEl.put(currentElID, dss);

          // Standard mode sends one message per image, so each slice waits for message index 0
          // only.
          for (i = 0; i < ds.getNbSlices(); i++)
          {
            numberOfMessagesToReceive.addElement(new Integer(1));
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
          // Progress is counted in received messages; each image here adds one to the total.
          progressBarSumOct += ds.getNbSlices();
        } // case 1
        break;

        // MR-LL
        case 2:
        {
          ctx = new DownloadContext(currentElID, server);
          ctx.transferMode = 2;
          // Octave index -1, together with slice -1, requests the element header.
          ctx.sliceIndex = -1; // dummy get header ...
          ctx.octaveIndex = -1;
          try
          {
            partialBytes = retrieveNextPartOfImage(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException | Error se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Exception e)
          {
            LOGGER.error("Network error in retrieving element header : " + e.toString(), e);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("Internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          dsFromEl.put(currentElID, ds);
          if (pSaveToDisk && !(localSplitters.containsKey(currentElID)))  // only to create desplitter if current element is not already local
          {
            // MR lossless files are stored under localHeaderPath/em/<id>.tme rather than at the
            // default URL used by the other modes.
            ds.setUrl(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em" + File.separator + currentElID + ".tme");
            ds.getCompressor().setDesplitter(new Desplitter(ds.getUrl()));
          }

          // point to the right dicomstudy for this download

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader(partialBytes);
          dssparam.setStartStudySpy(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);
          dss = new dicomStudySpyMRLL(dssparam, control);

          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());

          dssFromEl.put(currentElID, dss);

          for (i = 0; i < ds.getNbSlices(); i++)
          {
            // -1 means the number of planes is still unknown; it is replaced once the slice's icon
            // header is read in the download loop. Progress totals for this mode grow there too.
            numberOfMessagesToReceive.addElement(new Integer(-1)); // ne plus utiliser que "indexOfLastMessageReceived" pr connaitre l'état de ladownload !
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
        } // case 2
        break;

        //JPEG 2000
        case 3:
        {
          J2KRequest request = new J2KRequest();

          // Image -1 requests the element's basis: header and codec tables, not pixel data.
          request.image = -1;

          ctx = new DownloadContext(currentElID, server);
          ctx.j2krequest = request;
          ctx.transferMode = 3;
          extractedPackets = null;
          DesplitterJ2K desplitter = null;
          boolean basisAvailableLocally = false;

          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("Internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          DicomCompressor dc = (DicomCompressor) ds.getCompressor();

          try
          {
            // The J2K desplitter needs a URL even for remote studies, so a missing one is replaced
            // with the default.
            if (ds.getUrl() == null || ds.getUrl().isEmpty())
            {
              ds.setUrl(basicElHeader.getDefaultUrl(currentElID));
            }

            // check if file is already there
            desplitter = new DesplitterJ2K(ds, pSaveToDisk);
            // If a basis is already on disk, the header and codec are reused and nothing is
            // fetched for it from the server.
            basisAvailableLocally = desplitter.loadBasisFromDisk();
            if (basisAvailableLocally)
            {
              partialBytes = desplitter.getElementHeader();
              ((DicomStudyCompressor) dc).setCodec(desplitter.getCodec());
            }
            else
            {
              extractedPackets = retrieveNextPartOfJ2KImage(ctx, control, desplitter);
              // The basis answer is read by position: 0 header bytes, 1 and 2 long arrays, 3
              // bytes, 4 a Long; all five are used below to build the codec and desplitter.
              if (extractedPackets.size() >= 4)
              {
                partialBytes = (byte[]) extractedPackets.elementAt(0);
              }
              // This desplitter only served the fetch; it is rebuilt below with the codec made
              // from the fetched tables.
              desplitter = null;
            }
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          dsFromEl.put(currentElID, ds);

          if (basisAvailableLocally == false)
          {
            ((DicomStudyCompressor) dc).createJPEG2000Codec(
                    (long[]) extractedPackets.elementAt(1),
                    (long[]) extractedPackets.elementAt(2),
                    (byte[]) extractedPackets.elementAt(3));
            desplitter = new DesplitterJ2K(ds, (CodecJPEG2000) dc.getCodec(), ds.getUrl(),
                    (long[]) extractedPackets.elementAt(1),
                    (long[]) extractedPackets.elementAt(2),
                    (byte[]) extractedPackets.elementAt(3),
                    ((Long) extractedPackets.elementAt(4)).longValue(), pSaveToDisk);
          }
          dc.setDesplitter(desplitter);

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader(partialBytes);
          dssparam.setStartStudySpy(true);
          // J2K keeps going on decode errors and is refreshed step by step, one resolution at a
          // time, unlike the other modes.
          dssparam.setAbortOnError(false);
          dssparam.setStepByStep(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);
          dss = new dicomStudySpyJ2K(dssparam, control);
          // Returns without releasing splitters or closing server sessions opened for earlier
          // elements.
          if (ds.isInstantiated() == false)
          {
            LOGGER.error("error in starting dicomStudySpy");
            return;
          }
          // point to the right dicomstudy for this download
          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());

          dssFromEl.put(currentElID, dss);

          // For J2K each slice expects one message per resolution level, taken from the codec.
          for (i = 0; i < ds.getNbSlices(); i++)
          {
            numberOfMessagesToReceive.addElement(new Integer(((CodecJPEG2000) ds.getCompressor().getCodec()).getNumberOfResolutions(i)));
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
          progressBarSumOct += ds.getNbSlices();
        } // case 3
        break;

        case 4:
        {
          ctx = new DownloadContext(currentElID, server);
          ctx.sliceIndex = -1;  // dummy get header ...
          ctx.transferMode = 4;

          Vector<Object> elementHeader = null;

          try
          {
            // The first V7 call with slice -1 returns a Vector: 0 header bytes, 1 long array, 2
            // Long; items 1 and 2 feed the codec.
            elementHeader = (Vector<Object>) retrieveNextPartOfImageV7(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          tempString = (String) dmFromEl.get(currentElID);

          // find the dm to which this element belongs
          tempDm = null;
          for (i = 0; i < newDMs.size(); i++)
          {
            if (tempString.compareTo(((dm) newDMs.elementAt(i)).getId()) == 0)
            {
              tempDm = (dm) newDMs.elementAt(i);
            }
          }
          if (tempDm == null)
          {
            LOGGER.error("internal error : dm [" + tempString + "] not found");
            break;
          }

          ds.setDmRef(tempDm);
          dsFromEl.put(currentElID, ds);

          if (pSaveToDisk == true)  // only to create desplitter
          {
            if (!(localSplitters.containsKey(currentElID)))  // only to create desplitter if current element is not already local
            {
              ds.setUrl(basicElHeader.getDefaultUrl(currentElID));
              ds.getCompressor().setDesplitter(new DesplitterV7(ds));
            }
          }

          // Slice -2 then fetches the byte block that completes the V7 codec.
          ctx.sliceIndex = -2;
          try
          {
            partialBytes = (byte[]) retrieveNextPartOfImageV7(ctx, control, (splitter) localSplitters.get(currentElID));
          }
          catch (SecurityException se)
          {
            LOGGER.error(se.getMessage(), se);
            clearSplittersFromHashtable(localSplitters);
            return;
          }
          catch (RemoteException re)
          {
            LOGGER.error(re.getMessage(), re);
            clearSplittersFromHashtable(localSplitters);
            throw new RemoteException(ManageRemoteError(re.getMessage(), control));
          }
          catch (Throwable er)
          {
            LOGGER.error(er.getMessage(), er);
            clearSplittersFromHashtable(localSplitters);
            return;
          }

          ds.getCompressor().createCodecV7(
                  (long[]) elementHeader.elementAt(1),
                  (Long) elementHeader.elementAt(2),
                  partialBytes);

          // When a V7 desplitter is present, it gets the codec and the element header too, so the
          // file it writes can be decoded later.
          if (ds.getCompressor().isDesplitter())
          {
            ((DesplitterV7) ds.getCompressor().getDesplitter()).setCodec(ds.getCompressor().getCodec());
            ((DesplitterV7) ds.getCompressor().getDesplitter()).addElementHeader(elementHeader);
          }

          dssParam dssparam = new dssParam(ds);
          dssparam.setDws(dws);
          dssparam.setElementHeader((byte[]) elementHeader.elementAt(0));
          dssparam.setStartStudySpy(true);
          dssparam.setSynchronise(false);
          dssparam.setNumberOfParallelJoinedDownload(toDownload.size());
          dssparam.setDocumentLoadedCallback(callback);

          dss = new dicomStudySpy(dssparam, control);
          // point to the right dicomstudy for this download
          dss.setJoinParam(newStudy, ((Integer) elOffsets[element]).intValue());
          // V7 downloads follow a strategy that picks which image to fetch next instead of going
          // in slice order.
          BasicDownloadStrategy basicDownloadStrategy = new BasicDownloadStrategy();
          basicDownloadStrategy.setNbImages(ds.getElMM() != null ? ds.getElMM().getId() : "null", ds.getNbSlices());
          dss.setDownloadStrategy(basicDownloadStrategy);

          dssFromEl.put(currentElID, dss);

          for (i = 0; i < ds.getNbSlices(); i++)
          {
            numberOfMessagesToReceive.addElement(new Integer(1));
            indexOfLastMessageReceived.addElement(new Integer(-1));
          }
          progressBarSumOct += ds.getNbSlices();
        } // case 4
        break;

        default:
          // Unknown modes release the server session for remote elements, then drop the element.
          if (!localSplitters.containsKey(currentElID))
          {
            try
            {
              FinishEmMessage msg = new FinishEmMessage(thisSession.getSessionIdentifier(), currentElID, ((basicElHeader) toDownload.elementAt(element)).getContainerTms());
              answer = mRmi.execute(msg);
            }
            catch (RemoteException re)
            {
              throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            }
            catch (Exception re)
            {
              LOGGER.error("There's been a network error. finishEm" + re.toString(), re);
              clearSplittersFromHashtable(localSplitters);
              return;
            }
            if (answer.first() instanceof ErrorMessage)
            {
              LOGGER.error(((ErrorMessage) answer.first()).getMessage());
              if (((ErrorMessage) answer.first()).getMessage() != null && ((ErrorMessage) answer.first()).getMessage().startsWith("NO_DB:"))
              {
                throw new NoDBconnectionException("Problem with the server: server has lost connection to the database");
              }
              clearSplittersFromHashtable(localSplitters);
              return;
            }
          }
          // Removing here shifts the later elements down one place while the loop index still
          // advances, so the next element is skipped; transmMode, elOffsets and imagesPerElement
          // keep their old positions.
          toDownload.removeElement(toDownload.elementAt(element));
      } // switch(transmMode)
    }


    //======================================================================================================
    // download (most) of those images which we still need 
    //======================================================================================================

    boolean downloadFinished = false;
    boolean outOfMemory = false;
    // Round-robin loop: each pass asks for one more message per unfinished image of every element,
    // so joined documents advance side by side until all are complete.
    while ((downloadFinished == false))
    {
      for (element = 0; element < toDownload.size() && outOfMemory == false; element++)
      {
        basicElHeader bel = (basicElHeader) toDownload.elementAt(element);
        // One DownloadContext, the one from the last header request, is reused for all elements by
        // resetting its element id.
        ctx.setElId(bel.getId(), bel.getContainerTms());
        for (int image = 0; image < imagesPerElement[element] && outOfMemory == false; image++)
        {
          boolean emergencyExit;
          boolean imageFinishedBeforeLastOctave;
          Vector oneImageOfOneElementExtractedPackets = null;

          if (progressBarSumOct > 0)
          {
            // Percentage of messages received so far. Example: 30 of 120 gives 25.
            j = (int) ((float) 100.0 * ((float) progressBarOctIdx / (float) progressBarSumOct));
          }
          else
          {
            j = 0;
          }
          dss = (dicomStudySpy) dssFromEl.get(ctx.getElID());
          ds = (dicomStudy) dsFromEl.get(ctx.getElID());
          if (dss != null)
          {
            dss.setControlerProgress(j, 1);
          }
          int off = elOffsets[element] + image;
          // An image still needs work while its last received index is below expected minus one,
          // or while its count is still unknown (-1, MR lossless before the icon header is read).
          if ((((Integer) indexOfLastMessageReceived.elementAt(off)).intValue() < ((Integer) numberOfMessagesToReceive.elementAt(off)).intValue() - 1)
                  || ((Integer) numberOfMessagesToReceive.elementAt(off)).intValue() == -1)
          {
            // get an element...
            ctx.transferMode = transmMode[element];
            ctx.sliceIndex = image;
            if (ctx.transferMode == 4 && dss.getDownloadStrategy() != null)
            {
              // For V7 the strategy overrides the slice index, so the image fetched may differ
              // from the loop's image.
              ctx.sliceIndex = dss.getDownloadStrategy().getImageIndexToDownload(ds.getId());
              ctx.nextSliceIndex = dss.getDownloadStrategy().getNextImageIndexToDownload(ds.getId());
            }

            if (ctx.transferMode == 3)
            {
              ctx.j2krequest = new J2KRequest();
              // J2K always asks for the highest resolution level, and the image header only if not
              // already sent.
              ctx.octaveIndex = ((CodecJPEG2000) ds.getCompressor().getCodec()).getNumberOfResolutions(image) - 1;
              ctx.j2krequest.res = (short) ctx.octaveIndex;
              ctx.j2krequest.image = (short) image;
              ctx.j2krequest.imageHeaderNeeded = !(((DesplitterJ2K) ds.getCompressor().getDesplitter()).getCodec().imageHeaderSent[image]);
            }
            else
            {
              // Other modes ask for the next message in order; the first request gets index 0.
              ctx.octaveIndex = ((Integer) indexOfLastMessageReceived.elementAt(off)).intValue() + 1; // -1 -> 0
            }
            emergencyExit = true;
            imageFinishedBeforeLastOctave = false;
            try  // for one img of one el
            {

              if (ctx.transferMode == 3)
              {
                oneImageOfOneElementExtractedPackets = retrieveNextPartOfJ2KImage(
                        ctx, dss, (DesplitterJ2K) ds.getCompressor().getDesplitter());

                if (oneImageOfOneElementExtractedPackets != null)
                {
                  // The request copy is put at position 0 so the spy knows which image and
                  // resolution the packets belong to.
                  oneImageOfOneElementExtractedPackets.insertElementAt(ctx.j2krequest.copy(), 0);
                }
              }
              else if (ctx.transferMode == 4)
              {
                partialBytes = (byte[]) retrieveNextPartOfImageV7(ctx, dss, (splitter) localSplitters.get(ctx.getElID()));
                if (partialBytes != null)
                {
                  if (dss.getDownloadStrategy() != null)
                  {
                    dss.getDownloadStrategy().setImageDownloaded(ds.getId(), ctx.sliceIndex);
                  }
                }
              }
              else // Standard
              {
                partialBytes = retrieveNextPartOfImage(ctx, dss, (splitter) localSplitters.get(ctx.getElID()));
              }
              emergencyExit = false;
            }
            catch (SecurityException se)
            {
              LOGGER.error(se.getMessage(), se);
              return;
            }
            catch (RemoteException re)
            {
              LOGGER.error(re.getMessage(), re);
              throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            }
            catch (OutOfMemoryError oeme)
            {
              LOGGER.error(oeme.getMessage(), oeme);
              outOfMemory = true;

              if (dss != null)
              {
                dss.onOutOfMemory();
              }
            }
            catch (InterruptedException e)
            {
              imageFinishedBeforeLastOctave = true;
              emergencyExit = false;
              oneImageOfOneElementExtractedPackets = null;
            }
            catch (Throwable e)
            {
              LOGGER.error("network error in retrieving element packet : " + e.toString(), e);
              return;
            }
            finally
            {
              // Any exit other than a normal return or an interrupt tears down every element's
              // desplitter and spy, including after an OutOfMemoryError. The loop then continues
              // with those maps set to null.
              if (emergencyExit)
              {
                for (i = 0; i < toDownload.size(); i++)
                {
                  basicElHeader e = (basicElHeader) toDownload.elementAt(i);
                  ds = (dicomStudy) dsFromEl.get(e.getId());
                  if (ds.getCompressor().isDesplitter())
                  {
                    ds.getCompressor().cancelDesplitter();
                  }
                  dss = (dicomStudySpy) dssFromEl.get(e.getId());
                  dss.forceFinish();
                }

                dsFromEl.clear();
                dsFromEl = null;
                dssFromEl.clear();
                dssFromEl = null;
                newDMs = null;
                clearSplittersFromHashtable(localSplitters);
              }
            }

            // A null answer means the server gave nothing: all spies are stopped, server sessions
            // closed and downloads aborted, and the controller state is restored before returning.
            if ((ctx.transferMode == 3) && (oneImageOfOneElementExtractedPackets == null) && !imageFinishedBeforeLastOctave
                    || (ctx.transferMode != 3) && (partialBytes == null))
            {
              dss.setControlerInfoLine(Language.translate("Aborting server side") + " ...", 1);
              // it's serious, abort server side and check it.
              for (i = 0; i < toDownload.size(); i++)
              {
                basicElHeader e = (basicElHeader) toDownload.elementAt(i);
                ds = (dicomStudy) dsFromEl.get(e.getId());
                if (ds.getCompressor().isDesplitter())
                {
                  ds.getCompressor().cancelDesplitter();
                }
                dss = (dicomStudySpy) dssFromEl.get(e.getId());
                dss.forceFinish();
              }
              finishAllEm(toDownload, onlyLocalDocs);
              if (dss != null)
              {
                dss.setControlerInfoLine(Language.translate("Aborting download") + " ...", 1);
              }
              int state = dss.getControlersState();
              try
              {
                abortingDownloads(newDMs);
              }
              catch (Exception e)
              {
                LOGGER.error("exception in abortingDownloads = " + e.getMessage(), e);
              }

              dsFromEl.clear();
              dsFromEl = null;
              dssFromEl.clear();
              dssFromEl = null;
              newDMs = null;
              clearSplittersFromHashtable(localSplitters);
              control.setControlerState(state, 1);
              return;
            }

            if (ctx.transferMode != 3)
            {
              k = ((Integer) indexOfLastMessageReceived.elementAt(elOffsets[element] + image)).intValue() + 1;
            }
            else
            {
              // J2K delivers all resolutions in one request, so the image is marked complete at
              // once.
              k = ((CodecJPEG2000) ds.getCompressor().getCodec()).getNumberOfResolutions(image) - 1;
            }

            indexOfLastMessageReceived.setElementAt(new Integer(k), elOffsets[element] + image);


            // send the extracted message to the object
            switch (transmMode[element])
            {
              case 1:
              case 4:
                dicomStudySpy dstemp1 = (dicomStudySpy) dssFromEl.get(bel.getId());
                dstemp1.refresh(partialBytes, image);
                break;
              case 2:
                // read the icon header of the slice
                int nbPlanes;
                if (((Integer) numberOfMessagesToReceive.elementAt(elOffsets[element] + image)).intValue() == -1)
                {
                  ObjectInputStream ois = null;
                  try
                  {
                    ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(partialBytes)));
                    // Icon header layout: magic 0xaa00, slice index, plane count; a mismatch
                    // leaves the count at -1, so the image keeps being requested.
                    if (ois.readInt() != 0xaa00)
                    {
                      throw new Exception("Bad magic number for icon of slice " + image + " of element [" + bel.getId() + "]");
                    }
                    if (ois.readInt() != image)
                    {
                      throw new Exception("Bad slice index for icon of slice " + image + " of element [" + bel.getId() + "]");
                    }
                    nbPlanes = ois.readInt();

                    // Planes plus the icon message. Example: 3 planes mean 4 messages.
                    k = nbPlanes + 1; // 0->1 1->2 2->3 ...
                    numberOfMessagesToReceive.setElementAt(new Integer(k), elOffsets[element] + image); // change number of messages to receive!

                    progressBarSumOct += k;
                    try
                    {
                      ois.close();
                    }
                    catch (Exception ee)
                    {
                      LOGGER.error(ee.getMessage(), ee);
                    }
                    ois = null;
                  }
                  catch (Exception e)
                  {
                    try
                    {
                      ois.close();
                    }
                    catch (Exception ee)
                    {
                      LOGGER.error(ee.getMessage(), ee);
                    }
                    ois = null;
                    LOGGER.error(e.getMessage(), e);
                  }
                } // icon
                dss = (dicomStudySpy) dssFromEl.get(bel.getId());
                ((dicomStudySpyMRLL) dss).refreshAndWait(partialBytes, image,
                        ((Integer) indexOfLastMessageReceived.elementAt(elOffsets[element] + image)).intValue());
                break;
              case 3:
                if (!imageFinishedBeforeLastOctave && dss != null)
                {
                  // Position 0 becomes the number of resolutions received, placed ahead of the
                  // request copy.
                  oneImageOfOneElementExtractedPackets.insertElementAt(ctx.octaveIndex + 1, 0);
                  ((dicomStudySpyJ2K) dss).refresh(oneImageOfOneElementExtractedPackets, image);
                }
                partialBytes = null;
                oneImageOfOneElementExtractedPackets = null;
                break;
              default:
            }
            progressBarOctIdx++;

            // at last add data to desplitter
            ds = (dicomStudy) dsFromEl.get(bel.getId());
            // Data are written to disk only after the spy has been refreshed with them. A failed
            // write cancels every desplitter and stops the whole join.
            if (ds.getCompressor().isDesplitter())
            {
              // DESPLITTING

              if (ctx.transferMode != 3)
              {
                boolean addImageSuccess = false;
                if (ctx.transferMode == 4)
                {
                  addImageSuccess = ((DesplitterV7) ds.getCompressor().getDesplitter()).addImage(ctx, partialBytes);
                }
                else
                {
                  addImageSuccess = ds.getCompressor().getDesplitter().addObject(partialBytes);
                }
                if (!addImageSuccess)
                {
                  for (i = 0; i < toDownload.size(); i++)
                  {
                    basicElHeader e = (basicElHeader) toDownload.elementAt(i);
                    ds = (dicomStudy) dsFromEl.get(e.getId());
                    if (ds.getCompressor().isDesplitter())
                    {
                      ds.getCompressor().cancelDesplitter();
                    }
                    dss = (dicomStudySpy) dssFromEl.get(e.getId());
                    dss.forceFinish();
                  }
                  finishAllEm(toDownload, onlyLocalDocs);

                  dsFromEl.clear();
                  dsFromEl = null;
                  dssFromEl.clear();
                  dssFromEl = null;
                  newDMs = null;
                  clearSplittersFromHashtable(localSplitters);
                  return;
                }
              }
            }
          } // end of --- if image is not complete
        } // end of imges loop
      } //end of elements loop

      // check if download complete, if local docs are faster than remote ones, the first ones will have to 
      // wait for the second ones
      downloadFinished = true;
      // Images still at -1, never requested, do not keep the loop going; only ones started but not
      // complete do.
      for (i = 0; i < indexOfLastMessageReceived.size(); i++)
      {
        if ((((Integer) indexOfLastMessageReceived.elementAt(i)).intValue() != -1 ? true : false)
                && (((Integer) indexOfLastMessageReceived.elementAt(i)).intValue() < ((Integer) numberOfMessagesToReceive.elementAt(i)).intValue() - 1))
        {
          downloadFinished = false;
        }
      }
    }
    // close streams in desplitters
    for (element = 0; element < toDownload.size(); element++)
    {
      basicElHeader be = (basicElHeader) toDownload.elementAt(element);
      ds = (dicomStudy) dsFromEl.get(be.getId());
      dss = (dicomStudySpy) dssFromEl.get(be.getId());
      // Spies without an error finish their queue before join; out-of-memory spies are forced to
      // stop.
      if (dss.isOutOfMemory())
      {
        dss.forceFinish();
      }
      else
      {
        dss.stopWhenEmpty();
      }
      try
      {
        if (dss != null)
        {
          dss.join();
        }
        if (dss != null)
        {
          if (dss.getError() != null)
          {
            LOGGER.error("WaitFinished [" + ds.getId() + "]", dss.getError());
          }
          else if (dss.isOutOfMemory())
          {
            LOGGER.error("WaitFinished [" + ds.getId() + "]");
          }
        }
      }
      catch (InterruptedException e)
      {
        LOGGER.error(e.getMessage(), e);
      }

      if (ds.getCompressor().isDesplitter())
      {
        ds.getCompressor().closeDesplitter();
      }
    }

    finishAllEm(toDownload, onlyLocalDocs);

    // Only remote documents have their headers saved, and only these go to TMRManager.
    if (pSaveToDisk)
    {
      for (i = 0; i < newDMs.size(); i++)
      {
        // only for remote documents : store their headers
        if (((dm) newDMs.elementAt(i)).isLocalOrCache() == false)
        {
          ((dm) newDMs.elementAt(i)).saveHeaderOnlyToDisk();
          if (useTMRManager)
          {
            TMRManager.addDocument((dm) newDMs.elementAt(i));
          }
        }
      }
    }

    toDownload.removeAllElements();
    newDMs.removeAllElements();
    newDMs = null;
    dmFromEl.clear();
    dmFromEl = null;
    dsFromEl.clear();
    dsFromEl = null;
    dssFromEl.clear();
    dssFromEl = null;
    newDMs = null;
    numberOfMessagesToReceive.removeAllElements();
    numberOfMessagesToReceive = null;
    indexOfLastMessageReceived.removeAllElements();
    indexOfLastMessageReceived = null;
    // Asks for a collection after dropping the large per-image structures built during the
    // download.
    System.gc();

    // reset client and server progress bars
    if (control != null)
    {
      control.setControlerInfoLine("", 1);
      control.setControlerProgress(-1, 1);
      control.setControlerInfoLine("", 2);
      control.setControlerProgress(-1, 2);
    }
    clearSplittersFromHashtable(localSplitters);

    PERF_LOGGER.info("End load joined document");
  }
}
