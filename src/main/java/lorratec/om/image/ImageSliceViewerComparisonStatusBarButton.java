/*
 * Keeps one viewer's comparison toggle button in step with that viewer's comparison state. The
 * refresh runs once at construction and again on each ComparisonModeChangeEvent or SynchroEvent
 * from the viewer's event producer. refreshButtonInformation reads the viewer's flags under the
 * viewer's lock and sets the label. It then passes mode, reference and out-of-range to the inner
 * button, which recolours itself through a custom Plastic UI, and finally rebuilds the HTML
 * tooltip. The button shares its model with the enabled toggle action. Mouse listeners lengthen
 * the tooltip delay while hovering and select the disabled action's model when a selected button
 * is clicked.
 */
package lorratec.om.image;

import com.jgoodies.looks.plastic.PlasticToggleButtonUI;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.action.slice.impl.mammo.TADAction;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.events.ComparisonModeChangeEvent;
import lorratec.om.image.events.SynchroEvent;
import lorratec.om.image.synchronization.ImageSliceViewerSynchronizationManager;
import lorratec.util.DicomUtilities;
import lorratec.util.HtmlUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecKeyStroke;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Controls a toggle button indicating the comparison state and toggling the
 * comparison mode.
 */
public class ImageSliceViewerComparisonStatusBarButton {
	private static final boolean forDeveloperExtraDebug = false;

	public static final String VIEWER_COMPARISON_BUTTON_ACTIVATE_IN_ALL_PROPERTY = "comparison.activateinall";

	/**
	 * The trace and debug levels of this logger also change what the user sees: debug adds a " ~"
	 * mark to the label, and trace adds a row of action states to the dev-mode tooltip.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);

	/**
	 * The out-of-range background replaces both the manual and the auto background in
	 * updateButton, and the reference red is only applied as text colour in AUTO mode.
	 */
	private static final Color MANUAL_COLOR_BG = Color.ORANGE;
	private static final Color MANUAL_COLOR_FG = Color.ORANGE.darker().darker();
	private static final Color REFERENCE_COLOR = Color.RED;
	private static final Color OUT_OF_RANGE_COLOR_BG = Color.RED.darker();
	/**
	 * Milliseconds, as ToolTipManager.setDismissDelay expects, so the tooltip stays up to 20
	 * seconds while the pointer is over the button.
	 */
	private static final int TOOLTIP_TIMEOUT = 20000;
	/**
	 * Captured once, when this object is created; mouseExited restores this value, so any dismiss
	 * delay set elsewhere after construction is replaced on exit.
	 */
	private final int defaultTooltipDismissTimeout = ToolTipManager.sharedInstance().getDismissDelay();

	/**
	 * Its button model becomes the toggle button's model, while the disabled action's model is
	 * only selected from mouseReleased.
	 */
	private Action enabledToggleAction;
	private Action disabledToggleAction;
	ImageSliceViewer imageSliceViewer;
	private ComparisonModeButton toggleButton;

	/**
	 * Toggle button that keeps the mode, reference and out-of-range flags and repaints through
	 * ComparisonModeUi each time one of them changes.
	 */
	private static class ComparisonModeButton extends ImageSliceViewer.TadToggleButton {
		private static final String COMPARISON_DISABLE_MANUAL_WARNING_PROPERTY = "comparison.disableManualWarning";

		public static enum ComparisonMode {
			NONE, MANUAL, AUTO
		};

		private boolean isReference = false;
		private boolean outOfRange = false;
		/**
		 * Starts null; setComparisonMode must run before setReference or setOutOfRange, because
		 * updateButton switches on this value and a switch on a null enum throws
		 * NullPointerException.
		 */
		private ComparisonMode comparisonMode;
		private ComparisonModeUi ui;
		/**
		 * Read when the field initialiser runs, after the superclass constructor; updateButton
		 * restores it first so a manual or reference text colour does not outlive its mode.
		 */
		private Color defaultTextColor = getForeground();
		@SuppressWarnings("unused")
		private ImageSliceViewer imageSliceViewer;
		private Action associatedAction;

