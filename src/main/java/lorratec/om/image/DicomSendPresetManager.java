/*
 * Keeps the stored DICOM send destinations and works out which one to use by default from
 * application properties whose values are ';'-separated lists. In the general default property
 * each entry is a name, a name,default pair or a name,address pair: findDicomDestination resolves
 * it and computeNewDefaultPresetValue rewrites it. The import properties are read either as
 * name,nickname or as 'name (nickname)' entries, and each resulting DicomDestinationDescription
 * looks up its preset by name in the shared instance. When nothing usable is configured and the
 * application is graphical, a chooser is shown and the picked preset is saved under the property
 * being resolved.
 */
package lorratec.om.image;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import lorratec.awt.ListDialog;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.enums.DefaultDicomDestination;
import lorratec.om.image.enums.DicomDestinationType;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

public class DicomSendPresetManager extends PresetManager {

  /**
   * Created lazily by getPresetManager. DicomDestinationDescription.getInfo resolves names through
   * this instance even when another manager was built over an explicit directory.
   */
  private static DicomSendPresetManager theInstance = null;

  /**
   * @return the shared instance of this preset manager.
   */
  public static DicomSendPresetManager getPresetManager() {
    if (theInstance == null) {
      theInstance = new DicomSendPresetManager();
    }

    return theInstance;
  }

  /**
   * Both constructors register the new manager. This one relies on the superclass default
   * constructor for its storage location.
   */
  private DicomSendPresetManager() {
    registerPresetManager(this);
  }

  /**
   * Builds a manager over the given directory; it is not stored as the shared instance.
   */
  public DicomSendPresetManager(File directory) {
    super(directory);
    registerPresetManager(this);
  }

  @Override
  public List<String> getExtension() {
    return Collections.singletonList(".dicomSend");
  }

  @Override
  public String getDirectory() {
    return "dicomSend";
  }

  @Override
  public String getDefaultPreset() { // name of the default preset
    // Resolved with no address, so only a plain entry or a ',default' entry of the general
    // property counts. The result is null when that name has no stored preset.
    final DicomSendInfo di =
      this.getDefaultDicomDestination(null);
    if (di != null) {
      return di.getName();
    }
    return null;
  }

  @Override
  public void setDefaultPreset(final String name, final Frame owner) {
    this.setDefaultPreset(name, owner, DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME.getValue());
  }

  public void setDefaultPreset(final String name, final Frame owner, final String property) {
    // The general default property keeps its ';' list form; any other property receives the chosen
    // name alone.
    thisLorratecApplication.setProperty(property,
      DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME.getValue().equals(property)
        ? this.computeNewDefaultPresetValue(name) : name);
    // The property is persisted right after it is set, with the owner frame passed along.
    thisLorratecApplication.saveThisUserParameter(owner, property);
  }

  /**
   * Makes name the general default while keeping the address-specific entries: each single-name
   * entry and each name,default entry is replaced by name, and if none is found, name is put
   * first. Example: 'A;B,host1' gives 'C;B,host1' for C, 'B,host1' also gives 'C;B,host1', and an
   * empty old value gives 'C'.
   */
  public String computeNewDefaultPresetValue(final String name) {
    // tentative de parsage ...
    final String oldValue = 
      thisLorratecApplication.getProperties(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME
        .getValue());
    final String[] sublist = StringUtilities.getTokens(oldValue, ";", false);
    StringBuffer newValue = new StringBuffer();
    boolean changed = false;
    for (int i = 0; i < sublist.length; i++) {
      final String str = sublist[i];
      final String[] items = StringUtilities.getTokens(str, ",", false);
      if (i != 0) {
        newValue.append(";");
      }
      if (items.length == 1) {
        newValue.append(name);
        changed = true;
      } else if (items.length == 2) {
        if (StringUtils.equalsIgnoreCase(items[1], "default")) {
          newValue.append(name).append(",default");
          changed = true;
        } else {
          newValue.append(str);
        }
      }
    }
    // No entry was replaced, so the new default goes in front of the kept entries, or stands alone
    // when nothing was kept.
    if (!changed) {
      if (newValue.length() == 0) {
        newValue.append(name);
      } else {
        newValue = new StringBuffer().append(name).append(";").append(newValue.toString());
      }
    }
    return newValue.toString();
  }

