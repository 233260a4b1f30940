/*
 * Edits the advanced print settings of a DicomPrinterInfo in a two-column grid of labels and
 * fields. The constructor fills the fields from the given info, and validateInput writes them back
 * onto that same object one field at a time. Validation runs top to bottom and stops at the first
 * bad field: it focuses that field and throws an exception whose message gives the expected form.
 * Fields earlier in that order have already been written to the info by then. When every field
 * passes, a warning about the printer resolution is shown and the method returns true.
 */
package lorratec.om.image.dicomprint.ui.component;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.DefaultFont;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.enums.FilmSize;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

/**
 * The Dialog used to display and edit the Advanced properties of a {@link DicomPrinterInfo}.
 * 
 */
public class DicomPrinterAdvancedPropertiesDialog extends AbstractDialogOld {

   private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

   /**
    * The printer info being shown and edited. validateInput sets values on this object directly,
    * so the caller's object carries the edits.
    */
   private DicomPrinterInfo info;

   private JTextField sectionText;
   private JComboBox filmSizeCombo;
   private JTextField psPrtOptionsText;
   private JTextField prScuOptionsText;
   private JTextField maxPrintResolutionText;
   private JTextField densityRangeForMammoText;
   private JTextField resolutionInMicrons;

   /**
    * Constructor
    * 
    * @param frame
    *           parent frame
    * @param info
    *           the printer info to edit.
    */
   public DicomPrinterAdvancedPropertiesDialog(final Frame frame, final DicomPrinterInfo info) {
      super(frame, Language.translate("Printer Advanced Properties"));
      this.info = info;
      buildTheGui();
   }

   /**
    * Build the user interface.
    */
   private void buildTheGui() {
      buildMainPane();
      JPanel panel = getMainPanel();

      // Zero rows and two columns makes each label/field pair one grid row, with rows added as
      // needed; both gaps follow the default font size.
      LayoutManager layout = new GridLayout(0, 2, DefaultFont.getDefaultFontSize(), DefaultFont.getDefaultFontSize());
      panel.setLayout(layout);

      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      JLabel nameLabel = new JLabel(Language.translate("Printer section") + ":");
      panel.add(nameLabel);
      sectionText = new JTextField(20);
      panel.add(sectionText);

      JLabel nameLabel1 = new JLabel(Language.translate("Film Size") + ":");
      panel.add(nameLabel1);
      filmSizeCombo = new JComboBox(FilmSize.values());
      panel.add(filmSizeCombo);

      JLabel nameLabel2 = new JLabel(Language.translate("dcmPsPrt options") + ":");
      panel.add(nameLabel2);
      psPrtOptionsText = new JTextField(20);
      panel.add(psPrtOptionsText);

      JLabel nameLabel3 = new JLabel(Language.translate("dcmPrScu options") + ":");
      panel.add(nameLabel3);
      prScuOptionsText = new JTextField(20);
      panel.add(prScuOptionsText);

      JLabel nameLabel4 = new JLabel(Language.translate("Maximum resolution (width\\height in pixel)") + ":");
      panel.add(nameLabel4);
      maxPrintResolutionText = new JTextField(20);
      panel.add(maxPrintResolutionText);

      JLabel nameLabel5 = new JLabel(Language.translate("Optical density range for mammo (min\\max)") + ":");
      panel.add(nameLabel5);
      densityRangeForMammoText = new JTextField(20);
      panel.add(densityRangeForMammoText);

      JLabel nameLabel6 = new JLabel(Language.translate("Printer resolution in microns (in microns/pixel)") + ":");
      panel.add(nameLabel6);
      resolutionInMicrons = new JTextField(20);
      panel.add(resolutionInMicrons);

      // Without an info the fields stay empty. The resolution and density pairs are joined by a
      // backslash, the same form validateInput parses back; width 2000 and height 6000 show as
      // 2000\6000.
      if (info != null) {
         sectionText.setText(info.getPrinterSection());
         filmSizeCombo.setSelectedItem(info.getFilmSize());
         psPrtOptionsText.setText(info.getPsPrtOptions());
         prScuOptionsText.setText(info.getPrScuOptions());
         maxPrintResolutionText.setText(info.getMaxPrintResolutionWidth() + "\\" + info.getMaxPrintResolutionHeight());
         densityRangeForMammoText.setText(info.getMinDensityForMammo() + "\\" + info.getMaxDensityForMammo());
         // Concatenating with the empty string turns the number into its text form.
         resolutionInMicrons.setText("" + info.getResolutionInMicrons());
      }

      // Sizes the dialog to the grid once every row has been added.
      pack();
   }

