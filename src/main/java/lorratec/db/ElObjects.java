/*
 * Represents a stored exam element made of DICOM objects such as structured reports, key object
 * notes or PDF documents, holding one DicomObjectsInstance per slice in a vector indexed by slice
 * number whose length is tracked by the slice count. Element metadata goes through a tagged object
 * stream: writeToOOS emits a version string, a start tag, the base fields, this element's own
 * fields and an end tag, and fillFromOIS must read them back in that same order. Instances are
 * placed by addThisSliceToStudy, created as placeholders by fillBlankPicture, or produced per file
 * by createFromDicomFiles; finish and clearInstantiateVersion drop the vector again. Demographic
 * edits go from a dialog into a workitem that is applied to this element and its linked elements.
 * Export writes the stored file, per-instance DICOM files or a PDF copy depending on the requested
 * format.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.nio.channels.FileLockInterruptionException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoundedRangeModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldDate;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyListDialog;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IAnonymisable;
import lorratec.entity.tmpTool.IExportableToFile;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.entity.tmpTool.anonymize.PDFAnonymizer;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.DicomCompressor;
import lorratec.om.image.DicomFileExportFormat;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomPdfExportFormat;
import lorratec.om.image.DicomStudySaver;
import lorratec.om.image.ElObjectsCompressor;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.ImageNotSuitableForCompressionException;
import lorratec.om.image.InstanceDisplayLayout;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.PresentationSliceCtx;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.LorratecExportFormat;
import lorratec.om.image.WindowSpy;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dssParam;
import lorratec.om.image.layer.DicomObjectsInstance;
import lorratec.om.pdf.DicomPdfFileGenerator;
import lorratec.om.pdf.PdfWindowSpy;
import lorratec.om.structuredReport.StructuredReport;
import lorratec.om.structuredReport.gui.ImageInstanceLoader;
import lorratec.om.structuredReport.gui.KeyObjectNotesWindowSpy;
import lorratec.om.structuredReport.gui.StructuredReport2Html;
import lorratec.om.structuredReport.gui.StructuredReportViewer;
import lorratec.om.structuredReport.gui.StructuredReportWindowSpy;
import lorratec.util.DicomUtilities;
import lorratec.util.DiskFullException;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;
import lorratec.worklist.WkObject;

/**
 * Element type whose viewer, category and export path are chosen from its modality and SOP class
 * UID; it exposes no sub-elements and reports zero items through the item-count property codes.
 */
public class ElObjects extends ElMM implements DicomOriginated<DicomObjectsInstance>, IModality, IExportableToFile, IAnonymisable, IIconProvider {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  static final long serialVersionUID = 87654321;

  /**
   * Modality code, compared case-insensitively with "sr" and "ko" in buildWindowSpy and masked in
   * toString for VIP patients.
   */
  private String mModality = null;

  /**
   * Declared slice count, stored as short and persisted as a Short; setInstanceAt sets it to
   * index+1 when it grows the vector, and fillBlankPicture uses it to size placeholders.
   */
  private short mNbSlices;

  /**
   * Number of source files the exam came from; zero is shown as "Unknown" by
   * getFormattedPropertyValue.
   */
  private int originalNbFiles;

  public ElObjects() {
    super("Objects");
  }

  /**
   * Registered study spies; dicomStudySpiesStopped waits for this list to empty, and adding and
   * removing are synchronized on this element.
   */
  private Vector<dicomStudySpy> listOfDSS = new Vector<dicomStudySpy>();

  /** version courante du format de donnees d'un ElObjects */
  private static final String HEADER_VERSION = "ElObjects.5";

  /**
   * Instances indexed by slice number; slots can hold placeholders or null, and the vector itself
   * becomes null after finish or clearInstantiateVersion, so code reading it after those calls
   * sees null.
   */
  private Vector<DicomObjectsInstance> data = new Vector<DicomObjectsInstance>();

  /**
   * Compressor bound to this element; copyFrom creates a new one so a copy gets its own compressor
   * pointing at the copy.
   */
  private ElObjectsCompressor myCompressor = new ElObjectsCompressor(this);

  /**
   * Icone stockee dans un tableau de bytes.
   */
  private byte[] icon;

  /**
   * URL de l'image iconifiee.
   */
  private String iconUrl;

  @Override
  public void copyFrom(basicElHeader bel) {
    super.copyFrom(bel);
    if (bel instanceof ElObjects) {
      ElObjects elObj = (ElObjects) bel;
      // Base fields are copied first; the instance vector is then reset to empty rather than
      // copied, so the copy carries metadata only until it is filled again.
      data = new Vector<DicomObjectsInstance>();
      setModality(elObj.getModality());
      setNbSlices(elObj.getNbSlices());
      setOriginalNbFiles(elObj.getOriginalNbFiles());
      setIcon(elObj.getIcon());
      setIconUrl(elObj.getIconUrl());
      myCompressor = new ElObjectsCompressor(this);
    }
  }

  public boolean isCorrect() {
    return super.isCorrect();
  }

  /**
   * @return la modalite de l'element
   */
  public String getModality() {
    return mModality;
  }

  /**
   * @param string la modalite de l'element
   */
  public void setModality(String string) {
    mModality = string;
  }

  /**
   * @return le nombre de slices
   */
  public short getNbSlices() {
    return mNbSlices;
  }

