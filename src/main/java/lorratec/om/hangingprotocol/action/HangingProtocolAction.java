/*
 * Applies a hanging protocol to a set of documents. It first opens object and bundle documents on
 * their own, then builds one display parameter set per study to show, reapplies those parameters
 * to the viewers of the current studies, and queues load, join or fusion commands on the reference
 * browser's document manager for new and history documents. perform drives the whole flow:
 * prepareParams builds the study list through createDisplayedStudies, computeScreenDivision and
 * the display optimizer, and perform hands the result to updateStudies, join, cleanPreparedParams
 * and the two setCommand helpers. The HangingProtocolData given to the constructor sets the
 * action, sub-action, do-not-open criteria and screen layout used at every step. perform changes
 * the caller's newDocs list.
 */
package lorratec.om.hangingprotocol.action;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerListEventListener;
import lorratec.awt.ViewerMPRComparator;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElObjects;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.JoinDocumentsCommand;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.LoadForFusionCommand;
import lorratec.entity.tmr.commands.MultipleJoinDocumentCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.LoadMeasureCallback;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.param.utils.HangingProtocolParamUtils;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.hangingprotocol.utils.HangingProtocolFilter;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displaySlot.DisplaySlotManager;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.background.MammoBackgroundManager;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.VectorUtilities;

public class HangingProtocolAction {

