/*
 * Dialog asking for a new gap between slices, with an editable field for the new value beside a
 * disabled field showing the DICOM value; getSliceThickness parses the typed text.
 */
package lorratec.om.image;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.DefaultFont;
import lorratec.util.Language;

/**
 * Boite de Dialogue pour saisir l'ecart entre les coupes,
 * en affichant la valeur Dicom.
 */
public class sliceThickDialog extends AbstractDialogOld{
  JTextField valueText;
  JTextField dicomValueText;

  public sliceThickDialog(Frame parent, float defaultValue, String dicomValue){
    super(parent, Language.translate("Gap between slices"));
    buildMainPane();
    JPanel panel        = getMainPanel();
    // Two columns, label left and field right, with gaps equal to the default font size.
    GridLayout layout   = new GridLayout(0,2, DefaultFont.getDefaultFontSize(), DefaultFont.getDefaultFontSize());
    panel.setLayout(layout);
    panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    JLabel sizeXLabel = new JLabel(Language.translate("New value") + " :");
    panel.add(sizeXLabel);

    valueText = new JTextField(5);
    panel.add(valueText);

    JLabel sizeYLabel = new JLabel(Language.translate("Dicom value") + " :");
    panel.add(sizeYLabel);

    dicomValueText = new JTextField(5);
    dicomValueText.setEnabled(false);
    panel.add(dicomValueText);

    valueText.requestFocus();
    // The default is shown through float-to-string, so 3 appears as "3.0".
    valueText.setText("" + defaultValue);

    dicomValueText.setText(dicomValue);

    pack();
  }

  public float getSliceThickness(){
    // validateInput accepts any text, so a non-numeric entry makes this throw
    // NumberFormatException.
    return new Float(valueText.getText()).floatValue();
  }

  protected boolean validateInput() throws Exception{
    return true;
  }

}
