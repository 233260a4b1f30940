package lorratec.momo;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.basicElHeader;
import lorratec.db.dose.RadiationDoseRetrieverSql;
import lorratec.db.dose.images.DoseSeries;
import lorratec.db.dose.images.ImageDose;
import lorratec.db.dose.images.SeriesDoseFactory;
import lorratec.entity.tms.TmsMonitoring;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.net.WarningMessage;
import lorratec.om.dm;
import lorratec.om.image.DicomUidList;
import lorratec.service.interfaces.FinishSendMessage;
import lorratec.service.interfaces.GetDicomUidListMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.SendDMMessage;
import lorratec.service.interfaces.SendNextPacketMessage;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FilteredUpdateProgressModel;
import lorratec.util.ProgressModelManager;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;

public class momo {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);

	public static class momoException extends Exception {

		public momoException() {
			super();
		}

		public momoException(final String message) {
			super(message);
		}

		public momoException(final String message, final Throwable t) {
			super(message, t);
		}

	}

	public static class momoNetworkException extends momoException {

		public momoNetworkException() {
			super();
		}

		public momoNetworkException(final String message) {
			super(message);
		}

		public momoNetworkException(final String message, final Throwable t) {
			super(message, t);
		}

	}

	public static class momoNonRetryableException extends momoException {

		public momoNonRetryableException() {
			super();
		}

		public momoNonRetryableException(final String message) {
			super(message);
		}

		public momoNonRetryableException(final String message, final Throwable t) {
			super(message, t);
		}
	}

	public static class momoCodedVersionNotFound extends momoNonRetryableException {

	}
	private MomoRMI mRmi;
	private ClientSession thisSession;
	private ProgressModelManager progressModelManager;
	private FilteredUpdateProgressModel progressModel;

	/**
	 * Sends a document to the remote server in three steps: announce it with a SendDMMessage, push
	 * the file of each requested element, then confirm with a FinishSendMessage. Every message
	 * carries the same transfer key. A null session triggers one attempt to create it, then a
	 * momoNetworkException. Retry-worthy failures come out as momoNetworkException or
	 * RemoteException, and those not worth retrying as momoNonRetryableException. The method only
	 * returns true; failures are thrown.
	 */
	private boolean sendDm_internal(final dm toSend, final boolean isNewDocument, LorratecSQL mLorratecSQL, final String replacedDocId,
			final Vector<String> storageDestinations, final boolean isViaCommunity, final String forwardHopSender) throws momoException, RemoteException {

		FileInputStream fis = null;

		final String key = getSendDmKey(toSend);
		boolean result = true;

		// obtain the file.
		File emFile = null;

		try {
			if (this.thisSession == null) {
				createSession();
				if (this.thisSession == null) {
					throw new momoNetworkException();
				}
			}

			checkUrlBeforeForward(toSend);

			final SendDMMessage msg = new SendDMMessage(this.thisSession.getSessionIdentifier(), toSend, replacedDocId, storageDestinations);
			msg.setTransferKey(key);
			if (thisLorratecApplication.isGraphical()) {
				this.progressModelManager = thisLorratecApplication.getProgressModelManager();

				final String progressThreadId = this.thisSession.getServerName() + " " + Thread.currentThread().getName();
				final String progressTitle = StringUtils.isNotBlank(this.thisSession.getServerName())
						&& !Thread.currentThread().getName().contains(this.thisSession.getServerName()) ? progressThreadId : Thread.currentThread()
						.getName();
				final String progressName = "sendDm_" + progressThreadId;

				// Each server and thread pair reuses its own progress model, keyed by
				// progressName. The filter is built with 50 in both branches.
				if (this.progressModelManager != null) {
					// per thread
					if (this.progressModelManager.getProgressModelMap() != null
							&& this.progressModelManager.getProgressModelMap().get(progressName) != null) {
						this.progressModel = new FilteredUpdateProgressModel(this.progressModelManager.getProgressModelMap().get(progressName).getProgressModel(),
								50);
					} else {
						this.progressModel = new FilteredUpdateProgressModel(new DefaultProgressModel(), 50);
						this.progressModelManager.addProgressModel(progressName, this.progressModel.getProgressModel(), "--> " + progressTitle, true);
					}
				}
				String dmName = null;
				final basicElHeader bel = toSend.getFirstElement();
				if (bel != null && bel instanceof ElMM) {
					final Patient pat = bel.getPatient();
					if (pat != null) {
						dmName = pat.getName();
						if (dmName != null && dmName.isEmpty()) {
							dmName = null;
						}
					}
					if (dmName != null) {
						dmName = dmName + " - " + ((ElMM) bel).getExamIndex();
					}
				}

				// dmName falls back to the document name when the first element is not an ElMM, or
				// its patient has no name.
				if (dmName == null) {
					dmName = toSend.getName();
				}
			}
			if (!toSend.containsThumbnails()) {
				if (mLorratecSQL != null) {
					mLorratecSQL.getIcons(toSend);
				}
			}

			// dose data
			if (mLorratecSQL != null) {
				final basicElHeader tmHeader = toSend.getFirstElement();
				if (tmHeader instanceof El2D) {
					final El2D el2dTmHeader = (El2D) tmHeader;
					if (el2dTmHeader.getDoseSeries() == null) {
						try {
							final Integer elI = el2dTmHeader.getI();
							final String modality = el2dTmHeader.getModality();
							DoseSeries doseInformation;

							doseInformation = SeriesDoseFactory.createSeriesDoseInformation(modality);

							final RadiationDoseRetrieverSql sqlDoseRetriever = new RadiationDoseRetrieverSql(mLorratecSQL, elI);

							final List<Map<String, Object>> specificInfos = sqlDoseRetriever.getSpecificDoseInformationFor(elI,
									doseInformation.getModalityGroup());

							final Map<String, Object> globalInfo = sqlDoseRetriever.getGlobalDoseInformationFor(elI);

							// the global dose information is appended to the first image only.
							boolean addGlobal = true;
							for (final Map<String, Object> specificInfo : specificInfos) {
								final ImageDose imageDose = doseInformation.getImageDoseFactory().createImageDose(specificInfo);

								// Only the first image dose gets the global values, so they are
								// sent once per series. With no specific rows, the global
								// information is dropped.
								if (addGlobal) {
									imageDose.setGlobalDoseInformation(globalInfo);
									addGlobal = false;
								}
								doseInformation.addImageDose(imageDose);
							}

							if (doseInformation.isEmpty()) {
								doseInformation = null;
							}
							el2dTmHeader.setDoseSeries(doseInformation);
						} catch (final SeriesDoseFactory.UnsupportedModalityTypeException umte) {
							LOGGER.warn("Unsupported modality for document {} , skipping dose information creation: {}", el2dTmHeader.getId(),
									umte.getMessage());
						}
					}
				}
			}

			// If some recipients are external, parts of the document are cleaned out for the community audience.
			final List<String> externalRecipients = toSend.recipientsStillToDeliver.stream()
					.filter(recipient -> StringUtils.containsIgnoreCase(recipient, "external"))
					.collect(Collectors.toList());
			final boolean hasExternalRecipients = CollectionUtils.isNotEmpty(externalRecipients);
			cleanDocumentForCommunitySending(toSend, hasExternalRecipients);

			// execute the message.
			Message answer;
			Vector list = null;
			try {
				answer = this.mRmi.execute(msg);

				// An ErrorMessage from the server becomes a RemoteException and passes through the
				// catch below unchanged.
				if (answer.first() instanceof ErrorMessage) {
					LOGGER.error("Remote server error: " + ((ErrorMessage) answer.first()).getMessage());
					throw new RemoteException(((ErrorMessage) answer.first()).getMessage());
				}

				// The first item of the answer is taken as the list of element ids to transfer. A
				// null list means every element is sent.
				list = (Vector) answer.get(0);
				if (answer.size() > 1) {
					if (answer.get(1) instanceof WarningMessage) {
						LOGGER.error("SERVER WARNING: " + answer.get(1));
					}
				}

			} catch (final RemoteException e) {
				throw e;
			} catch (final IllegalArgumentException e) {
				LOGGER.error("Unexpected error: " + e.getMessage(), e);
				// The restart request is recognised only by this text in the exception. It becomes
				// a RemoteException so the caller sees a connection problem and not a
				// non-retryable one.
				if (e.toString().contains("Must restart the session")) {
					throw new RemoteException("Connection must be restarted");
				} else {
					throw new momoNonRetryableException();
				}
			} catch (final Exception re) {
				LOGGER.error("There's been a network error: " + re.getMessage(), re);
				// this is a network error.
				throw new momoNetworkException();
			}

			int time, i, j;
			fis = null;
			emFile = null;
			try {
				for (i = 0; i < toSend.getNumberElements(); i++) {
					try {
						final basicElHeader thisEm = (basicElHeader) toSend.getElementsVector().elementAt(i);

						// without a list from the server, every element is transferred.
						if (list == null || list.contains(thisEm.getId())) {

							if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
								this.progressModel.setValue(0);
								this.progressModel.setMessage(" ");
							}

							// With a byte array already set, no file is looked up and emFile stays
							// null for this element.
							if (thisEm.getByteArray() == null) {
								emFile = null;

								// get the file URL
								String url = thisEm.getUrl();

								// The backup URL is tried only when the main URL is null or empty,
								// and the database is asked only when both are missing.
								if (url == null || url.isEmpty()) {
									url = thisEm.getBackupURL();
								}

								if (url != null && !url.isEmpty()) {
									emFile = StorageUtilities.getFileFromUrl(url);
								} else {
									if (mLorratecSQL != null) {
										url = mLorratecSQL.getUrl(thisEm.getId());
										if (url != null && !url.isEmpty()) {
											thisEm.setUrl(url);
											emFile = StorageUtilities.getFileFromUrl(url);
										}
									}
								}

								// Last resort is the default URL, then a file named by the element
								// id in the em directory under localHeaderPath. Each candidate is
								// written into the element's URL, so the error below reports the
								// last path tried.
								if (emFile == null) {
									thisEm.setUrl(thisEm.getDefaultUrl());
									emFile = new File(thisEm.getUrl());

									if (!emFile.exists()) {
										// doesn't exist. Perhaps it is in the path, in the em directory ?
										thisEm.setUrl(thisLorratecApplication.getProperties("localHeaderPath")
												+ System.getProperty("file.separator") + "em"
												+ System.getProperty("file.separator") + thisEm.getId());
										emFile = new File(thisEm.getUrl());

										if (!emFile.exists()) {
											// the file cannot be found.
											emFile = null;
										}
									}
								}

								if (emFile == null) {
									LOGGER.error("Impossible to find the coded version of element [" + thisEm.getId() + "] (url=[" + thisEm.getUrl() + "], urlBackup=[" + thisEm.getBackupURL() + "]");
									throw new momoCodedVersionNotFound();
								} else {
									// The parent directory must exist and be readable before the
									// stream is opened, or the whole send fails as a plain
									// momoException.
									if (emFile.getParentFile() == null || !emFile.getParentFile().canRead()) {
										throw new momoException("Impossible to get the parent of file [" + emFile + " for doc " + thisEm.getId());
									}

									try {
										fis = new SentinelFileInputStream(emFile);
									} catch (final FileNotFoundException e) {
										throw new IOException("File : " + emFile.getAbsolutePath() + " cannont be read " + e.getStackTrace(), e);
									}
								}
							}

							long emSize;
							try {
								emSize = emFile.length();
							} catch (final Throwable t) {
								LOGGER.error("trying to get the file size of [" + emFile + "] from element [" + thisEm + "]", t);
								emSize = -1;
							}
							// A size of 0, or the -1 set when length failed, falls back to the
							// blob size recorded on the element.
							if (emSize <= 0) {
								emSize = thisEm.getFinalBlobSize();
							}

							TRANSFER_LOGGER.info("Document " + toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: "
									+ toSend.getFirstStudyIUID() + ": file size = " + emSize);

							// determine whether we need to send by packets.
							final int rate = getMaxBitRate();
							// Only a file read from disk opens a stream, so an element that
							// already carries its bytes in memory reaches here with fis null and
							// nothing is sent for it.
							if (fis != null) {
								if (emSize > 1000000L) {
									// packets needed: one per started megabyte, the last one holds the remainder.
									final double f = emSize / 1000000L;
									final int number = ((int) Math.floor(f)) + 1;
									byte[] transfert;

									if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
										this.progressModel.setMinimum(0);
										this.progressModel.setMaximum(100);
									}
									setEmProgress(0);

									// Every download added here is removed after the loop. If a
									// packet throws, the removal is skipped.
									if (thisLorratecApplication.isCurrentInstanceABackend() && getClientSession() != null) {
										TmsMonitoring.addDownload(getClientSession().getServerLogin(), getClientSession().getServerAddress(), toSend.getId(), emSize);
									}
									final Date overalStartTime = new Date();
									for (j = 0; j < number; j++) {
										final long transferedSize = j * 1000000L;
										// Math.abs keeps the size non-negative when j * 1,000,000
										// reaches emSize, so an exact multiple of a megabyte
										// yields a zero-length last packet rather than a negative
										// array size.
										final long absoluteValue = Math.abs(emSize - transferedSize);
										final long packetSize = Math.min(absoluteValue, 1000000L);
										transfert = new byte[(int) packetSize];

										if (fis == null) {
											System.arraycopy(thisEm.getByteArray(), j * 1000000, transfert, 0, transfert.length);
										} else {
											fis.read(transfert);
										}

										Date before;
										Date after;
										final SendNextPacketMessage m = new SendNextPacketMessage(this.thisSession.getSessionIdentifier(), thisEm.getId(), j, number,
												(int) emSize, transfert);
										m.setTransferKey(key);

										// The percentage counts packets already built, so it
										// reaches 100 on the last packet before that packet is
										// sent.
										if (thisLorratecApplication.isGraphical()) {
											setEmProgress(((j + 1) * 100) / number);
										}

										try {
											TRANSFER_LOGGER.info("sendDm(" + toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: "
													+ toSend.getFirstStudyIUID() + "): sending packet " + (j + 1) + "/" + number + " (" + emSize + " bytes)"
													+ " to " + this.thisSession.getServerLogin());

											before = new Date();
											answer = this.mRmi.execute(m);
											after = new Date();
										} catch (final RemoteException e) {
											// The disk-full condition is read from the remote
											// message text, so these phrases must match what the
											// server puts in it. The session is closed before the
											// exception is rethrown.
											if (e.getMessage().contains("There is not enough space on the disk") || e.getMessage().contains("Write error")) {
												if (thisLorratecApplication.isCurrentInstanceTMServer()) {
													final String error = "Impossible to forward to server [" + this.thisSession.getServerLogin() + "] because it's in disk full";
													if (WatchdogManager.getInstance().isEnabled()) {
														LOGGER.error(error);
														WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
																"document_forward",
																"forward-to-" + this.thisSession.getServerLogin(),
																error);
													} else {
														System_Out_Display.addEmergency(error);
													}
												} else {
													final String error = "My current TMS is in disk full. Switching to secondary server";
													if (WatchdogManager.getInstance().isEnabled()) {
														LOGGER.error(error);
														WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
																"document_forward",
																"disk-full",
																error);
													} else {
														System_Out_Display.addEmergency(error);
													}
												}

												close();
											}
											throw e;
										} catch (final IllegalArgumentException e) {
											LOGGER.error(e.getMessage(), e);
											throw new momoNonRetryableException(e.getMessage(), e);
										} catch (final Exception re) {
											LOGGER.error("There's been a network error in momo.sendDM.sendNextPacket: " + re.toString(), re);

											// this is a network error.
											throw new momoNetworkException(re.getMessage(), re);
										}
										time = (int) (after.getTime() - before.getTime());

										// throttle to the maximum bit rate.
										if (rate != 0) {
											// rate is taken as kilobits per second and the
											// division is in int. A 1,000,000 byte packet at rate
											// 1000 gives 8 seconds, so pause is 8000 ms minus the
											// round trip. Any packet shorter than one second at
											// that rate gives 0 and no pause.
											final int rateTime = (transfert.length * 8) / (1000 * rate);
											final int pause = (rateTime * 1000) - time;
											try {
												Thread.sleep(Math.max(pause, 0));
											} catch (final Exception e) {
												LOGGER.error(e.getMessage(), e);
											}
										}
									}

									if (thisLorratecApplication.isCurrentInstanceABackend() && getClientSession() != null) {
										TmsMonitoring.removeDownload(getClientSession().getServerLogin(), getClientSession().getServerAddress(), toSend.getId(),
												new Date().getTime() - overalStartTime.getTime(),
												emSize);
									}

									if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
										this.progressModel.setValue(100);
										this.progressModel.setMessage(" ");
									}
								} else {
									// em can be sent in one piece.
									byte[] transfert;

									if (fis == null) {
										transfert = thisEm.getByteArray();
									} else {
										transfert = new byte[(int) emSize];
										fis.read(transfert);
									}
									final SendNextPacketMessage m = new SendNextPacketMessage(this.thisSession.getSessionIdentifier(), thisEm.getId(), transfert);
									m.setTransferKey(key);

									try {
										TRANSFER_LOGGER.info("sending " + transfert.length + " bytes of " + thisEm.getId()
												+ (thisEm instanceof ElMM ? ", seriesIUID: " + ((ElMM) thisEm).getSeriesInstanceUID() + ", studyIUID: "
														+ ((ElMM) thisEm).getStudyInstanceUID() : "") + " to " + this.thisSession.getServerLogin());
										this.mRmi.execute(m);
									} catch (final RemoteException e) {
										throw e;
									} catch (final Exception re) {
										LOGGER.error("There's been a network error in momo.sendDM.sendNextPacket: " + re.getMessage(), re);
										// this is a network error.
										throw new momoNetworkException(re.getMessage(), re);
									}
								}
							}
						}
					} finally {
						if (fis != null) {
							fis.close();
						}
					}
					// Clearing fis after the inner finally has closed it keeps the outer finally
					// from closing it a second time.
					fis = null;
				}
			} finally {
				if (thisLorratecApplication.isGraphical() && this.progressModel != null) {
					this.progressModel.setValue(0);
					this.progressModel.setMessage("");
				}
			}
			try {
				// The finish message assumes the first element is an ElMM. Any other type ends in
				// a ClassCastException, which is reported as a network error.
				final FinishSendMessage m = new FinishSendMessage(this.thisSession.getSessionIdentifier(), false, isNewDocument, ((ElMM) toSend.getFirstElement()).getId(), 	toSend.recipientsStillToDeliver, isViaCommunity, forwardHopSender);
				m.setTransferKey(key);
				this.mRmi.execute(m);
				TRANSFER_LOGGER.info("sendDm(" + toSend.getId() + ", seriesIUID: " + toSend.getFirstSeriesIUID() + ", studyIUID: " + toSend.getFirstStudyIUID()
						+ "): finished");
			} catch (final MomoRMIException e) {
				// The server marks a full disk with this text. That case is non-retryable, and any
				// other failure while finishing is reported as a network error.
				if (e.toString().contains("DISK FULL")) {
					throw new momoNonRetryableException(e.toString(), e);
				} else {
					throw new momoNetworkException(e.toString(), e);
				}
			} catch (final Throwable re) {
				LOGGER.error(re.getMessage(), re);
				throw new momoNetworkException(re.getMessage(), re);
			}
		} catch (final momoException | RemoteException e) {
			throw e;
		} catch (final Throwable exce) {
			LOGGER.error(exce.getMessage(), exce);
			throw new momoException(exce + ":" + exce.getMessage(), exce);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (final IOException ioe) {
				LOGGER.error(ioe.getMessage(), ioe);
			}
			// Nulling locals and the parameter has no effect on the caller.
			mLorratecSQL = null;
			fis = null;
			emFile = null;
		}

		return result;
	}

	/**
	 * Strips information that is not meant for the community audience from the first element of the document, then audits the change.
	 *
	 * <br/>The following information is stripped:
	 * <br/> - template and measure status flags, community status and labels
	 * <br/> - room, reports and notes, depending on the tm.community.remove.* properties
	 *
	 * @param toSend document to be cleaned
	 * @param hasExternalRecipients whether the document has external recipients; nothing is done otherwise
	 */
	private void cleanDocumentForCommunitySending(final dm toSend, final boolean hasExternalRecipients) {
		// Callers must pass a document whose first element is an ElMM, or the cast fails. The
		// document is changed in place, so the stripped data is gone from this instance after
		// sending.
		if (hasExternalRecipients) {
			final ElMM elmm = (ElMM) toSend.getFirstElement();
			final StringBuilder stringBuilder = new StringBuilder();

			/*
			 * --- Status manipulations in ElMM ---
			 */

			String status = elmm.getStatus();
			status = StringUtils.remove(status, "[TMPPT]");
			status = StringUtils.remove(status, "[TMPER]");
			status = StringUtils.remove(status, "[TMPNO]");
			status = StringUtils.remove(status, "[MEASR]");

			elmm.setStatus(status);

			elmm.setCommunityStatus(null);

			stringBuilder.append("General cleaning done").append(System.getProperty("line.separator"));
			// Room, reports and notes are removed unless the matching property is set to false.
			// Labels and status flags are always removed.
			final boolean removeRoom = thisLorratecApplication.getBooleanProperty("tm.community.remove.room", true);
			final boolean removeNotes = thisLorratecApplication.getBooleanProperty("tm.community.remove.notes", true);
			final boolean removeReports = thisLorratecApplication.getBooleanProperty("tm.community.remove.reports", true);

			final String mContainerTms = elmm.getContainerTms();
			if (StringUtils.isNotEmpty(mContainerTms)) {
				// The site becomes the container TMS text after its first dot, or the whole text
				// when there is no dot.
				elmm.setSite(mContainerTms.substring(mContainerTms.indexOf('.') + 1).trim());
			}

			if (removeRoom) { //if false from site property, will not remove room from the document
				stringBuilder.append("Room removed").append(System.getProperty("line.separator"));
				elmm.setRoom("");
			}

			stringBuilder.append("Labels removed").append(System.getProperty("line.separator"));
			elmm.getLabels().clear();

			if (removeReports) {
				stringBuilder.append("Report information removed").append(System.getProperty("line.separator"));
				elmm.setReportStatus(0); //reset status
				elmm.setReportDoctor(null);
				elmm.setReportComment(null);
				elmm.setReportDate(null);
				elmm.setPathology(null);
			}

			if (removeNotes) {
				stringBuilder.append("Notes removed").append(System.getProperty("line.separator"));
				elmm.setCommunityStatus(null);
				elmm.setNotes(new ArrayList<>());
				elmm.setNoteMessages(new ArrayList<>());
			}

			// Failures to build or send the audit are only logged, so the cleaning itself still
			// takes effect.
			try {
				final AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateClientSideBuilder(this.thisSession, elmm)
						.withSerieInstance(StringUtils.trim(elmm.getSeriesInstanceUID()), elmm.getDmRef().getId(), stringBuilder.toString())
						.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_SERIES);
				Auditor.audit(auditorBuilder);
			} catch (final Exception e) {
				LOGGER.error("Impossible to construct the audit element", e);
			}
		}
	}

	/**
	 * Sends a UID list to the server and returns the server's answer as a DicomUidList. It uses
	 * the same session creation and error mapping as the document send.
	 */
	public DicomUidList getDicomUidList(final DicomUidList uids) throws momoException, RemoteException {
		try {
			if (this.thisSession == null) {
				createSession();
				if (this.thisSession == null) {
					throw new momoNetworkException();
				}
			}

			final GetDicomUidListMessage msg = new GetDicomUidListMessage(this.thisSession.getSessionIdentifier(), uids);

			try {
				final Message answer = this.mRmi.execute(msg);

				if (answer.first() instanceof ErrorMessage) {
					LOGGER.error("Error:" + ((ErrorMessage) answer.first()).getMessage());
					throw new RemoteException(((ErrorMessage) answer.first()).getMessage());
				}
				return (DicomUidList) answer.get(0);
			} catch (final RemoteException e) {
				throw e;
			} catch (final IllegalArgumentException e) {
				LOGGER.error(e.getMessage(), e);
				throw new momoNonRetryableException(e.getMessage(), e);
			} catch (final Exception re) {
				LOGGER.error("There's been a network error: " + re.toString(), re);
				// this is a network error.
				throw new momoNetworkException(re.getMessage(), re);
			}
		} catch (final momoException | RemoteException e) {
			throw e;
		} catch (final Throwable exce) {
			LOGGER.error(exce.getMessage(), exce);
			throw new momoException(exce + ":" + exce.getMessage(), exce);
		}
	}

}
