/*
 * Saves the viewer's current display as a new named preset, or overwrites an existing preset with
 * the same name once the user agrees. The preset is captured from the viewer first, then named
 * through the shared name prompt, then handed to the preset manager.
 */
package lorratec.om.image.userdisplaypreset;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;

public class UserDisplayPresetSaveAction extends ImageSliceViewerAction {
  public static final String ID = "DisplayPresetSaveAction";

  public UserDisplayPresetSaveAction(ImageSliceViewer imageSliceViewer) {
    super(imageSliceViewer, ID, Language.translate("Save display macro"), "user_display_add.png");

  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The returned preset is not used further here; all saving happens inside
    // createCustomDisplayPreset.
    if (createCustomDisplayPreset() != null) {
    }
  }

  @Override
  public boolean isValid() {
    return UserDisplayPresetManager.getInstance().isAllowed() && super.isValid();
  }

  /**
   * Returns the preset that was added or overwritten, or null.
   */
  public UserDisplayPreset createCustomDisplayPreset() {
    // Create a new DisplayPreset
    UserDisplayPreset newUserDisplayPreset = new UserDisplayPreset(getImageSliceViewer());

    // Add a question to choose a name
    LorratecInputDialog inputDialog = UserDisplayPreset.getInputDialogPresetName(getImageSliceViewer(), "");

    int buttonClicked = inputDialog.getResult();
    String name = inputDialog.getInputText().trim();

    // Check name validity
    if (buttonClicked == 0 && !name.trim().isEmpty()) {
      newUserDisplayPreset.setName(name);
      newUserDisplayPreset.setPersonal(true);

      // check if a DisplayPreset already exists with the same name
      UserDisplayPreset existingUserDisplayPreset = (UserDisplayPreset) UserDisplayPresetManager.getInstance().getPreset(name);

      if (existingUserDisplayPreset != null) {
        String title = Language.translate("Override macro");
        String text = Language.translate("A macro with this name alreay exists.") + "\n" + Language.translate("Do you want to override it?");
        boolean result = LorratecDialog.yesNoDialog(title, text, getImageSliceViewer(), LorratecDialog.ICON_WARNING);
        // Declining the overwrite returns null without showing the error dialog.
        if (!result)
          return null;

        // change id of the new DisplayPreset, to override the existing DisplayPreset
        newUserDisplayPreset.setId(existingUserDisplayPreset.getId());

        // Modify the existing DisplayPreset
        UserDisplayPresetManager.getInstance().modifyPreset(newUserDisplayPreset);
        return newUserDisplayPreset;
      }

      // Add the DisplayPreset to the manager
      if (UserDisplayPresetManager.getInstance().addNewPreset(newUserDisplayPreset)) {
        return newUserDisplayPreset;
      }
    }

    // Shows the failure message and prompts again through a recursive call; whatever the retry
    // does, this call returns null.
    if (buttonClicked == 0) {
      String title = Language.translate("Display macro");
      String text = Language.translate("Display macro creation has failed");
      LorratecDialog.okDialog(title, text, getImageSliceViewer(), LorratecDialog.ICON_ERROR);
      // ask again for a name
      createCustomDisplayPreset();
    }

    return null;
  }

}
