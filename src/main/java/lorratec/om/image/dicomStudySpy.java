/*
 * Runs a worker thread that takes image slice packets, queues them by slice position and
 * decompresses them one at a time on a shared thread pool. Each decoded slice is added to the
 * study, and to an optional joined display study, before the window spy and decompression
 * listeners are refreshed. The constructor primes the compressor from the element header, may
 * build a window spy and picks a download strategy. Producers call refresh to enqueue packets and
 * setToHighPriority to move a slice forward, and the state field, read by both producers and the
 * run loop, decides when the loop ends and when new packets are dropped.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.entity.tmaa.ElementsLinker;
import lorratec.generic.IControlable;
import lorratec.generic.IDecompressionListener;
import lorratec.generic.ImagingServerDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.BasicDownloadStrategy;
import lorratec.momo.IDownloadStrategy;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.util.Condition;
import lorratec.util.Controlable;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.ThreadSynchronisationQueue;
import lorratec.util.VectorUtilities;

import util.concurrent.PriorityManageableBlockingQueue;

public class dicomStudySpy extends Controlable {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    protected static final Logger DECOMPRESSION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);

	protected static final String threadName = "dicomStudySpy";

    /**
     * Pairs a raw packet with its slice index; setToHighPriority matches queued entries by this
     * position.
     */
    protected static class dssQueueObject {
        protected Object packet = null;
        protected int position = -1;

        public dssQueueObject(Object packet, int position) {
            this.packet = packet;
            this.position = position;
        }

        public Object getPacket() {
            return packet;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public String toString() {
            return "dssQueueObject(position = " + position + ", packet = " + packet + ")";
        }
    }

    /**
     * Fixed thread pool in charge of handling the decompression slice tasks
     * (at least two threads, otherwise one per available processor).
     */
    protected static ExecutorService decompressionExecutor = Executors.newFixedThreadPool(Math.max(2, java.lang.Runtime.getRuntime().availableProcessors()));

	/**
	 * Source document whose slices are filled; run sets it to null once it finishes.
	 */
	DicomOriginated ds = null;

	/**
	 * STOP ends the run loop at its next pass, STOP_WHEN_EMPTY ends it once a poll finds the queue
	 * empty or the controllers report state 0 or 1, and FULLSTOP is set after the loop; refresh
	 * drops packets in STOP and FULLSTOP.
	 */
	public enum DssState {
		IDLE, STOP, FULLSTOP, STOP_WHEN_EMPTY
	};

    /**
     * Sums only the time spent in the compressor's handleThisSlice and is reported in the final
     * log line of run.
     */
    private long totalPureDecompressionTime = 0L;

	/**
	 * Filled by refresh and drained by run with a 500 ms poll timeout; setToHighPriority can
	 * reorder it.
	 */
	PriorityManageableBlockingQueue<dssQueueObject> dssQueue = new PriorityManageableBlockingQueue<>();

	DssState state = DssState.IDLE;

	WindowSpy dws = null;

	/**
	 * Added to the slice number before a slice goes into displayStudy, set through setJoinParam.
	 */
	int offset = 0;

	dicomStudy displayStudy = null;

	boolean outOfMemory = false;

	Throwable thrownException = null;

	boolean success = true;

	/**
	 * If set, this thread is resumed and cleared as the last cleanup step of run.
	 */
	protected Thread threadWaitingForFinish = null;

	protected dssParam param = null;

	private String documentFormat = null;

	protected IDownloadStrategy downloadStrategy = null;

	/**
	 * Turned false by createWindowSpy when any controller is already an IDecompressionListener,
	 * which skips building a window spy.
	 */
	private boolean isICompressionListener = true;

	/**
	 * Sized one below the processor count but at least 2, e.g. 8 processors give 7 and 2
	 * processors give 2.
	 */
	protected static ThreadSynchronisationQueue syncQueue = new ThreadSynchronisationQueue(
			Math.max(2, java.lang.Runtime.getRuntime().availableProcessors() - 1));

	public dicomStudySpy(dssParam pParam, IControlable control) {
		this(pParam, control, true);
	}
	protected dicomStudySpy(dssParam pParam, IControlable control, boolean createWindowSpy) {
		super(threadName);
		param = pParam;
		ds = param.getDicomOriginated();
		ds.addDicomStudySpy(this);
		ObjectInputStream ois = null;
		// The header is deserialized to prime the compressor; only when extractMainPart returns a
		// result are the element marked instantiated, the window spy taken from the parameters and
		// the coded version recorded, which run later compares with "image.Lorratec.7".
		if (param.getElementHeader() != null) {
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(param.getElementHeader()));
			} catch (Exception e) {
				try {
					ois.close();
				} catch (Exception err) {
				} // end of try
				ois = null;
				LOGGER.error("dicomStudySpy.constructor: Error in object byte array : ", e);
			}

			if (ds.getCompressor().extractMainPart(ois, true) != null) {
				ds.getElMM().setInstantiated(true);
				dws = param.getDws();
				documentFormat = ds.getCompressor().getVersionOfCoded();
				try {
					ois.close();
				} catch (Exception e) {
				}
				ois = null;
			}
		}
		// Controllers must be registered before createWindowSpy, because it scans them for
		// decompression listeners.
		addControlerGroup(control);
		if (createWindowSpy) {
			createWindowSpy();
		}

		// no download strategy for movies
		if (!DicomUtilities.isVideoPhotometricInterpretation(ds.getElMM())) {
			downloadStrategy = param.getDownloadStrategy();
			// Lookup order: the strategy from the parameters, then the first viewer acting as a
			// strategy factory that returns one, then a basic strategy.
			if((downloadStrategy == null) && (dws != null)) {
				for(Viewer viewer : dws.getViewers()) {
					if(viewer instanceof IDownloadStrategyFactory) {
						downloadStrategy = ((IDownloadStrategyFactory) viewer).getDownloadStrategy();
					}
					if(downloadStrategy != null) {
						break;
					}
				}
			}
			if(downloadStrategy == null) {
				// create a basic download strategy
				downloadStrategy = new BasicDownloadStrategy();
				// With a "tmis" version property and an imaging server listener, the basic
				// strategy is replaced by the listener's own, once the listener is given the
				// study.
				if(thisLorratecApplication.getProperties("version").startsWith("tmis") && control instanceof DecompressionControlable) {
					DecompressionControlable decompressionControlable = (DecompressionControlable) control;
					if(((DecompressionControlable) control).getListener() instanceof ImagingServerDecompressionListener) {
						ImagingServerDecompressionListener isDecompressionListener = (ImagingServerDecompressionListener) decompressionControlable.getListener();
						// specific 'join download' feature 
						if(ds instanceof dicomStudy) {
							isDecompressionListener.setDicomStudy((dicomStudy) ds);							
							downloadStrategy = isDecompressionListener.getDownloadStrategy();
						}						
					}
				}				
			}
			// Passes the element id, or the literal "null" when there is no element, together with
			// the slice count.
			downloadStrategy.setNbImages(ds.getElMM() != null ? ds.getElMM().getId() : "null", ds.getNbSlices());
		}
		// When the parameters do not ask for an immediate start, the caller has to call start
		// itself.
		if (param.isStartStudySpy()) {
			start();
		}
	}

	private void createWindowSpy() {
		List<IControlable.ListenerController> controllers = getAllControlers();

		for (IControlable.ListenerController controller : controllers) {
			if (controller.getController() instanceof IDecompressionListener) {
				isICompressionListener = false; // no need
			}
		}

		if (isICompressionListener) {
			// simulate a quickly reachable image... to increase comfort of user for
			// open/close study

			String id = null;
			if (ds instanceof dicomStudy) {
				dicomStudy study = (dicomStudy) ds;
				study.fillBlankPicture();

				// A window spy is built only for step-by-step opening with a viewer requested, no
				// spy yet, and a modality that is not a linked one.
				if (dws == null && param.isOpenViewer() && param.isStepByStep() && !ElementsLinker.isLinkedModality(study.getModality())) { // No windowSpy for linked element opening
					dws = new dicomWindowSpy(study, param);
					DocMM dmRef = study.getDmRef();
					if (dmRef != null) {
						id = dmRef.getId();
					}
				}
			}

			if (ds instanceof ElObjects) {
				// The viewing of multiframe electronic film objects follows the same logic
				// as the multiframe dicom ones.
				if (dws == null && param.isOpenViewer() && param.isStepByStep()) {
					ElObjects elObjects = (ElObjects) ds;
					dws = elObjects.buildWindowSpy(param);
					if (elObjects.getDmRef() != null) {
						id = elObjects.getDmRef().getId();
					}
				}
			}
			// Viewers are added as level 2 controllers; with a document id the viewers
			// ViewerManager holds for that id are used in place of the spy's own.
			if (dws != null) {
				if (id != null) {
					// reuse the viewers already registered for this document
					Vector viewers = ViewerManager.getViewerListForDoc(id);
					for (int i = 0; i < viewers.size(); i++) {
						Viewer viewer = (Viewer) viewers.elementAt(i);
						addControler(viewer, 2);
					}

				} else {
					for (Viewer viewer : dws.getViewers()) {
						addControler(viewer, 2);
					}
				}
				// Matched by dws.finish at the end of run.
				dws.increaseNumberOfDicomStudySpies();
			}
		}
	}

	@Override
	public void run() {
		String elId = ds.getElMM().getId();
        PERF_LOGGER.info("Start decompressing document {}", elId);
		LOGGER.info("dicomStudySpy.run ({})", elId);
		long startTime = new Date().getTime();

		boolean out = false;
		ObjectInputStream ois = null;

		ds.fillBlankPicture();

		setControlerInfoLine(Language.translate("Decompressing images"), 2);
		long lastPacketReceivedTime = System.currentTimeMillis();
		try {
			while (!out) {
				// The loop stops when the element has no document reference or its reference is a
				// dm in state 2.
				if (ds != null && ds.getElMM().getDmRef() != null) {
					if (ds.getElMM().getDmRef() instanceof dm && ((dm) ds.getElMM().getDmRef()).getState() == 2) {
						state = DssState.STOP;
					}
				} else {
					// stop frames spy thread
					state = DssState.STOP;
				}
				if (state == DssState.STOP) {
					out = true;
					continue;
				}
				// The 500 ms timeout lets state changes and the idle timer be checked about twice
				// a second even with no packets.
				dicomStudySpy.dssQueueObject queueObject = dssQueue.poll(500, TimeUnit.MILLISECONDS);
				if (queueObject == null) {
					if (dssQueue.isEmpty() && state == DssState.STOP_WHEN_EMPTY) {
						out = true;
					}
					// test if there are still some packets coming.
					if (dssQueue.isEmpty() && (System.currentTimeMillis() - lastPacketReceivedTime) > (60000 * param.getNumberOfParallelJoinedDownload())) {
						LOGGER.info("dicomStudySpy.run: thread hasn't received any packet for  " + param.getNumberOfParallelJoinedDownload() + " minute(s) ==> stop");
						out = true;
					}

					continue;
				}
				lastPacketReceivedTime = System.currentTimeMillis();
				byte[] temp = ((byte[]) queueObject.getPacket());
				int num = queueObject.getPosition();

				// Packets are gzip-wrapped serialized streams unless the format is
				// "image.Lorratec.7"; when the stream cannot be opened, ois stays null and the raw
				// bytes are passed to handleSlice, and this slice is still handled even when the
				// error ends the loop.
				if (documentFormat == null || !"image.Lorratec.7".equals(documentFormat)) {

					try {
						ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(temp)));
					} catch (Exception e) {
						try {
							if (ois != null) {
								ois.close();
							}
						} catch (Exception err) {
						} // end of try
						ois = null;
						thrownException = e;
						LOGGER.error("Error in Zip decompression", e);
						if (param.isAbortOnError()) {
							out = true;
						}
					}
				}
				boolean ok = true;
				// process in a separate thread.
				final ObjectInputStream finalOis = ois;

				try {
					// The loop blocks on the result, so slices of one spy are decoded strictly in
					// queue order while the pool is shared between spies.
					Future<Boolean> result = decompressionExecutor.submit(new Callable<Boolean>() {
						@Override
						public Boolean call() {
							return handleSlice(ds, displayStudy, offset, dws, finalOis != null ? finalOis : temp, num, 1);
						}
					});
					ok = result.get();
				} catch (Throwable t) {
					// An out-of-memory error from the task is unwrapped and rethrown so it reaches
					// the outer handler; any other failure is logged and stops decompression.
					if (t instanceof ExecutionException && t.getCause() instanceof OutOfMemoryError) {
						throw (OutOfMemoryError) t.getCause();
					}
					LOGGER.error("handling slice #" + num + " of document [" + (ds != null && ds.getElMM() != null ? ds.getElMM().getId() : "??") + ")", t);
					ok = false;
				}
				try {
                    if(ois != null) {
                        ois.close();
                    }
				} catch (Exception e2) {
				}
                ois = null;

				if (!ok) {
					// stop decomp
					out = true;
					// Leaves the loop directly; the summary log, link notification and cleanup
					// below still run.
					break;
				}

				// In STOP_WHEN_EMPTY mode, controllers in state 0 or 1 also end the loop without
				// waiting for the queue to empty.
				if (state == DssState.STOP_WHEN_EMPTY && (getControlersState() == 0 || getControlersState() == 1)) {

					state = DssState.STOP;
				}

				if (dws != null && dws.isOutOfMemory()) {
					state = DssState.STOP;
				}
			}

			LOGGER.info("dicomStudySpy(" + elId + "): image patient [" + ds.getElMM().getPatient() + "], " + ds.getModality() + ": " + ds.getNbSlices() + ": compression "
					+ ds.getElMM().getCompressionTypeDescription() + "-" + ds.getElMM().getCompressionVersion() + ": time = " + (new Date().getTime() - startTime) + " msec (pure decompression = " + this.totalPureDecompressionTime + " msec)"
					+ ", size=" + ds.getElMM().getFinalBlobSize());

			if (ds != null && ds.isCorrupted()) {
				LOGGER.info("dicomStudySpy: document above is corrupted!");
			}
			// In case out was set to true by a DssState.STOP_WHEN_EMPTY

			state = DssState.FULLSTOP;

			// both dicomStudy and dicomStudySpy have reached the end
			// send message to automatically try decompressing linked
			// documents and also link entities
			notifyLinkFathers();

		} catch (OutOfMemoryError e) {
			// Interactive sessions show a dialog and kill the dm's children after unregistering
			// this spy; in every case the controllers are aborted and the state set to FULLSTOP.
			LOGGER.error("dicomStudySpy.run: STOPPING", e);
			if (thisLorratecApplication.isUserInteractive()) {
				LorratecDialog.outOfMemoryDialog(null);
				if (ds != null && ds instanceof dicomStudy && ((dicomStudy) ds).getDmRef() != null && ((dicomStudy) ds).getDmRef() instanceof dm) {
					if (ds != null) {
						ds.removeDicomStudySpy(this);
					}
					((dm) ((dicomStudy) ds).getDmRef()).killChildren();
				}
			} else {
				LOGGER.error("dicomStudySpy.run: out of memory");
			}
			lockAbort();
			state = DssState.FULLSTOP;
		}
		catch (InterruptedException ie) {
			// just let the thread finish
		}
		// Cleanup runs after a normal exit, an out-of-memory stop or an interruption,
		// unregistering from both studies and finishing the window spy.
		if (ds != null) {
			ds.removeDicomStudySpy(this);
		}
		if (displayStudy != null) {
			displayStudy.removeDicomStudySpy(this);
		}
		if (dws != null) {
			dws.finish();
		}

		try {
			if (ois != null) {
				ois.close();
			}
		} catch (Exception e2) {
		}
        ois = null;
		ds = null;
		dssQueue.clear();
		displayStudy = null;

		if (threadWaitingForFinish != null) {
			threadWaitingForFinish.resume();
			threadWaitingForFinish = null;
		}
        PERF_LOGGER.info("End decompressing document {}", elId);
    }

	/**
	 * Send a signal to the documents loaded (linked father) to try to
	 * ''reconstruct''/link
	 */
	protected void notifyLinkFathers() {
		// For each linked father id, every loaded instance that still holds this element as
		// uninitialised is told that it is now loaded.
		Vector fatherIds = ds.getElMM().getLinkedFatherIds();
		if (fatherIds != null) {
			for (int i = 0; i < fatherIds.size(); i++) {
				String fatherId = (String) fatherIds.elementAt(i);
				List<ElMM> retrieveElMM = ViewerManager.getInstancesOfElMM(fatherId, false);
				for (ElMM elem : retrieveElMM) {					
					if (elem.getLinkedElements().hasUninitialisedElement(ds.getElMM().getId())) {
						elem.getLinkedElements().onElementLoaded(elem, ds.getElMM());
					}
				}
			}
		}
	}

	/**
	 * Decodes one slice with the compressor, stores it, refreshes the display, and returns false
	 * to stop run when decoding yields nothing or a refresh fails.
	 */
	public boolean handleSlice(DicomOriginated ds, dicomStudy displayStudy, int offset, WindowSpy dws, Object input, int num, int nbRes) throws OutOfMemoryError {

		try {
			List<IControlable.ListenerController> controllers = getAllControlers();

			// on controle l'aspect uniquement si l'un des controleurs est en "auto aspect"
			boolean correctAspect = VectorUtilities.atLeastOne(controllers, new Condition<IControlable.ListenerController>() {
				@Override
				public boolean test(IControlable.ListenerController object) {
					if ((object.getController() instanceof AbstractDecompressionListener)) {
						AbstractDecompressionListener adl = (AbstractDecompressionListener) object.getController();
						if (!adl.doCorrectImageAspect()) {
							return false;
						}
					}
					return true;
				}
			});
			boolean refresh = false;
			DicomInstance previousRes;
			DicomInstance di;
			boolean ok = true;
			// The instance already held at this position goes to the compressor together with the
			// new input.
			previousRes = ds.getInstanceAt(num);

            long startDecompTime = System.currentTimeMillis();
			di = ds.getCompressor().handleThisSlice(input, num, previousRes, correctAspect);
            this.totalPureDecompressionTime += (System.currentTimeMillis() - startDecompTime);

			if (di == null) {
				return false;
			}
			// The source study decides the refresh only when there is no display study; otherwise
			// the display study's answer replaces it.
			refresh = ds.addThisSliceToStudy(di, num, displayStudy == null);

			if (displayStudy != null) {
				// E.g. offset 10 and slice 3 put the slice at 13 in the display study, and 13 is
				// also the number reported to the window spy and listeners.
				num += offset;
				refresh = displayStudy.addThisSliceToStudy(di, num, true);
			}

			if (dws != null && refresh) {
				// The resolution count passed on is at least 1.
				dicomWindowSpy.BasicRefreshInfo refreshInfo = new dicomWindowSpy.BasicRefreshInfo(num, nbRes >= 1 ? nbRes : 1);
				refreshInfo.setDocumentLoadedCallback(param.getDocumentLoadedCallback());
				ok = ok && dws.refresh(refreshInfo);
			}

			for (IControlable.ListenerController controller : controllers) {
				if (controller.getController() instanceof IDecompressionListener) {
					try {
						// Short-circuit evaluation means that once ok is false, later listeners
						// are not refreshed; a listener exception is logged and leaves ok as it
						// was.
						ok = ok && ((IDecompressionListener) controller.getController()).refresh(di, num, nbRes, this);
					} catch (Throwable t) {
						LOGGER.error(t.getMessage(), t);
					}
				}
			}

			return ok;

		} catch (OutOfMemoryError oeme) {
			// The flag makes refresh drop incoming packets from now on.
			outOfMemory = true;
			throw oeme;
		} catch (Throwable e) {
			thrownException = e;
			LOGGER.error("dicomStudySpy.run: STOPPING", e);
			return false;
        }
	}

	/**
	 * Ignores packets once the spy is stopping or out of memory, so late packets from downloads
	 * are dropped.
	 */
	public synchronized void refresh(byte[] be, int sliceIndex) {
        if(PERF_LOGGER.isDebugEnabled()) {
            PERF_LOGGER.debug("dicomStudySpy.refresh(slice " + sliceIndex + ")");
        }
        if ((state == DssState.FULLSTOP) || (state == DssState.STOP) || outOfMemory || (dws != null && dws.isOutOfMemory())) {
            return;
        }
		synchronized (dssQueue) {
			dssQueue.add(new dicomStudySpy.dssQueueObject(be, sliceIndex));
		}
	}

	/**
	 * Moves queued entries whose position equals sliceIndex to the head, so run decodes them next.
	 */
	public synchronized void setToHighPriority(final int sliceIndex) {

		LOGGER.info("dss.setToHighPriority: setting slice " + sliceIndex + " on top of queue");
        try {
            dssQueue.putOnTopOfQueue(new PriorityManageableBlockingQueue.PriorityCondition<dssQueueObject>() {
                @Override
                public boolean test(dicomStudySpy.dssQueueObject object) {
                    if (object == null) {
                        return false;
                    }
                    return (sliceIndex == object.getPosition());
                }
            });
        } catch (InterruptedException e) {
            // just let the thread finish
        }
	}

	/**
	 * Does nothing if a stop is already requested; otherwise sets STOP and waits for the thread,
	 * which sees the state within one 500 ms poll.
	 */
	public void forceFinish() {
		if (state == DssState.STOP || state == DssState.FULLSTOP || state == DssState.STOP_WHEN_EMPTY) {
			return;
		}
		state = DssState.STOP;
		try {
			join();
		} catch (InterruptedException e) {
			// just let the caller go on
		}
	}

	/**
	 * Lets run drain the queued packets before leaving, rather than stopping at once.
	 */
	public void stopWhenEmpty() {
		state = DssState.STOP_WHEN_EMPTY;
	}

	public boolean isOutOfMemory() {
		return (outOfMemory || (dws != null && dws.isOutOfMemory()));
	}

	/**
	 * A recorded exception takes precedence; otherwise a failure flag produces a generic exception
	 * and success gives null.
	 */
	public Throwable getError() {
		if (thrownException != null) {
			return thrownException;
		}

		if (!success) {
			return new Exception("Errors during decompression");
		}

		return null;
	}

	/**
	 * Joins decoding into a second study at the given offset; the spy registers with it here and
	 * run unregisters it at the end.
	 */
	public void setJoinParam(dicomStudy pDisplayStudy, int pOffset) {
		offset = pOffset;
		displayStudy = pDisplayStudy;
		displayStudy.addDicomStudySpy(this);
	}

	/**
	 * Same handling as the out-of-memory catch in run, for callers outside the thread.
	 */
	public void onOutOfMemory() {
		if (thisLorratecApplication.isUserInteractive()) {
			LorratecDialog.outOfMemoryDialog(null);
			if (ds != null && ds instanceof dicomStudy) {
				DocMM study = ((dicomStudy) ds).getDmRef();

				if (study != null && study instanceof dm) {
					if (ds != null) {
						ds.removeDicomStudySpy(this);
					}
					((dm) study).killChildren();
				}
			}
		} else {
			LOGGER.error("dicomStudySpyXXX.run: out of memory");
		}
		lockAbort();
		state = DssState.FULLSTOP;
	}

	/**
	 * @param downloadStrategy the downloadStrategy to set
	 */
	public void setDownloadStrategy(IDownloadStrategy downloadStrategy) {
		this.downloadStrategy = downloadStrategy;
	}

	/**
	 * @return downloadStrategy the downloadStrategy
	 */
	public IDownloadStrategy getDownloadStrategy() {
		return downloadStrategy;
	}
}
