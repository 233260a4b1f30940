package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Helper class to represent one page in the Options panel.
 * Each subclass has a title, a tooltip, a preferred dimension, as well as a content JPanel. 
 */
public abstract class OptionsPanel
{
  /** to avoid building several times this component */
  protected boolean alreadyBuilt = false;
  /** the panel for this Options. To be defined in subclass */
  protected JPanel thePanel = null;
  /** the frame to which this OptionsPanel is associated */
  protected JFrame theFrame = null;
  /** The normal color for the font in components */
  protected Color unchangedColor = UIManager.getColor("Lorratec.OptionsPanel.foreground.normal");
  /** The color for the font in changed components */
  protected Color changedColor;

  public OptionsPanel()
  {
    // The UIManager keys may be undefined in the look and feel; black and red are the defaults.
    if (this.unchangedColor == null) 
      this.unchangedColor = Color.BLACK;
    this.changedColor = UIManager.getColor("Lorratec.OptionsPanel.foreground.changed");
    if (this.changedColor == null) 
      this.changedColor = Color.RED;
  }

  /**
   * build the JPanel that is shown when this optionsPanel is selected
   */
  public void buildThePanel()
  {
    // Base version builds nothing; subclasses check the same flag before building.
    if (alreadyBuilt == true)
      return;
  }

  /**
   * Clears this panel
   */
  public void dispose()
  {
    // Only removes the child components; thePanel itself is kept for the next build.
    if (this.thePanel != null)
      this.thePanel.removeAll();
    this.alreadyBuilt = false;
  }
  
  /**
   * @return the optimal size which is chosen to build this panel, or null when not built
   */
  public Dimension getPreferredDimension()
  {
    // null means not built yet; 200x150 is a fixed default for subclasses that do not override
    // this.
    if (this.alreadyBuilt == false)
      return null;
    return new Dimension(200, 150);
  }

  /**
   * @return the title for this entry in the options
   */
  public String getTitle()
  {
    return "Non implemented";
  }

  /**
   * @return the string tooltip for this entry in the options
   */
  public String getToolTip()
  {
    return "This OptionPanel is not implemented yet";
  }

  /**
   * @return the JPanel associated to this optionpanel
   */
  public JPanel getPanel()
  {
    return this.thePanel;
  }

	/**
	 * Saves the changed settings into the properties; does nothing by default
	 */
	public void saveTheParamsIntoProperties()
	{
    
	}
  
  /**
   * @param array the array of object to scan
   * @return the longest value to display
   */
  public static String getLongestComponent(Object[] array)
  {
    // Starting at -1 lets an element with an empty string still be chosen, so the result is only
    // null for an empty array.
    String result = null;
    int maxLength = -1;

    // A null array gives "", the same as an empty array. A null element would throw here.
    if (array == null)
      return "";

    for (Object anArray : array) {
      // Uses strict greater-than, so on a tie in length the first element wins.
      if (anArray.toString().length() > maxLength) {
        maxLength = anArray.toString().length();
        result = anArray.toString();
      }
    }
    if (result == null)
      result = "";
    return result;
  }
}