		public ComparisonModeButton(String text, Icon icon, ImageSliceViewer imageSliceViewer) {
			super(text, icon);
			this.imageSliceViewer = imageSliceViewer;
			// The custom UI is kept in a field so updateButton can change its selection colour
			// later.
			ui = new ComparisonModeUi();
			setUI(ui);
		}

		public void setAssociatedAction(Action associatedAction) {
			this.associatedAction = associatedAction;
			// Sharing the action's model means selecting the button and selecting the action are
			// the same state change.
			setModel(associatedAction.getButtonModel());
		}

		/**
		 * The warning tooltip appears only on a transition into MANUAL: for example, AUTO to
		 * MANUAL shows it, MANUAL to MANUAL does not, and the application property set to true
		 * suppresses it.
		 */
		public void setComparisonMode(ComparisonMode comparisonMode) {
			boolean showToolTipDisabled = thisLorratecApplication
					.getBooleanProperty(COMPARISON_DISABLE_MANUAL_WARNING_PROPERTY, false);
			// Must be computed before the field is overwritten below, otherwise the transition
			// could never be detected.
			boolean showTooltip = comparisonMode == ComparisonMode.MANUAL && comparisonMode != this.comparisonMode
					&& !showToolTipDisabled;
			this.comparisonMode = comparisonMode;
			updateButton("setComparisonMode to " + comparisonMode);
			// No tooltip on switching to manual mode while any open viewer shows a mammo study
			if (showTooltip) {
				boolean isMammo = false;
				// Checks every image slice viewer, not just this one, so one mammo study anywhere
				// is enough to suppress the tooltip.
				for (ImageSliceViewer viewer : ViewerManager.getImageSliceViewerList()) {
					if (DicomUtilities.isMammoContext(viewer.getDicomStudy())) {
						isMammo = true;
						break;
					}
				}
				if (!isMammo) {
					showTooltip();
				}
			}
		}

		public void setReference(boolean isReference) {
			this.isReference = isReference;
			updateButton("setReference " + isReference);
		}

		public void setOutOfRange(boolean outOfRange) {
			this.outOfRange = outOfRange;
			updateButton("setOutOfRange " + outOfRange);
		}

		public boolean isOutOfRange() {
			return outOfRange;
		}

		/**
		 * Worked cases: MANUAL in range gives an orange background with dark orange text; MANUAL
		 * or AUTO out of range gives a dark red background with default text. AUTO on a reference
		 * viewer gives red text. NONE clears the custom background and ignores the reference flag.
		 */
		private void updateButton(String reason) {
			// Reset first, so each call starts from the default text colour whichever branch
			// follows.
			setForeground(defaultTextColor);
			switch (comparisonMode) {
			case MANUAL:
				// background
				if (outOfRange) {
					ui.setButtonColor(OUT_OF_RANGE_COLOR_BG);
				} else {
					ui.setButtonColor(MANUAL_COLOR_BG);
					// foreground
					this.setForeground(MANUAL_COLOR_FG);
				}
				break;
			case AUTO:
				// background
				if (outOfRange) {
					ui.setButtonColor(OUT_OF_RANGE_COLOR_BG);
				} else {
					ui.setButtonColor(null);
				}
				// foreground -- reference image
				if (isReference) {
					this.setForeground(REFERENCE_COLOR);
				}
				break;
			default:
				// cleanup for color
				ui.setButtonColor(null);
				break;
			}
			// Changing the UI's colour field does not repaint by itself, so the new colours appear
			// only after this call.
			this.repaint();
		}

		private void showTooltip() {
			// Hands the shared ToolTipManager a synthetic mouse-moved event at (0,0) on this
			// button, so that it treats the button as hovered and shows the tooltip without the
			// pointer being there.
			ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(this, 0, 0, 0, 0, 0, 0, false));
		}

