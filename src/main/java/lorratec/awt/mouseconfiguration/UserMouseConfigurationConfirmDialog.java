/*
 * A modal "Mouse Configuration" dialog that hosts a MouseConfigurationGenericComponents in confirm
 * mode, so edits collect in its pending settings instead of reaching the viewer at once. On Save,
 * validateInput drains those settings, writes each pending action and side into the viewer's tool
 * property, and saves the affected property names as user parameters. Cancel closes directly when
 * nothing is pending, and otherwise asks whether to discard, keep editing or save.
 */
package lorratec.awt.mouseconfiguration;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.awt.AbstractDialogOld;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.MouseToolsManager.ToolSides;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Display the Mouse Tool Configuration in a dialog.
 */
public class UserMouseConfigurationConfirmDialog extends AbstractDialogOld {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private JFrame theFrame;
	private ImageSliceViewer viewer;
	private MouseConfigurationGenericComponents mouseToolsComponents;

	public UserMouseConfigurationConfirmDialog(JFrame referenceFrame, ImageSliceViewer viewer) {

		super(referenceFrame, Language.translate("Mouse Configuration"), Language.translate("Save"));

		this.viewer = viewer;
		buildMainPane();
		setModal(true);
		theFrame = referenceFrame;

		// Confirm mode with no popup, so the panel offers the dialog's set of actions and records
		// edits as pending.
		this.mouseToolsComponents = new MouseConfigurationGenericComponents(this.viewer, true, null);
		// Must run after the panel is created, and pack must come last so the dialog is sized
		// around it.
		buildTheBasicGUI();
		pack();
	}

	private void buildTheBasicGUI() {
		getMainPanel().add(mouseToolsComponents);
	}

	/**
	 * Saves the given tool properties as user parameters.
	 */
	private void saveMouseToolsProperties(Collection<String> userParameters) {
		// Hands the collected property names to the application, which saves them as user
		// parameters for the reference frame.
		thisLorratecApplication.saveUserParameters(theFrame, userParameters);

		LOGGER.info("UserMouseConfigurationConfirmDialog : mouse configuration properly saved on localhost/admin {}", userParameters);

	}

	@Override
	protected boolean validateInput() {

		final Map<ActionManager, List<ToolSides>> settings = mouseToolsComponents.getSettings();
		List<String> results = new ArrayList<>();
		for (ActionManager action : settings.keySet()) {
			MouseToolsManager mouseToolsManager = viewer.getMouseToolsManager();
			// Each side is removed from settings as it is processed, so after a save
			// isSettingSaved is true and Cancel closes without asking. An action pending on [LEFT,
			// RIGHT] sets two properties and adds two names.
			for (ToolSides side : settings.remove(action)) {
				mouseToolsManager.setPropertyFromTool(viewer.getToolPropertyName(side), action);
				results.add(viewer.getToolPropertyName(side));
			}
		}
		if (results != null) {
			// User parameters are saved only when something changed; the method returns true even
			// when nothing was pending.
			if (!results.isEmpty()) {
				saveMouseToolsProperties(results);
			}
			return true;
		} else {
			LOGGER.error("UserMouseConfigurationConfirmDialog : something wrong happend during retrieving new mouse configuration : {}", mouseToolsComponents.getUnsavedSettings());
			return false;
		}
	}

	@Override
	protected void onCancel() {

		// Nothing pending, so the dialog closes without asking.
		if (mouseToolsComponents.isSettingSaved()) {
			super.onCancel();
			return;
		}

		final int resultOfDialog = LorratecDialog.dialog(Language.translate("Unsaved changes"), Language.translate("There are unsaved changes that are pending") + "\n" + Language.translate("Do you want to discard them ?"), Language.translate("Discard Changes"), Language.translate("Continue editing"), Language.translate("Save"), theFrame, LorratecDialog.ICON_QUESTION);

		// Choice indexes follow the button order given to LorratecDialog: discard, continue
		// editing, save.
		switch (resultOfDialog) {
			case 0: // discard modifications
				super.onCancel();
				break;
			case 1: // keep on editing
				break;
			case 2: // save
				// Choosing Save runs the OK action rather than closing the dialog.
				onOk();
				break;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
	}
}
