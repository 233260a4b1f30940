/*
 * Tracks the open preview frames, decides whether a preview request reuses the newest frame or
 * opens another, and moves the old frame's state onto the frame that replaces it. startPreview
 * filters documents by the authorized or unauthorized modality properties, then either builds a
 * PreviewFrame on the calling thread or posts a PREVIEW_DOCUMENTS command to the DMManager.
 * addPreviewer and removePreviewer keep previewFrames up to date and attach one shared component
 * listener. Adding, removing, showing and hiding a frame each fire a PreviewFrameManagerEvent
 * subclass to listeners such as ShowLastPreviewerAction. Most reads iterate a snapshot of the
 * list, and as a ViewerListener the manager updates preview display icons when viewers open or
 * close.
 */
package lorratec.om.image.previewer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.PreviewDisposition;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.Command;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public final class PreviewFramesManager extends DefaultEventProducer
	implements ViewerManager.ViewerListener
{
	private static final Logger	LOGGER					 = LoggerFactory.getInstance()
																									 .getDefaultLogger();
	/**
	 * Key that reuseDialog sets to "yes" and saves as a user parameter when the user picks Always
	 * Re-use.
	 */
	private static final String REUSE_PROPERTY_NAME	 = "alwaysReuseSamePreviewer";
	private static PreviewFramesManager instance;

	/**
	 * Created on first call; the constructor registers the instance with ViewerManager, so viewer
	 * add/remove callbacks start only once some code has asked for the instance.
	 */
	public static PreviewFramesManager getInstance()
	{
		if (instance == null)
			instance = new PreviewFramesManager();

		return instance;
	}

	/**
	 * List order matters: the last element is treated as the newest previewer by startPreview,
	 * addToCurrentPreviewer and checkIfAtLeastOneDocIsNew.
	 */
	private List<PreviewFrame>					previewFrames					 = new Vector<>();
	/**
	 * A single shared listener instance, so removePreviewer can detach exactly the listener that
	 * addPreviewer attached.
	 */
	private ComponentAdapter					componentListener			 = new ComponentAdapter()
	{
		@Override
		public void componentShown(ComponentEvent e)
		{
			onPreviewFrameShown();
		}

		@Override
		public void componentHidden(ComponentEvent e)
		{
			onPreviewFrameHidden();
		}
	};
	/**
	 * Held weakly so a closed frame can still be collected; getCurrentPreviewer uses it only while
	 * the frame is still showing.
	 */
	private WeakReference<PreviewFrame> lastPreviewerWithFocus;

	private PreviewFramesManager()
	{
		ViewerManager.addViewerListener(this);
	}

	/**
	 * With startImmediatelyInThisThread the new frame is built here and the old one exits after it
	 * is shown; otherwise the request is queued as a DMManager command.
	 */
	public void startPreview(List<DocMM> docMMs, boolean alwaysReuseSamePreviewer, boolean startImmediatelyInThisThread, Dimension[] nbViewersPerScreen, HangingProtocolParam forcedParam,
			HangingProtocolData launcherHangingProtocol, boolean forceDontCloseViewers, boolean replaceLastPreviewer, String forcedLayoutId, boolean fromUnFreezeOrToggleHPFilterActions,
			boolean launchedFromHangingProtocol, boolean applyModalityFiltering)
	{
		PreviewFrame pf = null;
		ElMM.StudyIdentifier uniqueStudyIdentifier = null;
		List<String> selectedTabs = null;
		boolean filteredBySomeUserPropertiesOrHPFilters = false;
		PreviewerHistoryFilter historyLimitationInTimeFilter = null;
		final List<PreviewFrame> previewers = getPreviewers();

		// The dialog is asked only when previewers exist and both flags are false; the reused
		// frame leaves the list here but stays open until the new frame is built.
		if (!previewers.isEmpty() && (replaceLastPreviewer || alwaysReuseSamePreviewer || reuseDialog()))
		{
			pf = previewers.get(previewers.size() - 1);
			// Only a replacement inherits the accession number, selected tabs, filtered flag and
			// history time filter; plain reuse starts from defaults.
			if (replaceLastPreviewer)
			{
				uniqueStudyIdentifier = pf.getUniqueAccessionNumber();
				selectedTabs = pf.getSelectedTabs();
				filteredBySomeUserPropertiesOrHPFilters = pf.isFiltered();
				historyLimitationInTimeFilter = pf.getHistoryLimitationInTimeFilter();
			}
			removePreviewer(pf);
		}

		Rectangle currentPreviewerBounds = null;
		JScrollBar currentScrollBar = null;
		JScrollBar currentSelectionTabsScrollBar = null;

		final BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();
		final DMManager dmm = bg.getDMManager();

		// A null list means "preview whatever is selected in the browser", after the browser has
		// filtered it and warned the user.
		if (docMMs == null)
			docMMs = bg.filterImagesAndNotifyUser(bg.getSelectedDocMMs());

		if (CollectionUtils.isNotEmpty(docMMs))
		{
			String previewerUnauthorizedModalities = thisLorratecApplication.getProperties("previewer.modalities.unauthorized");
			String previewerAuthorizedModalities = thisLorratecApplication.getProperties("previewer.modalities.authorized");
			Collection<String> previewerUnauthorizedModalitiesList = new ArrayList<>();
			Collection<String> previewerAuthorizedModalitiesList = new ArrayList<>();

			// Values are comma lists with spaces ignored, e.g. "CR, DX" becomes "CR,DX" and then
			// the entries CR and DX.
			if (StringUtils.isNotBlank(previewerUnauthorizedModalities))
				previewerUnauthorizedModalitiesList.addAll(Stream.of(StringUtils.deleteWhitespace(previewerUnauthorizedModalities).split(",")).collect(Collectors.toList()));

			if (StringUtils.isNotBlank(previewerAuthorizedModalities))
				previewerAuthorizedModalitiesList.addAll(Stream.of(StringUtils.deleteWhitespace(previewerAuthorizedModalities).split(",")).collect(Collectors.toList()));

			final int docMMsOriginalSize = docMMs.size();
			List<DocMM> filteredDocMMs = new ArrayList<>(docMMs);
			// An authorized list takes precedence; the unauthorized list is applied only when no
			// authorized list is set.
			if (applyModalityFiltering && CollectionUtils.isNotEmpty(previewerAuthorizedModalitiesList))
			{
				filteredDocMMs.removeIf(docMM -> !previewerAuthorizedModalitiesList.contains(docMM.getModalityOfFirstElement()));

				// Only the copy in filteredDocMMs is filtered, so this tests that copy; an
				// authorized list that matches nothing opens no previewer. A previewer being
				// replaced (pf) is already out of the list, so it is still replaced by an empty
				// one whose filter can be toggled off.
				if (CollectionUtils.isEmpty(filteredDocMMs) && pf == null)
					return;
			}
			else if (applyModalityFiltering && CollectionUtils.isNotEmpty(previewerUnauthorizedModalitiesList))
			{
				filteredDocMMs.removeIf(docMM -> previewerUnauthorizedModalitiesList.contains(docMM.getModalityOfFirstElement()));

				if (CollectionUtils.isEmpty(filteredDocMMs) && pf == null)
					return;
			}

			boolean previewFrameToOpenShouldBeFilteredBySomeUserPropertiesOrHPFilters = false;
			// Any removal marks the new frame as filtered, e.g. 5 documents with 2 removed gives 3
			// and sets the flag.
			if (filteredDocMMs.size() < docMMsOriginalSize)
				previewFrameToOpenShouldBeFilteredBySomeUserPropertiesOrHPFilters = true;

			if (startImmediatelyInThisThread)
			{
				// True only when replacing a frame and the new request, filtered or not, has at
				// least as many documents as that frame's originals; e.g. old originals 4, new
				// request 5 filtered to 3 gives 5 >= 4, so true.
				boolean historySearchFinished = ((pf != null) && ((filteredDocMMs.size() >= pf.getDrawableArea().getOriginalDocuments().size())
						|| (docMMsOriginalSize >= pf.getDrawableArea().getOriginalDocuments().size())));

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("History search finished = {}: pf = {}, filteredDocMMs.size() = {}, pf.getDrawableArea().getOriginalDocuments().size() = {}", historySearchFinished,
							pf == null ? "NULL" : "not NULL", filteredDocMMs.size(), (pf != null) ? pf.getDrawableArea().getOriginalDocuments().size() : "pf NULL");

				// Both the filtered list and the unfiltered docMMs are passed, so the frame keeps
				// what was removed by modality filtering.
				final PreviewFrame newPf = new PreviewFrame(filteredDocMMs, dmm, bg, launcherHangingProtocol, historySearchFinished, fromUnFreezeOrToggleHPFilterActions, launchedFromHangingProtocol,
						filteredBySomeUserPropertiesOrHPFilters || previewFrameToOpenShouldBeFilteredBySomeUserPropertiesOrHPFilters, applyModalityFiltering, docMMs,
						historyLimitationInTimeFilter);
				if (replaceLastPreviewer)
				{
					newPf.setUniqueAccessionNumber(uniqueStudyIdentifier);
					newPf.selectGivenTabs(selectedTabs);
					newPf.checkAllSelectionTagsItemStates();
				}

				// The new frame is shown before the old one exits; bringing it to front and
				// repainting are deferred until pending events have run.
				newPf.setVisible(true);

				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						newPf.toFront();
						newPf.repaint();
					}
				});

				// Bounds and scroll bars are read from the old frame before exit; open
				// DicomStudyViewers are then wired to the new disposition panel and placed on it
				// at once through onWindowPositionned.
				if (pf != null)
				{
					currentPreviewerBounds = pf.getBounds();
					currentScrollBar = pf.getScrollBar();
					currentSelectionTabsScrollBar = pf.getSelectionTabScrollBar();
					pf.exit(forceDontCloseViewers);

					PreviewDisposition dispositionPanel = newPf.getDispositionPanel();

					for (Viewer viewer : ViewerManager.getViewerList())
					{
						if (viewer instanceof DicomStudyViewer)
						{
							DicomStudyViewer dsv = (DicomStudyViewer) viewer;

							dsv.addWindowFinishListener(dispositionPanel);
							dsv.addWindowPositionListener(dispositionPanel);

							dispositionPanel.onWindowPositionned(dsv);
						}
					}
				}

				if (forcedLayoutId != null)
					newPf.setForcedLayoutId(forcedLayoutId);

				if (nbViewersPerScreen != null)
					newPf.setNbViewers(nbViewersPerScreen);

				newPf.setForcedParam(forcedParam);

				if (currentPreviewerBounds != null)
					newPf.setBounds(currentPreviewerBounds);

				// Scroll positions are restored on a later event-queue pass, and the single
				// toolbars are realigned after that.
				if ((currentScrollBar != null) || (currentSelectionTabsScrollBar != null))
				{
					final JScrollBar finalCurrentScrollBar = currentScrollBar;
					final JScrollBar finalCurrentSelectionTabsScrollBar = currentSelectionTabsScrollBar;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run()
						{
							newPf.setScrollsPositions(finalCurrentScrollBar, finalCurrentSelectionTabsScrollBar);

							SingleToolbarManager.getInstance()
																	.adjustSingleToolbarsYBounds();
						}
					});
				}
			}
			else
			{
				// The command receiver reads these by position: documents,
				// launched-from-hanging-protocol flag, then hanging protocol. The unfiltered
				// docMMs are sent, and layout, viewer count and forced parameters are not passed
				// on this path.
				List params = new Vector();
				params.add(docMMs);
				params.add(launchedFromHangingProtocol);
				params.add(launcherHangingProtocol);
				dmm.setCommand(Command.PREVIEW_DOCUMENTS, params, bg, CommandPriority.PRIORITY_NORMAL);
				// In the queued path the old frame exits right away, without waiting for the
				// command to run.
				if (pf != null)
					pf.exit(forceDontCloseViewers);
			}
		}
	}

	/**
	 * Returns true for Always Re-use (index 0, also saved as a user property) or Re-use (index 1);
	 * any other result means open a new previewer. The dialog's parent is the reference frame if
	 * visible, else the first previewer, which exists because the caller checked that the list is
	 * not empty.
	 */
	private boolean reuseDialog()
	{
		Frame referenceFrame = thisLorratecApplication.getReferenceFrame();
		Frame frame;
		if (referenceFrame != null && referenceFrame.isVisible())
			frame = referenceFrame;
		else
			frame = previewFrames.get(0);

		LorratecDialog dialog = new LorratecDialog(Language.translate("Another previewer is running"), Language.translate("There is already another previewer running.") + "\n" + Language.translate("Do you want to re-use the last previewer or to open a new one ?") + "\n\n" + Language.translate(
				"Select 'Always Re-use' to stop asking this question.") + "\n" + Language.translate("Press 'Shift' while clicking the 'Preview' button to show this question again."), frame, true);
		dialog.setIcon(LorratecDialog.ICON_QUESTION);
		List<String> buttons = new Vector();
		buttons.add(Language.translate("Always Re-use"));
		buttons.add(Language.translate("Re-use"));
		buttons.add(Language.translate("Open another"));
		dialog.setButtons((Vector) buttons);
		// Index 1, Re-use, is the default answer.
		dialog.setDefaultButton(1);
		dialog.setVisible(true);
		int result = dialog.getResult();

		if (result == 0)
		{
			thisLorratecApplication.setProperty(REUSE_PROPERTY_NAME, "yes");
			thisLorratecApplication.saveThisUserParameter(previewFrames.get(0), REUSE_PROPERTY_NAME);
		}
		return result == 0 || result == 1;
	}

	public void startPreview(List<DocMM> docMMs, boolean alwaysReuseSamePreviewer)
	{
		// Convenience entry: queued through the DMManager, with no replacement and with modality
		// filtering enabled.
		startPreview(docMMs, alwaysReuseSamePreviewer, false, null, null, null, false, false, null, false, false, true);
	}

	public void addPreviewer(PreviewFrame frame)
	{
		previewFrames.add(frame);
		frame.addComponentListener(componentListener);

		// Fired after the frame is in the list, so listeners counting previewers see the new
		// total.
		fireEvent(new PreviewFrameAddedEvent());
	}

	public void removePreviewer(PreviewFrame frame)
	{
		previewFrames.remove(frame);
		frame.removeComponentListener(componentListener);

		fireEvent(new PreviewFrameRemoveEvent());
	}

	public void notifyCloseAllRelatedViewer()
	{

		fireEvent(new PreviewFrameCloseAllViewersEvent());
	}

	public void removeAllPreviewers()
	{
		removeAllPreviewers(false);
	}

	/**
	 * Iterates a snapshot, so frames that change the list while exiting do not disturb the loop.
	 */
	public void removeAllPreviewers(boolean forceDontCloseViewers)
	{
		for (PreviewFrame pf : getPreviewers())
			pf.exit(forceDontCloseViewers);
	}

	/**
	 * Closes every previewer whose drawable area holds at least one of the given document ids;
	 * matches are collected first and closed afterwards.
	 */
	public void removePreviewersContainsTheseDocuments(final List<DocMM> docs)
	{
		if (docs == null)
			return;

		List<PreviewFrame> previewerToClose = VectorUtilities.collect(getPreviewers(), new Condition<PreviewFrame>() {
			@Override
			public boolean test(PreviewFrame pf)
			{

				for (DocMM doc : docs)
				{
					String id = doc.getId();
					if (pf.getDrawableArea()
								.containsDocument(id))
						return true;
				}
				return false;
			}
		});

		for (Iterator<PreviewFrame> iterator = previewerToClose.iterator(); iterator.hasNext();)
		{
			PreviewFrame pf = iterator.next();
			pf.exit(false);
		}
	}

	/**
	 * The copy is taken while holding the Vector's lock, so callers get a stable list even if
	 * frames are added or removed meanwhile.
	 */
	private List<PreviewFrame> getPreviewers()
	{

		synchronized (previewFrames)
		{
			return new Vector<>(previewFrames);
		}
	}

	/**
	 * Every event's source is the manager instance, hence the inner (non-static) classes.
	 */
	public class PreviewFrameManagerEvent extends Event
	{
		public PreviewFrameManagerEvent()
		{
			super(PreviewFramesManager.this);
		}
	}

	public class PreviewFrameHiddenEvent extends PreviewFrameManagerEvent
	{
		public PreviewFrameHiddenEvent()
		{
		}
	}

	public class PreviewFrameShownEvent extends PreviewFrameManagerEvent
	{
		public PreviewFrameShownEvent()
		{
		}
	}

	public class PreviewFrameAddedEvent extends PreviewFrameManagerEvent
	{
		public PreviewFrameAddedEvent()
		{
		}
	}

	public class PreviewFrameRemoveEvent extends PreviewFrameManagerEvent
	{
		public PreviewFrameRemoveEvent()
		{
		}
	}

	public class PreviewFrameCloseAllViewersEvent extends PreviewFrameManagerEvent
	{
		public PreviewFrameCloseAllViewersEvent()
		{
		}
	}

	private void onPreviewFrameHidden()
	{
		PreviewFrameHiddenEvent event = new PreviewFrameHiddenEvent();

		fireEvent(event);
	}

	private void onPreviewFrameShown()
	{
		PreviewFrameShownEvent event = new PreviewFrameShownEvent();

		fireEvent(event);
	}

	public int getNumberOfPreviewersOpened()
	{
		return previewFrames.size();
	}

	@Override
	public void addViewer(Viewer v)
	{
		checkPreviewDisplayIcon(v, true);
	}

	@Override
	public void removeViewer(Viewer v)
	{
		// The icon is cleared only when no other viewer remains for the same document reference,
		// so closing one of two viewers of a document leaves it set.
		if (v.getCurrentEm() != null && ViewerManager.getLastViewer(v.getCurrentEm()
																																 .getDmRef()) == null)
			checkPreviewDisplayIcon(v, false);
	}

	/**
	 * Bound to Alt+P; it listens weakly to manager events and re-evaluates its enabled state on
	 * each, being enabled only while at least one previewer is displayed.
	 */
	public static class ShowLastPreviewerAction extends Action implements IEventListener
	{
		public ShowLastPreviewerAction()
		{
			super("ShowLastPreviewer", Language.translate("Show current previewer"));
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_MASK));

			getInstance().addEventListener(new WeakEventListener(this));
		}

		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			List<PreviewFrame> listOfDisplayedPreviewFrames = getInstance().getListOfDisplayedPreviewFrames();
			// Brings the most recently added displayed frame to front; isActionEnabled ensures the
			// list is not empty.
			listOfDisplayedPreviewFrames.get(listOfDisplayedPreviewFrames.size() - 1).toFront();
		}

		@Override
		public boolean isValid()
		{
			return isPreviewerEnabled();
		}

		@Override
		public boolean isActionEnabled()
		{
			return !getInstance().getListOfDisplayedPreviewFrames()
													 .isEmpty();
		}

		@Override
		public void eventReceived(Event event)
		{
			reevaluateEnabledAction();
		}
	}

	/**
	 * Calls from other threads re-post themselves to the event dispatch thread and return at once.
	 */
	public void addToCurrentPreviewer(final List<DocMM> docMMs, final boolean isAutomaticallyAdded)
	{

		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					addToCurrentPreviewer(docMMs, isAutomaticallyAdded);
				}
			});
			return;
		}
		List<PreviewFrame> previewers = getPreviewers();

		if (previewers.isEmpty())
			return;

		PreviewFrame pf = previewers.get(previewers.size() - 1);

		final BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();
		List<DocMM> docs = docMMs;
		if (docMMs == null)
			docs = bg.filterImagesAndNotifyUser(bg.getSelectedDocMMs());

		// Logs the argument docMMs, so a null argument shows as null even when the browser
		// selection was used.
		LoggerFactory.getInstance()
								 .getLogger(LoggerCategory.PERF_CORE)
								 .info("PFM.addTocurrentPreviewer(automatically added={}, pf.isHistorySearchFinishing={}, pf.isHistorySearchFinished={}): {} docs = {}", isAutomaticallyAdded,
										 pf.isHistorySearchFinishing(), pf.isHistorySearchFinished(), (docMMs != null) ? docMMs.size() : "null ", DocMMHelper.getListOfDocIds(docMMs));

		if ((docs != null) && (!docs.isEmpty()))
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Adding {} docs to previewer: {}", docs.size(), docs);
			else
				LOGGER.info("Adding {} documents", docs.size());

			pf.addDocuments(docs, isAutomaticallyAdded);
		}
		else if (isAutomaticallyAdded && !pf.isHistorySearchFinished())
		{
			getInstance().startPreview(pf.getOriginalsDocMMs(), true, true, pf.getNbViewersHorizAndVertPerScreen(), pf.getForcedParam(), pf.getLauncherHangingProtocol(), true, true,
					pf.getForcerdLayoutId(), false, false, true);
		}
	}

	public boolean checkIfAtLeastOneDocIsNew(List<DocMM> docMMsToAdd)
	{
		List<PreviewFrame> previewers = getPreviewers();

		if (previewers.isEmpty())
			return false;

		PreviewFrame previewer = previewers.get(previewers.size() - 1);
		return previewer.checkIfAtLeastOneDocIsNew(docMMsToAdd);
	}

	/**
	 * Order of preference: the focused previewer, then the last one recorded with focus if still
	 * showing, then the newest, else null.
	 */
	public PreviewFrame getCurrentPreviewer()
	{
		List<PreviewFrame> previewers = getPreviewers();

		for (PreviewFrame pf : previewers)
		{
			if (pf.hasFocus())
				return pf;
		}

		if (lastPreviewerWithFocus != null)
		{
			PreviewFrame previewFrame = lastPreviewerWithFocus.get();

			if (previewFrame != null && previewFrame.isShowing())
				return previewFrame;
		}

		if (!previewers.isEmpty())
			return previewers.get(previewers.size() - 1);

		return null;
	}

	/**
	 * Returns the first previewer containing every given document; an empty list matches the first
	 * previewer, if any.
	 */
	public PreviewFrame getPreviewerForDoc(List<DocMM> docmms)
	{
		List<PreviewFrame> previewers = getPreviewers();

		for (PreviewFrame pf : previewers)
		{
			boolean containsAllDocs = true;
			for (DocMM doc : docmms)
			{
				if (!pf.containsDoc(doc))
				{
					containsAllDocs = false;
					break;
				}
			}
			if (containsAllDocs)
				return pf;
		}
		return null;
	}

	public void checkPreviewDisplayIcon(Viewer v, boolean on)
	{
		for (PreviewFrame pf : getPreviewers())
			pf.checkPreviewDisplayIcon(v, on);
	}

	public static boolean isPreviewerEnabled()
	{
		// Previewing is available in any of the three product variants checked here.
		return tmr.isTmrHE() || tmr.isTmrGP() || tmr.isTmrLite();
	}

	public List<PreviewFrame> getListOfDisplayedPreviewFrames()
	{
		return VectorUtilities.collect(getPreviewers(), new Condition<PreviewFrame>() {
			@Override
			public boolean test(PreviewFrame pf)
			{

				return pf.isPreviewFrameDisplayed();
			}
		});
	}

	public void setLastPreviewerWithFocus(PreviewFrame previewFrame)
	{
		// Each call replaces the previous reference.
		lastPreviewerWithFocus = new WeakReference<>(previewFrame);
	}

}