  @Override
  public void openNewPresetDialog(final Frame owner) {
    final DicomSendPropertiesDialog dlg = new DicomSendPropertiesDialog(owner, null);
    dlg.setVisible(true);
  }

  /**
   * Returns the name configured for this address in the general default property, or its default
   * entry, or null when there is neither.
   */
  public String getDefaultDicomDestinationName(final String tmsAddress) {
    final String defaultDicom = 
      thisLorratecApplication.getProperties(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME
        .getValue());
    return this.findDicomDestination(tmsAddress, defaultDicom);
  }

  public DicomSendInfo getDefaultDicomDestination(final String tmsAddress) {
    return this.getDefaultDicomDestination(tmsAddress, false);
  }

  public DicomSendInfo getDefaultDicomDestination(final String tmsAddress, final boolean chooseIfNull) {
    // A name with no stored preset gives null here. That opens the chooser only when chooseIfNull
    // is set, and the pick is then saved as the general default.
    DicomSendInfo ci = (DicomSendInfo) this.getPreset(this.getDefaultDicomDestinationName(tmsAddress));
    if ((ci == null) && chooseIfNull) {
      ci = this.chooseDefaultPreset(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME.getValue());
    }
    return ci;
  }

  /**
   * Tries the CD- or SCAN-specific property (name,nickname entries) first. If that is empty, it
   * tries the generic import property ('name (nickname)' entries whose preset exists), otherwise
   * the general default property, and finally the chooser. Any other destination type goes
   * straight to the fallbacks.
   */
  public List<DicomDestinationDescription>
    getDefaultDicomDestinationsForImport(final DicomDestinationType dicomDestinationType) {
    List<DicomDestinationDescription> result = new ArrayList<DicomDestinationDescription>();
    switch (dicomDestinationType) {
    case CD:
      result =
        this.findDicomDestinationDescription(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_IMPORT_CD_PROPERTY_NAME
          .getValue());
      break;
    case SCAN:
      result =
        this.findDicomDestinationDescription(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_IMPORT_SCAN_PROPERTY_NAME
          .getValue());
      break;
    default:
      // do nothing : only works for CD or SCAN
    }

    if (result.isEmpty() || (result.get(0) == null)) {
      CollectionUtils.filter(result, object -> object != null);

      final String defaultDicomForImport = 
        thisLorratecApplication.getProperties(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_IMPORT_PROPERTY_NAME
          .getValue());
      if (StringUtils.isNotBlank(defaultDicomForImport)) {
        result =
          this.findDicomDestinationsForImport(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_IMPORT_PROPERTY_NAME
            .getValue());
        CollectionUtils.filter(result, object -> object.getInfo() != null);
      } else {
        // Read in the same name,nickname form as the CD and SCAN properties. Unlike the generic
        // import branch, these entries are not filtered by whether their preset exists.
        result.addAll(this
          .findDicomDestinationDescription(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME
            .getValue()));
      }

      if (result.isEmpty()) {
        // Nothing is configured, so the user is asked, and the pick is saved as the generic import
        // default for later calls.
        final DicomSendInfo defaultPreset =
          this.chooseDefaultPreset(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_IMPORT_PROPERTY_NAME
            .getValue());
        if (defaultPreset != null) {
          result.add(new DicomDestinationDescription(defaultPreset.getName(), defaultPreset.getName()));
        }
      }

    }

    return result;
  }

