/*
 * Builds the Swing control panel for volume rendering (VRT) views and keeps it in two-way sync
 * with the rendered slices. User input arrives through actionPerformed and stateChanged. Each
 * handler fetches the workspace's currently active VRT slices and pushes the CLUT choice, CLUT
 * scale and shift, cropping, orientation resets and development rendering settings to every one of
 * them. In the other direction, eventReceived copies a changed slice parameter set back into the
 * controls and applies the workspace's display-only-overlays flag to every slice. The controls
 * exist only after getControlComponent has run init, and clearMemory detaches this listener again.
 */
package telvetro.om.image.mpr.vrt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.WholeNumberSelectionDialog;
import lorratec.awt.actions.Action;
import lorratec.awt.components.RangeSlider;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.LanguageCommon;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowParam;
import telvetro.om.image.mpr.util.DistanceSlider;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.WorkspaceWithVrt;
import telvetro.om.image.mpr.workspaces.generic.MprControlPanel;

/**
 * Controller for MPR VRT component.
 *
 */
public class VrtController implements MprControlPanel.MprController, ActionListener, ChangeListener, IEventListener {

  /**
   * Scale slider positions run from 0 to 200, and position 100 means a scale of 1.0. Positions
   * below 100 map linearly onto 0.1 to 1.0 and positions above onto 1.0 to 5.0, so the slider's
   * midpoint always leaves the CLUT unscaled.
   */
  private static final int SCALE_SLIDER_MAX_POSITION = 200;
  private static final int SCALE_SLIDER_MID_POSITION = 100;
  private static final float SCALE_SLIDER_MIN_SCALE_VALUE = 0.1f;
  private static final float SCALE_SLIDER_MAX_SCALE_VALUE = 5.0f;

  /**
   * Returned by getName.
   */
  static final String TOOL_NAME = "VRT";

  /**
   * Serves as the parent frame for the slider input dialogs and as the source of the named focus
   * actions.
   */
  MprImageWindow mprWindow;
  /**
   * Asked afresh for its active VRT slices on every user change, so all handlers act on the
   * current set of slices.
   */
  WorkspaceWithVrt workspace;
  /**
   * The first active slice at construction and the only slice this controller subscribes to. It
   * stays null when the workspace had no active slice; the CLUT editor button and clearMemory read
   * it.
   */
  VrtImageSlice activeVrtSlice = null;
  /**
   * Index of the CLUT element whose scale and shift are copied into the sliders; it is only read
   * within this class.
   */
  int currentClutElement = 1;

  /** Main component with controls. */
  JPanel vrtPanel;

  /** A list of predefined CLUTs. */
  JComboBox<VrtClut> clutCombo;
  
  /** Buttons resetting the orientation to axial, coronal or sagittal. */
  ImageSliceViewer.NonFocusButton axialButton, coronalButton, sagittalButton;

  /** Enable/disable slice cropping */
  JToggleButton croppingButton;

  /** One cropping slider per axis. */
  JLabel lrCroppingLabel, apCroppingLabel, hfCroppingLabel;
  /**
   * Each range slider covers 0 to 1000, in tenths of a percent. The lower value is the amount cut
   * at one end, and 1000 minus the upper value is the amount cut at the other end.
   */
  RangeSlider frontBackPlaneSlider, leftRightPlaneSlider, topBottomPlaneSlider;

  /** Toggle button enables fine-tuning scale/shift of CLUT. */
  JLabel adjustScaleShiftLabel;
  /**
   * Its selection state enables or disables both adjustment sliders and switches the CLUT
   * adjustment mode of every active slice.
   */
  JToggleButton adjustScaleShiftButton;
	
  /** Sliders for scale/shift of the CLUT. */
  DistanceSlider scaleSlider, shiftSlider;
	
  /** Focus on overlays and allow showing only overlays. */
  ImageSliceViewer.NonFocusButton focusOnNextOverlayButton, focusOnPreviousOverlayButton, focusOnAllButton;
  /**
   * Also set from eventReceived so that it mirrors the workspace's display-only-overlays flag.
   */
  ImageSliceViewer.NonFocusToggleButton displayVolumeOnlyButton;

  /** Development controls (not essential) */
  JComboBox<VrtImageSlice.RenderingMode> renderingCombo;
	
  /**
   * These controls exist only when development mode is enabled; otherwise they stay null.
   */
  JLabel minSampleDistanceLabel, maxSampleDistanceLabel;
  /**
   * Integer positions from 1 to 800 are divided by 100, giving sampling distances from 0.01 to
   * 8.0.
   */
  JSlider minSampleDistanceSlider, maxSampleDistanceSlider;
	
  JLabel colorWindowLabel, colorLevelLabel;
  /**
   * Slider values are divided by 100 before they reach the slices.
   */
  DistanceSlider colorWindowSlider, colorLevelSlider;

  JButton removeTableButton;
	
  /** Edit CLUT */
  JButton clutEditorButton;
  /**
   * Created only in prototype builds, with null constructor arguments. It is loaded from
   * activeVrtSlice each time its button is pressed.
   */
  VrtClutEditor clutEditor;

