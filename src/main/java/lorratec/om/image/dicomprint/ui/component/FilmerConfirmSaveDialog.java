/*
 * Shows a Yes/No dialog asking whether an action should be saved as a preset, with a checkbox to
 * stop being asked. Both buttons run the parent handler first and then, only if the checkbox is
 * ticked, set the property to false and persist it for the user. The constructor builds the base
 * dialog before adding the label and checkbox, then doubles the packed preferred width.
 */
package lorratec.om.image.dicomprint.ui.component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class FilmerConfirmSaveDialog  extends AbstractOkCancelDialog {

    /**
     * Boolean application property that is set to false once the user ticks the checkbox and
     * closes the dialog with either button.
     */
    public static final String SAVE_ACTION_PROPERY_NAME = "filmer.sendAction.askSave";
    private JCheckBox neverAskCheckbox;

    public FilmerConfirmSaveDialog(Frame owner) {
        super(owner, 
              Language.translate("Do you want to save?"), 
              Language.translate("Yes"),
              Language.translate("No"));
        constructDialog();
        // constructGui adds its components to mainPanel, so it is called only after the base
        // dialog has been constructed.
        constructGui();
        // Keeps the preferred height and doubles the preferred width; the following pack applies
        // the new size.
        setPreferredSize(new Dimension(getPreferredSize().width*2, getPreferredSize().height));
        pack();
    }

    private void constructGui(){
        final JLabel label = new JLabel("Do you want to save this action as a preset?");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        neverAskCheckbox = new JCheckBox("Don't ask again and never save");
        mainPanel.add(label, BorderLayout.CENTER);
        mainPanel.add(neverAskCheckbox, BorderLayout.SOUTH);
    }

    @Override
    protected boolean validateInput () throws Exception {
        // The dialog has no input that could be invalid, so OK is always accepted.
        return true;
    }

    @Override
    protected void onOk() {
        super.onOk();
        saveAskingProperty();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        saveAskingProperty();
    }

    /**
     * An unticked checkbox leaves the property untouched, so answering Yes or No alone does not
     * stop the question.
     */
    private void saveAskingProperty(){
        if (neverAskCheckbox.isSelected()){
            thisLorratecApplication.setBooleanProperty(SAVE_ACTION_PROPERY_NAME, false);
            thisLorratecApplication.saveThisUserParameter((Frame)getOwner(), SAVE_ACTION_PROPERY_NAME);
        }
    }


}
