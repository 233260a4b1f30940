package lorratec.momo;
import com.lorratec.log.factory.LoggerFactory;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.zip.GZIPInputStream;
import org.slf4j.Logger;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.IControlable;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomCompressor;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dicomStudySpyMRLL;
import lorratec.om.image.dssParam;
import lorratec.util.Language;

public class momo {
	
	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getDefaultLogger();

	/**
	 * Carries the spy, possibly null, so the caller can still deal with a partially loaded study
	 * after an abort.
	 */
	private static class AbortException extends Exception {

		private static final long serialVersionUID = 1L;

		dicomStudySpy dicomStudySpy;

		public AbortException() {
		}

		public AbortException(dicomStudySpy dicomStudySpy) {
			this.dicomStudySpy = dicomStudySpy;
		}

		public dicomStudySpy getDicomStudySpy() {
			return dicomStudySpy;
		}
	}

	private static class RetrieveException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public RetrieveException(Throwable e) {
			super(e);
		}

		public RetrieveException(String message) {
			super(message);
		}
	}
	
	private static class OutOfMemoryException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public OutOfMemoryException() {
			
		}
	}
	
	public static class ControllerDisplayRange {
		
		int startPercentage;
		
		int rangePercentage;
		
		boolean displayProgressStateOnly;
		
		int nbElementsToRetrieve;

		public ControllerDisplayRange(int startPercentage,
				int rangePercentage, boolean displayProgressStateOnly) {
			this.startPercentage = startPercentage;
			this.rangePercentage = rangePercentage;
			this.displayProgressStateOnly = displayProgressStateOnly;
		}

		public int getStartPercentage() {
			return startPercentage;
		}

		public int getRangePercentage() {
			return rangePercentage;
		}

		public boolean isDisplayProgressStateOnly() {
			return displayProgressStateOnly;
		}

		public int getNbElementsToRetrieve() {
			return nbElementsToRetrieve;
		}

		public void setNbElementsToRetrieve(int nbElementsToRetrieve) {
			this.nbElementsToRetrieve = nbElementsToRetrieve;
		}
	}
	
	private dicomStudySpy retrieveEltUsingMultiresMode(dicomStudy dicomStudyToRetrieve, RetrieveAndDisplayParameters params, DownloadContext ctx, int elementIndex, IControlable control, DMManager.DocumentLoadedCallback documentLoadedCallback) throws RemoteException, AbortException, RetrieveException, OutOfMemoryException {
		boolean outOfMemory = false;
		byte[] partialBytes = null;
		byte[] totalLength = null;
		boolean openViewer = params.isOpenViewer();
		boolean writeToCache = params.isWriteToCache();
		boolean useStudySpyThread = params.isUseStudySpyThread();
		HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
		ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
		
		int octave = 0;
		int slice = 0;
		// -1 indices ask the server for the element header rather than image data; it must come
		// first because the spy is built from it.
		ctx.sliceIndex = -1;
		ctx.octaveIndex = -1;
		
		try {

			partialBytes = retrieveNextPartOfImage(ctx, control, null);
		} catch (SecurityException | Error se) {
			LOGGER.error(se.getMessage(), se);
			throw new RetrieveException(se);
		} catch (RemoteException re) {
			LOGGER.error(re.getMessage(), re);
			throw new RemoteException(ManageRemoteError(re.getMessage(),control));
		} catch (Exception e) {
			LOGGER.error("Network error in retrieving element header "
					+ e.getMessage(), e);
			throw new RetrieveException(e);
		}

		DicomCompressor dc = dicomStudyToRetrieve.getCompressor();
		if (writeToCache) {
			dc.setDesplitter(new Desplitter(
					basicElHeader.getDefaultUrl(dicomStudyToRetrieve.getId())));
			dicomStudyToRetrieve.setUrl(basicElHeader
					.getDefaultUrl(dicomStudyToRetrieve.getId()));
		}

		dssParam dssparam = new dssParam(dicomStudyToRetrieve);
		dssparam.setElementHeader(partialBytes);
		dssparam.setStartStudySpy(useStudySpyThread);
		dssparam.setForcedViewerParams(forcedViewerParams);
		dssparam.setOpenViewer(openViewer);
		dssparam.setDocumentLoadedCallback(documentLoadedCallback);
		dssparam.setStepByStep(params.isStepByStep());

		dicomStudySpy dss = new dicomStudySpyMRLL(dssparam, control);

		// The spy constructor is expected to instantiate the study from the element header; if it
		// did not, there is nothing to fill slice by slice.
		if (!dicomStudyToRetrieve.isInstantiated()) {
			LOGGER.error("error in starting dicomStudySpyMRLL");
			throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpyMRLL");
		}

		// how many messages we need to receive to get data for slice i ?
		int nbSlices = dicomStudyToRetrieve.getNbSlices();
		int[] numberOfMessagesToReceive = new int[nbSlices];
		int[] indexOfLastMessageReceived = new int[nbSlices];

		// initialize
		for (int i = 0; i < nbSlices; i++) {
			numberOfMessagesToReceive[i] = -1;
			indexOfLastMessageReceived[i] = -1;
		}

		// Just to have a good progress bar
		int progressBarSumOct = 0;
		int progressBarOctIdx = 0;

		// Octave count is floor(log2(min side / 100)), e.g. 512x512 gives log2(5.12) = 2.36, so
		// octaves 0..2 are fetched. Sides under 100 give a negative count and the octave loop
		// never runs; sides of exactly 100 to 199 give 0, one pass.
		int maxNumberOfOctaves = (int) Math.min(
				Math.log(dicomStudyToRetrieve.getXSize() / 100.0)
						/ Math.log(2.0),
				Math.log(dicomStudyToRetrieve.getYSize() / 100.0)
						/ Math.log(2.0));

		octave = 0;
		boolean succeeded = false;
		while (octave <= maxNumberOfOctaves) {
			if (outOfMemory) {
				break;
			}
			slice = 0;
			while (slice < nbSlices) {
				if (outOfMemory) {
					break;
				}
				// Just to have a good progress bar
				int j = 0;
				// Until the first slice has announced its message count the sum is 0, so only the
				// element index drives the progress to avoid dividing by zero.
				if (progressBarSumOct > 0) {

					// Progress inside an element is the share of messages received over messages
					// announced so far, mapped into the controller's range. Example: element 1 of
					// 4, 30 of 60 messages, range 80 starting at 10 gives (1 + 0.5) / 4 * 80 + 10
					// = 40.
					j = (int) ((elementIndex + (float) progressBarOctIdx / progressBarSumOct)
							/ controllerDisplayRange.getNbElementsToRetrieve() * controllerDisplayRange.getRangePercentage() + controllerDisplayRange.getStartPercentage());
				} else {
					j = (int) ((float) elementIndex / controllerDisplayRange.getNbElementsToRetrieve() * controllerDisplayRange.getRangePercentage() + controllerDisplayRange.getStartPercentage());
				}

				if (dss != null) {
					dss.setControlerProgress(j, 1);
				}

				// A slice is requested while its message count is still unknown (-1) or while
				// messages remain; slices already complete are skipped in later octaves but still
				// advance the progress bar computation.
				if (indexOfLastMessageReceived[slice] < numberOfMessagesToReceive[slice] - 1
						|| numberOfMessagesToReceive[slice] == -1) {
					ctx.sliceIndex = slice;
					ctx.octaveIndex = octave;
					succeeded = false;
					try {
						totalLength = retrieveNextPartOfImage(ctx, dss, null);
						succeeded = true;
					} catch (SecurityException se) {
						LOGGER.error(se.getMessage(), se);
						throw new RetrieveException(se);
					} catch (RemoteException re) {
						LOGGER.error(re.getMessage(), re);
						throw new RemoteException(ManageRemoteError(re.getMessage(),control));
					} catch (Exception e) {
						LOGGER.error("Network error in retrieving element packet : "
								+ e.getMessage(), e);
						throw new RetrieveException(e);
					} catch (OutOfMemoryError oeme) {
						LOGGER.error(oeme.getMessage(), oeme);
						outOfMemory = true;
						if (dss != null){
							dss.onOutOfMemory();
						}
					} catch (Error er) {
						LOGGER.error(er.getMessage(), er);
						throw new RetrieveException(er);
					} finally {
						if (!succeeded) {
							if (dc.isDesplitter())
								dc.cancelDesplitter();
							if (dss != null) {
								dss.forceFinish();
								dss = null;
							}
						}
					}

					// A null part means the transfer was aborted, so the cache file is dropped and
					// the caller gets the spy, which may already be null.
					if (totalLength == null) {

						if (dc.isDesplitter()) {
							dc.cancelDesplitter();
						}

						throw new AbortException(dss);
					}

					if (numberOfMessagesToReceive[slice] == -1) {
						ObjectInputStream ois = null;
						try {
							ois = new ObjectInputStream(
									new GZIPInputStream(
											new ByteArrayInputStream(
													totalLength)));
							// The first message received for a slice is a GZIP-compressed Java
							// serialization stream: magic int, slice index, then the index of the
							// last message for that slice. A failed check is only logged, so the
							// slice keeps -1 and will be requested again in the next octave.
							if (ois.readInt() != 43520) {
								throw new Exception(
										"Bad magic number for icon of slice "
												+ slice);
							}
							if (ois.readInt() != slice) {
								throw new Exception(
										"Bad slice index for icon of slice "
												+ slice);
							}

							// Stored as count, not last index, so a value of 2 means 3 messages;
							// the slice is fetched again in later octaves until
							// indexOfLastMessageReceived reaches count - 1.
							numberOfMessagesToReceive[slice] = ois.readInt() + 1;
							progressBarSumOct += numberOfMessagesToReceive[slice];
						} catch (Exception e) {
							LOGGER.error(e.getMessage(), e);
						} finally {
							try {
								ois.close();
							} catch (Exception e) {
							}
							ois = null;
						}
						ois = null;
					}

					if (useStudySpyThread && dss != null) {
						((dicomStudySpyMRLL) dss).refresh(totalLength, slice, octave);
					}

					indexOfLastMessageReceived[slice]++;
					progressBarOctIdx++;

					// Parts are only written to the cache while the viewer has memory; a refused
					// write drops the cache file for this element but the download goes on.
					if (dc.isDesplitter() && !dss.isOutOfMemory()){
						if (!dc.getDesplitter().addObject(totalLength)) {
							dc.cancelDesplitter();
						}
					}

					totalLength = null;
					// Out of memory reported by the viewer stops both loops after this slice; the
					// OutOfMemoryException is thrown only after the cache writer has been closed.
					if (dss != null && dss.isOutOfMemory()) {
						LOGGER.error("OUT OF MEMORY");
						outOfMemory = true;
						dss.setControlerInfoLine(
								Language.translate("Not enough memory to display this document"),
								1);
						if (dc.isDesplitter()) {
							dc.cancelDesplitter();
						}

					}
				}
				slice++;	
			}
			octave++;
		}
		if (dc.isDesplitter()) {
			dc.closeDesplitter();
		}

		dicomStudyToRetrieve = null;

		if (outOfMemory) {
			throw new OutOfMemoryException();
		}

		return dss;
	}

	private dicomStudySpy retrieveEltUsingSliceMode(dicomStudy dicomStudyToRetrieve, RetrieveAndDisplayParameters params, DownloadContext ctx, int elementIndex, IControlable control, DMManager.DocumentLoadedCallback documentLoadedCallback) throws RemoteException, AbortException, RetrieveException, OutOfMemoryException {

		boolean openViewer = params.isOpenViewer();
		boolean writeToCache = params.isWriteToCache();
		boolean useStudySpyThread = params.isUseStudySpyThread();
		HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
		ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
		
		// Slice mode uses a single octave; sliceIndex -1 again requests the header first.
		ctx.octaveIndex = 0;
		ctx.sliceIndex = -1;
		byte[] partialBytes;
		try {

			partialBytes = retrieveNextPartOfImage(ctx, control, null);

		} catch (SecurityException | Error se) {
			LOGGER.error(se.getMessage(), se);
			throw new RetrieveException(se);
		} catch (RemoteException re) {
			LOGGER.error(re.getMessage(), re);
			throw new RemoteException(ManageRemoteError(re.getMessage(),control));
		} catch (Exception e) {
			LOGGER.error("Network error in retrieving element header : "
					+ e.getMessage());
			throw new RetrieveException(e);
		}

		DicomCompressor dc = dicomStudyToRetrieve.getCompressor();
		if (writeToCache) {
			dc.setDesplitter(new Desplitter(
					basicElHeader.getDefaultUrl(dicomStudyToRetrieve.getId())));
			dicomStudyToRetrieve.setUrl(basicElHeader
					.getDefaultUrl(dicomStudyToRetrieve.getId()));
		}

		dssParam dssparam = new dssParam(dicomStudyToRetrieve);
		dssparam.setForcedViewerParams(forcedViewerParams);
		dssparam.setElementHeader(partialBytes);
		dssparam.setStartStudySpy(useStudySpyThread);
		dssparam.setOpenViewer(openViewer);
		dssparam.setDocumentLoadedCallback(documentLoadedCallback);
		dssparam.setDownloadStrategy(params.getDownloadStrategy());
		dicomStudySpy dss = new dicomStudySpy(dssparam, control);

		if (!dicomStudyToRetrieve.isInstantiated()) {
			LOGGER.error("Error in starting dicomStudySpy");
			throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpy");
		}

		int nbSlices = dicomStudyToRetrieve.getNbSlices();
		for (int i = 0; i < nbSlices; i++) {
			if (dss != null) {
				updateProgress(elementIndex, (float) i / nbSlices, controllerDisplayRange, dss);
			}
			boolean succeeded = false;
			try {
				ctx.sliceIndex = i;
				partialBytes = retrieveNextPartOfImage(ctx, dss, null);

				succeeded = true;
			} catch (SecurityException se) {
				LOGGER.error(se.getMessage(), se);
				throw new RetrieveException(se);
			} catch (RemoteException re) {
				LOGGER.error(re.getMessage(), re);
				throw new RemoteException(ManageRemoteError(re.getMessage(),control));
			} catch (Exception e) {
				LOGGER.error("Network error in retrieving element packet : "
						+ e.getMessage());
				throw new RetrieveException(e);
			} catch (OutOfMemoryError oeme) {
				LOGGER.error(oeme.getMessage(), oeme);
				if (dss != null){
					dss.onOutOfMemory();
				}
				throw new OutOfMemoryException();
			} catch (Error er) {
				LOGGER.error(er.getMessage(), er);
				throw new RetrieveException(er);
			}finally {
				if (!succeeded) {
					if (dc.isDesplitter()) {
						dc.cancelDesplitter();
					}
					if (dss != null) {
						dss.forceFinish();
					}

					// Failure drops the local reference so the study is not reused after a failed
					// slice.
					dicomStudyToRetrieve = null;
				}
			}

			if (partialBytes == null) {

				if (dc.isDesplitter()) {
					dc.cancelDesplitter();
				}

				throw new AbortException(dss);
			}

			if (useStudySpyThread && dss != null) {
					dss.refresh(partialBytes, i);
			}

			// A null spy is treated as having memory, so caching continues even without a viewer.
			if (dc.isDesplitter() && (dss==null || !dss.isOutOfMemory())){
				if (!dc.getDesplitter().addObject(partialBytes)){
					dc.cancelDesplitter();
				}
			}
		}
		if (dc.isDesplitter()) {
			dc.closeDesplitter();
		}

		return dss;
	}

	/**
	 * Maps a fraction of one element into the controller range: (index + fraction) / element count
	 * * range + start, e.g. (2 + 0.25) / 3 * 90 + 5 = 72.
	 */
	void updateProgress(int elementIndex, float elementProgress,
			ControllerDisplayRange controllerDisplayRange, dicomStudySpy dss) {
		if (dss != null) {
			dss.setControlerProgress((int) ((elementIndex + elementProgress) / controllerDisplayRange.getNbElementsToRetrieve() * controllerDisplayRange
							.getRangePercentage() + controllerDisplayRange
							.getStartPercentage()),
							1);
		}
	}

	private void retrieveEltUsingPacketMode(basicElHeader elementToRetrieve, RetrieveAndDisplayParameters params, DownloadContext ctx, int elementIndex, IControlable control) throws RemoteException, RetrieveException, AbortException {
		ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
		PacketDesplitter packetDesplitter = new PacketDesplitter(
				basicElHeader.getDefaultUrl(elementToRetrieve.getId()));

		int currentPos = 0;

		// The server-side retrieval sets imageFinished on the last packet; the loop depends on
		// that flag alone, not on elementLength.
		ctx.imageFinished = false;

		while (!ctx.imageFinished) {

			// Controller states 0 and 1 both stop the packet download; the partial cache file is
			// cancelled before aborting.
			if (control != null
					&& (control.getControlersState() == 0 || control
					.getControlersState() == 1)) {
				packetDesplitter.cancel();
				throw new AbortException();
			}

			byte[] partialBytes;
			boolean succeeded = false;
			try {

				partialBytes = retrieveNextPartOfImage(ctx, control, null);
				succeeded = true;
			} catch (SecurityException | Error se) {
				LOGGER.error(se.getMessage(), se);
				throw new RetrieveException(se);
			} catch (RemoteException re) {
				LOGGER.error(re.getMessage(), re);
				throw new RemoteException(ManageRemoteError(re.getMessage(),control));
			} catch (Exception e) {
				LOGGER.error(
						"Network error in retrieving element packet : "
								+ e.getMessage(), e);
				throw new RetrieveException(e);
			} finally {
				if (!succeeded) {
					packetDesplitter.cancel();
				}
			}


			if (control != null
					&& !controllerDisplayRange.isDisplayProgressStateOnly()) {
				// Progress uses bytes written so far over the announced element length, measured
				// before this packet is added.
				control.setControlerProgress((int) (((float) elementIndex + (float) currentPos
						/ ctx.elementLength)
						/ controllerDisplayRange.getNbElementsToRetrieve()
						* controllerDisplayRange.getRangePercentage() + controllerDisplayRange
						.getStartPercentage()), 1);
			}

			// write this buffer
			packetDesplitter.addByteArray(partialBytes);
			currentPos += partialBytes.length;
		}

		if (control == null
				|| (control != null && (control.getControlersState() != 0 || control
						.getControlersState() != 1))) {
			packetDesplitter.close();

			elementToRetrieve.setUrl(basicElHeader
					.getDefaultUrl(elementToRetrieve.getId()));

		}

		packetDesplitter = null;

	}


	/**
	 * Delegates with the final flag set to false.
	 */
	private dicomStudySpy retrieveEltUsingCodecV7Mode(
			basicElHeader elementToRetrieve, RetrieveAndDisplayParameters params, boolean localDocument, DownloadContext ctx, int elementIndex, IControlable control,
			DMManager.DocumentLoadedCallback documentLoadedCallback) throws RemoteException,
			AbortException, RetrieveException, OutOfMemoryException, DicomHeaderCorruptedException {

		return retrieveEltUsingCodecV7Mode(elementToRetrieve, params, localDocument, ctx, elementIndex, control, documentLoadedCallback,
				false);
	}


	
}
