/*
 * A saved display layout, captured either from a live image viewer or read from a configuration
 * file, that keeps raw named properties next to a typed window-parameter object. Loading passes
 * each parsed property to onPropertyDefinition, which applies it through setImageWindowParam and
 * then stores the raw string. Export keys go to the preset-specific parameter object and other
 * keys go to the inherited handling. Renaming uses a name prompt and the shared preset manager.
 */
package lorratec.om.image.userdisplaypreset;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;

import org.dcm4che3.util.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.ConfigurationFile;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.display.AbstractDisplayLayout;
import lorratec.om.image.export.LockMode;
import lorratec.om.image.export.MprExportType;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;
import lorratec.util.geometry.SpacePosition3D;

public class UserDisplayPreset extends AbstractDisplayLayout implements ConfigurationFileCommon.IConfigurationFileListener {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  public UserDisplayPreset() {
    super();
  }

  /**
   * Order matters here: myParam is filled from the viewer's savable parameters first, then the
   * viewer fills in this preset, and the named properties are derived from myParam last.
   */
  public UserDisplayPreset(ImageSliceViewer imageSliceViewer) {
    super();
    myParam = new UserDisplayPresetWindowParam(imageSliceViewer.getImageWindowParamsToSave());
    if (myParam == null) {
      myParam = new UserDisplayPresetWindowParam();
    }
    imageSliceViewer.fillUserDisplayPreset(this);
    getPropsFromImageWindowParam();
  }

  public String getModality() {
    return this.getPropertyValue("MODALITY");
  }

  @Override
  protected void read(BufferedReader inFile) throws Exception {
    // A fresh parameter object must exist before loading because setImageWindowParam casts myParam
    // to the preset-specific type and writes into it. concludeLoadFromFile runs only after the
    // load call has returned.
    myParam = new UserDisplayPresetWindowParam();
    ConfigurationFile confFile = new ConfigurationFile(inFile);
    confFile.load(this);
    concludeLoadFromFile();
  }