  /**
   * Splits on ';' and then on ',', trimming both parts; when there is no second part, the nickname
   * is the name. Example: 'A, Main;B' gives (A, Main) and (B, B). A blank or unset property gives
   * an empty list.
   */
  private List<DicomDestinationDescription> findDicomDestinationDescription(final String propertyName) {

    final List<DicomDestinationDescription> result = new ArrayList<>();

    final String defaultDicomDestination = thisLorratecApplication.getProperties(propertyName);
    if (StringUtils.isNotBlank(defaultDicomDestination)) {
      final List<String> defaultDicomDestinations = Arrays.asList(defaultDicomDestination.split(";"));
      for (String defaultDestination : defaultDicomDestinations) {
        final List<String> parsedDestination = Arrays.asList(defaultDestination.split(","));
        final String name = parsedDestination.get(0).trim();
        final String nickname = (parsedDestination.size() > 1) ? parsedDestination.get(1).trim() : name;
        result.add(new DicomDestinationDescription(name, nickname));
      }
    }

    return result;
  }

  /**
   * Takes the video import property in 'name (nickname)' form, or else the general default entry
   * resolved with no address. It drops names that have no preset, then falls back to the chooser,
   * and returns the first remaining preset or null.
   */
  public DicomSendInfo getDefaultDicomVideoDestinationForImport() {
    List<DicomDestinationDescription> result = new ArrayList<DicomDestinationDescription>();
    final String defaultDicomForImport = 
      thisLorratecApplication.getProperties(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_VIDEO_IMPORT_PROPERTY_NAME
        .getValue());
    if ((defaultDicomForImport != null) && !defaultDicomForImport.isEmpty()) {
      result = this.findDicomDestinationsForImport(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_VIDEO_IMPORT_PROPERTY_NAME
        .getValue());
    } else {
      final String defaultDicom = 
        thisLorratecApplication.getProperties(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME
          .getValue());
      final String defaultDest = this.findDicomDestination(null, defaultDicom);
      if (defaultDest != null) {
        result.add(new DicomDestinationDescription(defaultDest, defaultDest));
      }
    }

    VectorUtilities.removeIf(result, new Condition<DicomDestinationDescription>() {

      @Override
      public boolean test(final DicomDestinationDescription object) {
        return object.getInfo() == null;
      }
    });

    if (result.isEmpty()) {
      final DicomSendInfo defaultPreset =
        this.chooseDefaultPreset(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_VIDEO_IMPORT_PROPERTY_NAME
          .getValue());
      if (defaultPreset != null) {
        result.add(new DicomDestinationDescription(defaultPreset.getName(), defaultPreset.getName()));
      }
    }

    if (result.isEmpty()) {
      return null;
    }
    return result.get(0).getInfo();
  }

  /**
   * Returns null for a null or empty list, and the only entry's preset without any dialog when
   * there is one entry. Otherwise it shows a list dialog with the first entry preselected.
   * Cancelling throws InterruptedException, so callers can tell a cancel from a null result, which
   * can still come from a name that has no stored preset.
   */
  public DicomSendInfo askDefaultDicomDestination(
    final List<DicomDestinationDescription> list)
    throws InterruptedException {
    if ((list != null) && !list.isEmpty()) {
      if ((list.size() == 1) && (list.get(0) != null)) {
        return list.get(0).getInfo();
      }

      final ListDialog listDialog =
        new ListDialog(
          thisLorratecApplication.getReferenceFrame(),
          Language.translate("Choose your DICOM store destination"),
          list, 30);
      listDialog.setSelectedIndex(0);
      listDialog.setVisible(true);

      final DicomDestinationDescription selection = (DicomDestinationDescription) listDialog.getSelection();
      if (selection == null) {
        throw new InterruptedException();
      }

      return selection.getInfo();

    }
    return null;
  }

