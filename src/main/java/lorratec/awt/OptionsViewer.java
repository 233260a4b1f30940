/*
 * Viewer options page that is built lazily and only once. buildThePanel creates the controls,
 * reads their initial state from the application properties, and sets alreadyBuilt.
 * saveTheParamsIntoProperties writes the controls back to those properties: the two booleans as
 * "yes" or "no", and the combo box as one of the AUTO_SAVE_VALUES codes. It also lists each key in
 * userParameters. Both saveTheParamsIntoProperties and getPreferredDimension do nothing useful
 * until the page has been built.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * Options page of the image viewer: reference lines and saving of the measures, backed by the
 * "autoReferenceLinesEverywhere", "refLine.setFocusWhenScrolling" and "autoSaveMeasures"
 * properties that the viewer reads.
 */
public class OptionsViewer extends OptionsPanel
{
  /** values of "autoSaveMeasures", in the order of the combo box */
  private static final String[] AUTO_SAVE_VALUES = { "askIfOpened", "askalways", "askforpreviewer", "always" };
  /**
   * Parallel to AUTO_SAVE_VALUES: combo index i shows label i and stores value i. Both arrays must
   * keep the same length and order.
   */
  private static final String[] AUTO_SAVE_LABELS = { "Ask if the measures window is opened", "Always ask", "Ask, except for the viewers of the previewer", "Save automatically" };

  /**
   * These controls stay null until buildThePanel runs. This is why every other method checks
   * alreadyBuilt before using them.
   */
  private JPanel viewerPanel = null;
  private JCheckBox refLinesEverywhere = null;
  private JCheckBox refLineFocus = null;
  private JComboBox<String> autoSaveMeasures = null;

  public OptionsViewer(JFrame frame)
  {
    this.thePanel = new JPanel(new BorderLayout());
    this.theFrame = frame;
  }

  @Override
  public void buildThePanel()
  {
    // A second call returns at once, so the controls are never created or added twice.
    if (this.alreadyBuilt)
      return;

    viewerPanel = new JPanel(new GridBagLayout());
    viewerPanel.setBorder(Options.createBorder());

    refLinesEverywhere = new JCheckBox(Language.translate("Display the reference lines in all the viewers"),
        thisLorratecApplication.getBooleanProperty("autoReferenceLinesEverywhere", false));
    refLineFocus = new JCheckBox(Language.translate("Give the focus to the reference lines when scrolling"),
        thisLorratecApplication.getBooleanProperty("refLine.setFocusWhenScrolling", true));

    // The labels are translated, but the stored value comes from the selected index rather than
    // the text. A change of language therefore never changes what is saved.
    String[] labels = new String[AUTO_SAVE_LABELS.length];
    for (int i = 0; i < labels.length; i++)
      labels[i] = Language.translate(AUTO_SAVE_LABELS[i]);
    autoSaveMeasures = new JComboBox<>(labels);
    // The stored value is matched without regard to case, so "AskAlways" selects index 1. A value
    // matching no entry leaves the combo box on its first entry, askIfOpened.
    String current = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
    for (int i = 0; i < AUTO_SAVE_VALUES.length; i++)
    {
      if (AUTO_SAVE_VALUES[i].equalsIgnoreCase(current))
        autoSaveMeasures.setSelectedIndex(i);
    }

    // Both check boxes span the two columns, while the label and the combo box share row 2.
    viewerPanel.add(refLinesEverywhere, new GBC(0, 0).setSpan(2, 1).setAnchor(GBC.WEST).setInsets(2));
    viewerPanel.add(refLineFocus, new GBC(0, 1).setSpan(2, 1).setAnchor(GBC.WEST).setInsets(2));
    viewerPanel.add(new JLabel(Language.translate("Unsaved measures when closing a viewer") + ":"), new GBC(0, 2).setAnchor(GBC.WEST).setInsets(2));
    viewerPanel.add(autoSaveMeasures, new GBC(1, 2).setAnchor(GBC.WEST).setInsets(2));

    // Placing the grid in NORTH keeps it at the top at its preferred height instead of stretching
    // it over the page.
    this.thePanel.add(viewerPanel, BorderLayout.NORTH);
    this.alreadyBuilt = true;
  }

  @Override
  public Dimension getPreferredDimension()
  {
    // A page that has not been built reports a size of zero.
    if (!this.alreadyBuilt)
      return new Dimension(0, 0);
    return this.viewerPanel.getPreferredSize();
  }

  @Override
  public String getTitle()
  {
    return Language.translate("Viewer");
  }

  @Override
  public String getToolTip()
  {
    return Language.translate("basic options for the image viewer");
  }

  /**
   * Does nothing if the page was never built. The settings are saved per user.
   */
  public void saveTheParamsIntoProperties(Collection<String> entityParameters, Collection<String> userParameters)
  {
    if (!this.alreadyBuilt)
      return;

    // Each key goes into userParameters and none into entityParameters, so all three settings are
    // saved per user.
    thisLorratecApplication.setProperty("autoReferenceLinesEverywhere", refLinesEverywhere.isSelected() ? "yes" : "no");
    userParameters.add("autoReferenceLinesEverywhere");

    thisLorratecApplication.setProperty("refLine.setFocusWhenScrolling", refLineFocus.isSelected() ? "yes" : "no");
    userParameters.add("refLine.setFocusWhenScrolling");

    // The selected index maps back to its code; for example, index 3 stores "always".
    thisLorratecApplication.setProperty("autoSaveMeasures", AUTO_SAVE_VALUES[autoSaveMeasures.getSelectedIndex()]);
    userParameters.add("autoSaveMeasures");
  }
}
