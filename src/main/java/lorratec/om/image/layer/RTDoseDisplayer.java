/*
 * Builds a Swing panel that reports dose-volume figures for the dose-plane layer currently chosen
 * in an image slice viewer. The constructor registers with the viewer's layer list under the
 * planes category and then calls buildMainPane. getDataPanel, getButtons and getDataPanelName
 * supply the contents of that pane. Whenever the current layer changes or Refresh is pressed,
 * onCurrentLayerChanged empties the one shared dataPanel and rebuilds it with a single
 * dose-to-volume lookup row and a DoseVolumePanel that tabulates volumes over a dose range. Every
 * volume shown comes from getVolumeAt and is divided by 1000 for display in cm3; getVolumeAt
 * returns 0 when no layer is selected.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.LorratecDialog;

public class RTDoseDisplayer extends AbstractLayerDisplayer {
  /**
   * Used only as the parent window of the error dialogs raised by the input handlers.
   */
  ImageSliceViewer myImageWindow = null;

  public RTDoseDisplayer(ImageSliceViewer iw) {
    super(iw.getStudyLayers(), StudyLayerList.LayerCategory.PLANES,
          Language.translate("RT dose displayer"), false, iw);
    myImageWindow = iw;
    // Runs after the field initialisers and the myImageWindow assignment, so anything
    // buildMainPane reaches in this class finds dataPanel created and the dialog parent set.
    buildMainPane();
  }

  /**
   * Casting null gives null, so callers must check for a missing layer; a current layer of another
   * type would throw ClassCastException here.
   */
  private StudyLayerDosePlane getStudyLayer() {
    return (StudyLayerDosePlane)myStudyLayer;
  }

  /**
   * The same instance is returned by every call to getDataPanel; rebuilds replace its children
   * rather than the panel itself.
   */
  private JPanel dataPanel = new JPanel();

  protected JComponent getDataPanel() {
    dataPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    dataPanel.setLayout(new BorderLayout());

    // Fills the panel before it is handed out, so it already shows the current layer's figures.
    onCurrentLayerChanged();

    return dataPanel;
  }

  protected String getDataPanelName() {
    return Language.translate("Dose details");
  }

  protected JButton[] getButtons() {
    JButton refreshButton = new JButton(Language.translate("Refresh"));
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Refresh runs the full rebuild, so all volumes are read from the layer again and the
        // table returns to its 0 to 100 range.
        onCurrentLayerChanged();
      }
    });

    JButton button[] = { refreshButton };
    return button;
  }

  /**
   * Dose in the layer's own unit. It is used for the first lookup and restored whenever the typed
   * dose is rejected.
   */
  private static final float defaultDose = 50;

  protected void onCurrentLayerChanged() {
    super.onCurrentLayerChanged();

    // The old components are removed before new ones are built; validate at the end lays out the
    // replacements.
    dataPanel.invalidate();
    dataPanel.removeAll();
    JPanel dosePane = new JPanel();
    dosePane.setLayout(new BoxLayout(dosePane, BoxLayout.Y_AXIS));


    JPanel valuesPane = new JPanel();
    valuesPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                                                          createEtchedBorder(),
        Language.translate("Special values")));


    // Without a layer, only the empty titled border and the table panel's border are shown.
    if (getStudyLayer() != null) {
      JLabel volName = new JLabel("Vol for Dose");
      final JTextField doseField = new JTextField(5);
      doseField.setEditable(true);
      doseField.setText("" + MathTools.limitDecimals(defaultDose, 2));
      JLabel doseUnit = new JLabel(getStudyLayer().getDoseUnitString());
      JLabel volFiller = new JLabel(":");
      final JTextField volValue = new JTextField(5);
      volValue.setEditable(false);
      float volForDose = getVolumeAt(defaultDose);
      // The layer's volume is divided by 1000 for cm3; for example 25000 is shown as 25.0.
      volValue.setText("" + MathTools.limitDecimals(volForDose / 1000, 2));
      JLabel volUnit = new JLabel("cm3");
      volName.setLabelFor(doseField);
      doseUnit.setLabelFor(doseUnit);
      volFiller.setLabelFor(doseField);
      volUnit.setLabelFor(volValue);

      valuesPane.add(volName);
	    valuesPane.add(doseField);
	    valuesPane.add(doseUnit);
	    valuesPane.add(volFiller);
      valuesPane.add(volValue);
      valuesPane.add(volUnit);
      JButton volButton = new JButton(Language.translate("Get"));
      volButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Float newValue;
          try {
            String value = doseField.getText();
            // Unparsable text makes the Float constructor throw NumberFormatException, and a
            // negative value is sent to the same handler by the explicit throw.
            newValue = new Float(value);
            if (newValue < 0) {
              throw new NumberFormatException();
            }
            // Writes back the value limited to two decimals, so the field shows the dose that is
            // actually looked up.
            doseField.setText("" + MathTools.limitDecimals(newValue, 2));
          }
          catch (NumberFormatException exc) {
            LorratecDialog.dialog(Language.translate("Wrong number format"),
                 Language.translate("The value must be positive."),
                                 Language.translate("OK"), null,
                                 myImageWindow,
                                 LorratecDialog.ICON_ERROR);
            // After the error the field is reset to the default and parsed again, so newValue
            // always holds a valid dose before the lookup runs.
            doseField.setText("" + MathTools.limitDecimals(defaultDose, 2));
            newValue = new Float(doseField.getText());
          }
          // The lookup always uses the parsed value rather than the field text, which matters when
          // the text was rewritten above.
          float volForDose = getVolumeAt(newValue);
          volValue.setText("" + MathTools.limitDecimals(volForDose / 1000, 2));
        }
      });
      valuesPane.add(volButton);
      volButton.setAlignmentX(.5f);
    }
    dosePane.add(valuesPane);
    // Starts the table at 0 to 100 in steps of 10. These are the same values that the Generate
    // handler restores after bad input.
    JPanel tableGenPane = new DoseVolumePanel(0, 100, 10);
    tableGenPane.setPreferredSize(new Dimension(100, 150));

    dosePane.add(tableGenPane, BorderLayout.SOUTH);


    dataPanel.add(dosePane, BorderLayout.CENTER);
    dataPanel.validate();
  }

  /**
   * Inner class, so it reads the enclosing displayer's current layer and volumes through
   * getStudyLayer and getVolumeAt.
   */
  private class DoseVolumePanel
      extends JPanel {

    private DoseVolumePanel(float start, float stop, float increment) {
      setBorder(BorderFactory.createTitledBorder(new EtchedBorder(),
          Language.translate("Dose-volume table")));
      setLayout(new BorderLayout());
      // With no layer the panel keeps only its titled border, with no fields and no table.
      if (getStudyLayer() != null) {
	     JPanel paramsPane = new JPanel();
	      paramsPane.setLayout(new GridLayout(1,3));
        String doseUnit = getStudyLayer().getDoseUnitString();

		     JPanel startPane = new JPanel();
			  JLabel startLabel = new JLabel(Language.translate("Start") + ":");
  	      final JTextField startField = new JTextField("" + start, 4);
  	      JLabel startLabel2 = new JLabel(doseUnit);
        startLabel.setLabelFor(startField);
	      startLabel2.setLabelFor(startField);

		     startPane.add(startLabel);
		     startPane.add(startField);
		     startPane.add(startLabel2);
		     paramsPane.add(startPane);


		     JPanel stopPane = new JPanel();
		     JLabel stopLabel = new JLabel(Language.translate("Stop") + ":");
  	      final JTextField stopField = new JTextField("" + stop, 4);
  	      JLabel stopLabel2 = new JLabel(doseUnit);
        stopLabel.setLabelFor(stopField);
	      stopLabel2.setLabelFor(stopField);

		     stopPane.add(stopLabel);
		     stopPane.add(stopField);
		     stopPane.add(stopLabel2);
		     paramsPane.add(stopPane);


		     JPanel incrementPane = new JPanel();
        JLabel incrementLabel = new JLabel(Language.
                                           translate("Incr.") + ":");
	      JLabel incrementLabel2 = new JLabel(doseUnit);
  	      final JTextField incrementField = new JTextField("" + increment, 4);
        incrementLabel.setLabelFor(incrementField);
	      incrementLabel2.setLabelFor(incrementField);
		     incrementPane.add(incrementLabel);
		     incrementPane.add(incrementField);
		     incrementPane.add(incrementLabel2);
		     paramsPane.add(incrementPane);


        JButton generateButton = new JButton(Language.translate("Generate"));
        generateButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The layer is checked again at click time because the displayer's current layer may
            // have become null since this panel was built.
            if (getStudyLayer() == null) {
              return;
            }
            try {
              float newIncrement = new Float(incrementField.getText()).
                  floatValue();
              float newStart = new Float(startField.getText()).floatValue();
              float newStop = new Float(stopField.getText()).floatValue();
              // A zero increment is rejected here, which keeps createTableData from dividing by
              // zero.
              if (newIncrement <= 0 || newStart < 0 || newStop < 0) {
                throw new NumberFormatException();
              }
	            // When stop is below start no error is shown and the previous table model stays in
	            // place.
	            if (newStop >= newStart) {
	              // Each generation replaces the whole model. The dose header is the translated
	              // word joined directly to the unit string.
	              table.setModel(new DefaultTableModel(createTableData(newStart, newStop, newIncrement),
                                       new String[] {
                                       Language.translate("Dose") +
                                       getStudyLayer().getDoseUnitString(),
                                       Language.translate("Volume") + " [cm3]"}));
              }
            }
            catch (NumberFormatException exc) {
              LorratecDialog.dialog(Language.translate("Wrong number format"),
                   Language.translate("The value must be a positive float."),
                                   Language.translate("OK"), null,
                                   myImageWindow,
                                   LorratecDialog.ICON_ERROR);

              // Only the text fields are reset; the table keeps whatever model it had before the
              // failed attempt.
              startField.setText("0");
              stopField.setText("100");
              incrementField.setText("10");
            }
          }
        });
        // The table field is initialised before this constructor body runs, so this click can set
        // its model and fill the table from the starting values.
        generateButton.doClick();
		     JPanel commandsPanel = new JPanel();
        commandsPanel.setLayout(new BoxLayout(commandsPanel,BoxLayout.Y_AXIS));
		     commandsPanel.add(paramsPane);
		     commandsPanel.add(generateButton);
		     commandsPanel.add(new JLabel(" "));
        paramsPane.setAlignmentX(.5f);
        generateButton.setAlignmentX(.5f);

		     add(commandsPanel,BorderLayout.NORTH);
         add(new JScrollPane(table),BorderLayout.CENTER);
        // Turning on both row and column selection together with multiple intervals allows single
        // cells and several ranges to be selected.
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      }
    }

    private final JTable table = new JTable();

    /**
     * Adding 1 keeps the stop dose in the table when the range divides evenly: start 0, stop 100,
     * increment 10 gives ceil(101 / 10) = 11 rows, with doses 0, 10, ... 100. Start 0, stop 5,
     * increment 10 gives one row at 0.
     */
    private Object[][] createTableData(float start, float stop,
                                       float increment) {
      int nbRows = (int)Math.ceil( (stop - start + 1) / increment);
      Float[][] data = new Float[nbRows][2];
      float tempDose, tempVolume;
      for (int i = 0; i < nbRows; i++) {
        // Each dose is computed from the row index rather than by adding the increment repeatedly,
        // so rounding error does not build up down the rows.
        tempDose = start + increment * i;
        data[i][0] = new Float(MathTools.limitDecimals(tempDose, 2));
        tempVolume = getVolumeAt(tempDose);
        // volumes are shown in cm3
        data[i][1] = new Float(MathTools.limitDecimals(tempVolume/1000, 2));
      }
      return data;
    }
  }

  /**
   * Returns the layer's raw volume, which callers divide by 1000 for cm3, or 0 when no layer is
   * selected.
   */
  private float getVolumeAt(float dose) {
    if (getStudyLayer() == null) {
      return 0;
    }
    else {
      return getStudyLayer().getVolumeAt(dose);

    }
  }

}
