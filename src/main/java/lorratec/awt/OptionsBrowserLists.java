package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.util.Language;

/**
 * Place holder for the options of the browser lists.
 */
public class OptionsBrowserLists extends OptionsPanel
{
  /**
   * Place holder panel for browser list options; it has no tab in the options dialog yet.
   */
  private boolean alreadyBuilt;
  private JPanel panel;

  public OptionsBrowserLists()
  {
    alreadyBuilt = false;
    panel = new JPanel(new BorderLayout());
  }

  public void buildThePanel()
  {
    // Building twice would add a second label, so later calls do nothing.
    if( alreadyBuilt )
    {
      return;
    }
    // Place holder
    JLabel label = new JLabel("OptionsBrowserLists");
    panel.add("Center", label);

    alreadyBuilt = true;
  }

  public Dimension getPreferredDimension()
  {
    // Reports no size until the panel is built.
    if( !alreadyBuilt )
    {
      return new Dimension(0, 0);
    }
    return new Dimension(200, 150);
  }

  public String getTitle()
  {
    return Language.translate("Lists");
  }

  public String getToolTip()
  {
    return Language.translate("Options for the display of the lists in the Lorratec browser");
  }

  public JPanel getPanel()
  {
    return panel;
  }

  /**
   * Save the parameters modified in the panel into the lists. Nothing to save yet.
   */
  public void saveTheParamsIntoProperties(ArrayList<String> entityParameters, ArrayList<String> userParameters)
  {
  }
}
