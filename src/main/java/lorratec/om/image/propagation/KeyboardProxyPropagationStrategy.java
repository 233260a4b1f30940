/*
 * Wraps another propagation strategy and filters its three concern checks with a keyboard rule.
 * The event's own source viewer always goes to the wrapped strategy. Any other viewer is passed on
 * only while the accelerator key of its "freezeviewersync" action is not held and its comparison
 * mode is not suspended; otherwise it is reported as not concerned. Applying a propagation is
 * forwarded without any filtering.
 */
package lorratec.om.image.propagation;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.KeyEvent;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;

public class KeyboardProxyPropagationStrategy implements IPropagationStrategyForEvent {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Wrapped strategy that makes the real decisions once the keyboard filter lets a viewer
	 * through, and that performs every propagation.
	 */
	private IPropagationStrategyForEvent strategy;

	public KeyboardProxyPropagationStrategy(IPropagationStrategyForEvent strategy) {
		this.strategy = strategy;
	}

	public boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer) {
		// The source viewer skips the key test, so holding the freeze key stops other viewers from
		// following without blocking the viewer where the change was made.
		if (event.getImageSliceViewer() == viewer || applyStrategy(viewer)) {
			return strategy.isViewerConcernedByPropagation(event, viewer);
		} else {
			return false;
		}
	}

	public boolean isStudyConcernedByPropagation(DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer, DisplayedStudy study) {
		if (event.getImageSliceViewer() == viewer || applyStrategy(viewer)) {
			return strategy.isStudyConcernedByPropagation(event, viewer, study);
		} else {
			return false;
		}
	}

	public boolean isImageConcernedByPropagation(DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image) {
		if (event.getImageSliceViewer() == viewer || applyStrategy(viewer)) {
			return strategy.isImageConcernedByPropagation(event, viewer, study, image);
		} else {
			return false;
		}
	}

	public void applyPropagation(DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image) {
		// No key test here, so the freeze key has an effect only through the three concern checks.
		strategy.applyPropagation(event, viewer, study, image);
	}

	private boolean applyStrategy(ImageSliceViewer viewer) {
		// True only when both allow propagation: the key is not held and comparison is not
		// suspended.
		return !isKeyStrokePressed(viewer) && !viewer.isComparisonModeSupended();
	}

	/**
	 * Test if the keyboard key associated to the viewer's "freezeviewersync" action
	 * is pressed on the provided ImageSliceViewer (can be null)
	 * @param viewer ImageSliceViewer
	 * @return true if the linked to key is pressed, false otherwise
	 */
	private boolean isKeyStrokePressed(ImageSliceViewer viewer) {
		boolean result = false;
		try {
			// If the viewer has no actions, no action under this id, or no accelerator, result
			// stays false and the key counts as not pressed.
			if (viewer != null && viewer.getActions() != null) {
				Action freezeViewerSync = viewer.getActions().getAction("freezeviewersync");
				if (freezeViewerSync != null && freezeViewerSync.getAccelerator() != null) {
					int keyCode = freezeViewerSync.getAccelerator().getKeyCode();
					result = viewer.isKeyPressed(keyCode);
					if (result && LOGGER.isTraceEnabled()) {
						LOGGER.trace(
						    "KeyStroke Pressed on {} viewer #{} associated with action '{}' / keyboard accelerator (Keycode '{}' = Char '{}') pressed",
						    viewer.getViewerType(), viewer.hashCode(), "freezeviewersync", keyCode,
						    KeyEvent.getKeyText(keyCode));
					}
				}
			}
		} catch (Exception e) {
			// A failure is only logged, and the method returns result as it stood: false unless
			// the key test had already returned true.
			LOGGER.error("Error in Keystroke", e);
		}
		return result;
	}

}
