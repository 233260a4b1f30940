/*
 * Builds the "Layers" options page, where the user chooses whether layers are set up automatically
 * when an exam opens and which layer categories (planes, objects, texts) are set up. Each control
 * starts from a boolean application property, and saveTheParamsIntoProperties writes the choices
 * back as "yes" or "no". The constructor wraps thePanel in a scroll pane held by scrollPanel,
 * which is what getPanel hands out. buildThePanel fills thePanel once, guarded by alreadyBuilt.
 * dispose clears it and resets the flag, so the next build creates fresh controls.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.util.Language;

public class OptionsLayers extends OptionsPanel
{

  private JPanel layersInitPanel = null;
  private JRadioButton autoInit = null;
  
  private JCheckBox planesBox = null;
  private JCheckBox objectsBox = null;
  private JCheckBox textsBox = null;

  private JPanel scrollPanel = null;
  
  /**
   * thePanel stays empty here; it is only filled by buildThePanel, and the scroll pane shows
   * whatever it holds at that time.
   */
  public OptionsLayers(JFrame frame) 
  {
    this.thePanel = new JPanel(new BorderLayout());

    scrollPanel = new JPanel(new BorderLayout());
    JScrollPane scrollPane = new JScrollPane(this.thePanel);
    scrollPanel.add(scrollPane);
    this.theFrame = frame;
  }

  @Override
  public void buildThePanel()
  {
    // Repeated calls return at once, so the controls are only created again after dispose has
    // reset the flag.
    if (this.alreadyBuilt == true)
      return;

    this.thePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    this.thePanel.setLayout(new BorderLayout());

    layersInitPanel = new JPanel();
    layersInitPanel.setLayout(new BoxLayout(layersInitPanel, BoxLayout.Y_AXIS));
    layersInitPanel.setBorder(Options.createBorder());
    JLabel layersInitTitle = new JLabel(Language.translate("Layers to be initialised at exam opening"));
    layersInitPanel.add(layersInitTitle);
    layersInitTitle.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    JPanel layersInitSubPanel = new JPanel();
    layersInitSubPanel.setLayout(new GridLayout(0, 1));
    
    // The "autoLayers" property decides which of the two radio buttons starts selected; when the
    // property is absent, manual mode is chosen.
    boolean auto = thisLorratecApplication.getBooleanProperty("autoLayers", false);
    autoInit = new JRadioButton(Language.translate("Automatically init the following layers") + ":", auto);
    layersInitPanel.add(autoInit);
    autoInit.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    JPanel autoPanel = new JPanel();
    autoPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 0));
    
    // Each checkbox starts from its category's own property name and is unchecked when that
    // property is absent.
    boolean previous = thisLorratecApplication.getBooleanProperty(StudyLayerList.LayerCategory.PLANES.getPropertyName(), false);
    planesBox = new JCheckBox(StudyLayerList.LayerCategory.PLANES.getName(), previous);
    
    previous = thisLorratecApplication.getBooleanProperty(StudyLayerList.LayerCategory.OBJECTS.getPropertyName(), false);
    objectsBox = new JCheckBox(StudyLayerList.LayerCategory.OBJECTS.getName(), previous);

    previous = thisLorratecApplication.getBooleanProperty(StudyLayerList.LayerCategory.TEXTS.getPropertyName(), false);
    textsBox = new JCheckBox(StudyLayerList.LayerCategory.TEXTS.getName(), previous);
    

    // The texts checkbox is only placed in the page when Capabilities.isRT() is true; otherwise
    // the grid holds just the planes and objects boxes.
    if (Capabilities.isRT() == true)
    {
      autoPanel.setLayout(new GridLayout(5, 0));
      autoPanel.add(planesBox);
      autoPanel.add(objectsBox);
      autoPanel.add(textsBox);
    }
    else
    {
      autoPanel.setLayout(new GridLayout(2, 0));
      autoPanel.add(planesBox);
      autoPanel.add(objectsBox);      
    }
    layersInitSubPanel.add(autoPanel);
    layersInitPanel.add(layersInitSubPanel);
    layersInitSubPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

    // manualInit starts as the inverse of auto, so exactly one button is selected at first, and
    // the ButtonGroup keeps the two exclusive afterwards.
    JRadioButton manualInit = new JRadioButton(Language.translate("Ask before opening any layer"), !auto);
    ButtonGroup group = new ButtonGroup();
    group.add(autoInit);
    group.add(manualInit);
    layersInitPanel.add(manualInit);
    manualInit.setAlignmentX(JComponent.LEFT_ALIGNMENT);

    thePanel.add(layersInitPanel, BorderLayout.NORTH);
    // The flag is set only after every field is assigned, because getPreferredDimension and
    // saveTheParamsIntoProperties dereference those fields once it is true.
    this.alreadyBuilt = true;
  }


  /**
   * Besides clearing thePanel, this drops the frame reference; until the next build, the size is
   * reported as 0x0 and saving does nothing.
   */
  @Override
  public void dispose()
  {
    super.dispose();
    this.theFrame = null;
    this.alreadyBuilt = false;
  }  
  
  /**
   * Returns the scrolling wrapper rather than thePanel, so the page scrolls when it is larger than
   * the space it is given.
   */
  @Override
  public JPanel getPanel()
  {
    return this.scrollPanel;
  }

  /**
   * When not built, returns 0x0 rather than the base class's null. When built, it measures only
   * layersInitPanel, without thePanel's 10-pixel border.
   */
  @Override
  public Dimension getPreferredDimension()
  {
    if (this.alreadyBuilt == false)
      return new Dimension(0, 0);
    return this.layersInitPanel.getPreferredSize();
  }

  @Override
  public String getTitle()
  {
    return Language.translate("Layers");
  }

  @Override
  public String getToolTip()
  {
    return Language.translate("basic options for the exam layers");
  }

  /**
   * All four keys are written on every call, each as "yes" or "no", and their names are appended
   * to userParameters; entityParameters is left unchanged.
   */
  public void saveTheParamsIntoProperties(Collection<String> entityParameters, Collection<String> userParameters)
  {
    if (this.alreadyBuilt == false)
      return;

    
    thisLorratecApplication.setProperty("autoLayers", this.autoInit.isSelected() ? "yes" : "no");
    userParameters.add("autoLayers");

    thisLorratecApplication.setProperty(StudyLayerList.LayerCategory.PLANES.getPropertyName(), this.planesBox.isSelected() ? "yes" : "no");
    userParameters.add(StudyLayerList.LayerCategory.PLANES.getPropertyName());

    thisLorratecApplication.setProperty(StudyLayerList.LayerCategory.OBJECTS.getPropertyName() , this.objectsBox.isSelected() ? "yes" : "no");
    userParameters.add(StudyLayerList.LayerCategory.OBJECTS.getPropertyName());

    thisLorratecApplication.setProperty(StudyLayerList.LayerCategory.TEXTS.getPropertyName(), this.textsBox.isSelected() ? "yes" : "no");
    userParameters.add(StudyLayerList.LayerCategory.TEXTS.getPropertyName());

  }

}