  /**
   * @param nbSlices le nombre de slices
   * @return false si la valeur est negative
   */
  public boolean setNbSlices(int nbSlices) {
    // Negative counts are rejected and leave the current count unchanged; accepted values are
    // narrowed from int to short when stored.
    if (nbSlices < 0)
      return false;
    mNbSlices = (short) nbSlices;
    return true;
  }

  /**
   * Reads the fields written by writeToOOS in the same order; the version is either "ElObjects.N"
   * or a bare "N", and only 4 and 5 are accepted. Example: "ElObjects.5" loses its 10-character
   * prefix to give "5".
   */
  public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws Exception {
    String elementsVersion = null;
    if (version.startsWith("ElObjects.")) {
      elementsVersion = version.substring(10);
    }
    else {
      elementsVersion = version;
    }
    // A non-numeric version makes Integer.valueOf throw NumberFormatException before anything is
    // read from the stream.
    int versionInt = Integer.valueOf(elementsVersion).intValue();

    if ((versionInt != 4) && (versionInt != 5)) {
      throw new Exception("ElObjects.fillFromOIS: invalid version [" + version + "]");
    }

    try {
      Object obj = null;
      seek(ois, "sElObjects");
      // The stripped version number, not the full string, is passed on to the base reader.
      super.fillFromOIS(ois, elementsVersion, headerPath, streamingMethod);

      // An EndTAGException raised during these reads ends parsing without error, leaving any later
      // fields at their current values.
      obj = getNextObject(ois, "eElObjects");
      this.setModality((String) obj);

      obj = getNextObject(ois, "eElObjects");
      // The count arrives as a Short and goes through setNbSlices, so a negative stored value is
      // ignored.
      this.setNbSlices(((Short) obj).shortValue());

      // Outside streaming method 2 the icon URL is not in the stream; it is looked up on disk as
      // headerPath/em/<id>.tmi, then headerPath/../em/<id>.tmi, and left null when neither exists.
      if (streamingMethod != 2) {
        String url = headerPath + File.separator + "em" + File.separator + this.getId() + ".tmi";
        File f = new File(url);
        if (!f.exists()) {
          url = headerPath + File.separator + ".." + File.separator + "em" + File.separator + this.getId() + ".tmi";
          f = new File(url);
          if (!f.exists()) {
            url = null;
          }
        }
        f = null;
        this.setIconUrl(url);
      }
      else {
        // Streaming method 2 is the only case in which writeToOOS wrote the URL, so reading it
        // here keeps the stream aligned with the writer.
        obj = getNextObject(ois, "eElObjects");
        this.setIconUrl((String) obj);
      }

      obj = getNextObject(ois, "eElObjects");
      this.setIcon((byte[]) obj);

      obj = getNextObject(ois, "eElObjects");
      this.setExamType((String) obj);

      obj = getNextObject(ois, "eElObjects");
      this.setOriginalNbFiles(((Integer) obj).intValue());

      // Skips whatever remains up to the end tag so the stream is left positioned after this
      // element.
      seek(ois, "eElObjects");
    }
    catch (EOFException eof) {
      // Running out of data before the tags are found is reported as a missing class rather than
      // as an I/O error.
      throw new ClassNotFoundException("TAG [ElObjects] not found in input stream");
    }
    catch (OptionalDataException eof) {
      throw new ClassNotFoundException("TAG [ElObjects] not found in input stream");
    }
    catch (TMSerialiser.EndTAGException eoo) {
      // execution terminated nicely
    }
    catch (Throwable t) {
      // Any other failure is logged with its stack and rethrown as a plain Exception carrying only
      // its text.
      LOGGER.error(t.getMessage(), t);
      throw new Exception(t.toString());
    }

  }

  /**
   * Writes the version header, start tag, base fields, then modality, slice count as Short, icon
   * URL (streaming method 2 only), icon bytes, exam type, original file count and the end tag;
   * fillFromOIS depends on this exact order.
   */
  public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception {
    oos.writeObject(HEADER_VERSION);

    oos.writeObject(new TMSerialiser.TAG("sElObjects"));

    super.writeToOOS(oos, streamingMethod);
    oos.writeObject(getModality());
    oos.writeObject(new Short(getNbSlices()));
    if (streamingMethod == 2) {
      oos.writeObject(getIconUrl());
    }
    oos.writeObject(getIcon());
    oos.writeObject(getExamType());
    // The int is boxed to an Integer, the type fillFromOIS casts it back to.
    oos.writeObject(getOriginalNbFiles());
    oos.writeObject(new TMSerialiser.TAG("eElObjects"));
  }

  // La serialisation Java standard n'ecrit ni ne lit aucun champ.
  private void writeObject(ObjectOutputStream oos) throws IOException {
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
  }

  public String toString() {
    // VIP data may be shown only when there is no patient or the patient is not flagged VIP;
    // otherwise the modality is replaced by asterisks and the same flag is passed to toStringEM.
    boolean canDisplayVipData = ((this.getPatient() == null) || (this.getPatient().getVipStatus() == false));

    return new StringBuilder("ELEMENT OBJECTS ").append(toStringEM(canDisplayVipData)).append(", compr=").append(getCompressionType()).append("-")
        .append(getCompressionVersion()).append(", mod=").append((canDisplayVipData) ? getModality() : "********")
        .append(", nbSlices=").append(getNbSlices()).toString();
  }

