/*
 * Holds the editable property model behind the display-layout wizard. The constructor builds a
 * table that maps each layout property key to a labelled editor field, including its choice list
 * and starting selection. It then copies the given layout's current values into that table through
 * setPropertyValue. showDisplay runs a four-panel wizard over this same object. When the dialog
 * returns 0, it reads name/value pairs from each panel in turn (criteria, disposition, tools,
 * internal layout) and writes them back into the table. The table must exist before any value is
 * set or read, which is why the constructor builds it first.
 */
package lorratec.om.image.display;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lorratec.awt.Wizard;
import lorratec.awt.WizardPanelDescriptor;
import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldActionList;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldCombo.DefaultPropertyFieldComboItem;
import lorratec.awt.property.PropertyFieldModality;
import lorratec.awt.property.PropertyFieldMultiText;
import lorratec.awt.property.PropertyFieldText;
import lorratec.extention.AbstractImageWindowExtension;
import lorratec.om.image.Clut;
import lorratec.om.image.ClutManager;
import lorratec.om.image.FilteringKernelManager;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.ImageWindowParam.CineModes;
import lorratec.om.image.Info;
import lorratec.om.image.JAIRenderedImage;
import lorratec.om.image.MipMethod;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager.AnatomicalComparisonVersion;
import lorratec.om.image.display.AbstractDisplayLayout.IDisplayUpdater;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;

/**
 * Lets the wizard panels and callers work on one shared set of DisplayableProperty fields keyed by
 * layout property name, so a value edited in any panel is read back by key.
 */
public class DisplayLayoutGui {

    /**
     * Each combo item pairs a translated label with the stored value "Yes" or "No", so the saved
     * property never depends on the UI language. The int passed with this array below picks a
     * position: 0 selects Yes and 1 selects No.
     */
    private static final Object[] YES_NO_POSS = {
        new DefaultPropertyFieldComboItem(Language.translate("Yes"), "Yes"),
        new DefaultPropertyFieldComboItem(Language.translate("No"), "No")
    };
    /**
     * Same as the Yes/No list, but with a leading "Default" item whose stored value is the empty
     * string, giving a three-way choice. Position 0 is that Default entry.
     */
    private static final Object[] YES_NO_DEFAULT_POSS = {
        new DefaultPropertyFieldComboItem(Language.translate("Default"), ""),
        new DefaultPropertyFieldComboItem(Language.translate("Yes"), "Yes"),
        new DefaultPropertyFieldComboItem(Language.translate("No"), "No")
    };
    /**
     * Keyed by the layout's property names such as "NAME" or "CLUT_NAME". Being a Hashtable, a
     * lookup with a null name throws NullPointerException rather than returning null.
     */
    private Map<String, DisplayableProperty> propertyTable;

    /**
     * Builds the full set of editable properties, then loads the given layout's values into it, so
     * the dialog opens showing the current settings.
     */
    public DisplayLayoutGui(AbstractDisplayLayout displayLayout) {
        // Must come first, because setPropertyValue and the loop below both dereference
        // propertyTable.
        initPropertyTable();
        // Any name the layout holds that has no entry in the table is dropped without notice,
        // since the boolean result of setPropertyValue is not checked here. Pairs rejected by
        // DisplayLayout.isAllowedToSetProperty are also left at their field defaults.
        for (String propertyName : displayLayout.getPropertyValues().keySet()) {
            setPropertyValue(propertyName, displayLayout.getPropertyValue(propertyName));
        }
        // Applied after the values are loaded, to every property, including those the layout did
        // not set.
        for (DisplayableProperty e : this.propertyTable.values()) {
            e.setEqualSize(false);
        }
    }