  @Override
  public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop) throws ConfigurationFileCommon.ParsingException {
    final String propName = prop.getName().toUpperCase();

    String propValue = prop.getValue();

    // Cine mode is converted from its file form before it is applied and stored, so the stored
    // property holds the converted value.
    if (propName.equals("CINEMODE")) {
      propValue = getCineModeFromFileValue(propValue);
    }

    // return value
    boolean res = setImageWindowParam(propName, propValue);
    // store original property
    setPropertyValue(propName, propValue);
    return res;
  }

  @Override
  public boolean setImageWindowParam(String propName, String propValue) throws ConfigurationFileCommon.ParsingException {
    try {

      // An absent or empty value counts as success and leaves the parameter object untouched, but
      // the caller still stores the raw value.
      if ((propValue == null) || propValue.isEmpty()) {
        return true;
      }
      else {
        // The cast sits outside the inner try, so a parameter object of another type reaches the
        // outer catch and this method returns false.
        UserDisplayPresetWindowParam myUDPParam = (UserDisplayPresetWindowParam) this.myParam;

        // A parse failure in one field is logged, and the method still returns true, so one bad
        // field does not stop the rest of the file. Examples are Double.parseDouble("abc")
        // throwing NumberFormatException, or an unknown enum name passed to valueOf.
        try // maybe the field is not valid
        {
          switch (propName) {
            // Besides the property itself, the name is recorded as the layout's original name
            // together with its real file name.
            case "NAME":
              this.setPropertyValue("NAME", propValue);
              this.myParam.setOriginalDisplayLayoutName(propValue);
              this.myParam.setOriginalDisplayLayoutFileName(this.getRealName());
              break;
            case "MODALITY":
              this.setPropertyValue("MODALITY", propValue);
              break;

            case "IMAGE_FOCUSPOINT":
              myUDPParam.setImageFocusPoint(propValue);
              break;

            case "IMAGE_ORIENTATION":
              myUDPParam.setImageOrientations(propValue);
              break;

            case "EXPORT_REFERENCE_PANEL":
              myUDPParam.setReferencePanel(propValue);
              break;

            case "EXPORT_EXPORT_PANEL":
              myUDPParam.setReconstructionPanel(propValue);
              break;

            case "EXPORT_TYPE":
              MprExportType type = MprExportType.valueOf(propValue);
              myUDPParam.setExportType(type);
              break;

            case "EXPORT_UP_SCOPE":
              Double upScope = Double.parseDouble(propValue);
              myUDPParam.setUpScope(upScope);
              break;

            case "EXPORT_DOWN_SCOPE":
              Double downScope = Double.parseDouble(propValue);
              myUDPParam.setDownScope(downScope);
              break;

            case "EXPORT_SPACE_BETWEEN_SLICES":
              Double spaceBetweenSlices = Double.parseDouble(propValue);
              myUDPParam.setSpaceBetweenSlices(spaceBetweenSlices);
              break;

            case "EXPORT_LOCK_MODE":
              LockMode lockMode = LockMode.valueOf(propValue);
              myUDPParam.setLockMode(lockMode);
              break;

            case "EXPORT_RADIAL_FOCUSPOINT":
              myUDPParam.setRadialFocusPoint(propValue);
              break;

            case "EXPORT_ROTATE_ANGLE":
              Double angle = Double.parseDouble(propValue);
              myUDPParam.setRotateAngle(angle);

              break;

            case "EXPORT_ROTATE_AXE":
              // Drops the first character and the last two, then splits on commas. The first three
              // parts become the rotation axis; fewer than three parts, or a part that is not a
              // number, throws into the inner catch.
              String propValueNew = propValue.substring(1, propValue.length() - 2);

              String[] axe = StringUtils.split(propValueNew, ',');
              SpacePosition3D position = new SpacePosition3D(Double.valueOf(axe[0]), Double.valueOf(axe[1]), Double.valueOf(axe[2]));
              myUDPParam.setRotationAxe(position);
              break;

            case "EXPORT_DIRECTION":
              Double direction = Double.parseDouble(propValue);
              myUDPParam.setDirection(direction);
              break;

            default:
              // Fall back on the generic display parameters
              this.setImageWindowParam(propName, propValue, this.myParam);
              break;
          }

        }
        catch (Exception e) {
          LOGGER.error(
              "Error parsing userDisplayPreset '" + this.getName() + "' loading at property \"" + propName + "\" with value \"" + propValue + "\": " + e.getMessage(), e);
        }
      }
      return true;
    }
    catch (Exception e) {
      // Failures at this level go to the save-error display instead of the logger, and false tells
      // the caller the property was not applied.
      System_Out_Display.addSaveError(
          "Display.loadFromFile: troubles during Display '" + this.getName() + "'loading at property \"" + propName + "\" with value \"" + propValue + "\": " + e.toString());
      return false;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof UserDisplayPreset)) return false;
    if (!super.equals(obj)) return false;
    String file = ((UserDisplayPreset) obj).getRealName();
    // Matches only when both sides have the same real name, or neither has one, keeping equals
    // consistent with hashCode.
    return file == null ? getRealName() == null : file.equals(getRealName());
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (realName != null ? realName.hashCode() : 0);
    return result;
  }

  @Override
  public void openDialog(Frame owner) {

    LorratecInputDialog inputDialog = getInputDialogPresetName(owner, this.getName());

    // Catch the return value
    int buttonClicked = inputDialog.getResult();
    String name = inputDialog.getInputText().trim();

    // Check preset validity
    if ((buttonClicked != 0) || name.trim().isEmpty() || (UserDisplayPresetManager.getInstance().getPreset(name) != null)) {
      // Reached on any result other than 0, on a blank name, or on a name the manager already
      // resolves to a preset; the current name is left unchanged.
      String title = Language.translate("Display macro");
      String text = Language.translate("Display macro rename has failed");
      LorratecDialog.okDialog(title, text, owner, LorratecDialog.ICON_ERROR);
    } else {
      // Modify a DisplayPreset
      this.setName(name);
      UserDisplayPresetManager.getInstance().modifyPreset(this);
    }
  }

  /**
   * Shared by rename and save. Builds the name prompt with OK and Cancel buttons, a minimum size
   * of 292 by 180 and the given default text, then shows it. Callers read getResult right
   * afterwards and treat 0 as OK.
   */
  public static LorratecInputDialog getInputDialogPresetName(Frame owner, String defaultText) {
    String title = Language.translate("Display macro");
    String text = Language.translate("Give a name to your display macro") + " :";

    // Rename dialog
    LorratecInputDialog inputDialog = new LorratecInputDialog(title, text, owner, "", true);
    inputDialog.setIcon(LorratecDialog.ICON_LORRATEC);
    inputDialog.setButtons(Language.translate("OK"), Language.translate("Cancel")); //$NON-NLS-1$
    inputDialog.setMinimumSize(new Dimension(292, 180));
    inputDialog.setDefaultText(defaultText);
    inputDialog.setVisible(true);
    return inputDialog;
  }

  @Override
  public String toString() {
    // Formats the name followed by the modality in brackets, for example "Chest[CT]". An unset
    // modality prints as "[null]".
    return getName() + "[" + getPropertyValue("MODALITY") + "]";
  }
}