  /**
   * Resolves a numeric property path from position; a leading code 1 is skipped, and a path that
   * ends at or right after that code throws PropertiesException. Codes not handled here go to the
   * base class with the same position.
   */
  public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {

    if (position >= propertyDescription.length) {
      throw new PropertiesException("ElObjects", propertyDescription);
    }
    if (propertyDescription[position] == 1) {
      position++;
      if (position >= propertyDescription.length) {
        throw new PropertiesException("ElObjects", propertyDescription);
      }
    }

    switch (propertyDescription[position]) {

    case 111: // modality (instants,serie,...)
      return getModality();

    case 113: // orientation
      return getExamOrientation();

    case 120: // exam type
      String extType = "";
      // type de trace
      if (getModality() != null)
        extType += getModality() + " ";
      // Example: modality "SR" with 3 slices gives "SR 3 " followed by the translated "object
      // slices"; without a modality the text starts at the count.
      extType += getNbSlices() + " " + Language.translate("object slices");
      return extType;

    case 122: // le vecteur pour iterer sur les elem
      // An empty vector adapter stands in for the sub-element list, since this element has none.
      return new VectorPropertiesAdapter(new Vector()).getPropertyValue(propertyDescription, position + 1);

    case 123: // nombre d'elements (e/v/)
      return 0;

    case 128: // category
      return getCategory();

    case 130: // modality (en toutes lettres)
      return El2D.getModalityNickname(getModality());

    case 140: // proprietes de la premiere instance
      if ((this.data != null) && (!this.data.isEmpty())) {
        // The rest of the path is resolved against the first instance; a null or empty vector
        // yields null.
        return (this.data.elementAt(0)).getPropertyValue(propertyDescription, position + 1);
      }
      else {
        return null;
      }

    case 167: // dernier element
      return null;

    case 196:
      return getOriginalNbFiles();

    case 403: // nombre d'items de type MM
      return 0;
    case 404: // nombre d'items de type MMlink
      return 0;
    case 405: // nombre d'items
      return 0;
    case 900: {
      Vector data = getData();
      // Expects at least one instance; a report is built from the first instance's header and
      // rendered to HTML with the sr/sr.html template under the viewer's template directory, with
      // links turned off. A header that yields no report gives null.
      DicomInstance dicomInstance = (DicomInstance) data.firstElement();
      dicomHeader dicomHeader = dicomInstance.getDicomHeader();
      StructuredReport report = StructuredReport.createFromHeader(dicomHeader);
      if (report != null) {
        StructuredReport2Html htmlGenerator;
        try {
          htmlGenerator = new StructuredReport2Html(report, new File(StructuredReportViewer.getTemplateDirectory(), "sr" + File.separator + "sr.html"));
          htmlGenerator.setGenerateLinks(false);
          return htmlGenerator.getHtml();
        }
        catch (LorratecProperties.NoSuchPropertyException e) {
          // Template or property lookup failures are logged and rethrown as a PropertiesException
          // for this path.
          LOGGER.error(e.getMessage(), e);
          throw new PropertiesException(this, propertyDescription, position);
        }
        catch (FileTemplateException e) {
          LOGGER.error(e.getMessage(), e);
          throw new PropertiesException(this, propertyDescription, position);
        }
      }
      return null;
    }
    default:
      return super.getPropertyValue(propertyDescription, position);
    }
  }

  /**
   * Same path handling as getPropertyValue but returns display text; only codes 111, 120 and 196
   * are formatted here, the rest go to the base class.
   */
  public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException {

    if (position >= propertyDescription.length) {
      throw new PropertiesException("ElObjects", propertyDescription);
    }
    if (propertyDescription[position] == 1) {
      position++;
      if (position >= propertyDescription.length) {
        throw new PropertiesException("ElText", propertyDescription);
      }

    }
    switch (propertyDescription[position]) {
    case 111: // modality (instants,serie,...)
      return getModality();

    case 120: // exam type
      String extType = "";
      // type de trace
      if (getModality() != null)
        extType += getModality() + " ";
      extType += getNbSlices() + " " + Language.translate("object slices");
      return extType;

    case 196:
      // Zero is taken as not recorded, so it shows as "Unknown" instead of "0 files".
      if (getOriginalNbFiles() == 0) {
        return Language.translate("Unknown");
      }
      else {
        return Language.translateMessage("{0} files", getOriginalNbFiles());
      }

    default:
      return super.getFormattedPropertyValue(propertyDescription, position);
    }
  }

  public Vector<DicomObjectsInstance> getData() {
    return data;
  }

  /**
   * Forwards with finalStudy set to true.
   */
  public boolean addThisSliceToStudy(DicomInstance di, int num) {
    return addThisSliceToStudy(di, num, true);
  }

  public boolean addThisSliceToStudy(DicomInstance di, int num, boolean finalStudy) {
    // Only DicomObjectsInstance values fit this element; any other instance is refused with false
    // and nothing is stored.
    if (!(di instanceof DicomObjectsInstance)) {
      return false;
    }
    // The instance is placed at slot num, growing the vector and slice count when needed, and is
    // then given state 0, unlike the state 2 placeholders.
    setInstanceAt((DicomObjectsInstance) di, num);
    di.setState(0);
    return true;
  }