    /**
     * Replaces the table wholesale, so calling it again discards all loaded values. Text fields
     * start empty. Combo fields start at the given index or value, or at their first entry when
     * none is passed.
     */
    private void initPropertyTable() {
        this.propertyTable = new Hashtable<>();
        this.propertyTable.put("NAME", new DisplayableProperty(Language.translate("Name"), new PropertyFieldText("")));
        this.propertyTable.put("MODALITY", new DisplayableProperty(Language.translate("Where the modality is"), new PropertyFieldModality("")));
        this.propertyTable.put("MATCHING_CRITERIA", new DisplayableProperty(Language.translate("Where the special field contains"), new PropertyFieldText("")));
        this.propertyTable.put("EXAM_TYPE", new DisplayableProperty(Language.translate("Where the exam type field contains"), new PropertyFieldText("")));
        this.propertyTable.put("EXAM_ORIENTATION", new DisplayableProperty(Language.translate("Where the exam orientation field contains"), new PropertyFieldText("")));
        this.propertyTable.put("DESCRIPTION", new DisplayableProperty(Language.translate("Where the description field contains"), new PropertyFieldText("")));
        this.propertyTable.put("SLICE_ID", new DisplayableProperty(Language.translate("Where the slice ID is"), new PropertyFieldText("")));

        this.propertyTable.put("ANALYSE_ORDER", new DisplayableProperty(Language.translate("Display Order"), new PropertyFieldText("")));
        this.propertyTable.put("ADVANCED_CONDITION", new DisplayableProperty(Language.translate("Advanced condition"), new PropertyFieldText("")));

        this.propertyTable.put("VIEWER_TYPE",
                new DisplayableProperty(Language.translate("Which type of viewer must be opened (2D, 3D/MPR ...) ?"), new PropertyFieldCombo(new String[]{"Viewer_2D", "Viewer_3D"}, 0)));
        // Each layout becomes an item that displays its name but stores its id, so VIEWER_LAYOUT
        // holds the layout id rather than its visible name.
        List<Object> viewerLayouts = VectorUtilities.collect(OrthoWindowUtilities.getAvailableLayouts(), new Operation<OrthoWindowLayout, Object>() {

            @Override
            public Object perform(OrthoWindowLayout object) {
                return new DefaultPropertyFieldComboItem(object.getName(), object.getId());
            }

        });
        this.propertyTable.put("VIEWER_LAYOUT", new DisplayableProperty(Language.translate("Layout of the viewer"), new PropertyFieldCombo(viewerLayouts)));
        // Offers the built-in cine modes followed by the names of registered window extensions;
        // see getCineModeValues for the ordering.
        this.propertyTable.put("CINEMODE", new DisplayableProperty(Language.translate("Which cinema mode must be used ?"), new PropertyFieldCombo(getCineModeValues(), 0)));
        // Unlike most combos here, the default is given as a value, Clut.TYPE_NAMES[0], rather
        // than as a position in the preset list.
        this.propertyTable.put("CLUT_NAME", new DisplayableProperty(Language.translate("Clut Name"), new PropertyFieldCombo(ClutManager.getInstance().getPresetNamesList(), Clut.TYPE_NAMES[0])));
        this.propertyTable.put("CLUT_INVERT", new DisplayableProperty(Language.translate("Always invert the clut"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("DIMENSION", new DisplayableProperty(Language.translate("How many columns / lines will the viewer contain ?"), new PropertyFieldMultiText("", "")));
        this.propertyTable.put("DISPLAY_POSITION", new DisplayableProperty(Language.translate("Display Position of the top left corner (X,Y)"), new PropertyFieldMultiText("", "")));
        this.propertyTable.put("WINDOW_DIMENSION", new DisplayableProperty(Language.translate("Dimension of the viewer (width, height)"), new PropertyFieldMultiText("", "")));
        this.propertyTable.put("MAXIMAL_SIZE", new DisplayableProperty(Language.translate("Use the maximal size of the screen"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("USE_ALL_SCREENS", new DisplayableProperty(Language.translate("If several monitors are available, display this viewer on all the monitors"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("SCREEN_NUMBER", new DisplayableProperty(Language.translate("Display this viewer on a given monitor (0 = browser monitor, 1 = first monitor)"), new PropertyFieldText("")));
        this.propertyTable.put("ABSOLUTE_COORDINATE", new DisplayableProperty(Language.translate("Use absolute screen coordinates considering all monitors as one virtual screen"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("ZOOM_FACTOR", new DisplayableProperty(Language.translate("Zoom factor of the image"), new PropertyFieldText("")));
        this.propertyTable.put("ZOOM_FACTOR_FOR_WINDOW_DIMENSION", new DisplayableProperty(Language.translate("Viewer size in function of a zoom factor"), new PropertyFieldText("")));
        this.propertyTable.put("DISPLAY_TEXT", new DisplayableProperty(Language.translate("Display text"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("SHARE_CB", new DisplayableProperty(Language.translate("Share Contrast&Brightness with linked viewers"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("SHARE_ZOOM", new DisplayableProperty(Language.translate("Share Zoom with linked viewers"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("SHARE_NAV", new DisplayableProperty(Language.translate("Share Navigation with linked viewers"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("SHARE_HIST", new DisplayableProperty(Language.translate("Share History with linked viewers"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("DISPLAY_CLUT", new DisplayableProperty(Language.translate("Display CLUT"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("DISPLAY_REFERENCEGRID", new DisplayableProperty(Language.translate("Display reference grid"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        // The starting selection is matched by the value "AllSlices", not by index.
        this.propertyTable.put("TOOLS_APPLICATION_DOMAIN", new DisplayableProperty(Language.translate("Tools apply to which images ?"),
                new PropertyFieldCombo(new String[]{"SliceOnly", "SelectedSlices", "AllSlices", "LinkedViewers"}, "AllSlices")));
        this.propertyTable.put("CALIBRATION", new DisplayableProperty(Language.translate("Calibration"), new PropertyFieldText("")));
        this.propertyTable.put("CBPRESETS", new DisplayableProperty(Language.translate("C&B Preset (Center-Width)"), new PropertyFieldMultiText("", "")));
        this.propertyTable.put("SUV_CBPRESETS", new DisplayableProperty(Language.translate("C&B SUV Preset (Min-Max)"), new PropertyFieldMultiText("", "")));

        this.propertyTable.put("FILTERING_KERNEL", new DisplayableProperty(Language.translate("Filtering"), new PropertyFieldCombo(FilteringKernelManager.getPresetManager().getPresetNamesList(), 0)));

        this.propertyTable.put("IMAGE_COMMENT_TL", new DisplayableProperty(Language.translate("Image Comment TL"), new PropertyFieldText("")));
        this.propertyTable.put("IMAGE_COMMENT_TR", new DisplayableProperty(Language.translate("Image Comment TR"), new PropertyFieldText("")));
        this.propertyTable.put("IMAGE_COMMENT_BL", new DisplayableProperty(Language.translate("Image Comment BL"), new PropertyFieldText("")));
        this.propertyTable.put("IMAGE_COMMENT_BR", new DisplayableProperty(Language.translate("Image Comment BR"), new PropertyFieldText("")));
        this.propertyTable.put("VIEWER_TITLE", new DisplayableProperty(Language.translate("Viewer Title"), new PropertyFieldText("")));
        this.propertyTable.put("MENU", new DisplayableProperty(Language.translate("Show the menu in the viewer"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("TOOLBAR", new DisplayableProperty(Language.translate("Show the toolbar in the viewer"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        // No default is passed here, unlike the neighbouring combos.
        this.propertyTable.put("MODE", new DisplayableProperty(Language.translate("Mode"), new PropertyFieldCombo(ViewerMode.getNames())));
        this.propertyTable.put("AUTO_CONTRAST", new DisplayableProperty(Language.translate("Auto contrast the images"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("PLAYBACK_CARDVIEW", new DisplayableProperty(Language.translate("Playback the Cardview automatically"), new PropertyFieldCombo(YES_NO_POSS, 0)));
        this.propertyTable.put("DECORATE", new DisplayableProperty(Language.translate("Display the window title, menus and bars"), new PropertyFieldCombo(DecorateOption.valuesToArray(), 0)));

        this.propertyTable.put("DISPLAY_IMAGE_OLDNESS_MINIMUM", new DisplayableProperty(Language.translate("Minimal displayed image oldness"), new PropertyFieldText("")));
        this.propertyTable.put("CONTEXT_MENU_ACTIONS", new DisplayableProperty(Language.translate("Context menu actions"), new PropertyFieldActionList()));

        this.propertyTable.put("MIN_MAX_CB", new DisplayableProperty(Language.translate("Use min-max C&B"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("VRT_CLUT", new DisplayableProperty(Language.translate("VRT CLUT name"), new PropertyFieldCombo(getAvailableVrtClutNames())));
        this.propertyTable.put("VRT_CLUT_PARAMS", new DisplayableProperty(Language.translate("VRT CLUT parameters"), new PropertyFieldText("")));

        this.propertyTable.put("4D_SEQUENCE_SELECTION", new DisplayableProperty(Language.translate("Enter the DICOM specification for the default displayed sequence"), new PropertyFieldText("")));
        this.propertyTable.put("4D_ADDITIONAL_DICOM_FIELD", new DisplayableProperty(Language.translate("Enter additional DICOM field to split the 4D serie"), new PropertyFieldText("")));

        this.propertyTable.put("MIN_MAX_SUV", new DisplayableProperty(Language.translate("Use min-max SUV"), new PropertyFieldCombo(YES_NO_POSS, 1)));

        // The MIP combo lists each method's property value string, so MPR_MIP_TYPE stores exactly
        // that string.
        this.propertyTable.put("MPR_MIP_TYPE",
                new DisplayableProperty(Language.translate("Mpr Mip method"), new PropertyFieldCombo(VectorUtilities.collect(Arrays.asList(MipMethod.values()), new Operation<MipMethod, String>() {

                    @Override
                    public String perform(MipMethod object) {
                        return object.getPropertyValue();
                    }
                }))));
        this.propertyTable.put("MPR_MIP_SIZE", new DisplayableProperty(Language.translate("Mpr Mip thickness"), new PropertyFieldText("")));
        // Starts on the "Default" item (empty value) of the three-way list.
        this.propertyTable.put("MPR_MIP_BACKGROUND_COMPUTATION", new DisplayableProperty(Language.translate("Mpr Mip : compute in background"), new PropertyFieldCombo(YES_NO_DEFAULT_POSS, 0)));
        this.propertyTable.put("MPR_SCROLLBAR", new DisplayableProperty(Language.translate("Show the scrollbar in the viewer"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("MPR_HIDE_TOOLBAR", new DisplayableProperty(Language.translate("Hide the MPR toolbar in the viewer"), new PropertyFieldCombo(YES_NO_POSS, 1)));
        this.propertyTable.put("LAST_RENDERING_OP", new DisplayableProperty(Language.translate("Last rendering operation"), new PropertyFieldCombo(JAIRenderedImage.Operator.getLastOperatorNames(), 0)));
        this.propertyTable.put("FLIP", new DisplayableProperty(Language.translate("Flip"), new PropertyFieldCombo(new String[]{"None", "Horizontal", "Vertical"}, "None")));
        this.propertyTable.put("ROTATION", new DisplayableProperty(Language.translate("Rotation"), new PropertyFieldCombo(new String[]{"None", "90", "180", "270"}, "None")));
        // Starts on the "Default" item, which stores an empty value; see
        // getRegistrationAlgorithmValues.
        this.propertyTable.put("REGISTRATION_ALGORITHM", new DisplayableProperty(Language.translate("Comparison algorithm for the viewers comparison ?"), new PropertyFieldCombo(getRegistrationAlgorithmValues(), 0)));
        // You could personalize the Mouse tools for a specific layout.
        for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values()) {
            // Each mouse-tool side gets its own property, keyed by
            // side.getDisplayLayoutProperty(). Its first item, "default", is the starting
            // selection, and the remaining items are that side's possible tool names, which serve
            // as both label and stored value.
            List<DefaultPropertyFieldComboItem> possibleValues = new ArrayList<>();
            possibleValues.add(new DefaultPropertyFieldComboItem(Language.translate("Default"), "default"));
            String[] possibleToolNames = MouseToolsManager.getPossibleToolNames(side);
            for (String toolName : possibleToolNames) {
                possibleValues.add(new DefaultPropertyFieldComboItem(toolName, toolName));
            }
            this.propertyTable.put(side.getDisplayLayoutProperty(), new DisplayableProperty(Language.translate(side.getDisplayLayoutTitle()), new PropertyFieldCombo(possibleValues, 0)));
        }

    }

    /**
     * Maps every available VRT clut to its name, keeping the order returned by
     * OrthoWindowUtilities. It is called while the table is still being built, so it must not read
     * propertyTable.
     */
    public List<String> getAvailableVrtClutNames() {
        List<String> vrtCluts = OrthoWindowUtilities.getAvailableVrtCluts().stream().map(Info::getName).collect(Collectors.toList());
        return vrtCluts;
    }

    /**
     * Sizes the array to hold the enum cine modes plus every extension name. For example, 3 modes
     * and 2 extensions give length 5: mode names fill slots 0 to 2 and extension names fill slots
     * 3 and 4. Extension order follows the key-set iteration of the map returned by getExtensions.
     */
    private static String[] getCineModeValues() {
        Set<String> extNames = AbstractImageWindowExtension.getExtensions().keySet();
        String[] result = new String[ImageWindowParam.CineModes.values().length + extNames.size()];
        int i = 0;
        for (CineModes cine : ImageWindowParam.CineModes.values()) {
            result[i++] = cine.getName();
        }
        for (String extName : extNames) {
            result[i++] = extName;
        }
        return result;
    }

    /**
     * Slot 0 is a translated "Default" item with an empty value, so the array is one longer than
     * the version count. The pre-increment in the loop puts versions in slots 1..n. With two
     * versions, the length is 3 and the versions sit at 1 and 2. Each version's toString() is both
     * its label and its stored value.
     */
    private static Object[] getRegistrationAlgorithmValues() {
        Object[] result = new DefaultPropertyFieldComboItem[RegistrationManager.AnatomicalComparisonVersion.values().length + 1];
        int i = 0;
        result[i] = new DefaultPropertyFieldComboItem(Language.translate("Default"), "");
        for (AnatomicalComparisonVersion anatomicalComparisonVersion : RegistrationManager.AnatomicalComparisonVersion.values()) {
            String value = anatomicalComparisonVersion.toString();
            result[++i] = new DefaultPropertyFieldComboItem(value, value);
        }
        return result;
    }

    /**
     * Sets the value of a property. A property that is not allowed for that
     * display is silently ignored.
     *
     * @param propertyName The name of the property
     * @param value The value of the property
     * @return <code>false</code> if the property is unknown, <code>true</code>
     * otherwise.
     */
    public boolean setPropertyValue(String propertyName, String value) {
        // This check runs before the table lookup. A disallowed pair therefore returns true even
        // when the name is unknown, and callers cannot tell a skipped value from a stored one.
        if (!DisplayLayout.isAllowedToSetProperty(propertyName, value)) {
            return true;
        }
        // A name with no table entry yields false, and nothing is changed.
        DisplayableProperty p = this.propertyTable.get(propertyName);
        if (p == null) {
            return false;
        }
        p.setValue(value);
        return true;
    }

    /**
     * Returns the live field object, or null for an unknown name. Changes made through it change
     * this model directly.
     */
    public DisplayableProperty getProperty(String propertyName) {
        return this.propertyTable.get(propertyName);
    }

    /**
     * Returns the empty string if the table has not been built yet; otherwise returns the NAME
     * field's current value.
     */
    public String getName() {
        if (this.propertyTable == null) {
            return "";
        }
        return getPropertyValue("NAME");
    }

    /**
     * Returns null for an unknown name, as distinct from a known property whose field holds an
     * empty value.
     */
    public String getPropertyValue(String propertyName) {
        DisplayableProperty p = this.propertyTable.get(propertyName);
        if (p == null) {
            return null;
        }
        return p.getValue();
    }

    /**
     * Returns false only when showModalDialog gives 1. When it gives 0, which the code treats as
     * OK, every panel's values are copied in and true is returned. Any other code returns true
     * without copying anything. Edits are written to this object only after the dialog closes.
     */
    public boolean showDisplay(Frame owner, boolean isAModificationDialog) {
        Wizard wizard = new Wizard(owner);

        wizard.getDialog().setTitle(Language.translate("Display properties"));

        // Each panel receives this object, so it can show the current values. Every panel
        // registered here is later cast to IDisplayUpdater, so a panel that does not implement it
        // would throw ClassCastException when the user confirms.
        WizardPanelDescriptor guiCriteria = new DisplayGUICriteria(this, isAModificationDialog);
        wizard.registerWizardPanel("Display_GUI_Criteria", guiCriteria);
        WizardPanelDescriptor guiDescription = new DisplayGUIDisposition(this, isAModificationDialog);
        wizard.registerWizardPanel("Display_GUI_Disposition", guiDescription);
        WizardPanelDescriptor guiTools = new DisplayGUITools(this, owner, isAModificationDialog);
        wizard.registerWizardPanel("Display_GUI_Tools", guiTools);
        WizardPanelDescriptor guiIntLayout = new DisplayGUIIntLayout(this, isAModificationDialog);
        wizard.registerWizardPanel("Display_GUI_InternalLayout", guiIntLayout);

        // The wizard opens on the criteria panel.
        wizard.setCurrentPanel("Display_GUI_Criteria");

        int ret = wizard.showModalDialog();

        if (ret == 1) {
            return false;
        }

        if (ret == 0) { //if Ok
            // Names and values are paired by index, so each panel's values array must be at least
            // as long as its names array. Each pair goes through setPropertyValue, so disallowed
            // or unknown names are skipped.
            String[] names = ((IDisplayUpdater) guiCriteria).getPropertiesName();
            String[] values = ((IDisplayUpdater) guiCriteria).getPropertiesValue();
            for (int i = 0; i < names.length; ++i) {
                this.setPropertyValue(names[i], values[i]);
            }

            // Panels are applied in a fixed order. If a later panel returns a name an earlier one
            // already set, the later value wins.
            names = ((IDisplayUpdater) guiDescription).getPropertiesName();
            values = ((IDisplayUpdater) guiDescription).getPropertiesValue();
            for (int i = 0; i < names.length; ++i) {
                this.setPropertyValue(names[i], values[i]);
            }

            names = ((IDisplayUpdater) guiTools).getPropertiesName();
            values = ((IDisplayUpdater) guiTools).getPropertiesValue();
            for (int i = 0; i < names.length; ++i) {
                this.setPropertyValue(names[i], values[i]);
            }

            names = ((IDisplayUpdater) guiIntLayout).getPropertiesName();
            values = ((IDisplayUpdater) guiIntLayout).getPropertiesValue();
            for (int i = 0; i < names.length; ++i) {
                this.setPropertyValue(names[i], values[i]);
            }
        }

        return true;
    }

    /**
     * Returns the names of all the registered properties.
     *
     * @return The set of all registered property names.
     */
    public java.util.Set<String> getPropertyNames() {
        // Returns the Hashtable's key set, which is backed by the table. Removing a name from it
        // removes that property from this model.
        return propertyTable.keySet();
    }
}