  /**
   * Draws each combo entry with the CLUT's icon and name instead of its toString text.
   */
  class VrtClutRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Every value is treated as a VrtClut. The super call applies the list's selection colours
      // and focus border first, and then the icon and name replace the default label.
      VrtClut clut = (VrtClut) value;
      super.getListCellRendererComponent(list, clut, index, isSelected, cellHasFocus);
      setIcon(clut.getIcon());
      setText(clut.getName());
      return this;
    }
  }

  /**
   * Keeps the raw position range 0 to 200 internally, but labels and typed input are expressed as
   * a percentage of the resulting scale.
   */
  private class ScaleSlider extends DistanceSlider {
    private static final long serialVersionUID = 1L;

    public ScaleSlider(Frame frame) {
      super(frame);
      setValueFormat("{0,number,###0} %");
    }

    @Override
    public String computeLabeltext(double value) {
      // Converts the position to a scale and then to percent. For example, position 150 becomes
      // 3.0 and is shown as 300 %, while position 50 becomes 0.55 and is shown as 55 %.
      return MessageFormat.format(valueFormat, calculateScaleFromSliderValue((float)value) * 100);
    }

    @Override
    protected void createInputDialog(Frame frame) {
      // The dialog works in percent. Its limits come from the slider minimum 0, which gives 10 %,
      // and from the dialog maximum 200, which gives 500 %.
      WholeNumberSelectionDialog dialog = new WholeNumberSelectionDialog(frame, Language.translate("Value selection"),
          WholeNumberSelectionDialog.NumberMode.POSITIVE_DOUBLE);
      dialog.setDescription(Language.translate("Select exact value") + " : ");
      dialog.setDoubleValue(calculateScaleFromSliderValue((float)getValue()) * 100);
      dialog.setMinimalValue(calculateScaleFromSliderValue((float)getMinimum()) * 100);
      dialog.setMaximalValue(calculateScaleFromSliderValue((float)getDialogMaximum()) * 100);
      dialog.setVisible(true);
      if (dialog.isOkResult()) {
        // Typed percent is turned back into a position. For example, 250 % gives scale 2.5, which
        // maps to 100 + 37.5, and the int cast stores position 137.
        setValue(calculateSliderPositionFromScaleValue((float)dialog.getDoubleValue() / 100.0f), true);
      }
    }
  }
  
  /**
   * Range slider whose three tooltips report the lower cut, the upper cut and the remaining range
   * as percentages of the 0 to 1000 span.
   */
  private class CroppingSlider extends RangeSlider {
    String name;

    public CroppingSlider(String name) {
      // One unit is a tenth of a percent. The slider starts fully open, with lower 0 and upper
      // 1000, meaning nothing is cropped.
      super(0, 1000);
      setRangeColor(UIManager.getColor("Button.background"));
      this.setLowerValue(0);
      this.setUpperValue(1000);
      this.name = name;
    }

    @Override
    public String getLowerToolTip() {
      // For example, a value of 200 is shown as " 20 %".
      return String.format("%3.0f %%", getValue() / 10.0f);
    }

    @Override
    public String getUpperToolTip() {
      // Shows the share cut off above the range. For example, value 200 with extent 500 gives
      // (1000 - 700) / 10, which is 30 %.
      return String.format("%3.0f %%", (1000 - (getValue() + getExtent())) / 10.0f);
    }

    @Override
    public String getRangeToolTip() {
      // Prefixes the slider's name to the kept share; an extent of 500 reads as 50 %.
      return String.format("%s %3.0f %%", name, getExtent() / 10.0f);
    }
  }
	
  /**
   * Only the first active slice is subscribed for parameter events. None of the Swing controls
   * exist yet; they are built by init.
   */
  public VrtController(MprImageWindow mprWindow, WorkspaceWithVrt workspace) {
    this.mprWindow = mprWindow;
    this.workspace = workspace;
    List<VrtImageSlice> activeVrtSlices = workspace.getActiveVrtSlices();
    if (!activeVrtSlices.isEmpty()) {
      activeVrtSlice = activeVrtSlices.get(0);
      activeVrtSlice.getEventProducer().addEventListener(this);
    }
  }
	
  @Override
  public String getName() {
    return TOOL_NAME;
  }

  @Override
  public JComponent getControlComponent() {
    // Every call runs init again, which creates a new panel and replaces every control field.
    init();
    return vrtPanel;
  }

  public void init() {

    // Preferred size used for the shift and scale sliders, which are widened by 120 pixels.
    int sliderWidth = 110;
    int sliderHeight = 20;

    vrtPanel = new JPanel();
    vrtPanel.setLayout(new GridBagLayout());

    // fill VRT CLUT combo box
    DefaultComboBoxModel<VrtClut> clutComboModel = new DefaultComboBoxModel<>();
    // CLUTs appear in the order the manager lists their names.
    VrtClutManager clutManager = VrtClutManager.getInstance();
    for (String clutName : clutManager.getAllClutNames()) {
      clutComboModel.addElement(clutManager.getClut(clutName));
    }
    clutCombo = new JComboBox<>(clutComboModel);
    // The listener is registered only after the model is filled. As a result, the model's
    // automatic selection of the first CLUT does not push that CLUT to the slices.
    clutCombo.addActionListener(this);
    clutCombo.setRenderer(new VrtClutRenderer());
    clutCombo.setFocusable(false);

    GBC gbc = new GBC(1, 0).setWeight(0.0, 0.0).setSpan(1, 3).setFill(GridBagConstraints.NONE).setInsets(0, 5, 0, 5)
        .setAnchor(GridBagConstraints.NORTHEAST);
    vrtPanel.add(clutCombo, gbc);
		
    adjustScaleShiftLabel = new JLabel(Language.translate("CLUT adjustment"));
    gbc = new GBC(2, 0).setWeight(0.0, 0.0).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.WEST)
        .setInsets(2, 2, 2, 2);

    ImageIcon adjustScaleShiftIcon = ImageIconManager.getInstance().retrieveIconFromName("vrtClutAdjust_16.png");
    adjustScaleShiftButton = new ImageSliceViewer.NonFocusToggleButton(adjustScaleShiftIcon);
    adjustScaleShiftButton.setToolTipText(Language.translate("VRT CLUT adjustment"));
    adjustScaleShiftButton.addActionListener(this);
    // Starts disabled.
    adjustScaleShiftButton.setEnabled(false);

    gbc = new GBC(3, 0).setWeight(0.0, 0.0).setAnchor(GridBagConstraints.EAST).setFill(GridBagConstraints.HORIZONTAL)
        .setInsets(2, 2, 2, 2);
    vrtPanel.add(adjustScaleShiftButton, gbc);

    JPanel acsPanel = initAcsPanel();
    gbc = new GBC(2, 0).setWeight(1.0, 1.0).setSpan(1, 3).setAnchor(GridBagConstraints.NORTH)
        .setFill(GridBagConstraints.BOTH).setInsets(0, 0, 0, 10);
    vrtPanel.add(acsPanel, gbc);

    shiftSlider = new DistanceSlider(mprWindow);
    shiftSlider.setValueFormat(Language.translate("Shift") + ": {0,number,###0}");
    shiftSlider.setDialogMaximum(1000.0);
    // The listener is added before setValue(0.0), so that call can reach stateChanged while
    // scaleSlider is still null. The null check in updateVrtClutScaleShift covers this case.
    shiftSlider.addChangeListener(this);
    // Shift runs from -1000 to 1000 and is passed to the slices unchanged.
    shiftSlider.setRangeProperties(-1000.0, 1000.0, 0.1);
    shiftSlider.setValue(0.0);
    shiftSlider.setFocusable(false);
    shiftSlider.setToolTipText(Language.translate("CLUT Shift"));
    shiftSlider.setPreferredSize(new Dimension(sliderWidth + 120, sliderHeight));

    gbc = new GBC(4, 0).setWeight(0.0, 0.0).setFill(GridBagConstraints.NONE).setInsets(2, 2, 2, 2);
    vrtPanel.add(shiftSlider, gbc);

    // Starts at position 100, which is scale 1.0 shown as 100 %. The format set next replaces the
    // constructor's plain percent format with a labelled one, while computeLabeltext still does
    // the percent conversion.
    scaleSlider = new ScaleSlider(mprWindow);
    scaleSlider.setValueFormat(Language.translate("Scale") + ": {0,number,###0} %");
    // Dialog maximum 200 corresponds to 500 % in the ScaleSlider input dialog.
    scaleSlider.setDialogMaximum(SCALE_SLIDER_MAX_POSITION);
    scaleSlider.addChangeListener(this);
    scaleSlider.setRangeProperties(0.0, SCALE_SLIDER_MAX_POSITION, 0.1);
    scaleSlider.setValue(SCALE_SLIDER_MID_POSITION);
    scaleSlider.setFocusable(false);
    scaleSlider.setToolTipText(Language.translate("CLUT Scale"));
    scaleSlider.setPreferredSize(new Dimension(sliderWidth + 120, sliderHeight));

    gbc = new GBC(5, 0).setWeight(1.0, 0.0).setFill(GridBagConstraints.HORIZONTAL).setInsets(2, 2, 2, 2);
    vrtPanel.add(scaleSlider, gbc);

    croppingButton = new ImageSliceViewer.NonFocusToggleButton(ImageIconManager.getInstance().retrieveIconFromName("vrtCropping_16.png"));
    croppingButton.setToolTipText(Language.translate("Cropping"));
    croppingButton.addActionListener(this);
    gbc = new GBC(3, 1).setWeight(0.0, 1.0).setSpan(1, 2).setFill(GridBagConstraints.VERTICAL)
        .setAnchor(GridBagConstraints.NORTHWEST).setInsets(2, 2, 5, 2);
    vrtPanel.add(croppingButton, gbc);

    JPanel croppingPanel = initCroppingControls();
    gbc = new GBC(4, 1).setWeight(1.0, 0.0).setSpan(2, 3).setFill(GridBagConstraints.HORIZONTAL)
        .setAnchor(GridBagConstraints.NORTHWEST).setInsets(0, 5, 2, 5);
    vrtPanel.add(croppingPanel, gbc);

    // Arguments are shift first and then scale. The values 0 and 1.0 match the sliders' initial
    // positions.
    updateScaleShiftValues(0.0f, 1.0f);

    initFocusPanel();

    if (thisLorratecApplication.isPrototype()) {
      // Exists only in prototype builds.
      clutEditor = new VrtClutEditor(null, null);
      clutEditorButton = new ImageSliceViewer.NonFocusButton();
      clutEditorButton.setText(Language.translate("VRT CLUT editor"));
      clutEditorButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // Reads from activeVrtSlice, so this handler needs an active slice to have existed when
          // the controller was constructed.
          clutEditor.setClut(activeVrtSlice.getVrtImageSliceParam().getVrtClut());
          clutEditor.setClutRenderingParameters(activeVrtSlice.getVrtImageSliceParam().getClutRenderingParemeters());

          clutEditor.setVisible(true);
          clutEditor.toFront();
          
        }
      });
      gbc = new GBC(7, 0).setWeight(0.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.NONE).setInsets(5, 10, 5, 10)
          .setAnchor(GridBagConstraints.CENTER);
      vrtPanel.add(clutEditorButton, gbc);
    }

    if (thisLorratecApplication.isDevModeEnabled()) {
      // Development controls are added only in development mode; otherwise their fields stay null
      // and the stateChanged branches for them never match.
      initDevControls();
    }

  }

  /**
   * Places a nested panel in column 6, spanning three rows. Its buttons wrap named actions from
   * the window's action set, so clicks run those actions rather than this controller's
   * actionPerformed. The display-only toggle spans the top row, with previous, all and next below
   * it.
   */
  public void initFocusPanel() {
    JPanel focusPanel = new JPanel();
    focusPanel.setLayout(new GridBagLayout());
    GBC gbc = new GBC(6, 0).setWeight(0.0, 0.0).setSpan(1, 3).setFill(GridBagConstraints.NONE).setInsets(5, 10, 5, 10)
        .setAnchor(GridBagConstraints.CENTER);
    vrtPanel.add(focusPanel, gbc);

    Action onlyOverlayAction = mprWindow.getActions().getAction("vrtDisplayOnlyOverlays");
    onlyOverlayAction.getIcon();
    displayVolumeOnlyButton = new ImageSliceViewer.NonFocusToggleButton(onlyOverlayAction);
    // Only the icon is shown, while the action supplies the behaviour and the enabled state.
    displayVolumeOnlyButton.setHideActionText(true);
    displayVolumeOnlyButton.setToolTipText(LanguageCommon.translate("Display only overlays in VRT view"));

    gbc = new GBC(0, 0).setWeight(1.0, 0.0).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL)
        .setInsets(0, 0, 0, 0).setAnchor(GridBagConstraints.CENTER);
    focusPanel.add(displayVolumeOnlyButton, gbc);

    Action focusPreviousAction = mprWindow.getActions().getAction("vrtFocusOnPreviousOverlay");
    focusPreviousAction.getIcon();
    focusOnPreviousOverlayButton = new ImageSliceViewer.NonFocusButton(focusPreviousAction);
    focusOnPreviousOverlayButton.setHideActionText(true);
    focusOnPreviousOverlayButton.setToolTipText(LanguageCommon.translate("Focus on previous volume"));

    Action focusNextAction = mprWindow.getActions().getAction("vrtFocusOnNextOverlay");
    focusNextAction.getIcon();
    focusOnNextOverlayButton = new ImageSliceViewer.NonFocusButton(focusNextAction);
    focusOnNextOverlayButton.setHideActionText(true);
    focusOnNextOverlayButton.setToolTipText(LanguageCommon.translate("Focus on next volume"));
		
    Action focusAllAction = mprWindow.getActions().getAction("vrtFocusOnAllOverlays");
    focusAllAction.getIcon();
    focusOnAllButton = new ImageSliceViewer.NonFocusButton(focusAllAction);
    focusOnAllButton.setHideActionText(true);
    focusOnAllButton.setToolTipText(LanguageCommon.translate("Focus on all volumes"));

    gbc = new GBC(0, 1).setWeight(1.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.NONE)
        .setInsets(5, 0, 0, 0).setAnchor(GridBagConstraints.CENTER);
    focusPanel.add(focusOnPreviousOverlayButton, gbc);

    gbc = new GBC(1, 1).setWeight(1.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.NONE)
        .setInsets(5, 5, 0, 5).setAnchor(GridBagConstraints.CENTER);
    focusPanel.add(focusOnAllButton, gbc);
    
    gbc = new GBC(2, 1).setWeight(1.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.NONE)
        .setInsets(5, 0, 0, 0).setAnchor(GridBagConstraints.CENTER);
    focusPanel.add(focusOnNextOverlayButton, gbc);		
  }
	
  /**
   * Stacks the axial, coronal and sagittal buttons in one column. Each button is handled in
   * actionPerformed by resetting every active slice to that orientation.
   */
  public JPanel initAcsPanel() {
    JPanel acsPanel = new JPanel();
    acsPanel.setLayout(new GridBagLayout());

    axialButton = new ImageSliceViewer.NonFocusButton(ImageIconManager.getInstance().retrieveIconFromName("axial_16.png"));
    axialButton.setToolTipText(Language.translate("Axial"));
    axialButton.addActionListener(this);
    GBC gbc = new GBC(0, 0).setWeight(0.0, 0.0).setAnchor(GridBagConstraints.CENTER).setFill(GridBagConstraints.NONE)
        .setInsets(2, 2, 2, 2);
    acsPanel.add(axialButton, gbc);

    coronalButton = new ImageSliceViewer.NonFocusButton(ImageIconManager.getInstance().retrieveIconFromName("coronal_16.png"));
    coronalButton.setToolTipText(Language.translate("Coronal"));
    coronalButton.addActionListener(this);
    gbc = new GBC(0, 1).setWeight(0.0, 0.0).setAnchor(GridBagConstraints.CENTER).setFill(GridBagConstraints.NONE)
        .setInsets(2, 2, 2, 2);
    acsPanel.add(coronalButton, gbc);

    sagittalButton = new ImageSliceViewer.NonFocusButton(ImageIconManager.getInstance().retrieveIconFromName("sagittal_16.png"));
    sagittalButton.setToolTipText(Language.translate("Sagittal"));
    sagittalButton.addActionListener(this);
    gbc = new GBC(0, 2).setWeight(0.0, 0.0).setAnchor(GridBagConstraints.CENTER).setFill(GridBagConstraints.NONE)
        .setInsets(2, 2, 2, 2);
    acsPanel.add(sagittalButton, gbc);

    return acsPanel;
  }

  /**
   * Adds the rendering mode combo and the sampling, colour window and colour level sliders in
   * columns 7 to 11 of the main panel.
   */
  public void initDevControls() {
    int sliderWidth = 180;
    int sliderHeight = 20;

    renderingCombo = new JComboBox<>(VrtImageSlice.RenderingMode.values());
    renderingCombo.setFocusable(false);
    List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
    if (!slices.isEmpty()) {
      // The selection is set before the listener is registered on the next line. Matching the
      // first slice's mode therefore does not re-apply that mode to all slices.
      renderingCombo.setSelectedItem(slices.get(0).getRenderingMode());
    }
    renderingCombo.addActionListener(this);
    GBC gbc = new GBC(7, 1).setWeight(0.0, 0.0).setSpan(1, 2).setFill(GridBagConstraints.NONE)
        .setAnchor(GridBagConstraints.NORTHWEST).setInsets(5, 10, 5, 10);
    vrtPanel.add(renderingCombo, gbc);

    minSampleDistanceLabel = new JLabel(Language.translate("Min sampling"));
    gbc = new GBC(8, 0).setWeight(0.0, 0.0).setFill(GridBagConstraints.NONE).setAnchor(GridBagConstraints.WEST)
        .setInsets(2, 2, 2, 2);
    vrtPanel.add(minSampleDistanceLabel, gbc);

    // Starts at 100, which is a sampling distance of 1.0; the max slider starts at 400, which is
    // 4.0. The two sliders move independently.
    minSampleDistanceSlider = new JSlider(1, 800, 100);
    minSampleDistanceSlider.addChangeListener(this);
    minSampleDistanceSlider.setToolTipText(Language.translate("Minimum sample distance"));
    minSampleDistanceSlider.setPreferredSize(new Dimension(sliderWidth / 2, sliderHeight));
    gbc = new GBC(9, 0).setWeight(1.0, 0.0).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.WEST)
        .setInsets(2, 2, 2, 2);
    vrtPanel.add(minSampleDistanceSlider, gbc);

    maxSampleDistanceLabel = new JLabel(Language.translate("Max sampling"));
    gbc = new GBC(8, 1).setWeight(0.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.NONE)
        .setAnchor(GridBagConstraints.WEST).setInsets(2, 2, 2, 2);
    vrtPanel.add(maxSampleDistanceLabel, gbc);

    maxSampleDistanceSlider = new JSlider(1, 800, 400);
    maxSampleDistanceSlider.addChangeListener(this);
    maxSampleDistanceSlider.setToolTipText(Language.translate("Maximum sample distance"));
    maxSampleDistanceSlider.setPreferredSize(new Dimension(sliderWidth / 2, sliderHeight));
    gbc = new GBC(9, 1).setWeight(1.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.HORIZONTAL)
        .setAnchor(GridBagConstraints.WEST).setInsets(2, 2, 2, 2);
    vrtPanel.add(maxSampleDistanceSlider, gbc);

    colorWindowLabel = new JLabel(Language.translate("Color Window"));
    gbc = new GBC(10, 0).setWeight(0.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.NONE)
        .setAnchor(GridBagConstraints.WEST).setInsets(2, 2, 2, 2);
    vrtPanel.add(colorWindowLabel, gbc);

    colorWindowSlider = new DistanceSlider(mprWindow);
    colorWindowSlider.setValueFormat("{0,number,###0}");
    // Range 1 to 200 becomes a window of 0.01 to 2.0, starting at 1.0. The value is set before the
    // listener is added, so the setup itself does not notify the slices.
    colorWindowSlider.setRangeProperties(1, 200, 1.0);
    colorWindowSlider.setValue(100.0);
    colorWindowSlider.addChangeListener(this);
    colorWindowSlider.setToolTipText(Language.translate("Color window (image contrast)"));
    colorWindowSlider.setPreferredSize(new Dimension(sliderWidth, sliderHeight));
    gbc = new GBC(11, 0).setWeight(1.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.HORIZONTAL)
        .setAnchor(GridBagConstraints.WEST).setInsets(2, 2, 2, 2);
    vrtPanel.add(colorWindowSlider, gbc);

    colorLevelLabel = new JLabel(Language.translate("Color Level"));
    gbc = new GBC(10, 1).setWeight(0.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.NONE)
        .setAnchor(GridBagConstraints.WEST).setInsets(2, 2, 2, 2);
    vrtPanel.add(colorLevelLabel, gbc);

    colorLevelSlider = new DistanceSlider(mprWindow);
    colorLevelSlider.setValueFormat("{0,number,###0}");
    // Range 1 to 100 becomes a level of 0.01 to 1.0, starting at 0.5.
    colorLevelSlider.setRangeProperties(1, 100, 1.0);
    colorLevelSlider.setValue(50.0);
    colorLevelSlider.addChangeListener(this);
    colorLevelSlider.setToolTipText(Language.translate("Color level (image brightness)"));
    colorLevelSlider.setPreferredSize(new Dimension(sliderWidth, sliderHeight));
    gbc = new GBC(11, 1).setWeight(1.0, 0.0).setSpan(1, 1).setFill(GridBagConstraints.HORIZONTAL)
        .setAnchor(GridBagConstraints.WEST).setInsets(2, 2, 2, 2);
    vrtPanel.add(colorLevelSlider, gbc);
  }

  /**
   * Builds three label and slider rows, for L/R, A/P and F/H. Each slider reports to stateChanged,
   * which switches cropping on and applies it.
   */
  public JPanel initCroppingControls() {
    JPanel croppingPanel = new JPanel();
    croppingPanel.setLayout(new GridBagLayout());
    int sliderWidth = 110;
    int sliderHeight = 20;

    lrCroppingLabel = new JLabel("L/R");
    GBC gbc = new GBC(0, 0).setInsets(0, 0, 0, 5);
    croppingPanel.add(lrCroppingLabel, gbc);
    leftRightPlaneSlider = new CroppingSlider("L/R" + Language.translate("cropping"));
    leftRightPlaneSlider.addChangeListener(this);
    leftRightPlaneSlider.setPreferredSize(new Dimension(sliderWidth, sliderHeight));
    gbc = new GBC(1, 0).setWeight(1.0, 0.0).setFill(GridBagConstraints.HORIZONTAL).setIpad(0, -8);
    croppingPanel.add(leftRightPlaneSlider, gbc);

    apCroppingLabel = new JLabel("A/P");
    gbc = new GBC(0, 1).setInsets(0, 0, 0, 5);
    croppingPanel.add(apCroppingLabel, gbc);
    frontBackPlaneSlider = new CroppingSlider("A/P" + Language.translate("cropping"));
    frontBackPlaneSlider.addChangeListener(this);
    frontBackPlaneSlider.setPreferredSize(new Dimension(sliderWidth, sliderHeight));
    gbc = new GBC(1, 1).setWeight(1.0, 0.0).setFill(GridBagConstraints.HORIZONTAL).setIpad(0, -8);
    croppingPanel.add(frontBackPlaneSlider, gbc);

    hfCroppingLabel = new JLabel("F/H");
    gbc = new GBC(0, 2).setInsets(0, 0, 0, 5);
    croppingPanel.add(hfCroppingLabel, gbc);
    topBottomPlaneSlider = new CroppingSlider("F/H" + Language.translate("cropping"));
    topBottomPlaneSlider.addChangeListener(this);
    topBottomPlaneSlider.setPreferredSize(new Dimension(sliderWidth, sliderHeight));
    gbc = new GBC(1, 2).setWeight(1.0, 0.0).setFill(GridBagConstraints.HORIZONTAL).setIpad(0, -8);
    croppingPanel.add(topBottomPlaneSlider, gbc);
    return croppingPanel;
  }

  @Override
  public void initializeParameters() {
  }

  /**
   * Dispatches on the identity of the event source. The active slices are fetched for each event,
   * so slices activated after construction are included; events from any other source are ignored.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    if (source == clutCombo) {
      VrtClut clut = (VrtClut) clutCombo.getSelectedItem();
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        slice.setClut(clut);
      }

    } else if (source == adjustScaleShiftButton) {
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      // Both adjustment sliders follow the toggle's selection state.
      shiftSlider.setEnabled(adjustScaleShiftButton.isSelected());
      scaleSlider.setEnabled(adjustScaleShiftButton.isSelected());
      for (VrtImageSlice slice : slices) {
        slice.setClutAdjustmentMode(adjustScaleShiftButton.isSelected());
      }

    } else if (source == croppingButton) {
      // Sends the toggle's new selection state together with the unchanged slider positions.
      updateCropping();

    } else if (source == renderingCombo) {
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        slice.setRenderingMode((VrtImageSlice.RenderingMode) renderingCombo.getSelectedItem());
      }

    } else if (source == axialButton) {
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        slice.resetOrientation(MprConstants.MprViewOrientation.AXIAL);
      }

    } else if (source == coronalButton) {
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        slice.resetOrientation(MprConstants.MprViewOrientation.CORONAL);
      }

    } else if (source == sagittalButton) {
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        slice.resetOrientation(MprConstants.MprViewOrientation.SAGITTAL);
      }
    }
  }

  /**
   * Dispatches slider changes, including intermediate changes while a slider is dragged, to the
   * matching update.
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    Object source = e.getSource();

    if (source == leftRightPlaneSlider || source == topBottomPlaneSlider || source == frontBackPlaneSlider) {
      // Moving any cropping slider selects the cropping toggle first, so updateCropping sends
      // cropping as enabled.
      croppingButton.setSelected(true);
      updateCropping();

    } else if (source == shiftSlider || source == scaleSlider) {
      // Either slider triggers the same recalculation, which always sends scale and shift
      // together.
      updateVrtClutScaleShift();

    } else if (source == colorLevelSlider || source == colorWindowSlider) {
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        // Both values are sent whichever slider moved. For example, window 100 and level 50 are
        // sent as 1.0 and 0.5.
        slice.setColorWindowLevel(colorWindowSlider.getValue() / 100.0, colorLevelSlider.getValue() / 100.0);
      }

    } else if (source == minSampleDistanceSlider || source == maxSampleDistanceSlider) {
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        // For example, positions 150 and 400 are sent as 1.5 and 4.0.
        slice.setSamplingDistances(minSampleDistanceSlider.getValue() / 100.0f,
            maxSampleDistanceSlider.getValue() / 100.0f);
      }
    }
  }

  /**
   * Sends the enabled flag and six cut amounts in units of 0 to 1000: low and high for L/R, then
   * A/P, then F/H. For example, L/R with lower 200 and upper 700 sends 200 and 300.
   * updateControllerState reads the parameters back in the same order.
   */
  public void updateCropping() {
    List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
    for (VrtImageSlice slice : slices) {
      slice.setCropping(croppingButton.isSelected(), leftRightPlaneSlider.getLowerValue(),
          1000 - (leftRightPlaneSlider.getExtent() + leftRightPlaneSlider.getLowerValue()),
          frontBackPlaneSlider.getLowerValue(),
          1000 - (frontBackPlaneSlider.getExtent() + frontBackPlaneSlider.getLowerValue()),
          topBottomPlaneSlider.getLowerValue(),
          1000 - (topBottomPlaneSlider.getExtent() + topBottomPlaneSlider.getLowerValue()));
    }
  }

  public void updateVrtClutScaleShift() {
    // Both sliders exist only after init. The shift slider's first change can arrive before
    // scaleSlider has been created.
    if (shiftSlider != null && scaleSlider != null) {

      // Calculate new scale and shift parameters.
      // Shift is taken directly from the slider [-1000, 1000].

      float shiftValue = 0.0f;
      float clutScale = 1000.0f;

      shiftValue = (float) shiftSlider.getValue();
      clutScale = (float) scaleSlider.getValue();

      // Slider position is between 0 and 200
      // Slider values below 100 -> scale [0.1-1.0], above 100 -> scale [1.0-5.0]

      float scaleValue = calculateScaleFromSliderValue(clutScale);

      updateScaleShiftValues(shiftValue, scaleValue);

      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        // The last argument tells whether either slider is still being dragged.
        slice.setVrtClutScaleShift(scaleValue, shiftValue,
            shiftSlider.getValueIsAdjusting() || scaleSlider.getValueIsAdjusting());
      }
    }
  }

  /**
   * Maps a slider position to a CLUT scale along two linear segments that meet at 1.0. For
   * example, 0 gives 0.1, 50 gives 0.55, 100 gives 1.0, 150 gives 3.0 and 200 gives 5.0. Positions
   * outside 0 to 200 extrapolate along the same segments.
   */
  public float calculateScaleFromSliderValue(float clutScale) {
    float min = SCALE_SLIDER_MIN_SCALE_VALUE;
    float max = SCALE_SLIDER_MAX_SCALE_VALUE;
    float scaleValue;
    int sliderMid = SCALE_SLIDER_MID_POSITION;
    int sliderMax = SCALE_SLIDER_MAX_POSITION;

    if (clutScale < sliderMid) {
      scaleValue = min + (clutScale * ((1.0f - min) / sliderMid));
    } else if (clutScale > sliderMid) {
      scaleValue = 1.0f + ((clutScale - sliderMid) / (sliderMax - sliderMid)) * (max - 1.0f);
    } else {
      scaleValue = 1.0f;
    }
    return scaleValue;
  }
	
  /**
   * Inverse of calculateScaleFromSliderValue. The int cast truncates, so float error just below a
   * whole position lands one position lower. For example, 3.0 maps to 150, a scale below 0.1 gives
   * a negative position and a scale above 5.0 gives a position beyond 200.
   */
  public int calculateSliderPositionFromScaleValue(float clutScale) {
    float min = SCALE_SLIDER_MIN_SCALE_VALUE;
    float max = SCALE_SLIDER_MAX_SCALE_VALUE;
    int scalePosition;
    int sliderMid = SCALE_SLIDER_MID_POSITION;
    int sliderMax = SCALE_SLIDER_MAX_POSITION;
		
    if (clutScale < 1.0f) {
      scalePosition = (int) ((clutScale - min) / (1.0f - min) * sliderMid);
    } else if (clutScale > 1.0f) {
      scalePosition = SCALE_SLIDER_MID_POSITION + (int) ((clutScale - 1.0f) * (sliderMax - sliderMid) / (max - 1.0f));
    } else { // clutScale = 1.0f
      scalePosition = SCALE_SLIDER_MID_POSITION;
    }

    return scalePosition;
  }
	
  public void updateScaleShiftValues(float shiftValue, float scaleValue) {
  }

  @Override
  public void eventReceived(Event<?> event) {

    if (event instanceof VrtImageSliceParamChangedEvent) {
      // The event source is taken as the slice parameter set whose values are copied into the
      // controls.
      updateControllerState(activeVrtSlice, (VrtImageSliceParam) event.getSource());

    } else if (event instanceof MprImageWindowParam.MprWorkspaceParam.VrtParameterChangedEvent) {
      // Mirrors the workspace flag on the toggle and then applies it to every active slice.
      displayVolumeOnlyButton.setSelected(workspace.getParam().isDisplayOnlyOverlays());
      List<VrtImageSlice> slices = workspace.getActiveVrtSlices();
      for (VrtImageSlice slice : slices) {
        slice.displayOnlyOverlays(workspace.getParam().isDisplayOnlyOverlays()); 
      }
    }
  }

  /**
   * Copies cropping state, CLUT, scale and shift, and crop positions from the parameter set into
   * the controls.
   */
  private void updateControllerState(VrtImageSlice activeSlice, VrtImageSliceParam vrtSliceParam) {

    if (croppingButton.isSelected() != vrtSliceParam.isCroppingActive()) {
      croppingButton.setSelected(vrtSliceParam.isCroppingActive());
    }

    // Controls are changed only when they differ. Setting the combo's selection can fire its
    // action event, and changing the sliders' values notifies stateChanged, and both push values
    // back to the slices.
    if (clutCombo.getSelectedItem() != vrtSliceParam.getVrtClut()) {
      clutCombo.setSelectedItem(vrtSliceParam.getVrtClut());
    }

    VrtClutRenderingParameters clutRenderingParemeters = vrtSliceParam.getClutRenderingParemeters();
    // Scale and shift are read from the CLUT element at index currentClutElement.
    VrtClutElementRenderingParameters vrtClutElementRenderingParameters = clutRenderingParemeters.get(currentClutElement);

    // The scale becomes a slider position through the truncating inverse mapping, and the shift is
    // truncated to an int.
    int currentScale = calculateSliderPositionFromScaleValue(vrtClutElementRenderingParameters.getVrtClutScale());
    int currentShift = (int) vrtClutElementRenderingParameters.getVrtClutShift();

    if (currentScale != scaleSlider.getValue()) {
      scaleSlider.setValue(currentScale);
    }

    if (currentShift != shiftSlider.getValue()) {
      shiftSlider.setValue(currentShift);
    }

    // The six values come in pairs of low and high cut for L/R, A/P and F/H. The upper slider
    // value is 1000 minus the high cut, so 200 and 300 give lower 200 and upper 700, which is the
    // inverse of updateCropping.
    double[] croppingParams = vrtSliceParam.getCroppingParams();
    leftRightPlaneSlider.setLowerValue((int)croppingParams[0]);
    leftRightPlaneSlider.setUpperValue(1000 - (int) croppingParams[1]);

    frontBackPlaneSlider.setLowerValue((int)croppingParams[2]);
    frontBackPlaneSlider.setUpperValue(1000 - (int) croppingParams[3]);

    topBottomPlaneSlider.setLowerValue((int)croppingParams[4]);
    topBottomPlaneSlider.setUpperValue(1000 - (int) croppingParams[5]);
  }

  @Override
  public void clearMemory() {

    // Removes this controller from the workspace's event producer and, when present, from the
    // first slice's producer.
    workspace.getEventProducer().removeEventListener(this);

    if (activeVrtSlice != null) {
      activeVrtSlice.getEventProducer().removeEventListener(this);
    }
  }
}