  /**
   * Releases base resources, then empties and drops the instance vector and kills children;
   * afterwards getData returns null until the element is filled again.
   */
  public void finish() {

    super.finish();

    if (data != null) {
      data.removeAllElements();
      data = null;
    }
    killChildren();
  }

  public DicomCompressor getCompressor() {
    return this.myCompressor;
  }

  /**
   * Delegates to the compressor created for this element.
   */
  public boolean generateCodedVersion() throws IOException {
    return getCompressor().generateCodedVersion();
  }

  /**
   * Méthode permettant de mettre à jour les paramètres démographiques de
   * l'examen. Il est important de savoir que cette méthode change TOUS LES
   * PARAMÈTRES DÉMOGRAPHIQUES D'UN COUP. Cela ne doit pas être appelé à la légère.
   * 
   * Cette méthode ne met que l'élément courant à jour. Il est nécessaire de se
   * débrouiller pour le mettre à jour également sur les éléments liés.
   * 
   * @param wko
   *          The workitem contenant les paramètres démographiques utilisés pour
   *          la mise à jour.
   */
  public void updateDemographicsParametersLocal(WkObject wko) {
    updateDemographicsParametersLocal(wko, false);
  }

  /**
   * For each declared slice the element fields are refreshed from the workitem and that slot's
   * DICOM header is rewritten, so data must hold at least getNbSlices() instances with headers.
   */
  public void updateDemographicsParametersLocal(WkObject wko, boolean droppedInTmrhe) {
    for (int j = 0; j < getNbSlices(); j++) {
      updateElementParameters(wko);
      wko.modifyDicomHeader(data.elementAt(j).getDicomHeader(), true);
    }


    // Les informations d'examen du workitem sont réinitialisées.
    wko.setAccessionNumber(null);
    // Because updateDemographicsParameters passes the same workitem to each linked element, any
    // element reading it after this one sees these fields as null, and updateElementParameters
    // leaves null fields unchanged.
    wko.setDescription(null);
    wko.setSeriesDescription(null);

  }

  public void updateDemographicsParameters(WkObject wko) {
    updateDemographicsParameters(wko, false);
  }

  /**
   * Applies the workitem to this element and its links through processMeAndLinks; each element
   * that is DicomOriginated updates itself with its local method.
   */
  public void updateDemographicsParameters(final WkObject wko, final boolean droppedInTmrhe) {
    processMeAndLinks(new ActionOnElMM() {
      public boolean processElem(ElMM elem) throws Throwable {
        if (elem instanceof DicomOriginated) {
          ((DicomOriginated) elem).updateDemographicsParametersLocal(wko, droppedInTmrhe);
        }
        return true;
      }
    }, true, true, false);
  }