  /**
   * Returns null without asking when the application is not graphical or the chooser is dismissed.
   * The result is read right after setVisible, so the chooser has to block until it closes. A
   * picked preset is saved under property, and only the general default property gets the ';' list
   * rewrite.
   */
  private DicomSendInfo chooseDefaultPreset(final String property) {
    DicomSendInfo ci = null;
    if (thisLorratecApplication.isGraphical()) {
      final DicomSendChooser chooser =
        new DicomSendChooser(thisLorratecApplication.getReferenceFrame(),
          false);
      chooser.setVisible(true);
      if (chooser.getResult()) {
        ci = chooser.getSelectedPreset();
        if (ci != null) {
          this.setDefaultPreset(ci.getName(), thisLorratecApplication.getReferenceFrame(),
            property);
        }
      }
    }
    return ci;
  }

  /**
   * Local method to get the right DICOM destination
   */
  private String findDicomDestination(final String tmsAddress, final String defaultDicom) {
    // tentative de parsage ...
    String defaultDestination = null;
    String destinationToUse = null;
    // Scans every entry, and later entries override earlier ones. A plain name or a name,default
    // pair sets the fallback, while a name,address pair whose address matches tmsAddress (trimmed,
    // case-insensitive) sets the result. Example: 'A;B,host1' gives B for host1 and A for any
    // other address or null.
    final String[] sublist = StringUtilities.getTokens(defaultDicom, ";", false);
    for (String str : sublist) {
      final String[] items = StringUtilities.getTokens(str, ",", false);
      if (items.length == 1) {
        defaultDestination = items[0].trim();
      } else if (items.length == 2) {
        if (StringUtils.equalsIgnoreCase(items[1].trim(), "default")) {
          defaultDestination = items[0].trim();
        } else if ((tmsAddress != null) && StringUtils.equalsIgnoreCase(items[1].trim(), tmsAddress.trim())) {
          destinationToUse = items[0].trim();
        }
      }
    }
    // Falls back to the default entry when no address matched; the result is null if there is no
    // such entry.
    if (destinationToUse == null) {
      destinationToUse = defaultDestination;
    }
    return destinationToUse;
  }

  /**
   * Parses each entry of a ';' list property as 'name (nickname)'. Example: 'PACS1 (Main archive)'
   * gives name PACS1 and nickname Main archive, and a string that does not fit the pattern is used
   * as both.
   */
  private List<DicomDestinationDescription> findDicomDestinationsForImport(final String defaultDicom) {
    final List<String> destinations =
      thisLorratecApplication.getListProperty(defaultDicom, ";");
    // Duplicates are removed before parsing, so only identical strings count as duplicates.
    VectorUtilities.removeDoubleEntries(destinations);

    final List<DicomDestinationDescription> choices = new Vector<DicomDestinationDescription>();
    final Pattern pattern = Pattern.compile("\\s*(\\S+)\\s*\\(([^)]+)\\)");
    Matcher matcher;
    for (String destination : destinations) {
      matcher = pattern.matcher(destination);
      if (matcher.find() && (matcher.groupCount() == 2)) {
        choices.add(new DicomDestinationDescription(matcher.group(1), matcher.group(2)));
      } else {
        choices.add(new DicomDestinationDescription(destination, destination));
      }
    }

    return choices;
  }

  @Override
  protected Info createPreset() {
    return new DicomSendInfo();
  }

  /**
   * Pairs a preset name with the label to display; toString returns the nickname.
   */
  public static class DicomDestinationDescription {

    private String name;
    private String nickname;

    public DicomDestinationDescription(final String name, final String nickname) {
      this.name = name;
      this.nickname = nickname;
    }

    @Override
    public String toString() {
      return this.nickname;
    }

    public String getName() {
      return this.name;
    }

    public String getNickname() {
      return this.nickname;
    }

    /**
     * Looked up in the shared manager on every call; null when no preset has this name.
     */
    public DicomSendInfo getInfo() {
      return (DicomSendInfo) getPresetManager().getPreset(this.name);
    }
  }

}
