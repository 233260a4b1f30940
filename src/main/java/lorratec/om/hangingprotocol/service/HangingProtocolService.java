package lorratec.om.hangingprotocol.service;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.SwingWorker;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.db.basicHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.om.StudyResolutionSize;
import lorratec.om.StudyResolutionSizeList;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.action.HangingProtocolAction;
import lorratec.om.hangingprotocol.action.MammoHangingProtocolAction;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.PreviewerOpeningMode;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.param.utils.HangingProtocolParamUtils;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.hangingprotocol.utils.HangingProtocolFilter;
import lorratec.om.hangingprotocol.utils.HangingProtocolSorter;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.image.CompareWithHistory;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.HistoryFinder;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.SilentCheckForHistoryManager;
import lorratec.om.image.action.study.SilentCompareWithHistoryAction;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.rt.serieretriever.RTSeriesRetriever;
import lorratec.om.image.mammo.factory.CompareWithHistoryFactory;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.protocolingpresetsgroup.ProtocolingPresetsGroupManager;
import lorratec.service.interfaces.ComputeMammoFieldsMessage;
import lorratec.util.Archivable;
import lorratec.util.DebugTools;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public final class HangingProtocolService {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

	private HangingProtocolService() {
	}

	public static void openStudy(final HangingProtocolData hangingProtocol, List<DocMM> inputDocMMs) {
		if (PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("HPS.openStudy: hp = {}/{}, docs = {}",
					new Object[] { hangingProtocol,
							hangingProtocol.getAction(),
							DocMMHelper.getListOfDocIds(inputDocMMs) });
		}

		// If needed, compute mammo fields (series type, laterality .. etc)
		if (Capabilities.isMammo()) {
			inputDocMMs = computeMissingMammoFieldsIfNeeded(inputDocMMs);
		}

		// get TMR if needed
		BorneGUI borneGUI = null;
		if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			borneGUI = (BorneGUI) thisLorratecApplication.getReferenceFrame();
			try {
				// The list may be replaced with one that includes linked RT docs; a missing RT
				// series aborts the whole open after an error dialog.
				inputDocMMs = RTSeriesRetriever.extractAndLinkRTDocs(inputDocMMs, borneGUI);
			} catch (RTSeriesRetriever.RtSeriesException e) {
				LorratecDialog.errorDialog(
						thisLorratecApplication.getReferenceFrame(),
						Language.translate("Error"),
						Language.translate("Could not find all related RT Series")
				);
				return;
			}
		}

		// Final copy so the anonymous SwingWorker can capture it.
		final List<DocMM> processedDocMMList = inputDocMMs;

		/**
		 * when opening new docs, we close all actually opened previewer if there is some
		 */
		PreviewFramesManager.getInstance().removeAllPreviewers();

		/**
		 * Set the opening order (according OPENING_ORDER property)
		 * this way, we dont sort the hp docs list, but the final set of docs to open
		 */
		if (!processedDocMMList.isEmpty()) {
			// Sorts the docs that will really open, not the HP's own doc list.
			ViewerManager.setOpeningOrder(processedDocMMList);
		}

		// Check for the one and Only One Click Compare Double Click
		if (HistoryComparisonManager.getInstance().isHistoryComparisonActivated()
				&& thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			// check the prior state of the study (opened/archived/downloading)
			List<basicElHeader> list = new ArrayList<>();
			for (DocMM doc : processedDocMMList) {
				list.add(doc.getFirstElement());
			}
			// A false result means the user cancelled, so nothing opens.
			if (!HistoryComparisonManager.checkThatElementCanBeOpen(list)) {
				// user was asked to cancel this operation
				return;
			}
		}
		if (hangingProtocol.getAction() == Action.ONE_CLICK_COMPARE) {
			for (DocMM doc : processedDocMMList) {
				basicHeader bh = doc.getFirstElement();
				if (bh instanceof dicomStudy) {
					HistoryComparisonManager.getInstance().setCurrentStudy((ElMM) bh);
					// The count covers every processed doc, not just dicom studies; perform lowers
					// it later if screen limits drop some.
					HistoryComparisonManager.getInstance().setNumberOfInitialsCurrentSeries(processedDocMMList.size());
					break;
				}
			}
		}
		// store the current Hanging Protocol that is used in order to change the layout out of the hanging protocol
		HistoryComparisonManager.getInstance().setActiveHangingProtocol(hangingProtocol);

		// Whether the filtering criteria matched, we check if we need to perform the compareWithHistory
		HangingProtocolSequenceService hangingProtocolSequenceService = HangingProtocolSequenceService.getInstance();
		// History is searched in the background only when compare-with-history is set and the
		// sequence has none stored yet; otherwise perform runs at once with the stored history.
		if (hangingProtocol.getCompareWithHistory() > 0
				&& hangingProtocolSequenceService.getHistoryStudy() == null) {
			// cwh may take some time (depends on the configuration and remote CWH parts), so, we perform it into a
			// swingworker and then, we can complete the perform of the hanging protocol.
			// We need to do it like this because, if there is no CWH, or, if supposed CWH studies have already
			// be searched, whe don't need to use the swingworkers to have an immediate perform of the HP.
			SwingWorker<List<DocMM>> swingWorker = new SwingWorker<List<DocMM>>() {
				@Override
				public List<DocMM> construct() {
					return HangingProtocolService.getHistory(
							hangingProtocol,
							processedDocMMList,
							thisLorratecApplication.getReferenceFrame()
					);
				}

				@Override
				public void finished() {
					// An empty or null history result still opens the current docs, without
					// history.
					List<DocMM> historyDocs = getValue();
					// Null docsToUpdate makes perform treat this as a fresh open rather than
					// an update.
					perform(hangingProtocol, processedDocMMList, null, historyDocs != null ? historyDocs : new ArrayList<>());
				}
			};
			swingWorker.start();
		} else {
			// get from HP sequence the history study
			Set<DocMM> historyDocs = hangingProtocolSequenceService.getHistoryStudy();
			perform(
					hangingProtocol,
					processedDocMMList,
					new ArrayList<>(),
					historyDocs != null ? new ArrayList<>(historyDocs) : new ArrayList<>()
			);
		}

		// Perform actions
		if (hangingProtocol.hasActionsToPerform()) {
			performActions(hangingProtocol);
		}
	}

	public static List<DocMM> computeMissingMammoFieldsIfNeeded(List<DocMM> inputDocMMs) {
		List<String> elIdsWithMissingMammoField = new ArrayList<String>();
		for (DocMM inputDocMM : inputDocMMs) {
			if (inputDocMM != null
					&& inputDocMM.getFirstElement() != null
					&& inputDocMM.getFirstElement() instanceof dicomStudy
					&& DicomUtilities.isMammoContext(inputDocMM.getFirstElement())) {
				// does the mammo information of the docMM need to be updated ?
				dicomStudy study = (dicomStudy) inputDocMM.getFirstElement();
				// Flags a study when its index name is blank or its mammo classification is
				// missing. US and MR studies are never sent.
				if ((org.apache.commons.lang3.StringUtils.isBlank(study.getIndexName()) || study.getMammoClassification() == null)
						&& !"US".equalsIgnoreCase(study.getModality())
						&& !"MR".equalsIgnoreCase(study.getModality())) {
					// The ".1" suffix is stripped here and in the filter below, so the input docs
					// and the flagged ids match on the same form.
					elIdsWithMissingMammoField.add(StringUtils.removeEnd(study.getId(), ".1"));
				}
			}
		}
		// Let's compute them
		if (!elIdsWithMissingMammoField.isEmpty()) {
			List<DocMM> results = inputDocMMs
					.stream()
					.filter(docMM -> !elIdsWithMissingMammoField.contains(StringUtils.removeEnd(docMM.getId(), ".1")))
					.collect(Collectors.toList());
			DMManager dmManager = DMManager.getBrowserDMManager();
			if (dmManager != null) {
				Message message = new ComputeMammoFieldsMessage(elIdsWithMissingMammoField);
				try {
					// Recomputed docs go after the unchanged ones, so input order is not kept. Any
					// failure returns the original list untouched.
					results.addAll((List<DocMM>) dmManager.getOpenMomo().sendMessage(message).get(0));
					return results;
				} catch (Exception e) {
					LOGGER.error("Problem while computing indexname", e);
					return inputDocMMs;
				}
			}
		}
		return inputDocMMs;
	}

	public static void perform(
			HangingProtocolData hangingProtocol,
			List<DocMM> inputDocMMs,
			List<DocMM> docsToUpdate,
			List<DocMM> newHistoryDocs
	) {
		if (LOGGER.isDebugEnabled() && hangingProtocol != null) {
			LOGGER.debug(
					"The used sequence: [ {} ], and the used hanging protocol: [ {} ] ",
					hangingProtocol.getSequence(),
					hangingProtocol
			);
		}

		// Null and empty both mean a fresh open, not an update of existing viewers.
		boolean docsToUpdateIsNull = docsToUpdate == null || docsToUpdate.isEmpty();

		// current docs exclude filtered ones (previously existing opposite filter)
		List<DocMM> allDocsToOpen = HangingProtocolFilter.excludeDocuments(hangingProtocol, inputDocMMs);
		// exclude sub-action documents from the current list that is to be opened on-the-fly (not via the Previewer)
		List<DocMM> inputDocsOfMainAction = HangingProtocolFilter.excludeSubActionDocuments(hangingProtocol.getSubActionCriterion(), allDocsToOpen);
		// get sub action corresponding documents
		List<DocMM> inputDocsOfSubAction = HangingProtocolFilter.extractSubActionDocuments(hangingProtocol.getSubActionCriterion(), allDocsToOpen);

		if (thisLorratecApplication.getBooleanProperty("hp.multipleExams.last", false)) {
			// Keeps only the study with the latest acquisition date.
			inputDocsOfMainAction = filterListAccordingToHpMultipleExamsLast(inputDocsOfMainAction);
		}

		// sort main action list
		inputDocsOfMainAction = HangingProtocolSorter.sortDocuments(hangingProtocol.getDocumentComparator(), inputDocsOfMainAction);
		// exclude new Hanging Protocol criterion and sort that list
		newHistoryDocs = HangingProtocolFilter.excludeDocuments(hangingProtocol, newHistoryDocs);
		// New history docs get the same exclusion and ordering as the main docs so positions pair
		// up.
		newHistoryDocs = HangingProtocolSorter.sortDocuments(hangingProtocol.getDocumentComparator(), newHistoryDocs);

		// check if previewer has already been opened, if not, we set it to open (for Current docs and history)
		boolean firstOpen = PreviewFramesManager.getInstance().getNumberOfPreviewersOpened() == 0;

		// get list without the condition for the hp, and open previewer if necessary
		List<DocMM> limitedDocs = limitDocsAndOpenPreviewer(hangingProtocol, firstOpen, inputDocsOfMainAction);

		// if the preview is displayed in place of the hp (maybe user was asked to cancel something)
		if (limitedDocs == null) {
			return;
		}

		// let's see if there was some conditioning for the hanging protocol
		int numberOfRestrictedDocument = inputDocsOfMainAction.size() - limitedDocs.size();

		// A positive count means screen limits dropped docs, so the history manager is told the
		// smaller number.
		if (numberOfRestrictedDocument > 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
						"Updating the number of series that the HistoryComparisonManager should handle: " +
								"The last {} selected series are not planned to be automatically displayed because " +
								"of screens limitations",
						numberOfRestrictedDocument
				);
			}
			HistoryComparisonManager.getInstance().setNumberOfInitialsCurrentSeries(limitedDocs.size());
		}

		// Docs are only recorded as in process on a fresh open when no other HP run is pending.
		if (docsToUpdateIsNull
				&& HangingProtocolManager.getInstance().getDocsInProcess().isEmpty()) {
			for (DocMM docMM : limitedDocs) {
				HangingProtocolManager.getInstance().addDocInProcess(docMM);
			}
		}

		//Open The secondary viewers (actions, toolbar icons ...)
		PreviewFramesManager.getInstance().addToCurrentPreviewer(inputDocsOfSubAction, false);

		List<DocMM> historyDocs = new ArrayList<>();
		if (!docsToUpdateIsNull) {
			List<ImageSliceViewer> firstHistoryViewers =
					HangingProtocolManager.getInstance().getFirstHistoryViewers(docsToUpdate.get(0));
			for (Viewer viewer : firstHistoryViewers) {
				historyDocs.add(viewer.getCurrentEm().getDmRef());
			}
		}

		// Add physical resolution of docs to compare for the hanging protocol to be usable;
		// Clear studySizesList, in case we had already applied this method before
		StudyResolutionSizeList studySizesList = hangingProtocol.getStudySizesList();
		// Cleared because the same HP object can be applied several times.
		studySizesList.clear();

		List<DocMM> docToUpdates = new ArrayList<>();
		if (docsToUpdate != null) docToUpdates.addAll(docsToUpdate);
		// Order matters: updated docs, then existing history, then current, then new history,
		// matching the sizes list to the action's inputs.
		addToStudySizesAndResolutions(docToUpdates, studySizesList);
		addToStudySizesAndResolutions(historyDocs, studySizesList);
		addToStudySizesAndResolutions(limitedDocs, studySizesList);
		addToStudySizesAndResolutions(newHistoryDocs, studySizesList);

		// perform the HPs (with join displayed in first viewer)
		if (!inputDocsOfSubAction.isEmpty()
				&& (Action.JOIN == hangingProtocol.getSubAction()
				|| Action.FUSION == hangingProtocol.getSubAction())) {
			// Sort to have a proper xPosition for fusions..
			HangingProtocolParam createdHPParam = HangingProtocolParamUtils.createHPParam(hangingProtocol);
			// The value 2 is passed to the tools application domain of the joined doc's
			// parameters.
			createdHPParam.setToolsApplicationDomain(ImageSliceViewer.TAD_ALL_SLICES);
			DocMM refDoc = dm.createJoinedDoc(
					HangingProtocolSorter.sortDocuments(hangingProtocol.getDocumentComparator(), inputDocsOfSubAction),
					createdHPParam
			);
			// Marks the joined doc as built by the sub-action; it goes first so the join shows in
			// the first viewer.
			refDoc.getFirstElement().addStatus("[FAKE_SUBACTION]");
			limitedDocs.add(0, refDoc);
		}

		HangingProtocolAction hangingProtocolAction;
		if (Capabilities.isMammo()) {
			hangingProtocolAction = new MammoHangingProtocolAction(hangingProtocol);
		} else {
			hangingProtocolAction = new HangingProtocolAction(hangingProtocol);
		}
		hangingProtocolAction.perform(
				docsToUpdate,
				historyDocs,
				limitedDocs,
				newHistoryDocs,
				allDocsToOpen
		);
	}

	public static List<DocMM> filterListAccordingToHpMultipleExamsLast(List<DocMM> inputDocsOfMainAction) {
		// Throws NoSuchElementException on an empty list and ClassCastException if a first element
		// is not an ElMM.
		ElMM elMM = (ElMM) inputDocsOfMainAction.stream()
				.map(DocMM::getFirstElement)
				.map(ElMM.class::cast)
				.max(Comparator.comparing(ElMM::getAcquisitionDate))
				.get();
		inputDocsOfMainAction = inputDocsOfMainAction.stream()
				.filter(p -> ((ElMM) p.getLastElement()).getStudyIdentifier().equals(elMM.getStudyIdentifier()))
				.collect(Collectors.toList());
		return inputDocsOfMainAction;
	}

	public static List<DocMM> filterListAccordingToModalityFiltered(List<DocMM> inputDocMMs) {
		List<DocMM> docMMs = new ArrayList<>(inputDocMMs);
		String previewerUnauthorizedModalities = thisLorratecApplication.getProperties("previewer.modalities.unauthorized");
		String previewerAuthorizedModalities = thisLorratecApplication.getProperties("previewer.modalities.authorized");

		Collection<String> previewerUnauthorizedModalitiesList = new ArrayList<>();
		Collection<String> previewerAuthorizedModalitiesList = new ArrayList<>();

		if (StringUtils.isNotBlank(previewerUnauthorizedModalities)) {
			previewerUnauthorizedModalitiesList.addAll(Stream.of(StringUtils.deleteWhitespace(previewerUnauthorizedModalities).split(",")).collect(Collectors.toList()));
		}

		if (StringUtils.isNotBlank(previewerAuthorizedModalities)) {
			previewerAuthorizedModalitiesList.addAll(Stream.of(StringUtils.deleteWhitespace(previewerAuthorizedModalities).split(",")).collect(Collectors.toList()));
		}

		// A non-empty authorized list wins and the unauthorized list is then ignored. Spaces are
		// removed, e.g. "CT, MR" becomes CT and MR.
		if (CollectionUtils.isNotEmpty(previewerAuthorizedModalitiesList)) {
			docMMs.removeIf(docMM -> !previewerAuthorizedModalitiesList.contains(docMM.getModalityOfFirstElement()));
		} else if (CollectionUtils.isNotEmpty(previewerUnauthorizedModalitiesList)) {
			docMMs.removeIf(docMM -> previewerUnauthorizedModalitiesList.contains(docMM.getModalityOfFirstElement()));
		}
		return docMMs;
	}

	/**
	 * Current Action is performed from the HP
	 */
	private static void performActions(HangingProtocolData hangingProtocol) {
		// Perform actions
		for (lorratec.awt.actions.Action action : hangingProtocol.getActionsToPerform()) {
			// The id 1001 equals ActionEvent.ACTION_PERFORMED, and the source is the hanging
			// protocol.
			action.actionPerformed(new ActionEvent(hangingProtocol, 1001, ""));
		}
	}

	public static List<DocMM> getHistory(HangingProtocolData hangingProtocol, List<DocMM> docs, Frame frame) {
		CompareWithHistory compareWithHistory = CompareWithHistoryFactory.getInstance().getCompareWithHistory(frame, docs, true);
		if (compareWithHistory != null) {
			if ("mammo".equals(hangingProtocol.getPresetGroup())) {
				// The "mammo" preset group starts the history search at level 1.
				compareWithHistory.setCurrentSearchLevel(1);
			}
			compareWithHistory.setActionToPerform(HistoryFinder.POSSIBLE_ACTIONS.PREVIEW_AND_COMPARE);
			// give the HP to the search manager
			compareWithHistory.setHangingProtocol(hangingProtocol);

			// perform
			compareWithHistory.perform();
			List<DocMM> results = compareWithHistory.getDocumentsToCompare();
			if (results != null && !results.isEmpty()) {
				for (DocMM doc : docs) {
					// Removes the input docs from the results so only real history studies are
					// returned.
					if (results.contains(doc)) {
						results.remove(doc);
					}
				}
				for (DocMM result : results) {
					if (result != null && result.getFirstElement() != null && result.getFirstElement().getMammoClassification() == null) {
						// History docs with no classification default to MAMMO.
						result.getFirstElement().setMammoClassification(MammoModality.MAMMO);
					}
				}
				return results;
			}
		}
		return new ArrayList<>();
	}

	private static void addToStudySizesAndResolutions(List<DocMM> docs, StudyResolutionSizeList studySizesList) {
		for (DocMM doc : docs) {
			if (doc != null && doc.getFirstElement() != null && doc.getFirstElement() instanceof dicomStudy) {
				dicomStudy study = (dicomStudy) doc.getFirstElement();
				StudyResolutionSize studyResolutionSize = new StudyResolutionSize();
				studyResolutionSize.setWidth(study.getXSize());
				studyResolutionSize.setHeight(study.getYSize());
				// Indexing name and pixel spacing come from the first image only; studies without
				// images add only width and height.
				if (study.getData() != null && !study.getData().isEmpty()) {
					dicomImage firstDicomImage = study.getData().get(0);
					if (firstDicomImage != null) {
						studyResolutionSize.setIndexingName(firstDicomImage.getIndexingName());
						studyResolutionSize.setPixelSpacingX(firstDicomImage.getPixelSpacingX());
						studyResolutionSize.setPixelSpacingY(firstDicomImage.getPixelSpacingY());
					}
				}
				studySizesList.addStudyResolutionSize(studyResolutionSize);
			}
		}
	}

	private static List<DocMM> limitDocsAndOpenPreviewer(
			HangingProtocolData hangingProtocol,
			boolean firstOpen,
			List<DocMM> inputDocMMs
	) {
		// if history study can't be open (maybe user click on cancel in the list of elements that are already
		// being uploaded, we don't want to perform this HP anymore
		if (!inputDocMMs.isEmpty() && !DMManager.getBrowserDMManager().canBeOpened(inputDocMMs.get(0))) {
			// Null tells perform to stop the whole hanging protocol, unlike an empty list, which
			// still goes on.
			return null;
		}

		List<DocMM> docsToOpen = new ArrayList<>();

		// take documents that match opening criteria (if there are some)
		boolean forceOpenPreviewer = false;
		for (DocMM doc : inputDocMMs) {
			if (HangingProtocolFilter.checkIfMayOpenAutomaticallySeries(hangingProtocol.getDoNotOpenCriteria(), doc.getFirstElement())) {
				docsToOpen.add(doc);
			} else {
				// A doc held back by the do-not-open criteria forces the previewer so it stays
				// reachable.
				forceOpenPreviewer = true;
			}
		}

		if (firstOpen) {
			// JOIN merges every document into one viewer, so only one slot is needed whatever the
			// list size.
			int nbViewers = 1; // 1 viewer opened for JOIN
			if (hangingProtocol.getAction() != Action.JOIN) {
				nbViewers = docsToOpen.size();
			}

			Dimension[] nbVperScreen = Screen.convertListOfScreenToDimensionArray(hangingProtocol.getScreenConfiguration());
			if (nbVperScreen == null) {
				nbVperScreen = DisplayOptimizer.getNumberHorizAndVertViewersPerScreen(
						nbViewers,
						ScreenUtilities.getNumberOfScreen(),
						docsToOpen,
						false
				);
			}
			int nbViewersThatCanBeDrawnOnScreens = 0;
			for (Dimension aNbVperScreen : nbVperScreen) {
				// Capacity is the sum of columns times rows per screen, e.g. 2x2 plus 1x2 gives 6.
				nbViewersThatCanBeDrawnOnScreens += (aNbVperScreen.width * aNbVperScreen.height);
			}

			// check if displayer can contain all docs
			if (hangingProtocol.getAction() == Action.ONE_CLICK_COMPARE
					&& HistoryComparisonManager.getInstance().isHistoryComparisonActivated()) {
				if (nbViewers <= nbViewersThatCanBeDrawnOnScreens) {
					// we want the biggest number of current studies displayed, but limit CWH'd ones
					HistoryComparisonManager.getInstance().setTryToMaintainTheDisplayMatrix(true);
				} else if (nbViewers >= ScreenUtilities.getNumberOfScreen() * 2
						&& (hangingProtocol.getName().startsWith("OCC_DEFAULT") || hangingProtocol.getName().startsWith("ZCC_DEFAULT"))) {
					// we want two viewers per screen
					nbViewers = ScreenUtilities.getNumberOfScreen() * 2;
				} else {
					// we can't display all studies on the screen, then we limit the number of displayed viewers
					// so that a maximum of viewers can contain the CWH'd studies
					HistoryComparisonManager.getInstance().setTryToMaintainTheDisplayMatrix(true);
					// Too many docs: fill every slot, and let the history comparison keep the
					// display matrix.
					nbViewers = nbViewersThatCanBeDrawnOnScreens;
				}
			} else if (nbVperScreen == null) {
				nbVperScreen = DisplayOptimizer.getNumberHorizAndVertViewersPerScreen(
						nbViewers,
						ScreenUtilities.getNumberOfScreen(),
						docsToOpen,
						false
				);
			}

			// Caps the viewer count at screen capacity. Example: 2 screens of 2x2 give 8 slots, so
			// 11 docs become 8 viewers.
			nbViewers = Math.min(nbViewers, nbViewersThatCanBeDrawnOnScreens); // on veut le min
			HangingProtocolParam forcedParam = HangingProtocolParamUtils.createHPParam(hangingProtocol);

			// open Previewer if necessary :
			//a treillis positioning can be forced
			if (PreviewerOpeningMode.ALWAYS == hangingProtocol.getOpenPreviewerCriteria()
					|| forceOpenPreviewer
					|| hangingProtocol.getAction() != Action.JOIN
					&& PreviewerOpeningMode.IF_CANT_OPEN_ALL_SERIES == hangingProtocol.getOpenPreviewerCriteria()
					&& inputDocMMs.size() > nbViewers) {

				//in mammo, we force the Hanging Protocol to some more generic one
				//this best match is taken from the presets group of the hanging protocol
				HangingProtocolData hpForOpenFromPreviewer = hangingProtocol;
				// A Tomo doc wins at once and ends the loop; a Mammo match only sets the value, so
				// a later Tomo doc can still replace it.
				if (Capabilities.isMammo() && inputDocMMs != null) {
					HangingProtocolData pr = null;
					for (DocMM inputDocMM : inputDocMMs) {
						if (DicomUtilities.isTomoContext(inputDocMM.getFirstElement())) {
							pr = (HangingProtocolData) ProtocolingPresetsGroupManager.getInstance().getPresets(hangingProtocol.getPresetGroup()).getHangingProtocolManager().getPreset("Mammo/Tomo Any");
							break;
						} else if (DicomUtilities.isMammoContext(inputDocMM.getFirstElement())) {
							pr = (HangingProtocolData) ProtocolingPresetsGroupManager.getInstance().getPresets(hangingProtocol.getPresetGroup()).getHangingProtocolManager().getPreset("Mammo Any");
						}
					}
					if (pr != null) {
						hpForOpenFromPreviewer = pr;
					}
				}
				if (PERF_LOGGER.isInfoEnabled()) {
					PERF_LOGGER.info("HP Service: opening previewer for docs = {}",
							DocMMHelper.getListOfDocIds(inputDocMMs));
				}
				PreviewFramesManager.getInstance().startPreview(
						inputDocMMs,
						thisLorratecApplication.getBooleanProperty(
								"alwaysReuseSamePreviewer",
								false
						),
						true,
						nbVperScreen,
						Capabilities.isMammo() ? null : forcedParam,
						// pass the treillis from the HP
						hpForOpenFromPreviewer,
						false,
						false,
						null,
						false/*wasPreviewerAlreadyOpen*/,
						true/*fillPreviewerWithBothSides*/,
						true
				);

				ElMM.StudyIdentifier uniqueStudyIdentifier = ElMM.StudyIdentifier.getUniqueStudyIdentifier(inputDocMMs);
				if (uniqueStudyIdentifier != null) {
					BorneGUI browser = null;
					if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
						browser = (BorneGUI) thisLorratecApplication.getReferenceFrame();
					}
					if (browser != null) {
						List<DocMM> allDocs = browser.getAllDocuments();
						// The previewer is tagged with the study identifier only when the browser
						// holds no docs, or all its docs of that study are the ones being opened.
						if (allDocs == null
								|| allDocs.isEmpty()
								|| browser.getNumberOfDocsWithStudyIdentification(uniqueStudyIdentifier) == inputDocMMs.size()) {
							// Since all the series opened in the preview belong to the same study,
							// this means that the opened study contains only preview
							if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null) {
								// We update the StudyIdentifier of the unique study to be previewed so
								// later this will allow further comparison with currently opened study and
								// also update the previewer's title with an explicit name.
								PreviewFramesManager.getInstance().getCurrentPreviewer().setUniqueAccessionNumber(
										uniqueStudyIdentifier);
							}
						}
					}
				}
			}

			// Launch the history search in a separate thread
			try {
				if (!inputDocMMs.isEmpty()) {
					if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null) {
						DocMM docMM = IterableUtils.find(inputDocMMs, new Predicate<DocMM>() {
							public boolean evaluate(DocMM doc) {
								return HangingProtocolService.isInScope(hangingProtocol.getApplicationCriteria(), doc);
							}
						});
						if (docMM != null && SilentCompareWithHistoryAction.isActionValid(docMM)) {
							new Thread(
									new Runnable() {
										public void run() {
											String logTracer = "HP ( " + DebugTools.getTimeStamp(System.currentTimeMillis()) + " )";
											LOGGER.info("History search for doc [ {} ] with action [ {} ]", docMM.getAllElementIDs(), logTracer);
											SilentCheckForHistoryManager.getInstance().getNumberOfStudiesForEachLevel(
													PreviewFramesManager.getInstance().getCurrentPreviewer(), docMM, logTracer
											);
										}
									}
							).start();
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error("Problem when searching for history: ", e);
			}

			// If there are too many docs to open, remove those that cannot be displayed if no specific layout is defined
			if (docsToOpen.size() > nbViewers
					&& hangingProtocol.getAction() != Action.JOIN
					&& (hangingProtocol.getViewersConfiguration() == null
					|| hangingProtocol.getViewersConfiguration().isEmpty())) {
				// Truncation keeps the first nbViewers docs in sorted order; the rest stay
				// reachable through the previewer. JOIN and explicit viewer layouts skip this.
				docsToOpen = docsToOpen.subList(0, nbViewers);
			}
		}
		return docsToOpen;
	}

	public static boolean isInScope(Archivable applicationCriteria, DocMM doc) {
		// Null criteria accept every doc.
		if (applicationCriteria == null) {
			return true;
		}

		// mammo-specific hp-filters for non-mammo series
		if (doc.getFirstElement() instanceof dicomStudy) {
			dicomStudy study = (dicomStudy) doc.getFirstElement();
			if (DicomUtilities.isMammoHistory(study)) {
				// For mammo history studies the criterion (6, 1.0) is rewritten as (5, 0.0). This
				// changes the passed criteria object itself, so later calls see the new one.
				Archivable.Criterion searchedCriterion = new Archivable.Criterion(6, 1.0f);
				if (applicationCriteria.containsCriterion(searchedCriterion)) {
					Archivable.Criterion replacementCriterion = new Archivable.Criterion(5, 0.0f);
					applicationCriteria.modify(searchedCriterion, replacementCriterion);
				}
			}
		}

		// standard case
		basicElHeader bel = doc.getFirstElement();
		return applicationCriteria.isToBeArchived(bel);
	}
}