  /**
   * Creates an empty Patient when none exists, copies only the non-null workitem fields onto the
   * patient and this element, then signals the change through onValueChanged.
   */
  void updateElementParameters(WkObject wko) {
    if (this.mPatient == null)
      setPatient(new Patient());
    if (wko.getPatientName() != null)
      this.mPatient.setName(wko.getPatientName());
    if (wko.getPersonIdentifiers() != null)
      this.mPatient.setPersonIdentifiers(wko.getPersonIdentifiers());
    if (wko.getPatientBirthdate() != null) {
      try {
        // A birth date string that cannot be parsed is logged and skipped, leaving the previous
        // date in place.
        Calendar birthdate = util_2.getCalendarFromDicomString(wko.getPatientBirthdate(), 0);
        this.mPatient.setBirthDate(birthdate);
      }
      catch (NumberFormatException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    if (wko.getPatientBirthPlace() != null)
      this.mPatient.setBirthPlace(wko.getPatientBirthPlace());
    if (wko.getAccessionNumber() != null)
      setExamIndex(wko.getAccessionNumber());
    if (wko.getDescription() != null)
      setDescription(wko.getDescription());
    if (wko.getSeriesDescription() != null)
      setSeriesDescription(wko.getSeriesDescription());
    onValueChanged();
  }

  /**
   * Permet d'afficher une fenêtre permettant de corriger l'identité du patient.
   * 
   * @param owner
   *          The Frame graphique appelante
   * @return un workitem contenant les nouveaux renseignements démographiques, ou
   *         null si l'utilisateur a abandonné.
   */
  public WkObject changeDemographics(Frame owner) {
    return changeDemographics(owner, null, false, true, true, false);
  }

  /**
   * Shows a seven-field dialog prefilled from the current patient and element and returns a
   * workitem built from the edited values, or null on cancel or on a birth date that cannot be
   * parsed.
   */
  public WkObject changeDemographics(Frame owner, Rectangle callerBounds, boolean allowEditingAcquisitioDate,
      boolean allowImportPatient, boolean allowEditingBirthplace, boolean droppedInTmrhe) {
    Patient patient = getPatient();
    // These constants index the property array, PN through DESC being 0 to 6.
    final int PN = 0;
    final int PID = PN + 1;
    final int PBD = PID + 1;
    final int PS = PBD + 1;
    final int SID = PS + 1;
    final int MOD = SID + 1;
    final int DESC = MOD + 1;

    DisplayableProperty[] properties = new DisplayableProperty[7];
    properties[PN] = new DisplayableProperty(Language.translate("Patient name"), new PropertyFieldText(""));
    properties[PID] = new DisplayableProperty(Language.translate("Patient identification"), new PropertyFieldText(""));
    properties[PBD] = new DisplayableProperty(Language.translate("Patient birth date"), new PropertyFieldDate(owner, ""));
    properties[PS] = new DisplayableProperty(Language.translate("Patient sex"), new PropertyFieldCombo(Person.sex_values, "O"));
    properties[SID] = new DisplayableProperty(Language.translate("Study ID"), new PropertyFieldText(""));
    properties[MOD] = new DisplayableProperty(Language.translate("Modality"), new PropertyFieldText(""));
    properties[DESC] = new DisplayableProperty(Language.translate("Additional description"), new PropertyFieldText(""));

    if (patient != null) {

      if (patient.getName() != null)
        properties[PN].setValue(patient.getName());
      if (patient.getPrimaryIdentifierValue() != null) {
        properties[PID].setValue(patient.getPrimaryIdentifierValue());
      }
      if (patient.getBirthDate() != null) {
        properties[PBD].setValue(util_2.getDicomStringFromDateCalendar(patient.getBirthDate(), 0));
      }
      // Sex is read whenever a patient exists; without one the combo keeps its default "O".
      properties[PS].setValue(patient.getSex().getDicomEquivalent());
    }
    if (getExamIndex() != null)
      properties[SID].setValue(getExamIndex());
    if (getModality() != null)
      properties[MOD].setValue(getModality());
    if (getDescription() != null)
      properties[DESC].setValue(getDescription());


    // Affiche la fenêtre d'édition des informations démographiques
    PropertyListDialog listWindow = new PropertyListDialog(owner, Language.translate("Complete information and save"), properties);
    // The result is read as soon as setVisible returns.
    listWindow.setOwnerBounds(callerBounds);
    listWindow.setVisible(true);
    // L'utilisateur a abandonné...
    if (listWindow.isCancelResult())
      return null;
    // Vérifier les données entrées
    try {
      // The birth date is parsed only to validate it; the parsed value is discarded and the raw
      // string goes into the workitem.
      util_2.getCalendarFromDicomString(properties[PBD].getValue(), 0);
    }
    catch (NumberFormatException e) {
      LorratecDialog.dialog(Language.translate("Complete information and save"), Language.translate("Invalid date format") + " : "
          + properties[PBD].getValue(), Language.translate("OK"), null, owner, LorratecDialog.ICON_ERROR);
      return null;
    }


    WkObject wko = new WkObject();
    wko.setPatientName(properties[PN].getValue());
    wko.setPatientId(properties[PID].getValue());
    wko.setPatientBirthdate(properties[PBD].getValue());
    wko.setPatientSex(Person.PersonSex.getSexFromDicomEquivalent(properties[PS].getValue()));
    wko.setAccessionNumber(properties[SID].getValue());
    // The modality is written straight onto this element, not into the workitem, so it changes
    // even if the caller never applies the returned workitem.
    this.setModality(properties[MOD].getValue());
    wko.setSeriesDescription(properties[DESC].getValue());
    wko.setStudyUID(this.getStudyInstanceUID());
    // The workitem carries this element's study UID and asks that its values overwrite existing
    // DICOM values.
    wko.setOverwriteDicomValues(true);
    return wko;
  }

  public ElMM getElMM() {
    return this;
  }

  public synchronized void addDicomStudySpy(dicomStudySpy dss) {
    listOfDSS.addElement(dss);
  }

  public synchronized void removeDicomStudySpy(dicomStudySpy dss) {
    if (listOfDSS == null) {
      return;
    }
    listOfDSS.removeElement(dss);
  }

  /**
   * Polls every 10 ms until all spies have removed themselves or 10 seconds have passed; it
   * returns after the timeout whether or not the list is empty, and interruptions are ignored.
   */
  public void dicomStudySpiesStopped() {
    long startTime = new Date().getTime();
    while ((listOfDSS != null) && (!listOfDSS.isEmpty()) && ((new Date().getTime() - startTime) < 10000)) {
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
      }
    }
  }

  /**
   * Check if DicomFiles for this instance are corrupted.
   * 
   * @return true if at least one dicom header is corrupted
   */
  public boolean isCorrupted() {
    if (data == null) {
      return false;
    }
    boolean corrupted = false;

    // Every instance is checked, skipping null slots and instances without a header; one corrupted
    // header is enough for true.
    for (int i = 0; i < data.size(); i++) {
      DicomObjectsInstance di = data.elementAt(i);
      if (di != null) {
        dicomHeader dh = di.getDicomHeader();
        if (dh != null && dh.isCorrupted()) {
          corrupted = true;
        }
      }
    }
    return corrupted;

  }

  /**
   * Method createDicomNumbersAndUids. (re-)creates series and instances uids and
   * number.
   */
  public void createDicomNumbersAndUids(String studyUID) {
    // The first instance gets a fresh study and series UID and instance number 1. Its study UID is
    // then read back together with its series UID, so the following instances share both, with
    // instance numbers i+1 (for example 2, 3 and so on).
    if (data.isEmpty()) {
      return;
    }
    dicomHeader dh = (data.elementAt(0).getDicomHeader());
    dh.addNewInstanceTlvs(studyUID, null, 1);
    // (0020,0013) Instance Number
    dh.addTextTLV(2097171, "1");
    // (0020,000D) Study Instance UID
    studyUID = (String) dh.getTlvValue(2097165);
    // (0020,000E) Series Instance UID
    String seriesUID = (String) dh.getTlvValue(2097166);
    for (int i = 1; i < data.size(); i++) {
      dicomHeader dh2 = (data.elementAt(i).getDicomHeader());
      dh2.addNewInstanceTlvs(studyUID, seriesUID, i + 1);
      dh2.addTextTLV(2097171, "" + (i + 1));
    }
    // The element's own UIDs take the values read back from the first instance, so they match all
    // rewritten headers.
    setSeriesInstanceUID(seriesUID);
    setStudyInstanceUID(studyUID);

  }

  /**
   * Modality "sr" or "ko" in any case takes precedence, then the SOP class UID that getCategory
   * also reports as a PDF object; anything else gets no spy.
   */
  public WindowSpy buildWindowSpy(dssParam dssp) {
    if (StringUtils.equalsIgnoreCase("sr", this.getModality())) {
      return new StructuredReportWindowSpy(this);
    }
    else if (StringUtils.equalsIgnoreCase("ko", this.getModality())) {
      return new KeyObjectNotesWindowSpy(this);
    }
    else if ("1.2.840.10008.5.1.4.1.1.104.1".equals(this.getDicomSOPClassUID())) {
      return new PdfWindowSpy(this, dssp);
    }

    return null;
  }

  /**
   * Imports each file as its own element in the document ref, with lossless compression, and
   * returns the elements added; a cancel request stops before the next file and keeps the ones
   * already added.
   */
  public static Vector<ElMM> createFromDicomFiles(dm ref, Vector nonImageFiles, boolean visualise, String name, String description,
      ImageInstanceLoader imageInstanceLoader, BoundedRangeModel progressModel, ICancelMonitor cancelMonitor) throws DicomInstantiationException {
    Vector<ElMM> result = new Vector<ElMM>();

    // Créer le MM à partir de ces fichiers
    for (int i = 0; i < nonImageFiles.size(); i++) {
      // The pause happens once per file, before it is read, whenever the document's first element
      // is a PDF.
      if (DicomUtilities.isPdf(ref.getFirstElement())) {
        try {
          Thread.sleep(500);
        }
        catch (InterruptedException e) {
          ;
        }
      }
      if (progressModel != null) {
        // Example: with a range of 0 to 100 and four files the bar moves to 0, 25, 50 and 75
        // before each file, then to the maximum after the loop; the division sits inside the loop,
        // so an empty list never divides by zero.
        progressModel.setValue(i * (progressModel.getMaximum() - progressModel.getMinimum()) / nonImageFiles.size() + progressModel.getMinimum());
      }
      if (cancelMonitor != null && cancelMonitor.isCanceled()) {
        break;
      }

      try {
        File roughInfo = (File) nonImageFiles.elementAt(i);
        ReadDicomAndCompress rdacc = new ReadDicomAndCompress();
        // The id uses the document's current element count, which rises with each addElement, so
        // files in one call get distinct ids.
        String id = "image." + ref.getId() + "." + ref.getNumberElements();
        ElMM elMM = rdacc.readDicomAndCompress(ref, VectorUtilities.newVector(new dicomFile(roughInfo.getAbsolutePath())), id,
            CompressionDefinition.createCompressionDefinitionLossless(), new PresentationSliceCtx(), new PresentationDocumentCtx(), null);
        elMM.setDmRef(ref);

        if (elMM instanceof DicomOriginated) {
          DicomOriginated dicomOriginated = (DicomOriginated) elMM;
          // The image instance loader is handed to the compressor before instantiate runs.
          if (dicomOriginated.getCompressor() instanceof ElObjectsCompressor) {
            ElObjectsCompressor elObjectsCompressor = (ElObjectsCompressor) dicomOriginated.getCompressor();
            elObjectsCompressor.setImageInstanceLoader(imageInstanceLoader);
          }
          
          dicomOriginated.getCompressor().instantiate(null, false, visualise);
        }
        // IMPORTANT : ajout de la signature
        try {
          // Failures while setting creator fields are only logged; the element is still added to
          // the document.
          elMM.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
          elMM.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
          elMM.setName("TMRHE created element ...");
          elMM.setDescription("Manually generated");
          elMM.setCreationDate(Calendar.getInstance());
        }
        catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
        // Ajouter l'élément au document.
        ref.addElement(elMM);
        result.addElement(elMM);
      }
      catch (DiskFullException e) {
        // These failures skip just the current file; other exceptions, including
        // DicomInstantiationException, leave the method.
        LOGGER.error(e.getMessage(), e);
      }
      catch (ImageNotSuitableForCompressionException e) {
        LOGGER.error(e.getMessage(), e);
      }
      catch (FileLockInterruptionException e) {
        LOGGER.error(e.getMessage(), e);
      }
      catch (IllegalArgumentException e) {
        LOGGER.error(e.getMessage(), e);
      }

    }
    if (progressModel != null) {
      progressModel.setValue(progressModel.getMaximum());
    }
    return result;
  }

  public String getCategory() {
    // The category depends only on the SOP class UID.
    if ("1.2.840.10008.5.1.4.1.1.104.1".equals(this.getDicomSOPClassUID())) {
      return "DICOMPDFObject";
    }
    else {
      return "DICOMObject";
    }
  }

  /**
   * Returns a new empty vector on each call, since this element has no sub-elements.
   */
  public Vector getSubElements() {
    return new Vector();
  }

  /**
   * Instantiates the content before export; on failure it logs the element and, when its URL maps
   * to a file, that file's size, then rethrows as PublisherException. Errors while logging are
   * themselves only logged so the original cause is what gets thrown.
   */
  public void startOfExport() throws PublisherException {
    try {
      myCompressor.instantiate(null, true, false);
    }
    catch (Throwable e) {
      try {
        LOGGER.error("dicomStudy = [" + this + "] : " + e.getMessage(), e);
        if (getUrl() != null && getUrl().isEmpty() == false) {
          File f = StorageUtilities.getFileFromUrl(getUrl());
          if (f != null) {
            LOGGER.info("Size of file [" + getUrl() + "] on disk = " + f.length());
          }
        }
      }
      catch (Throwable t) {
        LOGGER.error(t.getMessage(), t);
      }

      throw new PublisherException("Instantiation", e);
    }
  }

  /**
   * Instances are released only if the element was instantiated, as startOfExport does; finish
   * then leaves the vector null.
   */
  public void endOfExport() {
    if (this.isInstantiated()) {
      killChildren();
      finish();
    }
    System.gc();
  }

  /**
   * Produces export files under targetFile for three format kinds and returns their paths relative
   * to targetFile; any other format throws PublisherException.
   */
  public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context) throws PublisherException, IOException {
    // The Lorratec format copies the stored file to em/<name> under the target and returns that
    // relative path.
    if (exportFormat instanceof LorratecExportFormat) {
      if (exportFormat.mustBeAnonymized()) {
        throw new PublisherException("Anomization is not yet supported for this type of objects:" + getClass().getName());
      }

      Vector<String> result = new Vector<String>();
      // Example: a stored file named x.tmi is copied to targetFile/em/x.tmi, and "em" plus
      // separator plus "x.tmi" is the returned entry.
      File docUrl = new File(FileUtilities.convertPathToFileSeparator(getUrl()));
      String relativePath = "em" + File.separator + FileUtilities.getName(docUrl);
      File destinationFile = new File(targetFile, relativePath);
      FileUtilities.createParentDirectories(destinationFile);
      try {
        FileUtilities.copyFile(docUrl.getAbsolutePath(), destinationFile.getAbsolutePath());
      }
      catch (Exception e) {
        throw new PublisherException("dicomStudy.export", e);
      }
      result.addElement(relativePath);
      return result;
    }
    else if (exportFormat instanceof DicomFileExportFormat) {
      DicomFileExportFormat format = (DicomFileExportFormat) exportFormat;
      final String baseFileName = format.getBaseFileName();
      Vector filesWritten = new Vector();

      // crée le chemin de base s'il n'existe pas
      targetFile.mkdirs();
      File file = new File(targetFile.getPath(), baseFileName);
      try {
        DicomStudySaver dss = new DicomStudySaver(this, data, file, true, filesWritten, null, format);
        dss.setDicomFormat(format.getRepresentation(), format.getRepresentation());
        // Each instance is saved as baseFileName followed by its index directly in targetFile,
        // replacing the saver's own naming.
        dss.setFileNamer(new DicomStudySaver.FileNamer() {
          
          @Override
          public File getFileName(DicomInstance di, File baseFile, int i) {
            return new File(targetFile.getPath(), baseFileName + i);
          }
        });
        // The saver collects ExportedFileInfo entries in filesWritten; each path is made relative
        // to targetFile, which is the parent of file.
        if (dss.save()) {
          Vector result = VectorUtilities.transform(filesWritten, new Operation() {
            public Object perform(Object object) {
              ExportedFileInfo exportedFileInfo = (ExportedFileInfo) object;
              return FileUtilities.computeRelativePath(new File(exportedFileInfo.getExportedFilePath()), new File(file.getParent()));
            }
          });
          return result;
        }
      }
      catch (Throwable e) {
        LOGGER.error(e.getMessage(), e);
      }
      // A save that returns false or throws ends here, with the cause only in the log.
      throw new PublisherException("dicomStudy.export", "failed to export dicom file " + targetFile.getAbsolutePath());
    }
    else if (exportFormat instanceof DicomPdfExportFormat) {
      // Only the first instance is exported; its PDF is obtained from the generator by header and
      // instance UID.
      DicomInstance dicomInstance = data.get(0);
      dicomHeader dicomHeader = dicomInstance.getDicomHeader();
      File file = DicomPdfFileGenerator.getInstance().getFile(dicomHeader, dicomInstance.getUID());
      // With web.anonymize.pdf set, an anonymized copy is written beside the file with an
      // ".anonymized" suffix and exported instead; if anonymizing fails, the failure goes to the
      // watchdog when it is enabled or to the emergency display otherwise, and export is aborted.
      if (thisLorratecApplication.getBooleanProperty("web.anonymize.pdf", false) && file != null) {
        if (!PDFAnonymizer.getInstance().anonymize(file.getAbsolutePath(), file.getAbsolutePath() + ".anonymized")) {
          String error = "Problem anonymizing the file " + file.getAbsolutePath() + ", publication of the PDF aborted";
          if (WatchdogManager.getInstance().isEnabled()) {
            LOGGER.error(error);
            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_anonymization", file.getAbsolutePath(),
                error);
          }
          else {
            System_Out_Display.addEmergency("PDF ANONYMIZATION PROBLEM", error);
          }

          throw new PublisherException("pdf.anonymization", "Problem anonymizing the file " + file.getAbsolutePath()
              + ", publication of the PDF aborted");
        }
        else {
          file = new File(file.getAbsolutePath() + ".anonymized");
        }
      }

      Vector<String> result = new Vector<String>();
      // The PDF is published as image.pdf at the top of targetFile.
      File destinationFile = new File(targetFile, "image.pdf");
      FileUtilities.createParentDirectories(destinationFile);
      try {
        FileUtilities.copyFile(file.getAbsolutePath(), destinationFile.getAbsolutePath());
      }
      catch (Exception e) {
        throw new PublisherException(e.getMessage(), e);
      }
      result.addElement("image.pdf");
      return result;
    }

