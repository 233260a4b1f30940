/*
 * Consumes Vector packets queued by refresh and decodes each one as a slice of the study, running
 * handleSlice on decompressionExecutor while run waits for its result. The loop ends when the
 * study or its dm reference is gone, the dm is in state 2, state becomes STOP, STOP_WHEN_EMPTY
 * meets an empty poll, no packet arrives within the idle limit, or a slice fails. Afterwards run
 * detaches the spy from both studies, finishes the window spy, closes the desplitter and codec,
 * clears the queue and resumes any waiting thread. syncQueue brackets the whole run, with
 * addAndWaitIfNeeded first and remove last.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import lorratec.entity.tmaa.ElementsLinker;
import lorratec.generic.IControlable;
import lorratec.momo.DesplitterJ2K;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.util.Language;

public class dicomStudySpyJ2K extends dicomStudySpy {
	
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * When the originating study's compressor is a desplitter, the DesplitterJ2K reached through
	 * ds is switched to RAF mode before run starts.
	 */
	public dicomStudySpyJ2K(dssParam pParam, IControlable control) {
		super(pParam, control);
		param = pParam;
		// TODO : if we go factory, should be (used) in the factory
		if (pParam.getDicomOriginated().getCompressor().isDesplitter()) {
			// TODO: test this option only if we are in step by step mode because we also have the possibility to wait to finish unload before displaying
			((DesplitterJ2K) ds.getCompressor().getDesplitter()).switchToRAF(true);
		}
	}
	@Override
	public void run() {
		PERF_LOGGER.info("Start decompressing document J2K");
		long startTime = new Date().getTime();
		boolean out = false;
		String elId = ds.getElMM().getId();
		LOGGER.info("dicomStudySpyJ2K("+elId+")");
		try {
			// An interrupt while waiting here is only logged, and run goes on to decode anyway.
			syncQueue.addAndWaitIfNeeded();
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
		ds.fillBlankPicture();
		// A window spy is created only for step-by-step loading with a viewer, and never for a
		// linked modality.
		if (dws==null && param.isStepByStep() && param.isOpenViewer() && (!ElementsLinker.isLinkedModality(ds.getModality()))) {
			dws = new dicomWindowSpy((dicomStudy)ds, param); // should be in factory
		}
		long lastPacketReceivedTime = System.currentTimeMillis();
		try {
			while (! out) {
				// This check runs on every pass, so dropping the dm reference or moving the dm to
				// state 2 stops the loop within one poll timeout plus the slice in progress.
				if (ds==null || ((ds!=null) && (ds.getElMM()!=null) && (ds.getElMM().getDmRef()==null))) {
					state = DssState.STOP;
				} else {
					if (((dm)ds.getElMM().getDmRef()).getState()==2) {
						state = DssState.STOP;
					}
				}
				if (state == DssState.STOP) {
					out = true;
				}
				else {
					Vector temp;
					int num;
					DECOMPRESSION_LOGGER.info("dss.run: before dequeuing object");
					// The 500 ms timeout keeps the loop returning to the stop checks instead of
					// blocking on an empty queue.
					dssQueueObject queueObject = dssQueue.poll(500, TimeUnit.MILLISECONDS);
					DECOMPRESSION_LOGGER.info("dss.run: object dequeued = " + queueObject);
					if (queueObject == null) {
						// queue is empty...
						if (state == DssState.STOP_WHEN_EMPTY) out = true;
						// The idle limit scales with parallel downloads: a value of 3 allows 3 *
						// 60 * 1000 = 180000 ms without a packet, counted from the last dequeued
						// one.
						if (dssQueue.isEmpty() && (System.currentTimeMillis()-lastPacketReceivedTime > param.getNumberOfParallelJoinedDownload() * 60*1000)) {
							LOGGER.info("dicomStudySpy.run: thread hasn't received any packet for "+param.getNumberOfParallelJoinedDownload()+" minute(s) ==> stop");
							out = true;
						}
					}
					else {
						lastPacketReceivedTime = System.currentTimeMillis();
						temp = (Vector)queueObject.getPacket();
						num = queueObject.getPosition();

						boolean ok = true;
						try {
							// result.get() blocks, so slices are decoded one at a time in queue
							// order; the first element of the Vector is passed to handleSlice as
							// an Integer.
							Future<Boolean> result = decompressionExecutor.submit(new Callable<Boolean>() {
								@Override
								public Boolean call() {
									return handleSlice(ds, displayStudy, offset, dws, temp, num, (Integer)temp.elementAt(0));
								}
							});
							ok = result.get().booleanValue();
						} catch (Throwable t) {
							// An OutOfMemoryError thrown in the task arrives wrapped in
							// ExecutionException; rethrowing the cause sends it to the outer
							// handler that calls onOutOfMemory, while other failures only mark the
							// slice as failed.
							if (t instanceof ExecutionException && t.getCause() instanceof OutOfMemoryError) {
								throw (OutOfMemoryError) t.getCause();
							}
							LOGGER.error("handling slice #"+num+" of document ["+ ((ds!=null && ds.getElMM()!=null) ? ds.getElMM().getId() : "??") +")", t);
							ok = false;
						}
						
						// One failed slice ends the whole run; later packets are not decoded.
						if (! ok) {
							out = true;
							break;
						}
						
						setControlerInfoLine(Language.translate("Decompressing images"), 2);
						// A controller state of 0 or 1 turns STOP_WHEN_EMPTY into STOP, so the
						// next pass exits even if packets are still queued.
						if (state == DssState.STOP_WHEN_EMPTY && (getControlersState() == 0 || getControlersState() == 1))
							state = DssState.STOP;
					}
				}
			}
			LOGGER.info("dicomStudySpyJ2K("+elId+"): image patient ["+ds.getElMM().getPatient()+"], "+
						ds.getModality()+": "+ds.getNbSlices()+
						": compression "+ds.getElMM().getCompressionTypeDescription()+"-"+ds.getElMM().getCompressionVersion()+
						": time = "+(new Date().getTime()-startTime) + " msec, size="+ds.getElMM().getFinalBlobSize());
			// FULLSTOP and notifyLinkFathers are reached only by a normal loop exit, not by the
			// out-of-memory or interrupt paths.
			state = DssState.FULLSTOP;
			notifyLinkFathers();
		} catch (OutOfMemoryError e) {
			LOGGER.error("dicomStudySpy.run: STOPPING because " + e.getMessage(), e);
			onOutOfMemory();
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// This cleanup runs after the normal exit and after a caught out-of-memory or interrupt;
		// viewers are brought to front with the END policy before the window spy is finished.
		if (ds!=null) ds.removeDicomStudySpy(this);
		if (displayStudy!=null) displayStudy.removeDicomStudySpy(this);
		if (dws!=null) {
			for (Viewer viewer : dws.getViewers()) viewer.setToFront(Viewer.ToFrontPolicy.END);
			dws.finish();
			dws = null;
		}

		if (ds.getCompressor().isDesplitter()) {
			ds.getCompressor().closeDesplitter();
		}
		((DicomStudyCompressor) ds.getCompressor()).cleanCodec();
		
		ds = null;
		dssQueue.clear();
		displayStudy = null;
		// The field is cleared after resuming, so a waiting thread is resumed only once.
		if (threadWaitingForFinish!=null) {
			threadWaitingForFinish.resume();
			threadWaitingForFinish = null;
		}
		syncQueue.remove();
		PERF_LOGGER.info("End decompressing document J2K");
	}
	/**
	 * Producer side: packets are dropped without notice once state is FULLSTOP or STOP or after
	 * out-of-memory.
	 */
	public synchronized void refresh(Vector packets, int sliceIndex) {
		if (state != DssState.FULLSTOP && state != DssState.STOP && !outOfMemory) {
			synchronized (dssQueue) {
				dssQueue.add(new dicomStudySpy.dssQueueObject(packets, sliceIndex));
			}
			
		}
	}
}
