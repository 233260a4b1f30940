/*
 * Builds the browser's full action list once, in the constructor. The list holds built-in actions,
 * platform-dependent ones, action groups together with their member actions, one DICOM send action
 * per stored preset, extension-supplied actions, and two regroupment menus that name earlier
 * actions by id. It also provides the VIP open check that individual actions call before acting.
 * It decides which plain keystrokes may be used as user shortcuts. The document providers built
 * here read the browser selection each time they are asked and turn a null selection into an empty
 * Vector.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.annotation.AnnotationQueryClientUtilities;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.RegroupmentActionGroup;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.community.CommunityAction;
import lorratec.entity.tmr.actions.community.CommunityActionGroup;
import lorratec.entity.tmr.actions.community.CommunityReconcileAction;
import lorratec.entity.tmr.actions.dose.OpenDoseInformationAction;
import lorratec.entity.tmr.actions.label.AddLabelActionGroup;
import lorratec.entity.tmr.actions.label.AddLabelAvailableActionGroup;
import lorratec.entity.tmr.actions.label.LabelActionGroup;
import lorratec.entity.tmr.actions.label.LabelManagementAction;
import lorratec.entity.tmr.actions.label.RemoveLabelActionGroup;
import lorratec.entity.tmr.actions.label.RemoveLabelAvailableActionGroup;
import lorratec.entity.tmr.actions.measures.ImportMeasuresAction;
import lorratec.entity.tmr.actions.measures.LoadMeasuresAction;
import lorratec.entity.tmr.actions.mobile.ExportToMobileAction;
import lorratec.entity.tmr.actions.mobile.MobileDeviceInformationAction;
import lorratec.entity.tmr.actions.mobile.SearchMobileDocumentsAction;
import lorratec.entity.tmr.actions.mobile.SelectMobileDeviceAction;
import lorratec.entity.tmr.actions.oneclickcompare.OneClickCompareTriggerAction;
import lorratec.entity.tmr.actions.zeroclickcompare.ZeroClickCompareTriggerAction;
import lorratec.entity.tmr.tmr;
import lorratec.extension.Extension;
import lorratec.extention.AbstractButtonExtension;
import lorratec.extention.BorneGUIActionExtension;
import lorratec.extention.ExtensionManager;
import lorratec.fullReport.gui.EnterFullReportAction;
import lorratec.is.ImagingServerUtilities;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.notes.tmr.actions.DisplayMessagesWindowAction;
import lorratec.notes.tmr.actions.DisplayNotesWindowAction;
import lorratec.om.DicomSendDestinationAction;
import lorratec.om.IDocumentProvider;
import lorratec.om.hangingprotocol.action.ManageHangingProtocolSequenceAction;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.Info;
import lorratec.om.image.action.slice.impl.EditDisplayAction;
import lorratec.om.image.action.window.impl.mammo.AddIndexNameManuallyAction;
import lorratec.om.image.action.window.impl.mammo.AddMammoClassificationManuallyAction;
import lorratec.om.image.freezeworkspace.FreezeWorkspaceAction;
import lorratec.om.image.toolbar.SwitchToSingleToolbarAction;
import lorratec.tmstore.TmStoreAction;
import lorratec.util.Language;

public class BorneGUIActions extends ActionList {
	/**
	 * Logs extension actions that throw while being added.
	 */
	public final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * All actions are registered during construction; this class adds nothing to the list
	 * afterwards.
	 */
	public BorneGUIActions(BorneGUI iw) {
		addActions(iw);
	}


	/**
	 * Returns false as soon as one selected document fails the document manager's canBeOpened
	 * check; a null or empty selection passes. Example: with three documents where the second
	 * cannot be opened, the result is false and the third is never checked.
	 */
	public static boolean checkVipAccess(BorneGUI browser){
		List<DocMM> selectedDocMMs = browser.getSelectedDocMMs();
		if (selectedDocMMs != null){
			for (DocMM doc : selectedDocMMs) {
				if (!browser.getDMManager().canBeOpened(doc))
					return false;
			}
		}
		return true;

	}

	/**
	 * The parameter is final because the anonymous document providers below capture it.
	 * FastLaunchAction receives this list while it is still being filled. The regroupment menus at
	 * the end are built only after every other action has been added.
	 */
	private void addActions( final BorneGUI borneGuiInstance ) {
		//Action de lancement rapide
		addAction( new FastLaunchAction(borneGuiInstance, this) );
		addAction( new CancelAction( borneGuiInstance ) );
		addAction( new CompareAction( borneGuiInstance ) );
		addAction( new ConnectAction( borneGuiInstance ) );
		addAction( new ConnectOtherAction( borneGuiInstance ) );
		addAction( new DeleteAction( borneGuiInstance ) );
		addAction( new DisconnectAction( borneGuiInstance ) );
        addAction( new ExitAction( borneGuiInstance ) );
        addAction( new ForwardOtherAction( borneGuiInstance ) );
		addAction( new JoinAction( borneGuiInstance ) );
		addAction( new NewMediumAction( borneGuiInstance ) );
		addAction( new OpenAction( borneGuiInstance ) );
		addAction( new PreviewAction( borneGuiInstance ) );
		addAction( new AddToPreviewerAction( borneGuiInstance ) );
		addAction( new AddIndexNameManuallyAction( borneGuiInstance ) );
		addAction( new AddMammoClassificationManuallyAction( borneGuiInstance ) );
		addAction( new RefreshAction( borneGuiInstance ) );
		addAction( new RescanLocalDirectoriesAction( borneGuiInstance ) );
		addAction( new ReportTypedAction( borneGuiInstance ) );
		addAction( new ReportDoneAction( borneGuiInstance ) );
		addAction( new ReportResetAction( borneGuiInstance ) );
		addAction( new ReportAssignAction( borneGuiInstance ) );
		addAction( new ReportStartAction( borneGuiInstance ) );
		addAction( new SaveAction( borneGuiInstance ) );
		// The CD reading actions exist only in the GP variant; elsewhere they are left out of the
		// list rather than disabled.
		if (tmr.isTmrGP()) {
			addAction( new ReadDicomCdAction( borneGuiInstance ) );
			addAction( new ModifyReadDicomCdAction( borneGuiInstance ) );
		}
		addAction( new ReadDicomFileAction( borneGuiInstance ) );
		addAction( new OrderScanning( borneGuiInstance ) );
		addAction( new InteractiveSetAvailabilityAction( borneGuiInstance ) );
		addAction( new LocalImportAction( borneGuiInstance ) );
		addAction( new ModifyShortcutsAction( borneGuiInstance ) );
		addAction( new CreatePresetAction( borneGuiInstance ) );
		addAction( new DeletePresetAction( borneGuiInstance ) );
		addAction( new ModifyPresetAction( borneGuiInstance ) );
		// This action, ExitAllDocumentsAction and ShowFilmerAction are built without the browser
		// instance.
		addAction( new ArrangeViewersAction() );

		addAction( new ExitAllDocumentsAction() );

		addAction( new ShowFilmerAction() );

		addAction( new HideBrowserAction( borneGuiInstance ) );

		addAction( new OpenNextDocumentAction( borneGuiInstance ) );

		addAction( new OpenPreviousDocumentAction( borneGuiInstance ) );

		addAction( new DownloadDocumentAction( borneGuiInstance ) );

		addAction( new ModifyPatientAction( borneGuiInstance ) );

		addAction( new UpdateSeriesAction( borneGuiInstance ) );

		addAction( new MarkAsVip( borneGuiInstance ) );

		addAction( new MarkAsNonVip( borneGuiInstance ) );

		addAction( new SaveAsAction( borneGuiInstance ) );

		addAction( new BurnCDAction( borneGuiInstance ) );

		addAction( new DisplayVIPData( borneGuiInstance ) );

		addAction( new DicomSendAction( borneGuiInstance ) );

		addAction( new DicomExportAction( borneGuiInstance ) );

		addAction( new BundleExportAction( borneGuiInstance ) );

		addAction( new EPRExportAction( borneGuiInstance ) );

		addAction( new CheckForHangingProtocolAction( borneGuiInstance ) );
		// For each action group, the group itself is added and then each of its member actions, so
		// both the group and its members are entries in this flat list.
		OpenWithHangingProtocolActionGroup openWithHangingProtocolActionGroup = new OpenWithHangingProtocolActionGroup( borneGuiInstance );
		addAction( openWithHangingProtocolActionGroup );
		addActions( openWithHangingProtocolActionGroup.getActions() );

		addAction( new OpenWithoutNotification( borneGuiInstance ) );

		addAction( new FusionAction( borneGuiInstance ) );

        addAction( new ManageHangingProtocolSequenceAction( borneGuiInstance ) );

		addAction( new SendSystemInfoToHelpDeskAction(borneGuiInstance));

		addAction( new MaximizeAndRestoreAction(borneGuiInstance));

		// The quick search panel supplies its own action, so the panel must already exist on the
		// browser when this list is built.
		addAction( borneGuiInstance.getQuickSearchPanel().getAction() );

		addAction( new OpenMprDefaultAction( borneGuiInstance ) );

		addAction( new ImportFilesActions( borneGuiInstance , false) );

	    addAction( new ChangePasswordAction( borneGuiInstance ) );

		addAction( new DisplayDocumentInformation( borneGuiInstance ) );

		addAction( new CommunityReconcileAction( borneGuiInstance ) );

		addAction( new Open2dAction( borneGuiInstance ) );
		
		addAction( new DicomInfoBrowserAction( borneGuiInstance) );
		// This action is always added; whether it is offered depends on its own isValid check.
		addAction( new AnalyzeRtSeriesBrowserAction( borneGuiInstance) );

		OpenMprActionGroup openMprActionGroup = new OpenMprActionGroup( borneGuiInstance );
		addAction( openMprActionGroup );
		addActions( openMprActionGroup.getActions() );

		ConnectServerActionGroup connectServerActionGroup = new ConnectServerActionGroup( borneGuiInstance );
		addAction( connectServerActionGroup );
		addActions( connectServerActionGroup.getActions() );

		ForwardActionGroup forwardActionGroup = new ForwardActionGroup( borneGuiInstance );
		addAction( forwardActionGroup );
		addActions( forwardActionGroup.getActions() );

		// CommunityAction is added on its own, next to the community group and its members.
		addAction(new CommunityAction(borneGuiInstance));
		CommunityActionGroup communityActionGroup = new CommunityActionGroup(borneGuiInstance);
		addAction(communityActionGroup);
		addActions(communityActionGroup.getActions());

		// Reduces the current selection to its network documents, reading the selection anew on
		// each call; a null selection yields an empty Vector.
		IDocumentProvider networkOnlyDocProvider = new IDocumentProvider(){
			@Override
			public List<DocMM> getDocMMs(){
				List<DocMM> selectedDocMMs = borneGuiInstance.getSelectedDocMMs();
				return selectedDocMMs == null ? new Vector<DocMM>() : borneGuiInstance.getNetworkDocuments(selectedDocMMs);
			}
		};
		// All four label groups get the network-only provider. For the two "available" groups,
		// only their member actions are added to the list and the groups themselves are not.
		LabelActionGroup labelAddActionGroup = new AddLabelActionGroup(borneGuiInstance, networkOnlyDocProvider);
		addAction(labelAddActionGroup);
		addActions(new AddLabelAvailableActionGroup(borneGuiInstance, networkOnlyDocProvider).getActions());
		LabelActionGroup labelRemoveActionGroup = new RemoveLabelActionGroup(borneGuiInstance, networkOnlyDocProvider);
		addAction(labelRemoveActionGroup);
		addActions(new RemoveLabelAvailableActionGroup(borneGuiInstance, networkOnlyDocProvider).getActions());
		addAction(new LabelManagementAction(borneGuiInstance));

		// Returns the whole current selection, or an empty Vector when it is null.
		IDocumentProvider borneGuiDocProvider = new IDocumentProvider(){
			@Override
			public List<DocMM> getDocMMs(){
				List<DocMM> selectedDocMMs = borneGuiInstance.getSelectedDocMMs();
				return selectedDocMMs == null ? new Vector<DocMM>() : selectedDocMMs;
			}
		};

		// The preset list is read once, here, so there is one DicomSendDestinationAction for each
		// preset present at construction; presets saved later do not appear in this list.
		DicomSendPresetManager dspm = DicomSendPresetManager.getPresetManager();
		Info[] ds = dspm.getPresetList();
		for (Info d : ds) {
			addAction(new DicomSendDestinationAction(borneGuiInstance, borneGuiDocProvider, d));
		}

		// Behaves the same as borneGuiDocProvider but is a separate instance, given only to
		// ExportToMobileAction.
		IDocumentProvider mobileDocProvider = new IDocumentProvider() {
			@Override
			public List<DocMM> getDocMMs(){
				List<DocMM> selectedDocMMs = borneGuiInstance.getSelectedDocMMs();
				return selectedDocMMs == null ? new Vector<DocMM>() : selectedDocMMs;
			}
		};

		addAction(new ExportToMobileAction(borneGuiInstance, mobileDocProvider, borneGuiInstance.getControlerProgressModel()));
		addAction(new SearchMobileDocumentsAction(borneGuiInstance));
		addAction(new SelectMobileDeviceAction(borneGuiInstance));
		addAction(new MobileDeviceInformationAction(borneGuiInstance));

		// Each extension action is added inside its own try, so one that throws is logged with its
		// class and the loop moves on to the next.
		List<Action> exts  = AbstractButtonExtension.getActions(borneGuiInstance);
		for (Action action : exts) {
			try {
				addAction(action);
			} catch (final Throwable throwable) {
				LOGGER.error("Exception in BorneGUI extension : " + action.getClass(), throwable);
			}
		}

		addAction(new ImportMeasuresAction(borneGuiInstance));
		addAction(new OpenDoseInformationAction(borneGuiInstance));

		addAction(new DisplayNotesWindowAction(borneGuiDocProvider, borneGuiInstance));
		addAction(new DisplayMessagesWindowAction(borneGuiDocProvider, borneGuiInstance));
		if (!tmr.isTmrGP()) { //Do not allow compare actions in GP
			addAction(new ZeroClickCompareTriggerAction(borneGuiInstance));
			addAction(new OneClickCompareTriggerAction(borneGuiInstance));
		}

		// EnterFullReportAction gets the whole-selection provider, as the notes and messages
		// window actions do.
		addAction(new EnterFullReportAction(borneGuiDocProvider, borneGuiInstance));

		addAction(new SwitchToSingleToolbarAction());
		addAction(new FreezeWorkspaceAction(borneGuiInstance));
		
		addAction(new FreezeWorkspaceAction.FreezeWorkspaceResetAction(borneGuiInstance));
		
		// tm-store actions
		addAction(new TmStoreAction(borneGuiInstance));

		// Extensions registered under the BorneGUIActionExtension class name are cast to that type
		// and asked for their actions for this browser.
		List<Extension> actionExtensions =
			ExtensionManager.getExtensions(BorneGUIActionExtension.class.getName(), BorneGUIActionExtension.class);

		for (Extension ex : actionExtensions) {
			for (Action action : ((BorneGUIActionExtension)ex).getActions(borneGuiInstance)) {
				this.addAction(action);
			}
		}
		// The annotation query, measure tracker and imaging server modules contribute their
		// browser actions here, and the measure tracker also adds its context menu actions.
		this.addActions(AnnotationQueryClientUtilities.getBrowserActions(borneGuiInstance));
		this.addActions(MeasureTrackerClientUtilities.getBrowserActions(borneGuiInstance));
		this.addActions(MeasureTrackerClientUtilities.getBrowserContextMenuActions(borneGuiInstance));
		this.addActions(ImagingServerUtilities.getBrowserActions(borneGuiInstance));

		// EditDisplayAction is passed null instead of the browser.
		addAction(new EditDisplayAction(null));

		addAction(new LoadMeasuresAction(borneGuiInstance));

		addAction(new OnlineInfoAction(borneGuiInstance));

		addAction(new ShowLogWindowAction(borneGuiInstance));

		addAction(new DisplayExternalLogToolAction(borneGuiInstance));

		// Each addActionById call passes this list and an action id, and it runs after every
		// action above has been added.
		RegroupmentActionGroup reportingGroup = new RegroupmentActionGroup("ReportingGroup",
		                                                                   Language.translate("Reporting"),
		                                                                   borneGuiInstance);
		reportingGroup.addActionById(this, "reportreset");
		reportingGroup.addActionById(this, "reportassign");
		reportingGroup.addActionById(this, "reportstart");
		reportingGroup.addActionById(this, "reportdone");
		reportingGroup.addActionById(this, "fullreport");
		reportingGroup.addActionById(this, "reporttyped");
		addAction(reportingGroup);

		// Groups four actions by id under one "Patients/series modifications" menu entry.
		RegroupmentActionGroup infoModif = new RegroupmentActionGroup("InfoModif", Language.translate("Patients/series modifications"), borneGuiInstance);
		infoModif.addActionById(this, "MarkAsVip");
		infoModif.addActionById(this, "MarkAsNonVip");
		infoModif.addActionById(this, "ModifyPatient");
		infoModif.addActionById(this, "UpdateSeries");
		addAction(infoModif);


	}

	/**
	 * Returns <code>true</code> for all keystrokes but global keystrokes used by the software.
	 * @return <code>true</code> for all keystrokes but global keystrokes used by the software.
	 */
	@Override
	public boolean isKeyboardShortcutAllowed( KeyStroke keyStroke)
	{
		// Keys that cannot be used as shortcuts without a modifier:
		int[] forbiddenKeyStrokes = { KeyEvent.VK_ENTER,
				KeyEvent.VK_TAB,
				KeyEvent.VK_SHIFT,
				KeyEvent.VK_CONTROL,
				KeyEvent.VK_ALT,
				KeyEvent.VK_CAPS_LOCK,
				KeyEvent.VK_ESCAPE,
				KeyEvent.VK_SPACE,
				KeyEvent.VK_END,
				KeyEvent.VK_HOME,
				KeyEvent.VK_LEFT,
				KeyEvent.VK_UP,
				KeyEvent.VK_RIGHT,
				KeyEvent.VK_DOWN,
				KeyEvent.VK_COMMA,
				KeyEvent.VK_PERIOD,
				KeyEvent.VK_SLASH,
				KeyEvent.VK_0,
				KeyEvent.VK_1,
				KeyEvent.VK_2,
				KeyEvent.VK_3,
				KeyEvent.VK_4,
				KeyEvent.VK_5,
				KeyEvent.VK_6,
				KeyEvent.VK_7,
				KeyEvent.VK_8,
				KeyEvent.VK_9,
				KeyEvent.VK_SEMICOLON,
				KeyEvent.VK_EQUALS,
				KeyEvent.VK_A,
				KeyEvent.VK_B,
				KeyEvent.VK_C,
				KeyEvent.VK_D,
				KeyEvent.VK_E,
				KeyEvent.VK_F,
				KeyEvent.VK_G,
				KeyEvent.VK_H,
				KeyEvent.VK_I,
				KeyEvent.VK_J,
				KeyEvent.VK_K,
				KeyEvent.VK_L,
				KeyEvent.VK_M,
				KeyEvent.VK_N,
				KeyEvent.VK_O,
				KeyEvent.VK_P,
				KeyEvent.VK_Q,
				KeyEvent.VK_R,
				KeyEvent.VK_S,
				KeyEvent.VK_T,
				KeyEvent.VK_U,
				KeyEvent.VK_V,
				KeyEvent.VK_W,
				KeyEvent.VK_X,
				KeyEvent.VK_Y,
				KeyEvent.VK_Z,
				KeyEvent.VK_OPEN_BRACKET,
				KeyEvent.VK_BACK_SLASH,
				KeyEvent.VK_CLOSE_BRACKET,
				KeyEvent.VK_NUMPAD0,
				KeyEvent.VK_NUMPAD1,
				KeyEvent.VK_NUMPAD2,
				KeyEvent.VK_NUMPAD3,
				KeyEvent.VK_NUMPAD4,
				KeyEvent.VK_NUMPAD5,
				KeyEvent.VK_NUMPAD6,
				KeyEvent.VK_NUMPAD7,
				KeyEvent.VK_NUMPAD8,
				KeyEvent.VK_NUMPAD9,
				KeyEvent.VK_MULTIPLY,
				KeyEvent.VK_ADD,
				KeyEvent.VK_SUBTRACT,
				KeyEvent.VK_DECIMAL,
				KeyEvent.VK_DIVIDE,
				KeyEvent.VK_DELETE,
				KeyEvent.VK_NUM_LOCK
		};

		// Any modifier makes a keystroke allowed, so Ctrl+A is accepted while a plain A is not.
		if (keyStroke.getModifiers() != 0){
			return true;
		}

		// Without a modifier, the key code is compared against every code in the array. A plain F5
		// is not in the array, so it passes the loop and is allowed.
		for( int forbiddenKeyStroke : forbiddenKeyStrokes ){
			if( keyStroke.getKeyCode() == forbiddenKeyStroke ){
				return false;
			}
		}

		return true;
	}
}