		/**
		 * Used only for the debug listing of non-particular documents in prepareParams; other
		 * messages go to the default logger.
		 */
		private static final Logger LOGGER_HP = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);

		/**
		 * Assigned once in the constructor; every step reads its action, criteria and screen
		 * configuration.
		 */
		private HangingProtocolData hangingProtocolData;

		public HangingProtocolAction(final HangingProtocolData hangingProtocolData) {
			this.hangingProtocolData = hangingProtocolData;
		}

		/**
		 *
		 * @param docsToUpdate
		 *            Documents specified in the Hanging Protocol as 'current study'.
		 * @param openDocs
		 *            Other opened documents.
		 * @param newDocs
		 *            Documents specified in the Hanging Protocol as 'comparison study'.
		 * @param historyDocs
		 *            History of previously opened studies.
		 */
		public void perform(final List<DocMM> docsToUpdate, final List<DocMM> openDocs, final List<DocMM> newDocs, final List<DocMM> historyDocs, final List<DocMM> allDocs) {

			// A null or empty list means there is no current study, so there is no reference
			// viewer, no study update and the reference document is taken from newDocs.
			final boolean docsToUpdateIsEmpty = (docsToUpdate == null || docsToUpdate.isEmpty());

			final List<String> docIdsAlreadyOpened = new ArrayList<>();

			// newDocs must not be null here. Non-PDF documents whose first element is an ElObjects
			// or an ElBundle are opened directly through the reference frame when the do-not-open
			// criteria allow it, without any hanging protocol parameters.
			for (DocMM docmm : newDocs) {
				if (!DicomUtilities.isPdf(docmm.getFirstElement())) {
					if (docmm.getFirstElement() instanceof ElObjects || docmm.getFirstElement() instanceof ElBundle) {
						if (HangingProtocolFilter.checkIfMayOpenAutomaticallySeries(hangingProtocolData.getDoNotOpenCriteria(), docmm.getFirstElement())) {
							((BorneGUI) thisLorratecApplication.getReferenceFrame()).doDocumentOpen(VectorUtilities.newVector(docmm), true, null);
							docIdsAlreadyOpened.add(docmm.getId());
						}
					}
				}
			}

			// Removes the documents just opened, plus any null entries, from the caller's newDocs
			// list so that prepareParams and the command queuing below do not handle them a second
			// time.
			if (!docIdsAlreadyOpened.isEmpty()) {
				VectorUtilities.removeIf(newDocs, new Condition<DocMM>() {

					@Override
					public boolean test(DocMM object) {
						return object == null || docIdsAlreadyOpened.contains(object.getId());
					}
				});
			}

			/*
			 * Prepare ImageWindowParams for specified DocMMs.
			 */
			final List<DisplayedStudy> preparedParams = prepareParams(docsToUpdate, openDocs, newDocs, historyDocs);

			// With mammo capability and an active sequence service, the current previewer is told
			// how many viewers each optimized screen holds, taken from the slot manager's screen
			// layout.
			if (Capabilities.isMammo() && HangingProtocolSequenceService.getInstance().isActive()) {
				DisplaySlotManager slotManager = DisplaySlotManager.getInstance();
				MammoBackgroundManager.getInstance().displaySlotTexts();
				Dimension[] nbVperScreen = Screen.convertListOfScreenToDimensionArray(new ArrayList<Screen>(slotManager.getOptimizedScreens(false).values()));
				PreviewFramesManager.getInstance().getCurrentPreviewer().setNbViewers(nbVperScreen);
			}

			// Null when there is no current study, in which case addEventListener receives true
			// for its second argument.
			final Viewer refViewer = docsToUpdateIsEmpty ? null : ViewerManager.getFirstViewer(docsToUpdate.get(0));

			/*
			 * Add event listeners to current studies.
			 */
			if (newDocs.isEmpty() && historyDocs.isEmpty()) {
				// Histo et newDocs sont vide
				if (!docsToUpdateIsEmpty && openDocs != null && !openDocs.isEmpty()) {
					// Reached only when there are no new or history documents but there are a
					// current study and other open documents; each prepared study then gets tools
					// application domain 3.
					for (DisplayedStudy displayedStudy : preparedParams) {
						displayedStudy.getImageWindowParam().setToolsApplicationDomain(3);
					}
				}
			}
			else if (!docsToUpdateIsEmpty || (hangingProtocolData.getAction() == Action.COMPARE || hangingProtocolData.getAction() == Action.ONE_CLICK_COMPARE) && newDocs.size() > 1) {
				// Ids go in this order: the first current document, then the new documents, then
				// the history documents.
				List<String> compareIds = new ArrayList<>();
				if (!docsToUpdateIsEmpty) {
					compareIds.add(docsToUpdate.get(0).getId());
				}
				for (DocMM doc : newDocs) {
					compareIds.add(doc.getId());
				}
				for (DocMM doc : historyDocs) {
					compareIds.add(doc.getId());
				}
				addEventListener(compareIds, refViewer == null || refViewer instanceof ImageSliceViewer);
			}

			/*
			 * Update existing studies.
			 */
			if (!docsToUpdateIsEmpty) {
				// Each call reapplies the whole prepared list to the windows already open for
				// those studies.
				for (DocMM docToUpdate : docsToUpdate) {
					updateStudies(preparedParams, docToUpdate);
				}
			}

			if (!newDocs.isEmpty() || !historyDocs.isEmpty()) {
				// Every command in this block is queued on this browser's document manager at
				// normal priority.
				BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();

				// For JOIN, new and history documents are joined as two separate commands. Each
				// command takes the parameters of the prepared study whose joined documents
				// contain the first document of its list.
				if (hangingProtocolData.getAction() == Action.JOIN) {
					if (!newDocs.isEmpty()) {
						join(newDocs, preparedParams, bg);
					}
					if (!historyDocs.isEmpty()) {
						join(historyDocs, preparedParams, bg);
					}
				} else {
					// preparedParams is null when prepareParams finds no reference document or
					// judges the number of new documents unreasonable; nothing is queued then.
					if (preparedParams != null) {
						if (hangingProtocolData.getSubAction() != null) {
							// Sub-action documents are picked from allDocs by the sub-action
							// criterion, and both sub-action commands use the parameters of the
							// first prepared study.
							List<DocMM> inputDocsOfSubAction = HangingProtocolFilter.extractSubActionDocuments(hangingProtocolData.getSubActionCriterion(), allDocs);
							if (hangingProtocolData.getSubAction() == Action.JOIN && !inputDocsOfSubAction.isEmpty()) {
								JoinDocumentsCommand joinDocumentsCommand = new JoinDocumentsCommand(inputDocsOfSubAction, bg, (HangingProtocolParam) preparedParams.get(0).getImageWindowParam());
								joinDocumentsCommand.setDocumentLoadedCallback(new LoadMeasureCallback());
								bg.getDMManager().setCommand(joinDocumentsCommand, CommandPriority.PRIORITY_NORMAL);
							} else if (hangingProtocolData.getSubAction() == Action.FUSION) {
								// Trie pour avoir les plus larges images en premier
								inputDocsOfSubAction.sort(new Comparator<DocMM>() {

									@Override
									public int compare(DocMM o1, DocMM o2) {
										// Documents with a null or non-El2D first element sort
										// after all El2D ones, and El2D documents sort by
										// descending X size. For example, comparing widths 512 and
										// 256 gives 256 - 512 = -256, so the 512-wide document
										// comes first.
										if (o1 == null || o1.getFirstElement() == null) {
											return 1;
										} else if (o1 == null || !(o1.getFirstElement() instanceof El2D)) {
											return 1;
										}
										if (o2 == null || o2.getFirstElement() == null) {
											return -1;
										} else if (o2 == null || !(o2.getFirstElement() instanceof El2D)) {
											return -1;
										}
										return ((El2D) o2.getFirstElement()).getXSize() - ((El2D) o1.getFirstElement()).getXSize();
									}
								});

								// Unlike the JOIN sub-action, this command is queued without
								// checking that the list is non-empty.
								bg.getDMManager().setCommand(new LoadForFusionCommand(inputDocsOfSubAction, bg, (HangingProtocolParam) preparedParams.get(0).getImageWindowParam()), CommandPriority.PRIORITY_NORMAL);
							}
						}

						// Maps a document id to the LoadCodedCommand queued for it during this
						// call. It lets a later study that loads the same first document reuse
						// that command instead of queuing a new one.
						Map<String, DMManagerCommand> alreadyExecutedCommand = new HashMap<>();

						// May drop studies when there are more of them than screen slots; see
						// cleanPreparedParams.
						List<DisplayedStudy> cleanedPreparedParams = cleanPreparedParams(newDocs, preparedParams);

						// Collects the joins built in parallel mode so that they are queued
						// together, once, after the loop.
						MultipleJoinDocumentCommand multipleJoinDocumentCommand = new MultipleJoinDocumentCommand();

						for (DisplayedStudy study : cleanedPreparedParams) {
							final dicomStudy dicomStudy = study.getDicomStudy();

							// Do not add fake sub-action documents
							if (dicomStudy.getStatus() != null && dicomStudy.getStatus().contains("[FAKE_SUBACTION]")) {
								continue;
							}

							// When the protocol defines a viewers configuration, only studies
							// whose parameters use the protocol's booking are loaded.
							if ((hangingProtocolData.getViewersConfiguration() != null && !hangingProtocolData.getViewersConfiguration().isEmpty())
									&& !study.getImageWindowParam().useHPBooking()) {
								continue;
							}

							// Becomes true when the sequence service already shows a viewer for
							// the study or already holds a cached command for its document; in
							// both cases no new command is queued.
							boolean viewerAlreadyExists = false;
							// display the viewer directly on the previewFrame if the dicomStudy is already loaded
							if (Capabilities.isMammo()) {
								// The previewer disposition is recomputed after every study,
								// whether or not a viewer was found.
								viewerAlreadyExists = HangingProtocolSequenceService.getInstance().displayViewerForDoc(study);
								PreviewFrame currentPreviewer = PreviewFramesManager.getInstance().getCurrentPreviewer();
								if (currentPreviewer != null) {
									currentPreviewer.recomputePreviewDisposition();
								}
							}
							if (!viewerAlreadyExists) {
								DMManagerCommand command = HangingProtocolSequenceService.getInstance().getCommand(study.getDicomStudy().getDmRef());
								// if a command exists for the dmRef, set the hpParams to this command so that it could be built with those params
								if (command != null) {
									// Only these two command types take the forced parameters. A
									// cached command of any other type still counts as existing,
									// so no new command is queued for that study.
									if (command instanceof LoadCodedCommand) {
										((LoadCodedCommand) command).setForcedViewerParams((HangingProtocolParam) study.getImageWindowParam());
									} else if (command instanceof JoinDocumentsCommand) {
										((JoinDocumentsCommand) command).setForcedViewerParams((HangingProtocolParam) study.getImageWindowParam());
									}
									viewerAlreadyExists = true;
								}
							} else {
								// The viewer already on screen is restored only for a mammo
								// context; the sequence service is expected to hold a viewer for
								// this document because displayViewerForDoc returned true.
								if (DicomUtilities.isMammoContext(dicomStudy.getElMM())) {
									HangingProtocolSequenceService.getInstance().getViewer(dicomStudy.getDmRef()).restoreThisViewer();
								}
							}
							LoggerFactory.getInstance().getDefaultLogger().info("M:HPAction.perform: viewerAlreadyExists = " + viewerAlreadyExists + " for " + study.getDicomStudy().getDmRef());
							if (!viewerAlreadyExists) {
								// Mammo history studies, and non-current US or MR studies in a
								// mammo context, are loaded as joins of their joined documents;
								// every other study gets a LoadCodedCommand.
								if (Capabilities.isMammo() && (DicomUtilities.isMammoHistory(dicomStudy)
										|| (("US".equalsIgnoreCase(dicomStudy.getModality()) || "MR".equalsIgnoreCase(dicomStudy.getModality())) && !dicomStudy.isCurrentStudy()
												&& DicomUtilities.isMammoContext(dicomStudy)))) {
									// Studies that the do-not-open criteria mark as to be archived
									// get no command at all.
									if (!hangingProtocolData.getDoNotOpenCriteria().isToBeArchived(dicomStudy)) {
										// In parallel mode the join goes into the macro command,
										// which is queued after the loop; otherwise it is queued
										// at once.
										if (thisLorratecApplication.isMammoParallelJoins()) {
											JoinDocumentsCommand command = new JoinDocumentsCommand(dicomStudy.getDmRef(), dicomStudy.getJoinedDocuments(), bg,
													(HangingProtocolParam) study.getImageWindowParam());
											command.setDocumentLoadedCallback(new LoadMeasureCallback());
											setCommand(multipleJoinDocumentCommand, command, dicomStudy.getDmRef());
										} else {
											DMManagerCommand command = new JoinDocumentsCommand(dicomStudy.getDmRef(), dicomStudy.getJoinedDocuments(), bg, (HangingProtocolParam) study.getImageWindowParam());
											((JoinDocumentsCommand) command).setDocumentLoadedCallback(new LoadMeasureCallback());
											setCommand(command, dicomStudy.getDmRef());
										}
									}
								} else {
									DMManagerCommand command = new LoadCodedCommand(dicomStudy.getDmRef(), bg, (HangingProtocolParam) study.getImageWindowParam());
									boolean managed = false;
									// Compares the first document of each LoadCodedCommand already
									// queued with the first document of the new one. On a match
									// the new command is registered with ViewerListEventListener
									// as already queued and is not queued again. The casts hold
									// because only LoadCodedCommands are put in the map.
									if (!alreadyExecutedCommand.isEmpty()) {
										for (String docId : alreadyExecutedCommand.keySet()) {
											if (alreadyExecutedCommand.get(docId) != null && CollectionUtils.isNotEmpty(((LoadCodedCommand) alreadyExecutedCommand.get(docId)).getDocuments())) {
												LoadCodedCommand commandAlreadyQueued = (LoadCodedCommand) alreadyExecutedCommand.get(docId);
												DocMM document = commandAlreadyQueued.getDocuments().get(0);
												DocMM documentInNewCommand = ((LoadCodedCommand) command).getDocuments().get(0);
												if (document.equals(documentInNewCommand)) {
													ViewerListEventListener.addToAlreadyQueuedCommandCollection(dicomStudy, command);
													managed = true;
													break;
												}
											}
										}
									}
									if (!managed) {
										// The first command for a document is recorded and queued,
										// and cached in the sequence service when that service is
										// active.
										alreadyExecutedCommand.put(dicomStudy.getDmRef().getId(), command);
										setCommand(command, dicomStudy.getDmRef());
									}
								}
							}
						}

						// The macro is queued only when at least one parallel join was added.
						if (!multipleJoinDocumentCommand.isEmpty()) {
							((BorneGUI) ViewerManager.getReferenceBrowser()).getDMManager().setCommand(multipleJoinDocumentCommand, CommandPriority.PRIORITY_NORMAL);
						}
					}
				}
			}

			// Runs at the end of every call, including calls that queued nothing.
			optionalProcessing(hangingProtocolData);
		}

		/**
		 * Counts the screen slots as the sum of vertical times horizontal viewers over the
		 * protocol screens. Studies are trimmed only when multi-display studies are configured and
		 * there are more prepared studies than slots. In that case it keeps, in newDocs order, the
		 * studies whose id before the last '.' matches a new document id (ignoring case), until
		 * the slots run out; studies of open or history documents are dropped. For example, two
		 * 2x2 screens give 8 slots, so of 10 matching studies the first 8 are kept.
		 */
		private List<DisplayedStudy> cleanPreparedParams(List<DocMM> newDocs, List<DisplayedStudy> preparedParams) {
			List<DisplayedStudy> cleanedPreparedParams = new ArrayList<>();
			// A one-element array so the lambda below can decrement the remaining slot count.
			int[] nbSlots = { 0 };
			for (Screen screen : getHangingProtocolData().getScreenConfiguration()) {
				nbSlots[0] += screen.getViewerVertically() * screen.getViewerHorizontally();
			}

			if (CollectionUtils.isNotEmpty(hangingProtocolData.getMultiDisplayStudies()) && preparedParams.size() > nbSlots[0]) {
				newDocs.forEach(newDoc -> preparedParams.stream()
						.filter(preparedParam -> newDoc.getId().equalsIgnoreCase(StringUtils.substringBeforeLast(preparedParam.getDicomStudy().getId(), ".")))
						.forEach(preparedParam -> {
							if (nbSlots[0] > 0) {
								cleanedPreparedParams.add(preparedParam);
								nbSlots[0]--;
							}
						}));
			} else {
				cleanedPreparedParams.addAll(preparedParams);
			}

			return cleanedPreparedParams;
		}

		/**
		 * Assumes a prepared study whose joined documents contain newDocs' first document exists;
		 * its parameters drive the joined viewer.
		 */
		private void join(List<DocMM> newDocs, List<DisplayedStudy> preparedParams, BorneGUI bg) {
			DisplayedStudy joinedStudy = getJoinedDisplayedStudy(newDocs, preparedParams);
			JoinDocumentsCommand joinDocumentsCommand = new JoinDocumentsCommand(VectorUtilities.toVector(newDocs), bg, (HangingProtocolParam) joinedStudy.getImageWindowParam());
			joinDocumentsCommand.setDocumentLoadedCallback(new LoadMeasureCallback());
			bg.getDMManager().setCommand(joinDocumentsCommand, CommandPriority.PRIORITY_NORMAL);
		}

		/**
		 * Queues the command at once. When the sequence service is active it also caches the
		 * command under the document, so a later perform finds it through getCommand and does not
		 * queue a duplicate.
		 */
		private void setCommand(DMManagerCommand command, DocMM docMM) {
			((BorneGUI) ViewerManager.getReferenceBrowser()).getDMManager().setCommand(command, CommandPriority.PRIORITY_NORMAL);
			HangingProtocolSequenceService hpss = HangingProtocolSequenceService.getInstance();
			if (hpss.isActive()) {
				hpss.addCommandToCache(command, docMM);
			}
		}

		/**
		 * Only adds the join to the macro, which the caller queues later; it is cached in the same
		 * way as single commands.
		 */
		private void setCommand(MultipleJoinDocumentCommand macro, JoinDocumentsCommand command, DocMM docMM) {
			macro.addJoinCommand(command);
			HangingProtocolSequenceService hpss = HangingProtocolSequenceService.getInstance();
			if (hpss.isActive()) {
				hpss.addCommandToCache(command, docMM);
			}
		}

		/**
		 * Builds a base parameter set from the protocol data alone, then derives the document's
		 * own list from it. The list can hold several entries, and each one becomes a separate
		 * DisplayedStudy.
		 */
		private List<HangingProtocolParam> createParamsFor(final DocMM doc) {
			final HangingProtocolParam forcedParam = HangingProtocolParamUtils.createHPParam(hangingProtocolData);
			return HangingProtocolParamUtils.createHPParam(hangingProtocolData, doc, forcedParam);
		}

		private DocMM createJoinedDoc(final List<DocMM> newDocs) {
			return dm.createJoinedDoc(VectorUtilities.toVector(newDocs), HangingProtocolParamUtils.createHPParam(hangingProtocolData));
		}

		/**
		 * Returns the first study whose joined documents contain docs' first element, so docs must
		 * not be empty. Returns null when studies is null or when nothing matches.
		 */
		private DisplayedStudy getJoinedDisplayedStudy(List<DocMM> docs, List<DisplayedStudy> studies) {
			if (studies == null) {
				return null;
			}
			for (DisplayedStudy study : studies) {
				List<DocMM> joinedDocuments = study.getDicomStudy().getJoinedDocuments();
				if (joinedDocuments != null && joinedDocuments.contains(docs.get(0))) {
					return study;
				}
			}
			return null;
		}

		/**
		 *
		 * @param docsToUpdate
		 *            Current Document.
		 */
		private List<DisplayedStudy> prepareParams(final List<DocMM> docsToUpdate, final List<DocMM> openDocs, final List<DocMM> newDocs, List<DocMM> historyDocs) {
			// Chooses a reference document, gathers the documents to show and builds their
			// DisplayedStudy list. The order is dicomStudy open documents, history, the current
			// document, then new documents; the LinkedHashSet drops repeats and keeps each
			// document's first position.
			final boolean docsToUpdateIsEmpty = (docsToUpdate == null || docsToUpdate.isEmpty());

			DocMM refDoc = docsToUpdateIsEmpty ? null : docsToUpdate.get(0);
			List<HangingProtocolParam> refParams = null;

			// With no current study and more than one new document, non-particular documents are
			// preferred, falling back to all new documents. If newDocs is empty this returns null
			// at the emptiness check below.
			if (docsToUpdateIsEmpty) {
				// Pas de doc courant
				if (newDocs == null) {
					return null;
				}

				List<DocMM> nonParticularDocMMs = null;
				if (newDocs.size() > 1) {
					nonParticularDocMMs = DocMMHelper.listNonParticularDocMMs(newDocs);
					if (LOGGER_HP.isDebugEnabled()) {
						LOGGER_HP.debug("NonParticularDocMMs = " + DocMMHelper.getListOfDocIds(nonParticularDocMMs));
					}
				}
				if (nonParticularDocMMs == null || nonParticularDocMMs.isEmpty()) {
					nonParticularDocMMs = newDocs;
				}

				// For JOIN with several dicomStudy documents, the reference is a joined document
				// built from them; that joined document is not added to the set below.
				if (hangingProtocolData.getAction() == Action.JOIN && nonParticularDocMMs.size() > 1 && nonParticularDocMMs.get(0).getFirstElement() instanceof dicomStudy) {
					refDoc = createJoinedDoc(nonParticularDocMMs);
				} else {
					if (nonParticularDocMMs.isEmpty()) {
						return null;
					}
					refDoc = nonParticularDocMMs.get(0);
				}
			}

			final dicomStudy refElement;

			// PDF documents are converted to a dicomStudy so that the matrix computation below
			// always gets a study.
			if (DicomUtilities.isPdf(refDoc.getFirstElement())) {
				refElement = DicomUtilities.toDicomStudy(refDoc.getFirstElement());
			} else {
				refElement = (dicomStudy) refDoc.getFirstElement();
			}

			final Viewer refViewer = ViewerManager.getFirstViewer(refDoc);
			final Set<DocMM> docs = new LinkedHashSet<>();

			// Reference parameters come from the current document when there is one; otherwise
			// they fall back to the first prepared study's parameters below.
			if (!docsToUpdateIsEmpty) {
				refParams = createParamsFor(refDoc);
			}

			if (openDocs != null && !openDocs.isEmpty()) {
				for (DocMM doc : openDocs) {
					if (doc.getFirstElement() instanceof dicomStudy) {
						docs.add(doc);
					}
				}
			}

			if (historyDocs != null && !historyDocs.isEmpty()) {
				docs.addAll(historyDocs);
			}

			// When the reference was taken from newDocs it is already included through newDocs.
			if (!docsToUpdateIsEmpty) {
				docs.add(refDoc);
			}

			if (newDocs != null && !newDocs.isEmpty()) {
				docs.addAll(newDocs);
			}

			final List<DisplayedStudy> studies = createDisplayedStudies(new ArrayList<DocMM>(docs));

			if (CollectionUtils.isEmpty(refParams) && !studies.isEmpty()) {
				refParams = Collections.singletonList((HangingProtocolParam) studies.get(0).getImageWindowParam());
			}

			// Because an empty newDocs with no current study already returned null above, this
			// body runs only when there is a current study and no new documents.
			for (HangingProtocolParam refParam : refParams) {
				// Only applies when there are no new documents
				if (newDocs == null || !newDocs.isEmpty()) {
					continue;
				}

				// For a mammo reference shown in an ImageWindow, the open history windows of that
				// study are collected. Their index is optimized only when no history documents are
				// being added.
				if (refParam.getMode() == ViewerMode.MAMMO && refViewer instanceof ImageWindow) {
					ImageWindow iw = (ImageWindow) ViewerManager.getFirstViewer(((DicomStudyViewer) refViewer).getDicomStudy().getDmRef().getId());

					final List<ImageSliceViewer> viewers = HangingProtocolManager.getInstance().getOpenHistoryWindows(iw);
					if (viewers != null) {
						final List<ImageWindow> windows = new ArrayList<>();
						for (ImageSliceViewer imageSliceViewer : viewers) {
							if (imageSliceViewer instanceof ImageWindow) {
								windows.add((ImageWindow) imageSliceViewer);
							}
						}
						if (historyDocs == null || historyDocs.isEmpty()) {
							refParam.optimizeIndex(windows);
						}
					}
				}

				// A parameter using all screens gets one viewer per screen. The default matrix
				// found for the reference study is then copied, as a fresh Dimension, into every
				// study along with the slice index, so later changes to one study's matrix do not
				// touch the others.
				int nbViewersPerStudy = 1;
				if (refParam.getUseAllScreens()) {
					nbViewersPerStudy = ScreenUtilities.getNumberOfScreen();
				}
				refParam.setMatrixDimension(refParam.findDefaultMatrix(refElement, nbViewersPerStudy));
				for (DisplayedStudy study : studies) {
					refParam.copySliceIndex(study.getImageWindowParam());
					study.getImageWindowParam().setMatrixDimension(new Dimension(refParam.getMatrixDimension()));
				}
			}

			// For any action other than JOIN, an unreasonable number of new documents makes the
			// whole preparation return null, so perform updates and queues nothing from it.
			if (hangingProtocolData.getAction() != Action.JOIN && newDocs != null && !DisplayLayoutManager.checkIfReasonableToOpen(newDocs.size(), thisLorratecApplication.getReferenceFrame())) {
				return null;
			}

			// The screen division is sized to the number of studies before the optimizer lays them
			// out.
			final Dimension[] dim = computeScreenDivision(studies.size());
			DisplayOptimizer.optimizeDisplay(studies, studies.size(), dim, hangingProtocolData);
			return studies;
		}

		/**
		 * For OPEN and the compare actions, each dicomStudy or PDF document yields one study per
		 * parameter set, and other documents are skipped. For JOIN, every document given (open,
		 * history, current and new) is merged into a single joined study that uses the first
		 * parameter set, or null when there is none. Any other action yields an empty list.
		 */
		private List<DisplayedStudy> createDisplayedStudies(final List<DocMM> newDocs) {
			final List<DisplayedStudy> studies = new ArrayList<>();
			switch (hangingProtocolData.getAction()) {
			case OPEN:
			case COMPARE:
			case ONE_CLICK_COMPARE:
				for (final DocMM doc : newDocs) {
					if (!(doc.getFirstElement() instanceof dicomStudy) && !(DicomUtilities.isPdf(doc.getFirstElement()))) {
						continue;
					}
					final List<HangingProtocolParam> paramsFor = createParamsFor(doc);
					for (HangingProtocolParam hangingProtocolParam : paramsFor) {
						final dicomStudy dicomStudy = doc.getFirstElement() instanceof dicomStudy ? (dicomStudy) doc.getFirstElement() : DicomUtilities.toDicomStudy(doc.getFirstElement());
						studies.add(new DisplayedStudy(dicomStudy, hangingProtocolParam));
					}
				}
				break;
			case JOIN:
				final DocMM joinedDoc = createJoinedDoc(newDocs);
				final List<HangingProtocolParam> paramsFor = createParamsFor(joinedDoc);
				final HangingProtocolParam param = paramsFor.isEmpty() ? null : paramsFor.get(0);
				studies.add(new DisplayedStudy((dicomStudy) joinedDoc.getFirstElement(), param));
				break;
			default:
			}
			return studies;
		}

		/**
		 * Only studies whose first viewer is an ImageWindow are touched. Propagation is switched
		 * off during the updates and restored in the finally block even if an update throws, so
		 * the parameter changes do not spread to linked viewers.
		 */
		private void updateStudies(final List<DisplayedStudy> studies, final DocMM docToUpdate) {
			if (studies == null) {
				return;
			}

			// Sauvegarde et desactive la propagation
			boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
			try {
				DisplayedParamApplicationPropagationHub.setPropagationActive(false);

				for (DisplayedStudy study : studies) {
					Viewer v = ViewerManager.getFirstViewer(study.getDicomStudy().getDmRef());

					if (v instanceof ImageWindow) {
						final ImageWindow imageWindow = (ImageWindow) v;

						// The window is updated from the parameters before they are stored on it.
						imageWindow.updateFromImageWindowParam(study.getImageWindowParam(), true);
						imageWindow.setImageWindowParam(study.getImageWindowParam());

						final List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(study.getDicomStudy().getDmRef().getId(), true);

						// Without all screens, the continuous viewers of the document are closed
						// except this one. With all screens, existing extra viewers get the
						// offsets propagated, or the continuous viewers are created when this is
						// the only one.
						if (!study.getImageWindowParam().getUseAllScreens()) {
							ViewerManager.closeContinuousViewers(VectorUtilities.newVector(study.getDicomStudy().getDmRef().getId()), v);
						} else if (viewerListForDoc.size() > 1) {
							imageWindow.propagateOffsetAndChangings(false, true);
						} else {
							imageWindow.createContinuousViewers();
						}
					}
				}
			} finally {
				// Remise dans l'état dans lequel c'était !
				DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
			}
		}

		public HangingProtocolData getHangingProtocolData() {
			return hangingProtocolData;
		}

		/**
		 * Registers a 2D and an MPR comparator on the same id list, and always returns true.
		 */
		boolean addEventListener(List<String> compareIds, boolean apply) {
			EventGroupManager.getInstance().addEventListener(new Viewer2DComparator(compareIds));
			EventGroupManager.getInstance().addEventListener(new ViewerMPRComparator(compareIds));
			return true;
		}

		/**
		 * Package-private and non-final, so a subclass in the same package can add steps at the
		 * end of perform.
		 */
		void optionalProcessing(HangingProtocolData hangingProtocol) {
			// do nothing
		}

		/**
		 * Starts from the protocol's screen layout. It returns that layout unchanged when the
		 * viewers.optimize.display property is false, under mammo capability, or when the layout
		 * is empty. It searches only when there are fewer viewers than layout slots. For example,
		 * one 3x3 screen (9 slots) and 3 viewers: 2x2 gives 4 slots, fewer than 9 and at least 3,
		 * so it is kept; the next two candidates are too small, so the result is 2x2.
		 */
		private Dimension[] computeScreenDivision(final int nbViewers) {
			final Dimension[] hpScreenDivision = Screen.convertListOfScreenToDimensionArray(hangingProtocolData.getScreenConfiguration());

			Dimension[] optimisedDivision = hpScreenDivision;

			boolean optimize = (thisLorratecApplication.getBooleanProperty("viewers.optimize.display", true) && !Capabilities.isMammo());
			if (!optimize || hpScreenDivision == null || hpScreenDivision.length == 0) {
				return optimisedDivision;
			}

			if (nbViewers < countAvailableSlots(hpScreenDivision)) {
				int hpNbSlots = countAvailableSlots(hpScreenDivision);

				int nbScreens = ScreenUtilities.getNumberOfScreen();
				boolean isVerticalScreen = ScreenUtilities.isVerticalScreen();
				// Each candidate is applied to every screen. The middle candidate is 1x2 on a
				// vertical screen and 2x1 otherwise.
				Dimension[] availableDivision = new Dimension[] { new Dimension(2, 2), isVerticalScreen ? new Dimension(1, 2) : new Dimension(2, 1), new Dimension(1, 1) };
				// Keep the last (smallest) division that still fits all viewers
				for (Dimension div : availableDivision) {
					Dimension[] currentDivision = createListOfDimensionsForScreens(div, nbScreens);
					int availableSlots = countAvailableSlots(currentDivision);
					if (availableSlots < hpNbSlots && availableSlots >= nbViewers) {
						optimisedDivision = currentDivision;
					}
				}
			}

			return optimisedDivision;
		}

		/**
		 * Multiplies width by height for each entry. A null array or null entries count as zero
		 * slots.
		 */
		private static int countAvailableSlots(final Dimension[] dimensions) {
			int sum = 0;
			if (dimensions != null) {
				for (final Dimension dimension : dimensions) {
					if (dimension != null) {
						sum += dimension.width * dimension.height;
					}
				}
			}
			return sum;
		}

		/**
		 * Every entry is the same Dimension instance, not a copy. Returns null for a null
		 * dimension and an empty array for zero screens.
		 */
		private static Dimension[] createListOfDimensionsForScreens(final Dimension dim, int nbScreen) {
			Dimension[] screensDimension = null;
			if (dim != null) {
				screensDimension = new Dimension[nbScreen];
				for (int i = 0; i < nbScreen; i++) {
					screensDimension[i] = dim;
				}
			}
			return screensDimension;
		}
	}