    throw new PublisherException("dicomStudy.export", "this type of export not yet implemented for dicom study (" + exportFormat.getClass() + ")");
  }

  /**
   * Past the end, placeholders with state 2 and their own numbers fill the gap and the slice count
   * becomes index+1; example: size 2 and index 4 add slots 2, 3 and 4, set 5 slices, then slot 4
   * is replaced. Within range the slot is cleared first, so a null diNew leaves it null.
   */
  private void setInstanceAt(DicomObjectsInstance diNew, int index) {
    if (index >= data.size()) {
      for (int i = data.size(); i <= index; i++) {

        DicomObjectsInstance diTemp = new DicomObjectsInstance();
        diTemp.number = i;

        diTemp.setState(2);
        data.addElement(diTemp);

      }
      setNbSlices(index + 1);
    }
    else {
      data.setElementAt(null, index);
    }
    if (diNew != null) {
      // The instance takes the slot index as its number so both stay in step.
      diNew.number = index;
      data.setElementAt(diNew, index);
    }
  }

  /**
   * Returns null for a negative or out-of-range index or when the vector has been dropped.
   */
  public DicomInstance getInstanceAt(int num) {
    if ((getData() != null) && (num >= 0) && (num < getData().size())) {
      return getData().elementAt(num);
    }
    else {
      return null;
    }
  }

  /**
   * Does nothing when instances are already present; otherwise creates getNbSlices() placeholders
   * with state 2, numbered from 0. With no vector and zero slices the vector stays null.
   */
  public void fillBlankPicture() {
    if ((data != null) && (data.isEmpty() == false)) {
      return;
    }
    int slices = getNbSlices();
    if ((data == null) && (slices > 0)) {
      data = new Vector<DicomObjectsInstance>();
    }
    for (int i = 0; i < slices; i++) {
      DicomObjectsInstance di = new DicomObjectsInstance();
      di.setState(2);
      di.number = i;
      data.addElement(di);
    }
  }

  /**
   * Decides from the first instance that has a header: an empty anonymizeImageCondition property
   * allows it, otherwise the condition is evaluated against that instance as "image". Evaluation
   * errors give false, and when no instance has a header the answer is true.
   */
  public boolean isAnonymizable() {
    String imageConditionProperty = "anonymizeImageCondition";
    String imageCondition = thisLorratecApplication.getProperties(imageConditionProperty);
    Vector<DicomObjectsInstance> images = getData();

    for (int i = 0; i < images.size(); i++) {
      DicomObjectsInstance instance = images.elementAt(i);
      dicomHeader dicomHeader = instance.getDicomHeader();

      if (dicomHeader != null) {
        PropertiesObjects imageContext = new PropertiesObjects("image", instance);
        try {
          return ((imageCondition != null && imageCondition.isEmpty()) || imageContext.getBooleanExpressionValue(imageCondition)) ? true : false;
        }
        catch (IllegalArgumentException e) {
          LOGGER.error(e.getMessage(), e);
          return false;
        }
        catch (PropertiesException e) {
          LOGGER.error(e.getMessage(), e);
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Anonymization rewrites only the DICOM headers, through the inherited routine.
   */
  public void anonymize(AnonymousInfo info) throws AnonymizationFailedException {
    anonymizeDicomHeaders(info);
  }

  @Override
  public InstanceDisplayLayout getInstanceDisplayLayout(DicomInstance instance) {
    // TODO Implement some layouts  
    return null;
  }

  @Override
  public boolean clearInstantiateVersion() {
    // Always returns true: children are killed and the instance vector is emptied and dropped, as
    // in finish but without the base-class cleanup.
    killChildren();
    data.removeAllElements();
    data = null;
    return true;
  }

  @Override
  public byte[] getIcon() {
    return icon;
  }

  @Override
  public void setIcon(byte[] icon) {
    this.icon = icon;
  }

  @Override
  public String getIconUrl() {
    return iconUrl;
  }

  @Override
  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  /**
   * Retourne le nombre de fichiers originaux dans un examen
   * @return the originalNbFiles
   */
  public int getOriginalNbFiles() {
    return originalNbFiles;
  }

  /**
   * Pour initialiser le nombre de fichiers originaux dans un examen
   * @param originalNbFiles the originalNbFiles to set
   */
  public void setOriginalNbFiles(int originalNbFiles) {
    this.originalNbFiles = originalNbFiles;
  }



}
