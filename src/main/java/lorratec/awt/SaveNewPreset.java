/*
 * A dialog that asks for the name of a new preset.
 */
package lorratec.awt;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTextField;

import lorratec.om.image.PresetManager;
import lorratec.util.Language;

public class SaveNewPreset extends AbstractDialogOld {
  private PresetManager presetMgr;
  JTextField savedName=null;


  public SaveNewPreset(PresetManager presetMgr, String title, String label, JFrame parent) {
    super(parent, title);
    this.presetMgr = presetMgr;
    buildMainPane();
    getMainPanel().setBorder(BorderFactory.createTitledBorder(label));
    savedName = new JTextField(20);
    getMainPanel().add(savedName);
    savedName.requestFocus();
    pack();
  }

  /**
   * A blank name, or one equal to an existing preset after trimming both, throws and puts focus
   * back on the field. For example " CT " clashes with "CT", but "ct" does not, because compareTo
   * is case-sensitive.
   */
  protected boolean validateInput() throws Exception {
      if ("".equals(savedName.getText().trim())) {
        savedName.requestFocus();
        throw new Exception("A name must be specified");
      }
      String[] old = presetMgr.getPresetNamesList();
    for (int i=0; i<old.length; i++) {
        if (old[i].trim().compareTo(getText().trim()) == 0){
          savedName.requestFocus();
          throw new Exception(Language.translate("There is already an existing preset with the same name"));
        }
      }
    return true;
  }

  public String getText() {
    return savedName.getText();
  }
}
