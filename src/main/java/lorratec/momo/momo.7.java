package lorratec.momo;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.slf4j.Logger;
import lorratec.db.DocMM;
import lorratec.db.LorratecSQL;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.service.interfaces.GetNextPacketMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.SynchronizeDMMessage;
import lorratec.util.FilteredUpdateProgressModel;
import lorratec.util.StringUtilities;

public class momo {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);

    private MomoRMI mRmi;
    private ClientSession thisSession;
    private FilteredUpdateProgressModel progressModel;

    /**
     * Base of the checked exceptions thrown by this class. Callers can catch this one type to
     * handle every failure of the subclasses below.
     */
    public static class momoException extends Exception {
        public momoException() {
            super();
        }

        public momoException(String msg) {
            super(msg);
        }

        public momoException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Failure to reach the server or to get a usable session. `synchronizeHeader` throws it for
     * every non-RMI error.
     */
    public static class momoNetworkException extends momoException {
        public momoNetworkException() {
            super();
        }

        public momoNetworkException(String msg) {
            super(msg);
        }

        public momoNetworkException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Failure that `sendDm` passes on to its caller, while it logs every other failure and turns
     * it into `false`.
     */
    public static class momoNonRetryableException extends momoException {
        public momoNonRetryableException() {
            super();
        }

        public momoNonRetryableException(String msg) {
            super(msg);
        }

        public momoNonRetryableException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Calls `finish()` on every splitter before emptying the table, so no entry is dropped while
     * still unfinished. The splitters are read from the values of the table, not from its keys.
     */
    private void clearSplittersFromHashtable(Hashtable splitters) {
        splitter sp = null;
        Enumeration E = splitters.elements();

        while (E.hasMoreElements()) {
            sp = (splitter)E.nextElement();
            sp.finish();
        }

        sp = null;
        E = null;
        splitters.clear();
    }

    /**
     * Gets the next block of image bytes for the transfer mode in `Dctx`: 0, 1 or 2. A null return
     * means the controller is in state 0 or 1, and the caller must treat it as a stop, not as
     * data. A non-zero security status throws `SecurityException`. An `ErrorMessage` reply is
     * thrown as `Error`.
     */
    private byte[] retrieveNextPartOfImage(DownloadContext Dctx, IControlable control, splitter theSplitter) throws Exception, Error {
        Message answer = null;
        long length = 0;
        long where = 0;
        byte[] totalBytes = null;
        byte[] partialBytes = null;
        int currentPos = 0;
        if (control != null) {
            if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                return null;
            }
        }

        // Modes 1 and 2 read from `theSplitter` when one is given, and go to the server only when
        // it is null.
        switch (Dctx.transferMode) {
            case 0:
                GetNextPacketMessage msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), 0, 0);
                answer = (Message)this.mRmi.execute(msg);

                if (msg.getSecurityStatus() == 0) {
                    if (answer.first() instanceof ErrorMessage) {
                        throw new Error(((ErrorMessage)answer.first()).getMessage());
                    } else {
                        // Replies come in two layouts. With 3 elements, length and position are
                        // `Integer` at 0 and 1. With 5 or more, they are `Long` at 3 and 4. The
                        // payload is at index 2 in both layouts.
                        if (answer.size() == 3) {
                            length = ((Integer)answer.get(0)).intValue();
                            where = ((Integer)answer.get(1)).intValue();
                        } else if (answer.size() >= 5) {
                            length = ((Long)answer.get(3)).longValue();
                            where = ((Long)answer.get(4)).longValue();
                        }

                        Dctx.elementLength = length;
                        // The image is complete once the server's position reaches the total
                        // length. For example, length 4096 and where 4096 gives true.
                        Dctx.imageFinished = where == length;
                        return (byte[])answer.get(2);
                    }
                } else {
                    throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                }
            case 1:
                if (control != null) {
                    if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                        return null;
                    }
                }

                if (theSplitter != null) {
                    return theSplitter.getIndexedByte(Dctx.sliceIndex);
                } else {
                    msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, 0);
                    msg.setSecurityLevel(7);
                    answer = (Message)this.mRmi.execute(msg);
                    if (msg.getSecurityStatus() == 0) {
                        if (answer.first() instanceof ErrorMessage) {
                            throw new Error(((ErrorMessage)answer.first()).getMessage());
                        } else {
                            // The controller is checked again after the remote call, because it
                            // may have been stopped during the round trip.
                            if (control != null) {
                                if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                    return null;
                                }
                            }

                            return (byte[])answer.first();
                        }
                    } else {
                        throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                    }
                }
            case 2:
                if (Dctx.sliceIndex != -1 || Dctx.octaveIndex != -1) {
                    if (theSplitter != null) {
                        // In mode 2 the splitter is addressed by both slice and octave, so it must
                        // be a `splitterMRLL`.
                        return ((splitterMRLL)theSplitter).getIndexedByte(Dctx.sliceIndex, Dctx.octaveIndex);
                    } else {
                        boolean octaveFinished = false;

                        Object firstElement;
                        // Mode 2 without a splitter sends requests until the server reports `where
                        // == length`. Each reply's chunk is copied at `currentPos`. For example,
                        // length 10000 delivered as 4000, 4000 and 2000 fills offsets 0, 4000 and
                        // 8000. The buffer is sized once, from the first reply's length.
                        for (; !octaveFinished; partialBytes = null) {
                            if (control != null) {
                                if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                    return null;
                                }
                            }

                            msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, Dctx.octaveIndex);
                            msg.setSecurityLevel(7);
                            answer = (Message)this.mRmi.execute(msg);
                            Iterator answerIterator = answer.getImmutableIterator();
                            firstElement = answerIterator.next();
                            // The security status is checked before the first element is used, so
                            // a rejected request never reaches the casts below.
                            if (msg.getSecurityStatus() != 0) {
                                throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                            }

                            if (firstElement instanceof ErrorMessage) {
                                throw new Error(((ErrorMessage)firstElement).getMessage());
                            }

                            // Here length and position are always read as `Integer`, so one octave
                            // cannot exceed the `int` range.
                            length = (long)((Integer)firstElement).intValue();
                            if (totalBytes == null) {
                                totalBytes = new byte[(int)length];
                            }

                            where = (long)((Integer)answerIterator.next()).intValue();
                            if (where == length) {
                                octaveFinished = true;
                            }

                            partialBytes = (byte[])answerIterator.next();
                            System.arraycopy(partialBytes, 0, totalBytes, currentPos, partialBytes.length);
                            currentPos += partialBytes.length;
                        }

                        partialBytes = null;
                        return totalBytes;
                    }
                } else if (theSplitter != null) {
                    return ((splitterMRLL)theSplitter).getIndexedByte(Dctx.sliceIndex, Dctx.octaveIndex);
                } else {
                    msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, Dctx.octaveIndex);
                    msg.setSecurityLevel(7);
                    answer = (Message)this.mRmi.execute(msg);
                    if (msg.getSecurityStatus() != 0) {
                        throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                    }

                    if (answer.first() instanceof ErrorMessage) {
                        throw new Error(((ErrorMessage)answer.first()).getMessage());
                    }

                    return (byte[])answer.first();
                }
            default:
                throw new Exception("momo.retrieveNextPartOfImage: bad transmission mode : " + Dctx.transferMode);
        }
    }

    /**
     * Version 7 transfer. Only mode 4 is accepted. It can return a single packet, or a `Vector` of
     * `IndexedImageCodeStream` when `listOfSliceIndexes` is set locally. A null return means the
     * controller is in state 0 or 1.
     */
    private Object retrieveNextPartOfImageV7(DownloadContext Dctx, IControlable control, splitter theSplitter) throws Exception, Error {
        Message answer = null;
        if (control != null) {
            if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                return null;
            }
        }

        switch (Dctx.transferMode) {
            case 4:
                if (theSplitter == null) {
                    // The request carries the next slice index and the optional list of slice
                    // indexes, so the server can serve several slices in one reply.
                    GetNextPacketMessage msg = new GetNextPacketMessage(thisSession.getSessionIdentifier(), Dctx.getElID(), Dctx.getServer(), Dctx.sliceIndex, 0, Dctx.nextSliceIndex, Dctx.listOfSliceIndexes);
                    msg.setSecurityLevel(7);
                    answer = (Message)this.mRmi.execute(msg);
                    if (msg.getSecurityStatus() != 0) {
                        throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                    }

                    if (answer.first() instanceof ErrorMessage) {
                        throw new Error(((ErrorMessage)answer.first()).getMessage() + " - " + Dctx);
                    }

                    if (control != null) {
                        if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                            return null;
                        }
                    }

                    return answer.first();
                } else if (Dctx.listOfSliceIndexes != null) {
                    Vector<IndexedImageCodeStream> listOfPackets = new Vector<IndexedImageCodeStream>();

                    for (Integer i : Dctx.listOfSliceIndexes) {
                        if (i >= 0) {
                            listOfPackets.addElement(new IndexedImageCodeStream(i, (byte[])((SplitterV7)theSplitter).getPackets(i, -1)));
                        } else {
                            listOfPackets.addElement(new IndexedImageCodeStream(i, null));
                        }
                    }

                    return listOfPackets;
                } else {
                    return ((SplitterV7)theSplitter).getPackets(Dctx.sliceIndex, -1);
                }
            default:
                throw new Exception("momo.retrieveNextPartOfImageV7: bad transmission mode : " + Dctx.transferMode);
        }
    }

    /**
     * JPEG 2000 transfer, mode 3 only. Returns null when there is no `j2krequest` or when the
     * controller is in state 0 or 1.
     */
    private Vector retrieveNextPartOfJ2KImage(DownloadContext Dctx, IControlable control, DesplitterJ2K desplitterJ2K) throws Exception, Error {
        Message answer = null;
        switch (Dctx.transferMode) {
            case 3:
                if (control != null) {
                    if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                        return null;
                    }
                }

                // The request is still sent without a session, using a placeholder identifier
                // instead of failing on a null session.
                String sessionId = thisSession == null ? "NO SESSION" : thisSession.getSessionIdentifier();
                if (Dctx.j2krequest != null) {
                    GetNextPacketMessage msg;
                    // A slice index of -1 means there is no local data to reuse, so the whole
                    // packet set is asked from the server.
                    if (Dctx.sliceIndex == -1) {
                        msg = new GetNextPacketMessage(sessionId, Dctx.getElID(), Dctx.getServer(), Dctx.j2krequest.getCoded(), null);
                        answer = (Message)this.mRmi.execute(msg);
                        if (msg.getSecurityStatus() != 0) {
                            throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                        }

                        if (answer.first() instanceof ErrorMessage) {
                            throw new Error(((ErrorMessage)answer.first()).getMessage());
                        }

                        if (control != null) {
                            if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                return null;
                            }
                        }
                        return (Vector)answer.first();
                    } else {
                        Vector packets = desplitterJ2K.parse(Dctx.j2krequest);
                        // Packets already held locally are filled in, and only the rest are
                        // requested. A null result means none could be filled, so every parsed
                        // packet is requested. When nothing is missing, no remote call is made.
                        Vector remotePackets = desplitterJ2K.fillLocalPackets(packets, Dctx.sliceIndex);
                        if (remotePackets == null) {
                            remotePackets = packets;
                        }

                        if (!remotePackets.isEmpty()) {
                            msg = new GetNextPacketMessage(sessionId, Dctx.getElID(), Dctx.getServer(), Dctx.j2krequest.getCoded(), remotePackets);
                            msg.setSecurityLevel(7);
                            answer = (Message)this.mRmi.execute(msg);
                            if (msg.getSecurityStatus() != 0) {
                                throw new SecurityException("Message security status = " + msg.getSecurityStatus());
                            }

                            if (answer.first() instanceof ErrorMessage) {
                                throw new Error(((ErrorMessage)answer.first()).getMessage());
                            }

                            if (control != null) {
                                if (control.getControlersState() == 0 || control.getControlersState() == 1) {
                                    return null;
                                }
                            }
                            // The remote packets are merged into `packets`, and that merged vector
                            // is what is returned.
                            desplitterJ2K.insertRemotePackets(packets, (Vector)answer.first(), Dctx);
                        }

                        remotePackets = null;
                        return packets;
                    }
                } else {
                    return null;
                }
            default:
                throw new Exception("momo.retrieveNextPartOfJ2KImage: bad transmission mode : " + Dctx.transferMode);
        }
    }

    /**
     * Creates the session on first use. If it is still missing afterwards, a network exception is
     * thrown. A `RemoteException` is rethrown unchanged, and any other failure is logged and
     * wrapped as `momoNetworkException`. Returns true whenever the message was sent without an
     * exception.
     */
    public boolean synchronizeHeader(dm toSend) throws momoException, RemoteException {
        try {
            if (this.thisSession == null) {
                this.createSession();
                if (this.thisSession == null) {
                    throw new momoNetworkException();
                }
            }

            SynchronizeDMMessage msg = new SynchronizeDMMessage(this.thisSession.getSessionIdentifier(), toSend);
            this.mRmi.execute(msg);
            boolean flag = true;
            return flag;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error("There's been a network error: " + re.toString(), re);
            throw new momoNetworkException();
        }
    }

    public boolean sendDm(dm toSend, String replacedDocId, Vector<String> storageDestinations) throws momoNonRetryableException {

        try {

            // The limit defaults to one hour. `sendDm2` treats it as milliseconds.
            long maxDuration = thisLorratecApplication.getDurationProperty("maxConnectionDuration", "1 hour");
            return sendDm2(toSend, true, null, replacedDocId, storageDestinations, maxDuration);
        } catch (momoNonRetryableException nre) {
            throw nre;
        } catch (momoException | RemoteException | TimeoutException e) {
            LOGGER.error("sendDm(" + (toSend != null ? toSend.getId() : "null") + "): " + e.getMessage(), e);
        }
        return false;
    }

    void setEmProgress(int value) {
        if (thisLorratecApplication.isGraphical()) {
            if (progressModel != null) {
                progressModel.setValue(value);
                progressModel.setMessage(value + "% files sent...");
            }
        }

    }

    public boolean sendDm2(dm toSend, boolean isNewDocument, LorratecSQL mLorratecSQL, String replacedDocId, Vector<String> storageDestinations, long maxCommunicationDuration) throws momoException, RemoteException, TimeoutException {
        return sendDm2(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, maxCommunicationDuration, false, "");
    }

    /**
     * The random UUID makes each key unique, even for repeated sends of the same document. A null
     * document yields a key that starts with "-".
     */
    private String getSendDmKey(DocMM document) {
        return (document != null ? document.getId() : "") + "-" + UUID.randomUUID();
    }

    /**
     * The log line below reads `thisSession`, so a session must already exist before this is
     * called. A limit of 0 or less sends on the caller's thread with no timeout. Otherwise the
     * send runs on a separate thread and is bounded by the limit.
     */
    public boolean sendDm2(dm toSend, boolean isNewDocument, LorratecSQL mLorratecSQL, String replacedDocId, Vector<String> storageDestinations, long maxCommunicationDuration, boolean isViaCommunity, String forwardHopSender) throws momoException, RemoteException, TimeoutException {
        TRANSFER_LOGGER.info("before sending " + (toSend != null ? toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: " + toSend.getFirstStudyIUID() : "null")
                + " to " + thisSession.getServerLogin()
                + "\n" + StringUtilities.getInlineStackTrace());
        if (maxCommunicationDuration <= 0) {
            return sendDm_internal(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, isViaCommunity, forwardHopSender);
        }

        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

        // the worker thread takes the caller's name so that its log lines stay attributable
        final String threadName = Thread.currentThread().getName();
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Thread.currentThread().setName(threadName);
                return sendDm_internal(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, isViaCommunity, forwardHopSender);
            }
        };

        Future<Boolean> future = executor.submit(callable);

        try {
            // The limit is in milliseconds. For example, 3600000 ms is reported as 3600 seconds in
            // the timeout message.
            return future.get(maxCommunicationDuration, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RemoteException(e.toString());
        } catch (ExecutionException e) {
            if (e.getCause() instanceof momoException) {
                throw (momoException)e.getCause();
            } else if (e.getCause() instanceof RemoteException) {
                throw (RemoteException)e.getCause();
            } else {
                LOGGER.error(e.getMessage(), e);
                return false;
            }
        } catch (TimeoutException e) {
            LOGGER.error(e.getMessage(), e);
            // The worker is interrupted so it does not keep sending after the caller has given up.
            future.cancel(true);
            throw new TimeoutException("The destination hasn't given any answer in " + (maxCommunicationDuration / 1000) + " seconds ==> aborting");
        } finally {
            // The executor is shut down on every exit path, so no thread is left behind per call.
            executor.shutdownNow();
        }
    }

    /**
     * Shorthand for a direct send, not via community, with an empty forward hop sender.
     */
    private boolean sendDm_internal(dm toSend, boolean isNewDocument, LorratecSQL mLorratecSQL, String replacedDocId, Vector<String> storageDestinations) throws momoException, RemoteException {
        return sendDm_internal(toSend, isNewDocument, mLorratecSQL, replacedDocId, storageDestinations, false, "");
    }
}
