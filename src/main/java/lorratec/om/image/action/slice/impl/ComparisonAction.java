/*
 * Starts or stops comparison between viewers by handing the work to mode-specific toggle actions
 * for free, bed-position and anatomical comparison, plus a fourth toggle that marks "no
 * comparison". getValue reports on when any of the three comparison modes is on. setValue(true)
 * either joins a comparison that is already running or chooses a mode from the current viewer's
 * study, two global force flags and a held key. setValue(false) switches every mode off. Both
 * paths end by refreshing the single toolbar's action state.
 */
package lorratec.om.image.action.slice.impl;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.KeyEvent;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.util.Language;

public class ComparisonAction extends ImageSliceViewerToggleAction {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
	
	public static final String ID = "Comparison";
	
	private final ToggleAction freeCompAction;

	private final ToggleAction bedPositionComparisonAction;

	private final ToggleAction anatomicalComparisonAction;

	private final ToggleAction noComparisonAction;
	
	/**
	 * All four sub-actions are bound to the same viewer iw, so they act on the viewer this toggle
	 * was built for.
	 */
	public ComparisonAction(final ImageSliceViewer iw) {
		super(iw, "Comparison", Language.translate("Comparison mode"), "document-compare_32.png");

		freeCompAction = new FreeComparisonAction(iw);
		anatomicalComparisonAction = new AnatomicalComparisonAction(iw);
		bedPositionComparisonAction = new BedPositionComparisonAction(iw);
		noComparisonAction = new NoComparisonAction(iw);
	}

	@Override
	public boolean getValue() {
		// The no-comparison toggle is not consulted, so the value is off whenever none of the
		// three modes is on.
		return freeCompAction.getValue() || bedPositionComparisonAction.getValue()
				|| anatomicalComparisonAction.getValue();
	}
	
	@Override
	public void setValue(final boolean newValue) {
		if (newValue) {
			// The viewer is taken from ViewerManager's current viewer at call time, not from the
			// viewer passed to the constructor.
			final ImageSliceViewer isv = ViewerManager.getCurrentImageSliceViewer();
			// When a comparison is already running, no mode is chosen: a viewer not yet comparing
			// is added through doChangeApplicationDomain(3), and one already comparing is left as
			// it is.
			if (ComparisonManager.getInstance().isComparisonOngoing()) {
				if (!isv.isComparisonEnabled()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Comparison already ongoing, joining the viewer #{}", isv.hashCode());
					}
					isv.doChangeApplicationDomain(3);
				}
			} else {
				// No-comparison is cleared before a mode is chosen, so it is never left on while a
				// mode is active.
				noComparisonAction.setValue(false);
				final dicomStudy studyOfViewer = isv.getDicomStudy();

				// manualFreeSync is true when the accelerator key of the "freezeviewersync" action
				// is held down as comparison is turned on.
				final boolean manualFreeSync = isv.isKeyPressed(
						isv.getActions().getAction("freezeviewersync").getAccelerator().getKeyCode());

				if (manualFreeSync && LOGGER.isTraceEnabled()) {
					final int keyCode = isv.getActions().getAction("freezeviewersync").getAccelerator()
							.getKeyCode();
					LOGGER.trace(
							"Comparison action activated on {} viewer #{} associated with action '{}' / keyboard accelerator (Keycode '{}' = Char '{}') pressed",
							isv.getViewerType(), isv.hashCode(), "freezeviewersync", keyCode,
							KeyEvent.getKeyText(keyCode));
				}

				// Free comparison is chosen when force-free is set, the study is not volumic, or
				// the key is held. Otherwise anatomical is chosen if force-bed is off and that
				// action is valid and enabled, else bed. Example: a volumic study with both flags
				// off, no key held and anatomical invalid gives bed comparison.
				if (ViewerManager.isForceFreeComparison() == false && studyOfViewer.isVolumicStudy() == true
						&& !manualFreeSync) {
					if (!(ViewerManager.isForceBedComparison()) && anatomicalComparisonAction.isValid()
							&& anatomicalComparisonAction.isActionEnabled()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Anatomical comparison starting");
						}
						// Anatomical mode first puts every viewer on the white list and resets it;
						// free mode does the opposite with the black list.
						ComparisonManager.getInstance().setAllViewersToWhiteListAndReset();
						anatomicalComparisonAction.setValue(true);
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Bed comparison starting");
						}
						bedPositionComparisonAction.setValue(true);
					}

				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(
								"Free comparison starting (Force free = {} - Force bed : {} - Manual free = {} - studyIsNotVolumic in viewer #{} = {}",
								ViewerManager.isForceFreeComparison(), ViewerManager.isForceBedComparison(),
								manualFreeSync, isv.hashCode(), !studyOfViewer.isVolumicStudy());
					}
					ComparisonManager.getInstance().setAllViewersToBlackListAndReset();
					freeCompAction.setValue(true);
				}
			}
			// Only the enabling path calls onValueChanged.
			onValueChanged();
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Comparison disabling");
			}

			// Disabling resets all viewers to the white list, switches off the three modes and
			// sets no-comparison.
			ComparisonManager.getInstance().setAllViewersToWhiteListAndReset();
			freeCompAction.setValue(false);
			bedPositionComparisonAction.setValue(false);
			anatomicalComparisonAction.setValue(false);
			noComparisonAction.setValue(true);
		}
		SingleToolbarManager.getInstance().refreshSingleToolbarActionState();
	}

	@Override
	public boolean isActionEnabled() {
		// The action is enabled only while this viewer has a study.
		final dicomStudy dicomStudy = (getImageSliceViewer()).getDicomStudy();
		return dicomStudy != null;
	}
}