   @Override
   protected boolean validateInput() throws Exception {

      String text = null;
      boolean ok = false;

      // Section, film size and both option strings are stored before the numeric checks, so a
      // later failing field still leaves these values set on the info.
      info.setPrinterSection(sectionText.getText());

      FilmSize filmSize = (FilmSize) filmSizeCombo.getSelectedItem();
      if (filmSize == null) {
         filmSizeCombo.requestFocus();
         throw new IllegalStateException("Film size cannot be empty");
      } else {
         info.setFilmSize(filmSize);
      }

      info.setPsPrtOptions(psPrtOptionsText.getText());

      info.setPrScuOptions(prScuOptionsText.getText());

      text = maxPrintResolutionText.getText();
      // The text is split on the backslash; any result other than two integer tokens leaves ok
      // false, and the exception below is thrown.
      String[] values = StringUtilities.getTokens(text, "\\", false);
      ok = false;
      if (values.length == 2) {
         try {
            int val1 = Integer.parseInt(values[0]);
            int val2 = Integer.parseInt(values[1]);
            // The smaller number always becomes the width and the larger the height, so 6000\2000
            // is stored exactly like 2000\6000: width 2000, height 6000.
            if (val1 > val2) {
               info.setMaxPrintResolutionWidth(val2);
               info.setMaxPrintResolutionHeight(val1);
            } else {
               info.setMaxPrintResolutionWidth(val1);
               info.setMaxPrintResolutionHeight(val2);
            }
            ok = true;
         } catch (NumberFormatException e) {
            // The parse failure is only logged here; the exception the user sees comes just below,
            // because ok stays false.
            LOGGER.error("Problem while validating input ", e);
         }
      }
      // Focus returns to the bad field before throwing, so that field has focus when the error is
      // shown.
      if (!ok) {
         maxPrintResolutionText.requestFocus();
         throw new Exception(Language.translate("Maximum resolution must be of the form width\\height (e.g. 2000\\6000)"));
      }

      text = densityRangeForMammoText.getText();
      values = StringUtilities.getTokens(text, "\\", false);
      ok = false;
      // Unlike the resolution pair, these two values are stored in the order typed: 20\365 gives
      // min 20 and max 365, and a reversed entry stays reversed.
      if (values.length == 2) {
         try {
            int val1 = Integer.parseInt(values[0]);
            int val2 = Integer.parseInt(values[1]);
            info.setMinDensityForMammo(val1);
            info.setMaxDensityForMammo(val2);
            ok = true;
         } catch (NumberFormatException e) {
            LOGGER.error("Problem while validating input ", e);
         }
      }
      if (!ok) {
         densityRangeForMammoText.requestFocus();
         throw new Exception(Language.translate("Optical density range must be of the form min\\max (e.g. 20\\365)"));
      }

      // An empty or non-integer entry makes Integer.parseInt throw, which is turned into the
      // message below.
      try {
         info.setResolutionInMicrons(Integer.parseInt(resolutionInMicrons.getText()));
      } catch (NumberFormatException e) {
         resolutionInMicrons.requestFocus();
         throw new Exception(Language.translate("Printer resolution must be an integer value (e.g. 50)"));
      }

      // This warning appears only after every field has passed; the method then returns true.
      LorratecDialog.okDialog(Language.translate("Warning"), Language
         .translate("Please make sure that the value of the printer resolution is correct in the dicomprint preset; if not, the distance measurements are not valid on the printed document."),
         this, LorratecDialog.ICON_WARNING);

      return true;

   }
}
