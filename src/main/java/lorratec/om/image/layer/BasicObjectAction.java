/*
 * Swing actions for basic object actors. The base class does nothing when triggered. Each nested
 * action opens its actor's dialog, but only when the actor has the matching type.
 */
package lorratec.om.image.layer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import lorratec.util.Language;

public class BasicObjectAction extends AbstractAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
	
/**
 * Action that opens the label dialog of a label text actor.
 */
public static class BasicObjectActionModifyLabel extends BasicObjectAction {
		
		BasicObjectActor basicObjectActorSource;

		public BasicObjectActionModifyLabel(BasicObjectActor basicObjectActorSource) {
			this.basicObjectActorSource = basicObjectActorSource;
			// For any other actor type, the constructor returns before the command key, name,
			// description and M accelerator are set, so the action has no name.
			if (!(basicObjectActorSource instanceof BasicObjectLabelTextActor))
				return;
			putValue(Action.ACTION_COMMAND_KEY, "modifyLabel");
			putValue(Action.NAME, Language.translate("Modify label"));
			putValue(Action.SHORT_DESCRIPTION, Language.translate("Modify label"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
		}

		public void actionPerformed(ActionEvent e) {
			if (basicObjectActorSource == null)
				return;		
			
			// Even after construction, the type is checked again; a null or non-label actor makes
			// this a no-op.
			if (basicObjectActorSource instanceof BasicObjectLabelTextActor) {
				BasicObjectLabelTextActor labelTextActor = (BasicObjectLabelTextActor)basicObjectActorSource;
				labelTextActor.displayDialogAndSave();
			}
		}

	}

/**
 * Action that opens the calibration dialog of a calibration actor.
 */
public static class BasicObjectActionEditCalibration extends BasicObjectAction {
	
	BasicObjectActor basicObjectActorSource;

	public BasicObjectActionEditCalibration(BasicObjectActor basicObjectActorSource) {
		this.basicObjectActorSource = basicObjectActorSource;
		// As with the label action, any other actor type leaves the action without command key,
		// name, description or accelerator.
		if (!(basicObjectActorSource instanceof BasicObjectCalibrationActor))
			return;
		putValue(Action.ACTION_COMMAND_KEY, "editCalibration");
		putValue(Action.NAME, Language.translate("Edit calibration param"));
		putValue(Action.SHORT_DESCRIPTION, Language.translate("Edit calibration param"));
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
	}

	public void actionPerformed(ActionEvent e) {
		if (basicObjectActorSource == null)
			return;		
		
		// Only a calibration actor gets its dialog shown and saved; any other actor is ignored.
		if (basicObjectActorSource instanceof BasicObjectCalibrationActor) {
			BasicObjectCalibrationActor calibrationActor = (BasicObjectCalibrationActor)basicObjectActorSource;
			calibrationActor.displayDialogAndSave();
		}
	}

}

}
