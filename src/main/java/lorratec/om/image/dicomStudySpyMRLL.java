/*
 * Decodes gzip-compressed byte-array packets, each wrapped in an ObjectInputStream and passed to
 * handleSlice on decompressionExecutor, with a constant 1 as the last argument. When that stream
 * cannot be opened, the raw bytes are passed instead. The stop, idle-timeout and cleanup rules
 * follow the same loop shape as the J2K spy, but without syncQueue and without desplitter or codec
 * cleanup. Queue items also carry an octave index so that refreshAndWait can block a producer
 * until its own packet has been dequeued. When a window spy exists, run registers itself as a
 * controller on every viewer and raises the window spy's count of study spies.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

import lorratec.entity.tmaa.ElementsLinker;
import lorratec.generic.IControlable;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

public class dicomStudySpyMRLL extends dicomStudySpy {

	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

	/**
	 * The octave is kept only for refreshAndWait, which matches queued items by slice position and
	 * octave together.
	 */
	private static class dssMRLLQueueObject extends dicomStudySpy.dssQueueObject {
		private int octave = -1;
		public dssMRLLQueueObject(Object packet, int position, int octave) {
			super(packet, position);
			this.octave = octave;
		}
		public int getOctave() {return octave;}
	}
	public dicomStudySpyMRLL(dssParam pParam, IControlable control) {
		super(pParam, control, false);
	}
	@Override
	public void run() {
		PERF_LOGGER.info("Start decompressing document MRLL");
		long startTime = new Date().getTime();
		String elId = ds.getElMM().getId();
		System_Out_Display.addSaveMsg("dicomStudySpyMRLL.run("+elId+")");
		boolean out = false;
		ObjectInputStream ois = null;
		ds.fillBlankPicture();
		if (dws==null && !ElementsLinker.isLinkedModality(ds.getModality()) && param.isStepByStep() && param.isOpenViewer()) {
			dws = new dicomWindowSpy((dicomStudy)ds, param); // should be factory...
		}
		
		// Each viewer gets this spy as a controller with level 2, so setControlerInfoLine updates
		// appear there.
		if (dws!=null) {
			for (Viewer viewer : dws.getViewers()) {
				// add this controler to all viewers
				addControler(viewer, 2);
			}
			dws.increaseNumberOfDicomStudySpies();
		}
		long lastPacketReceivedTime = System.currentTimeMillis();
		try {
			while (! out) {
				if (ds==null || ((ds!=null) && (ds.getElMM()!=null) && (ds.getElMM().getDmRef()==null))) {
					state = DssState.STOP;
				} else {
					if (((dm) ds.getElMM().getDmRef()).getState()==2) {
						state = DssState.STOP;
					}
				}
				if (state == DssState.STOP) {
					out = true;
				} else {
					final byte[] temp;
					int num;
					DECOMPRESSION_LOGGER.info("dss.run: before dequeuing object");
					dssQueueObject queueObject = dssQueue.poll(500, TimeUnit.MILLISECONDS);
					DECOMPRESSION_LOGGER.info("dss.run: object dequeued = " + queueObject);
					if (queueObject == null) {
						// Unlike the J2K loop, STOP_WHEN_EMPTY also requires the queue to be empty
						// before exiting.
						if (dssQueue.isEmpty() && state == DssState.STOP_WHEN_EMPTY) out = true;
						// no packet received for getNumberOfParallelJoinedDownload() minutes ==> stop
						if (dssQueue.isEmpty() && (System.currentTimeMillis()-lastPacketReceivedTime > param.getNumberOfParallelJoinedDownload() * 60*1000)) {
							System_Out_Display.addSaveMsg("dicomStudySpy.run: thread hasn't received any packet for  "+param.getNumberOfParallelJoinedDownload()+" minute(s) ==> stop");
							out = true;
						}
					} else {
						lastPacketReceivedTime = System.currentTimeMillis();
						temp = (byte[])queueObject.getPacket();
						num = queueObject.getPosition();

						try {
							// If the gzip or object-stream header cannot be read, ois stays null
							// and handleSlice gets the raw byte array; with abortOnError set, this
							// slice is still handled and then the loop ends.
							ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(temp)));
						} catch (Exception e) {
							System_Out_Display.addSaveError("dicomStudySpyMRLL.run: Error in zip: " + e.toString());
							if (param.isAbortOnError()) out = true;
						} 
						boolean ok = true;
						// The anonymous Callable needs an effectively final copy, since ois is
						// reassigned on every packet.
						final ObjectInputStream finalOis = ois;
						try {
							Future<Boolean> result = decompressionExecutor.submit(new Callable<Boolean>() {
								@Override
								public Boolean call() {
									return handleSlice(ds, displayStudy, offset, dws, (finalOis!=null) ? finalOis : temp, num, 1);
								}
							});
							ok = result.get().booleanValue();
						} catch (Throwable t) {
							if (t instanceof ExecutionException && t.getCause() instanceof OutOfMemoryError) {
								throw (OutOfMemoryError) t.getCause();
							}
							System_Out_Display.addSaveError(t, "handling slice #"+num+" of document ["+ ((ds!=null && ds.getElMM()!=null) ? ds.getElMM().getId() : "??") +")");
							ok = false;
						}
						
						// Closing and nulling after every slice keeps a later failed unzip from
						// handing handleSlice the previous packet's stream.
						try {
							if (ois!=null) ois.close();
						} catch (Exception e) {}
						ois = null;

						if (! ok) {
							out = true;
							break;
						}
						
						// The info line changes on every decoded slice, so the registered viewers
						// show progress while the element is built.
						setControlerInfoLine(Language.translate("Constructing the element"), 2);
						if (state == DssState.STOP_WHEN_EMPTY && (getControlersState() == 0 || getControlersState() == 1)) 
							state = DssState.STOP;
					}
				}
			}
			System_Out_Display.addSaveMsg("dicomStudySpyMRLL.run("+elId+"): image patient ["+ds.getElMM().getPatient()+"], "+
						ds.getModality()+": "+ds.getNbSlices()+
						": compression "+ds.getElMM().getCompressionTypeDescription()+"-"+ds.getElMM().getCompressionVersion()+
						": time = "+(new Date().getTime()-startTime) + " msec, size="+ds.getElMM().getFinalBlobSize());
			state = DssState.FULLSTOP;
			notifyLinkFathers();
		} catch (OutOfMemoryError e) {
			System_Out_Display.addSaveError("dicomStudySpyMRLL.run: STOPPING because " + e);
			onOutOfMemory();
		} catch (InterruptedException e) {
		}

		if (ds!=null) ds.removeDicomStudySpy(this);
		if (displayStudy!=null) displayStudy.removeDicomStudySpy(this);
		if (dws!=null) {
			for (Viewer viewer : dws.getViewers()) viewer.setToFront(Viewer.ToFrontPolicy.END);
			dws.finish();
			dws = null;
		}
		try {ois.close();} catch (Exception e) {}
		ois = null;

		ds = null;
		dssQueue.clear();
		displayStudy = null;
		if (threadWaitingForFinish!=null) {
			threadWaitingForFinish.resume();
			threadWaitingForFinish = null;
		}
		PERF_LOGGER.info("End decompressing document MRLL");
	}
	/**
	 * Non-blocking enqueue; packets are dropped once state is FULLSTOP or STOP or after
	 * out-of-memory.
	 */
	public synchronized void refresh(byte[] be, int sliceIndex, int octaveIndex) {
		if (state == DssState.FULLSTOP || state == DssState.STOP || outOfMemory) return ;
		
		dssQueue.add(new dssMRLLQueueObject(be, sliceIndex, octaveIndex));
	}
	/**
	 * Enqueues the packet, then checks every 50 ms until no queued item has the same slice and
	 * octave. It returns at once when the queue is empty. The wait ends when run dequeues the
	 * item, not when handleSlice finishes, so refreshAndWait(b, 4, 2) returns as soon as the item
	 * for slice 4, octave 2 leaves the queue.
	 */
	public void refreshAndWait(byte[] be, int sliceIndex, int octaveIndex) {
		if (state == DssState.FULLSTOP || state == DssState.STOP || outOfMemory) return;
		
		boolean ok = false;
		synchronized(dssQueue) {
			dssQueue.add(new dssMRLLQueueObject(be, sliceIndex, octaveIndex));
		}
		try {
			while(!ok) {
				boolean found = false;
				// do not wait forever once the queue is empty
				synchronized(dssQueue) {
					if (dssQueue==null || dssQueue.isEmpty()) return;
					
					for(dicomStudySpy.dssQueueObject queueObject : dssQueue) {
						if (sliceIndex == queueObject.getPosition() && octaveIndex == ((dssMRLLQueueObject)queueObject).getOctave()) {
							found = true;
							break;
						}
					}
					if (!found) break;
				}
				Thread.sleep(50);
			}
		} catch (Throwable t) {
			// Catch a possible ConcurrentModificationException on dssQueue
			System_Out_Display.addSaveError(t, "dssMRLL for ds = " + ds);
		}
	}
}
