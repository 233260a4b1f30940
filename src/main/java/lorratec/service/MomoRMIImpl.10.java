package lorratec.service;
import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.core.utils.ObjectDifferencesUtils;
import com.lorratec.log.factory.LoggerFactory;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.MediumInCreationInfo;
import lorratec.entity.tmp.TMPCManager;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.routingDm.routingDm;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.service.events.SeriesUpdatedEvent;
import lorratec.service.interfaces.CheckIfDocsPresentMessage;
import lorratec.service.interfaces.GetTMPParametersMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.NewTMPMediumMessage;
import lorratec.service.interfaces.SeriesUpdateMessage;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/** owner of the object. */
	protected profile owner;
	private ConnectionInfo currentConnection;

	private LorratecSQL mLorratecSQL;

	/**
	 * This call updates the series locally and, when it comes from the
	 * creator, on the remote patient modification servers, then audits the
	 * modifications.
	 * <p>
	 * There is no returned object.
	 */
	private Message seriesUpdate(final SeriesUpdateMessage msg) throws RemoteException {
		final ArrayList<SeriesUpdateObject> suos = new ArrayList<>(msg.getSeriesUpdateObjects());
		final boolean fromCreator = msg.getFromCreator();
		LOGGER.info("momoRmi.updateSeries : " + suos);
		final Message answer = new Message(sessionIdentifier);
		try {
			final List<String> docIds = suos.stream().map(SeriesUpdateObject::getDocId).collect(Collectors.toList());
			final List<DocMM> oldDocMMs = mLorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), true, true);

			routingDm.getDefaultRoutingDm().seriesUpdateLocally(suos);
			// sending this update also to the rest of the lorratec network
			final boolean propagateToRemoteServers = fromCreator;
			if (propagateToRemoteServers) {
				final Vector receivers = RemoteServersList.getInstance().getRemotePatientModifServersAddresses();
				if (!receivers.isEmpty()) {
					routingDm.getDefaultRoutingDm().seriesUpdateRemotely(suos, receivers);
				}
				if (mLorratecSQL != null) {
					try {
						mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "SERIES_UPDATE", suos.toString());
					} catch (final NoDBconnectionException e) {
						LOGGER.error(e.getMessage(), e);
						answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
						return answer;
					} catch (final Throwable e) {
						LOGGER.error("(updateAccessTable): iden = [" + suos + "] : " + e.getMessage(), e);
						LOGGER.error("MomoRMIImpl.seriesUpdate (updateAccessTable): iden = [" + suos + "]", e);
					}
				}
			}
			LorratecSQL.getEventProducer().fireEvent(new SeriesUpdatedEvent(suos, mLorratecSQL, oldDocMMs));

			final Map<ElMM.StudyIdentifier, List<DocMM>> docMMByStudyIdentifier = suos.stream().map(element -> {
				try {
					return mLorratecSQL.getDocHeaders(element.getDocId(), UserIdentification.getAdminUserIdentification(), true, true);
				} catch (LorratecDBException | NoDBconnectionException e1) {
					return null;
				}
			}).filter(e -> e != null).collect(Collectors.groupingBy(DocMM::getUniqueStudyIdentifier));

			for (final ElMM.StudyIdentifier studyIdentifier : docMMByStudyIdentifier.keySet()) {
				try {
					AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection,
							(ElMM) docMMByStudyIdentifier.get(studyIdentifier).get(0).getFirstElement(), owner)
							.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_SERIES);

					docMMByStudyIdentifier.get(studyIdentifier).stream().map(DocMM::getFirstElement).map(ElMM.class::cast).forEach(elMM -> {
						for (final DocMM doc : oldDocMMs) {
							try {
								StringBuilder modifications = new StringBuilder();

								if (!doc.getFirstElement().getId().equals(elMM.getId())) {
									auditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), elMM.getId(), modifications.toString());
									continue;
								}

								// Patient modifications
								modifications.append("Patient modifications: ");
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getPatient(), elMM.getPatient()));
								modifications.append(System.getProperty("line.separator"));
								// Study modifications
								modifications.append("Study modifications: ");
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getStudyInstanceUID(), elMM.getStudyInstanceUID()));
								modifications.append(System.getProperty("line.separator"));
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getStudyDescription(), elMM.getStudyDescription()));
								modifications.append(System.getProperty("line.separator"));
								// Serie modifications
								modifications.append("Serie modifications: ");
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getSeriesInstanceUID(), elMM.getSeriesInstanceUID()));
								modifications.append(System.getProperty("line.separator"));
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getSeriesDescription(), elMM.getSeriesDescription()));

								auditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), elMM.getId(), modifications.toString());
								break;
							} catch (final AuditException e) {
								LOGGER.error("Impossible to construct the audit element", e);
								continue;
							}
						}
					});
					Auditor.audit(auditorBuilder);
				} catch (final Exception e) {
					LOGGER.error("Impossible to construct the audit element", e);
				}
			}

			return answer;
		} catch (final Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * This call returns a message containing a first vector of parameters and
	 * the list of all parameter vectors found. Each vector holds:
	 * <p>
	 * - a vector describing the queue
	 * <p>
	 * - a vector of all the layout profile names in the TMPCManager 
	 * <p>
	 * - a vector of all the referring physician profile names in the TMPCManager 
	 * <p>
	 * - the TMP properties 
	 * <p>
	 * - the login and the name of the application profile
	 */
	private Message getTMPParameters(final GetTMPParametersMessage msg) throws RemoteException {
		try {
			final List<Vector> answers = new ArrayList<>();
			if (msg.isRetrieveLayout() || thisLorratecApplication.getProperties("myTMPAddress", "") == null || thisLorratecApplication.getProperties("myTMPAddress", "").isEmpty()) {
				final TMPCManager tmpcm = TMPCManager.getInstance();
				if (tmpcm == null) {
					final Message answer = new Message(sessionIdentifier);
					LOGGER.error("Impossible to get the TMPCManager");
					answer.put(new ErrorMessage(thisLorratecApplication.getProperties("lorratecName") + ": impossible to get the TMPCManager"));
					return answer;
				}
				final Vector result = new Vector();
				result.addElement(tmpcm.getQueueDescription());
				result.addElement(tmpcm.getLayoutLightsVector());
				result.addElement(tmpcm.getReferringPhysiciansVector());
				result.addElement(tmpcm.getProperties());
				result.addElement(thisLorratecApplication.getApplicationProfile().getLogin());
				result.addElement(thisLorratecApplication.getApplicationProfile().getName());
				answers.add(result);
			} else {
				final List<String> tmpAddresses = thisLorratecApplication.getListProperty("myTMPAddress");
				final List<String> errorMessages = new ArrayList<>();
				for (final String tmpAddress : tmpAddresses) {
					try {
						final String server = UserParam.getServerNameOfLogin(tmpAddress);
						if (server != null && !server.isEmpty()) {
							final momo m = getRemoteServerMomo(server);
							msg.setSession(m.getClientSession().getSessionIdentifier());
							msg.setRetrieveLayout(true);
							try {
								final Message serverAnswer = m.sendMessage(msg);
								if (serverAnswer.get(0) instanceof ErrorMessage) {
									LOGGER.error(((ErrorMessage) serverAnswer.get(0)).getMessage());
									continue;
								}
								final Collection<? extends Vector> data = (Collection<? extends Vector>) serverAnswer.get(1);
								for (final Vector vector : data) {
									vector.set(4, tmpAddress);
									answers.add(vector);
								}
							} catch (final RemoteException e) {// restart the
																// server
								LOGGER.error(e.getMessage(), e);
								restartRemoteServerMomo(server);
								final momo m1 = getRemoteServerMomo(server);
								msg.setRetrieveLayout(true);
								msg.setSession(m1.getClientSession().getSessionIdentifier());
								final Message serverAnswer = m1.sendMessage(msg);
								if (serverAnswer.get(0) instanceof ErrorMessage) {
									LOGGER.error(((ErrorMessage) serverAnswer.get(0)).getMessage());
									continue;
								}
								final Collection<? extends Vector> data = (Collection<? extends Vector>) serverAnswer.get(1);
								for (final Vector vector : data) {
									vector.set(4, tmpAddress);
									answers.add(vector);
								}
							}
						} else {
							LOGGER.error("MomoRMIImpll.getTMPParameter: impossible to get the configuration variable [myTMPAddress]");
						}
					} catch (final Exception e) {
						LOGGER.error(e.getMessage(), e);
						errorMessages.add(e.toString());
					}
				}
				if (!tmpAddresses.isEmpty() && errorMessages.size() == tmpAddresses.size()) {
					final Message answer = new Message(sessionIdentifier);
					answer.put(new ErrorMessage("Error in MomoRMIimpl.getTMPParameters: " + StringUtilities.concatenateStrings(errorMessages, ", ")));
					answer.setSecurityLevel(4);
					return answer;
				}
			}
			if (answers.isEmpty()) {
				final Message answer = new Message(sessionIdentifier);
				answer.put(new ErrorMessage("Error in MomoRMIimpl.getTMPParameters: no valid TMP Parameter found"));
				answer.setSecurityLevel(4);
				return answer;
			}
			final Message answer = new Message(sessionIdentifier);
			answer.put(answers.get(0));
			answer.put(answers);
			return answer;
		} catch (final Throwable e) {
			LOGGER.error(e.getMessage(), e);
			final Message answer = new Message(sessionIdentifier);
			answer.put(new ErrorMessage("ERROR: " + e.toString()));
			return answer;
		}
	}

	/**
	 * This call sends a PrintMedia command to LORRATEC in order to create a new
	 * printed file.
	 * <p>
	 * When the TMP is managed by another server, the missing documents are
	 * first forwarded to the chosen TMP address, then the media are sent to be
	 * added to the queue and printed.
	 */
	@SuppressWarnings("unchecked")
	private Message newTMPMedium(final NewTMPMediumMessage msg) throws RemoteException {
		final Message answer = new Message(sessionIdentifier);
		String tmpAddress = msg.getTmpAddress();
		if (tmpAddress == null) {
			tmpAddress = thisLorratecApplication.getProperties("myTMPAddress");
		}
		try {
			if (!thisLorratecApplication.getLorratecName().equalsIgnoreCase(entityProfile.getServerAddressFromLoginAddress(tmpAddress))) {
				{
					// search the server that manages the tmp and remotely
					// call print media

					try {
						final String server = UserParam.getServerNameOfLogin(tmpAddress);
						if (server != null && !server.isEmpty()) {
							// on a remote failure, restart the remote server
							// and try once more
							boolean retried = false;
							for (int nbRetries = 0; nbRetries < 2; nbRetries++) {
								final momo m = getRemoteServerMomo(server);

								msg.setSession(m.getClientSession().getSessionIdentifier());
								try {

									// collect the doc ids of the elements of
									// all the media
									final Vector elIds = msg.getElIdsForEachMedium();
									final Vector docIds = new Vector();
									if (null != elIds && !elIds.isEmpty()) {
										for (int ii = 0; ii < elIds.size(); ii++) {
											final Vector elIds_oneMedium = (Vector) elIds.elementAt(ii);
											final Vector docIds_oneMedium = DocMM.getDocIdFromElId(elIds_oneMedium);
											VectorUtilities.addUniqueElements(docIds, docIds_oneMedium);
										}
									}
									final Message missingDocuments = m
											.sendMessage(new CheckIfDocsPresentMessage(m.getClientSession().getSessionIdentifier(), docIds));
									if (missingDocuments.first() instanceof ErrorMessage) {
										throw new RemoteException(((ErrorMessage) missingDocuments.first()).getMessage());
									}

									final Vector missingDocIds = (Vector) missingDocuments.first();
									int numberOfRemoteDocs = 0;
									if (!missingDocIds.isEmpty()) {
										final Vector docMMs = this.mLorratecSQL.getDocHeaders(missingDocIds, UserIdentification.getAdminUserIdentification(), false, true);
										if (docMMs == null || docMMs.size() != missingDocIds.size()) {
											final Hashtable<String, String> containerTMSs = msg.getContainerTMSs();
											boolean allDocsSuccessfullyFoundOnRemoteServer = true;
											for (int i = 0; i < missingDocIds.size(); i++) {
												final String missingDocId = (String) missingDocIds.elementAt(i);
												boolean found = false;
												if (docMMs != null) {
													int j = 0;
													while (!found && j < docMMs.size()) {
														if (((DocMM) docMMs.elementAt(j)).getId().equals(missingDocId)) {
															found = true;
														}
														j++;
													}
												}
												if (!found) {
													allDocsSuccessfullyFoundOnRemoteServer &= tryToForwardDocFromAllRemoteServers((containerTMSs != null ? containerTMSs.get(missingDocId) : null), missingDocId, tmpAddress);
													numberOfRemoteDocs++;
												}
											}
											if (!allDocsSuccessfullyFoundOnRemoteServer) {
												answer.put(new ErrorMessage("TMP doesn't have all the documents (" + missingDocIds + "). Some of them impossible to load from my DB or from remote search servers"));
												answer.setSecurityLevel(4);
												return answer;
											}
										}
										if (docMMs != null) {
											for (int i = 0; i < docMMs.size(); i++) {
												// forward to the recipient
												final DocMM theDoc = (DocMM) docMMs.elementAt(i);
												// Prevent routingDm.forwardDm
												// from forwarding the document
												// to other remote servers ==>
												// REMOVE RECIPIENTS EXCEPT THE
												// TMP MANAGING SERVER
												theDoc.recipientsStillToDeliver = new Vector();
												theDoc.recipientsStillToDeliver.addElement(tmpAddress);
												boolean success = true;
												try {
													final Vector invalidAddresses = routingDm.getDefaultRoutingDm().forwardDm(new dm(theDoc), false, false, null, null);
													if (invalidAddresses != null && !invalidAddresses.isEmpty() && owner != null && owner instanceof userProfile) { throw new momo.momoInvalidAddressException(invalidAddresses); }
												} catch (final Throwable e) {
													LOGGER.error("during forward of [" + theDoc + "]", e);
													success = false;
												}
												if (!success) {
													answer.put(new ErrorMessage("Impossible to forward to the TMP (" + docMMs.elementAt(i)) + ")");
													answer.setSecurityLevel(4);
													return answer;
												}
											}
										}
									}
									try {
										final Vector recipients = new Vector();
										recipients.addElement(tmpAddress);

										for (int ii = 0; ii < elIds.size(); ii++) {
											final Vector elIds_oneMedium = (Vector) elIds.elementAt(ii);
											String mediaName = msg.getMediaName();
											// if there are more than one
											// medium to print, append (i/n) to
											// the medium name
											// i: current medium number, n :
											// total medium number
											if (elIds.size() > 1) {
												mediaName += " (" + (ii + 1) + "/" + elIds.size() + ")";
											}
											final MediumInCreationInfo mediumInCreation = new MediumInCreationInfo();
											mediumInCreation.setElIdsForThisMedium(elIds_oneMedium);
											mediumInCreation.setLayoutName(msg.getLayoutName());
											mediumInCreation.setReferring(msg.getReferring());
											mediumInCreation.setQueueName(msg.getQueueName());
											mediumInCreation.setMediaName(mediaName);
											mediumInCreation.setLanguage(msg.getLanguage());
											mediumInCreation.setNbCopies(msg.getNbCopies());
											mediumInCreation.setAnonymizationInfo(msg.getAnonymizationInfo());
											mediumInCreation.setContainerTmsForElements(msg.getContainerTMSs());
											MediaAuditInfo auditInfo = new MediaAuditInfo();
											if (msg.getMediaAuditInfo() != null) {
												auditInfo = msg.getMediaAuditInfo();
											} else if (currentConnection != null && currentConnection.getUserInstance() != null && owner != null) {
												auditInfo.setUser(currentConnection.getUserInstance().getLogin());
												auditInfo.setUserIp(currentConnection.getUserInstance().getLastLoginAddress());
												auditInfo.setUserEntity(owner.getLogin());
											}
											mediumInCreation.setAuditInfo(auditInfo);
											// extra delay for the documents
											// forwarded from remote servers
											final Vector invalidAddresses = routingDm.getDefaultRoutingDm().printMedia(recipients, mediumInCreation, 10 * numberOfRemoteDocs);

											if (invalidAddresses != null && !invalidAddresses.isEmpty() && owner != null && owner instanceof userProfile) { throw new momo.momoInvalidAddressException(invalidAddresses); }
											answer.put(new Vector());
										}
										if (mLorratecSQL != null) {
											try {
												mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "NEW_TMP_MEDIUM", recipients.toString() + " - PARAMS = [" + msg.getParameters() + "]");
											} catch (final NoDBconnectionException e) {
												LOGGER.error(e.getMessage(), e);
												answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
												return answer;
											} catch (final Throwable e) {
												LOGGER.error("MomoRMIImpl.newTMPMedium (updateAccessTable): params = [" + msg.getParameters() + "]", e);
												return answer;
											}
										}
										return answer;
									} catch (final Throwable e) {
										LOGGER.error("during the printMedia command " + e.getMessage(), e);
										answer.put(new ErrorMessage("Error during the PrintMedia command: " + e.toString()));
										return answer;
									}
								} catch (final java.rmi.RemoteException e) {
									if (retried) { throw e; }
									retried = true;
									// restart the remote server before
									// trying again
									restartRemoteServerMomo(server);

									LOGGER.error(e.getMessage(), e);
								}
							}
						} else {
							LOGGER.error("Impossible to get the configuration variable [myTMPAddress]");
							answer.put(new ErrorMessage(thisLorratecApplication.getProperties("lorratecName") + ": impossible to get the configuration variable [myTMPAddress]"));
							return answer;
						}
					} catch (final Exception e) {
						LOGGER.error(e.getMessage(), e);
						answer.put(new ErrorMessage("Error in MomoRMIimpl.newTMPMedium: " + e.toString()));
						answer.setSecurityLevel(4);
						return answer;
					}
				}
				// we should never come here
				answer.put(new ErrorMessage("PrintMedia: error in the main loop."));
				return answer;
			} // main server of this TMP
			LOGGER.info("MomoRMIImpl.newTMPMedium");
			final Vector recipients = new Vector();
			recipients.addElement(tmpAddress);
			final Vector elIds = msg.getElIdsForEachMedium();
			if (elIds != null) {
				for (int ii = 0; ii < elIds.size(); ii++) {
					final Vector elIds_oneMedium = (Vector) elIds.elementAt(ii);
					String mediaName = msg.getMediaName();
					// if there are more than one medium to print, append (i/n)
					// to the medium name
					// i: current medium number, n : total medium number
					if (elIds.size() > 1) {
						mediaName += " (" + (ii + 1) + "/" + elIds.size() + ")";
					}

					final MediumInCreationInfo mediumInCreation = new MediumInCreationInfo();
					mediumInCreation.setElIdsForThisMedium(elIds_oneMedium);
					mediumInCreation.setLayoutName(msg.getLayoutName());
					mediumInCreation.setReferring(msg.getReferring());
					mediumInCreation.setQueueName(msg.getQueueName());
					mediumInCreation.setMediaName(mediaName);
					mediumInCreation.setLanguage(msg.getLanguage());
					mediumInCreation.setNbCopies(msg.getNbCopies());
					mediumInCreation.setAnonymizationInfo(msg.getAnonymizationInfo());
					mediumInCreation.setContainerTmsForElements(msg.getContainerTMSs());
					MediaAuditInfo auditInfo = new MediaAuditInfo();
					if (msg.getMediaAuditInfo() != null) {
						auditInfo = msg.getMediaAuditInfo();
					} else {
						if (currentConnection != null && currentConnection.getUserInstance() != null && owner != null) {
							auditInfo.setUser(currentConnection.getUserInstance().getLogin());
							auditInfo.setOsUser(currentConnection.getOSUser());
							auditInfo.setUserIp(currentConnection.getUserInstance().getLastLoginAddress());
							auditInfo.setUserEntity(owner.getLogin());
						}
					}

					mediumInCreation.setAuditInfo(auditInfo);

					final Vector invalidAddresses = routingDm.getDefaultRoutingDm().printMedia(recipients, mediumInCreation, 0);

					if (invalidAddresses != null && !invalidAddresses.isEmpty() && owner != null && owner instanceof userProfile) { throw new momo.momoInvalidAddressException(invalidAddresses); }
					answer.put(new Vector());
				}
			}
			return answer;
		} catch (final Throwable e) {
			LOGGER.error(e.getMessage(), e);
			answer.put(new ErrorMessage("ERROR: " + e.toString()));
			return answer;
		}
	}
}