		private void hideTooltip() {
			// Disabling the shared ToolTipManager hides any visible tooltip, and enabling it again
			// keeps later tooltips working. invokeLater runs both steps on the event dispatch
			// thread after pending events.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ToolTipManager.sharedInstance().setEnabled(false);
					ToolTipManager.sharedInstance().setEnabled(true);
				}
			});
		}

	};

	/**
	 * Plastic toggle button UI whose selected background can be overridden; a null buttonColor
	 * falls back to the look-and-feel's select colour.
	 */
	private static class ComparisonModeUi extends PlasticToggleButtonUI {
		private Color buttonColor = null;

		@Override
		protected Color getSelectColor() {
			Color selectColor = super.getSelectColor();
			if (buttonColor != null) {
				selectColor = buttonColor;
			}
			return selectColor;
		}

		public void setButtonColor(Color buttonColor) {
			this.buttonColor = buttonColor;
		}
	}

	public ImageSliceViewerComparisonStatusBarButton(final ImageSliceViewer imageSliceViewer,
			final Action enabledToggleAction, final Action disabledToggleAction) {
		this.enabledToggleAction = enabledToggleAction;
		this.disabledToggleAction = disabledToggleAction;
		this.imageSliceViewer = imageSliceViewer;
		toggleButton = new ComparisonModeButton(Language.translate("Compare"),
				ImageIconManager.getInstance().retrieveDefaultIcon("link_16.png"), imageSliceViewer);
		toggleButton.setAssociatedAction(this.enabledToggleAction);
		// Gives the button its label, colours and tooltip before any event has arrived.
		ImageSliceViewerComparisonStatusBarButton.this.refreshButtonInformation(imageSliceViewer, "Initialization");

		// In dev mode the tooltip is rebuilt each time the pointer enters, so details such as
		// synchro state and hash code are current without waiting for an event.
		if (thisLorratecApplication.isDevModeEnabled()) {
			toggleButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					refreshTooltip(imageSliceViewer);
				}
			});
		}

		toggleButton.addMouseListener(new MouseAdapter() {
			// Selection state captured at press, before the click toggles the shared model.
			boolean isSelectedBefore;

			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				AbstractButton abstractButton = (AbstractButton) e.getSource();
				// Read here because by mouseReleased the click may already have flipped the model.
				isSelectedBefore = abstractButton.getModel().isSelected();
				if (LOGGER.isTraceEnabled()) {
					TADAction tadAction = (TADAction) toggleButton.associatedAction;
					LOGGER.trace(
							"Viewer #{} comparison button@MousePressed: associated action is {} and (value: {}, model: {}selected}",
							imageSliceViewer.hashCode(), tadAction.getId(), tadAction.getValue(),
							tadAction.getButtonModel().isSelected() ? "" : "not ");
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				// A click that started on a selected button (comparison on) also selects the
				// disabled action's model, unless it is selected already.
				if (isSelectedBefore && !disabledToggleAction.getButtonModel().isSelected()) {
					disabledToggleAction.getButtonModel().setSelected(true);
				}

				if (LOGGER.isTraceEnabled()) {
					TADAction tadAction = (TADAction) toggleButton.associatedAction;
					LOGGER.trace(
							"Viewer #{} comparison button@MouseReleased: associated action is {} and (value: {}, model: {}selected}",
							imageSliceViewer.hashCode(), tadAction.getId(), tadAction.getValue(),
							tadAction.getButtonModel().isSelected() ? "" : "not ");
				}
			}

			// Use a fixed tooltip dismiss delay while the mouse is over the button
			@Override
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				ToolTipManager.sharedInstance().setDismissDelay(TOOLTIP_TIMEOUT);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				// Restore the default dismiss delay
				ToolTipManager.sharedInstance().setDismissDelay(defaultTooltipDismissTimeout);
			}

		});

		// Both event types lead to a full refresh for the viewer given as the event source.
		imageSliceViewer.getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event<?> event) {
				if (event instanceof ComparisonModeChangeEvent) {
					ComparisonModeChangeEvent comparisonModeChangeEvent = (ComparisonModeChangeEvent) event;
					ImageSliceViewerComparisonStatusBarButton.this.refreshButtonInformation(
							comparisonModeChangeEvent.getSource(), "ComparisonModeChangeEvent");
				} else if (event instanceof SynchroEvent) {
					// Dismisses any open tooltip before its text is replaced by the refresh.
					hideTooltip();
					ImageSliceViewerComparisonStatusBarButton.this.refreshButtonInformation(
							(ImageSliceViewer) event.getSource(), "SynchroEvent");
				}
			}
		});
	}

	// Comparison modes 2 (bed coordinates) and 3 (image registration) are automatic
	private static boolean isAutoImageRegistration(ImageSliceViewer imageSliceViewer) {
		return imageSliceViewer.getComparisonMode() == ImageSliceViewer.COMPARISON_BED_POSITION
				|| imageSliceViewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY;
	}

	private void refreshButtonInformation(ImageSliceViewer imageSliceViewer, String reason) {
		// A null viewer leaves the button as it was and only logs the reason.
		if (imageSliceViewer == null) {
			LOGGER.warn(
					"Comparison information retrieve not possible due to null imageSliceViewer. Triggered by [{}]",
					reason);
			return;
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Refreshing Comparison Button Information for viewer #{}. Triggered by [{}]",
					imageSliceViewer.hashCode(), reason);
		}

		boolean isAutoImageRegistration = false;
		boolean registrationReference = false;
		boolean isComparisonEnabled = false;
		boolean isSynchroOutOfRange = false;
		int comparisonMode = 0;
		// The five values are read together under the viewer's monitor, so code that synchronises
		// on the same viewer cannot change them between reads.
		synchronized (imageSliceViewer) {
			isAutoImageRegistration = isAutoImageRegistration(imageSliceViewer);
			registrationReference = imageSliceViewer.isRegistrationReference();
			isComparisonEnabled = imageSliceViewer.isComparisonEnabled();
			isSynchroOutOfRange = imageSliceViewer.isSynchroOutOfRange();
			comparisonMode = imageSliceViewer.getComparisonMode();
		}

		// Button text and mode
		String buttonText = Language.translate("Compare");
		// Label examples: disabled gives "Compare"; manual gives "Compare (manual)"; anatomy with
		// V2 gives "Compare (auto)Fs"; bed position gives "Compare (auto)". The suffix is part of
		// the string passed to translate.
		if (isComparisonEnabled) {
			if (isAutoImageRegistration) {
				String algorithmRefiningModeShort = "";
				if (comparisonMode == ImageSliceViewer.COMPARISON_ANATOMY) {
					RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = RegistrationManager
							.getInstance().getAnatomicalComparisonVersion();
					if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.V2) {
						algorithmRefiningModeShort = "Fs";
					} else if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.EXTERNAL) {
						algorithmRefiningModeShort = "Fn";
					} else {
						algorithmRefiningModeShort = "";
					}
				}
				// Add the ~ only for debug
				String groupFrameOfReferenceMark = "";
				// The group lookup is done only at debug level; " ~" marks a group whose frame of
				// reference UID equals the global one.
				if (LOGGER.isDebugEnabled()) {
					ComparisonManager.ComparisonInfo comparisonInfo = ComparisonManager.getInstance()
							.getComparisonInfo(imageSliceViewer);
					ComparisonViewerGroup viewerGroup = comparisonInfo.getViewerGroup();
					if (viewerGroup != null && viewerGroup.getFrameOfReferenceUID()
							.equals(ComparisonManager.getInstance().getGlobalFrameOfReferenceUID())) {
						groupFrameOfReferenceMark = " ~";
					}
				}
				buttonText = Language.translate(
						"Compare (auto)" + algorithmRefiningModeShort + groupFrameOfReferenceMark);
			} else {
				buttonText = Language.translate("Compare (manual)");
			}
		}

		// Title
		String referenceMark = "";
		// A reference viewer is prefixed, for example "* Compare (auto)".
		if (registrationReference) {
			referenceMark = "* ";
		}
		toggleButton.setText(referenceMark + buttonText);

		// The mode is set before setReference and setOutOfRange, since updateButton needs a
		// non-null mode.
		if (isComparisonEnabled) {
			if (isAutoImageRegistration) {
				toggleButton.setComparisonMode(ComparisonModeButton.ComparisonMode.AUTO);
			} else {
				toggleButton.setComparisonMode(ComparisonModeButton.ComparisonMode.MANUAL);
			}
		} else {
			toggleButton.setComparisonMode(ComparisonModeButton.ComparisonMode.NONE);
		}

		toggleButton.setReference(registrationReference);
		toggleButton.setOutOfRange(isSynchroOutOfRange);

		// Runs last because refreshTooltip reads toggleButton.isOutOfRange(), which setOutOfRange
		// has just updated.
		refreshTooltip(imageSliceViewer);
	}

	/**
	 * Builds the HTML tooltip from live viewer values, read again here rather than taken from the
	 * locked snapshot. It has a header with a mode badge and help text, then a tips list, then a
	 * dev-mode table when dev mode is on.
	 */
	private void refreshTooltip(ImageSliceViewer imageSliceViewer) {

		// Rebuild concatenated colours using HTML color codes
		String fgColor = HtmlUtilities.toHtmlColor(UIManager.getColor("ToolTip.foreground"));
		String bgColor = HtmlUtilities.toHtmlColor(UIManager.getColor("ToolTip.background"));
		String highlightColor = HtmlUtilities.toHtmlColor(UIManager.getColor("ToggleButton.select"));
		String anatomyColor = "B86AFC";

		// Icon URLs
		String tipIconUrl = "";
		String linkIconUrl = "";
		String warningIconUrl = "";
		// If a URL fails, the ones not yet built stay empty and their img tags get an empty src.
		try {
			tipIconUrl = new URL("file:///" + ImageIconManager.getInstance().getIconPath("tip_16.png").getAbsolutePath())
					.toString();
			linkIconUrl = new URL(
					"file:///" + ImageIconManager.getInstance().getIconPath("link_16.png").getAbsolutePath())
							.toString();
			warningIconUrl = new URL("file:///"
					+ ImageIconManager.getInstance().getIconPath("dialog-warning-orange_16.png").getAbsolutePath())
							.toString();
		} catch (MalformedURLException e) {
			LOGGER.warn("Cannot create icon URL for tooltip", e);
		}

		// Default help text; cases 1 to 3 append to it, while case 0 and the default case replace
		// it.
		String currentComparisonHelp = Language.translate("This viewer is currently linked to the others. ");

		/**
		 * Basic content
		 */
		String currentComparisonMode; // none, manual or auto
		String advancedMode;
		switch (imageSliceViewer.getComparisonMode()) {
		case 0:
			currentComparisonMode = "<span>&nbsp;" + Language.translate("none") + "&nbsp;</span>";
			currentComparisonHelp = Language.translate("The current viewer is not linked to the others");
			advancedMode = "<span style='background-color:" + fgColor + ";color:" + bgColor + "'>&nbsp;NO&nbsp;</span>"; // Rebuild colours using HTML color codes
			break;
		case 1:
			currentComparisonMode = "<span style='background-color:" + HtmlUtilities.toHtmlColor(MANUAL_COLOR_BG)
					+ ";color:" + HtmlUtilities.toHtmlColor(MANUAL_COLOR_FG) + "'>&nbsp;" + Language.translate("Manual")
					+ "&nbsp;</span>"; // Rebuild colours using HTML color codes
			currentComparisonHelp += Language.translateMessage(
					"The compared viewers have been positioned <span style='color:{0}'>manually by the user</span>.",
					HtmlUtilities.toHtmlColor(MANUAL_COLOR_BG)) + "<br> <img src=\""
					+ warningIconUrl + "\"/>&nbsp; <span style='color:"
					+ HtmlUtilities.toHtmlColor(MANUAL_COLOR_BG) + "'>&nbsp;";
			if ("2D".equals(imageSliceViewer.getViewerType())) {
				currentComparisonHelp += Language.translate(
						"The reference lines represent only the currently active series in MANUAL comparison mode.")
						+ "</span>"
						+ Language.translate(
								"<br>The currently <span style:''color=red''>active series</span> is surrounded by a <span style:''color=red''>red frame</span>")
						+ ".<br></span>.";
			}
			advancedMode = "<span style='background-color:" + HtmlUtilities.toHtmlColor(MANUAL_COLOR_BG) + ";color:"
					+ HtmlUtilities.toHtmlColor(MANUAL_COLOR_FG) + "'>&nbsp;FREE&nbsp;</span>"; // Rebuild colours using HTML color codes
			break;
		case 2:
			currentComparisonMode = "<span style='background-color:" + highlightColor + "'>&nbsp;"
					+ Language.translate("Auto") + "&nbsp;</span>"; // Rebuild colours using HTML color codes
			currentComparisonHelp += Language.translateMessage(
					"The compared viewers have been positioned <span style=''color:{0}''>automatically<br />using coordinates from the images<span>.",
					highlightColor);
			advancedMode = "<span style='background-color:" + highlightColor + ";color:" + bgColor + "'>&nbsp;BED&nbsp;</span>"; // Rebuild colours using HTML color codes
			break;
		case 3:
			currentComparisonMode = "<span style='background-color:" + highlightColor + "'>&nbsp;"
					+ Language.translate("Auto") + "&nbsp;</span>"; // Rebuild colours using HTML color codes
			currentComparisonHelp += Language.translateMessage(
					"The compared viewers have been positioned <span style=''color:{0}''>automatically<br />using an image registration algorithm<span>.",
					highlightColor);
			advancedMode = "<span style='background-color:" + anatomyColor + ";color:" + bgColor + "'>&nbsp;ANATOMY&nbsp;</span>"; // Rebuild colours using HTML color codes
			break;
		default:
			currentComparisonMode = "<span>" + Language.translate("unknown") + "</span>";
			currentComparisonHelp = "";
			// An unlisted mode shows its raw number in the advanced table and no help text.
			advancedMode = Integer.toString(imageSliceViewer.getComparisonMode());
		}

		// The out-of-range warning is put in front of the help text for every mode except
		// COMPARISON_NO.
		if (toggleButton.isOutOfRange() && imageSliceViewer.getComparisonMode() != ImageSliceViewer.COMPARISON_NO) {
			currentComparisonHelp = "<img src=\"" + warningIconUrl + "\"/>&nbsp; <span style='color:"
					+ HtmlUtilities.toHtmlColor(OUT_OF_RANGE_COLOR_BG) + "'>&nbsp;"
					+ Language.translate("Current viewer is out of comparison range.") + "</span><BR><BR>"
					+ currentComparisonHelp;
		}

		String commonTooltip = "";
		String algorithmRefiningMode = "";
		// Same version mapping as the button label, but with full words: V2 gives "Fast", EXTERNAL
		// gives "Fine", and any other version gives nothing.
		if (imageSliceViewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY) {
			RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = RegistrationManager
					.getInstance().getAnatomicalComparisonVersion();
			if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.V2) {
				algorithmRefiningMode = "<span style:''color=blue''>Fast</span>";
			} else if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.EXTERNAL) {
				algorithmRefiningMode = "<span style:''color=blue''>Fine</span>";
			} else {
				algorithmRefiningMode = "";
			}
		}
		commonTooltip = "<h2><img src=\"" + linkIconUrl + "\"/>&nbsp;" + Language.translate("Comparison mode")
				+ ": " + currentComparisonMode + algorithmRefiningMode
				+ "</h2><p><i style='padding-left:4em;margin-right:2em'>" + currentComparisonHelp
				+ "</p>";
		commonTooltip += "<br><hr/><h3><img src=\"" + tipIconUrl + "\"/>&nbsp;" + Language.translate("Tips")
				+ "</h3><ul>"
				+ "<li>" + Language
						.translate("Click on this button to link/unlink this viewer to the others") + "."
				+ "<li>"
				+ Language.translateMessage(
						"Press the <span style=''background-color:{0};color:{1}; border-radius: 5px''>&nbsp;&lt;&nbsp;</span> key to temporarilly unlink this viewer and <span style=''color:{2}''>manually adjust the registration<span>.",
						fgColor, bgColor, HtmlUtilities.toHtmlColor(MANUAL_COLOR_BG))
				+ "<li>" + Language.translate(
						"The <span style:''color=red''>red color</span> indicates that the viewer has been used as the reference by the registration algorithm.");
		// Only in COMPARISON_FREE is a tip added that names the accelerator of the viewer's
		// "Comparison" action.
		if (imageSliceViewer.getComparisonMode() == ImageSliceViewer.COMPARISON_FREE) {
			commonTooltip += "<li>"
					+ Language.translateMessage(
							"To come back to &nbsp;<span style=''background-color:{0}''>&nbsp; Auto &nbsp;</span>&nbsp; comparison mode press twice the ''{1}'' key stroke.",
							highlightColor,
							LorratecKeyStroke.toString(imageSliceViewer.getActions().getAction("Comparison").getAccelerator()));
		}
		commonTooltip += "</ul>";

		/**
		 * Advanced developer oriented content
		 */
		String advancedTooltip = "";
		// The developer table is built only in dev mode.
		if (thisLorratecApplication.isDevModeEnabled()) {

			RegistrationManager.AnatomicalComparisonVersion algorithm = RegistrationManager.getInstance()
					.getAnatomicalComparisonVersion();
			ComparisonManager.ComparisonInfo comparisonInfo = ComparisonManager.getInstance()
					.getComparisonInfo(imageSliceViewer);
			ComparisonViewerGroup viewerGroup = comparisonInfo.getViewerGroup();
			String groupInfo = null;
			// With no viewer group, groupInfo stays null and its table row is left out.
			if (viewerGroup != null) {
				groupInfo = viewerGroup.getViewers().size() + " viewer(s)";
				if (imageSliceViewer == viewerGroup.getBaseViewer()) {
					groupInfo += " <span style='background-color:#008B8B;color:#004040'>&nbsp;BASE&nbsp;</span>"; // darkcyan
				}
				if (viewerGroup.getFrameOfReferenceUID()
						.equals(ComparisonManager.getInstance().getGlobalFrameOfReferenceUID())) {
					groupInfo += " <span style='background-color:#008B8B;color:#004000'>&nbsp;REFERENCE&nbsp;</span>";
				}
				groupInfo += " " + viewerGroup.getFrameOfReferenceUID();
			}
			String statusInfo = ""; // BLACKLISTED, WHITELISTED, DECOMPRESSING or none, followed by the hash code
			if (comparisonInfo.isBlackListed()) {
				statusInfo += " <span style='background-color:#000000;color:#A9A9A9'>&nbsp;BLACKLISTED&nbsp;</span>";
			}
			if (comparisonInfo.isWhiteListed()) {
				statusInfo += " <span style='background-color:#F8F8FF;color:#A9A9A9'>&nbsp;WHITELISTED&nbsp;</span>";
			}
			if (comparisonInfo.isDecompressing()) {
				statusInfo += " <span style='background-color:#FFA500;color:yellow'>&nbsp;DECOMPRESSING&nbsp;</span>";
			}
			// The hash code matches the "#" values written by the trace logs, so log lines can be
			// matched to a viewer.
			statusInfo += "- <span style='background-color:#000000;color:white'>&nbsp;#" + imageSliceViewer.hashCode()
					+ "&nbsp;</span>";

			ImageSliceViewerSynchronizationManager synchro = imageSliceViewer.getSynchro();
			String synchroInfo = "<none>";
			if (synchro != null) {
				synchroInfo = synchro.toString(true);
			}

			// Enable/disable action states, shown only at trace level
			String compareButtonInfoRow = "";
			if (LOGGER.isTraceEnabled()) {
				String compareButtonInfo = "";
				// Both actions must be present before they are cast to TADAction for their id,
				// value and selection state.
				if (enabledToggleAction != null && disabledToggleAction != null) {
					TADAction tadActionEnabled = (TADAction) enabledToggleAction;
					TADAction tadActionDisabled = (TADAction) disabledToggleAction;
					compareButtonInfo += "Enable  action ID: " + tadActionEnabled.getId() + " (Value: "
							+ tadActionEnabled.getValue() + "; Model: "
							+ (tadActionEnabled.getButtonModel().isSelected() ? "" : "not ") + "selected)<br/>";
					compareButtonInfo += "Disable action ID: " + tadActionDisabled.getId() + " (Value: "
							+ tadActionDisabled.getValue() + "; Model: "
							+ (tadActionDisabled.getButtonModel().isSelected() ? "" : "not ") + "selected)";
				} else {
					compareButtonInfo += "Enable/Disable actions not defined";
				}
				compareButtonInfoRow = "<tr><td valign='top'>Compare Button:</td><td>" + compareButtonInfo + "</td></tr>";
			}

			RegistrationManager.AnatomicalComparisonRestrictionCause anatomicalComparisonRestrictionCause = RegistrationManager
					.getInstance().getRestrictionCause();

			// For example, algorithm V2 with an unfriendly-modality restriction reads "V2 with
			// failover " plus the heuristic; any other combination shows the algorithm name alone.
			boolean isAlgoV2 = algorithm == RegistrationManager.AnatomicalComparisonVersion.V2;
			boolean isAlgoV2Unfriendly = anatomicalComparisonRestrictionCause == RegistrationManager.AnatomicalComparisonRestrictionCause.UNFRIENDLY_MODALITY_FOUND_FOR_V2
					|| anatomicalComparisonRestrictionCause == RegistrationManager.AnatomicalComparisonRestrictionCause.COMPARISON_GROUP_SIZE_2PLUS_FOR_V2;
			String algorithmInfo = algorithm + (isAlgoV2 && isAlgoV2Unfriendly
					? " with failover " + RegistrationManager.getInstance().getFailoverAlgorithmHeuristic()
					: "");

			// The reference row appears only for a reference viewer, and the algorithm row only in
			// COMPARISON_ANATOMY mode.
			advancedTooltip = "<br /><hr><h2>Advanced (dev mode)</h2>"
					+ "<table border='0' cellpadding='5' cellspacing='0'>"
					+ (!imageSliceViewer.isRegistrationReference() ? ""
							: "<tr><td>Reference viewer: </td><td>" + imageSliceViewer.isRegistrationReference()
									+ "</td></tr>")
					+ "<tr><td>Comparison mode: </td><td>" + advancedMode + "</td></tr>"
					+ (imageSliceViewer.getComparisonMode() != ImageSliceViewer.COMPARISON_ANATOMY ? ""
							: "<tr><td>Algorithm: </td><td>" + algorithmInfo + "</td></tr>")
					+ "<tr><td>Restriction cause: </td><td>" + anatomicalComparisonRestrictionCause + "</td></tr>"
					+ (groupInfo == null ? ""
							: "<tr><td>Group info: </td><td>" + groupInfo + "</td></tr>")
					+ "<tr><td>Status - HashCode: </td><td>" + statusInfo + "</td></tr>"
					+ "<tr><td valign='top'>Synchro:</td><td>" + synchroInfo + "</td></tr>"
					+ compareButtonInfoRow + "</table>";
		}

		// The "<html>" wrapper makes Swing render the tooltip text as HTML.
		toggleButton.setToolTipText("<html>" + commonTooltip + advancedTooltip + "</html>");
	}

	/**
	 * @return the toggleButton
	 */
	public JToggleButton getToggleButton() {
		// Returned as JToggleButton, so callers can place the button but cannot reach the
		// comparison setters of the inner class.
		return toggleButton;
	}

	public void hideTooltip() {
		// Lets outside code dismiss the tooltip in the same way a SynchroEvent does.
		if (toggleButton != null) {
			toggleButton.hideTooltip();
		}
	}

}
