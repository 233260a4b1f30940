/*
 * Keeps the process-wide table of patient-identifier issuers keyed by oid, built from a
 * semicolon-separated issuer property plus the local, global and temporary oid properties, and
 * exposes the local, global, temporary and other-patient-id issuers picked out of it. The table is
 * built in the constructor of the eager singleton and again on reloadIssuerMap or
 * loadFromProperties. For GP, tmaac, or HE without a local oid, it instead installs two fixed
 * placeholder issuers and sets localInstance, which makes checkIssuer accept everything and the
 * find methods return null. checkIssuer resolves an incoming identifier's oid or namespace against
 * the table, or gives a primary identifier without issuer the local issuer. The static
 * createTemporaryId overloads build primary identifiers under the temporary issuer from Adler-32
 * checksums of patient data or a UUID plus the current date.
 */
package lorratec.db.identifier;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.Patient;
import com.lorratec.model.core.PersonName;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.entity.tmr.tmr;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * This class is a Singleton, it contains all the issuer that are referenced for
 * patient identification in Lorratec
 */
public final class IssuerManager {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Built eagerly at class load, so the constructor's issuer initialisation reads the application
   * properties as soon as the class is first used; getInstance always returns this object.
   */
  private static final IssuerManager INSTANCE = new IssuerManager();

  // issuer used frequently apart the other, each one can be null if not defined
  private Issuer local;
  private Issuer global;
  private Issuer temp;
  private Issuer otherPatientIdIssuer;
  /**
   * Starts true and becomes false only when the reject-deprecated property is false and a usable
   * other-patient-id issuer is found in initialiseOtherPatientId.
   */
  private boolean rejectOtherPatientId = true;

  public static final String LOCAL_OID_PROPERTY_NAME = "identification.patient.id.issuer.local.oid";
  public static final String GLOBAL_OID_PROPERTY_NAME = "identification.patient.id.issuer.global.oid";
  public static final String OTHERPATIENTID_OID_PROPERTY_NAME = "identification.patient.otherpatientid.issuer.oid";
  public static final String TEMP_OID_PROPERTY_NAME = "identification.patient.id.issuer.temp.oid";
  /**
   * Value is a semicolon-separated list of issuer lines, each with two or three comma-separated
   * fields that may be double-quoted; parsed in initialiseIssuerMap.
   */
  public static final String ID_ISSUERS_PROPERTY_NAME = "persons.id.issuers";
  public static final String DISCARD_UNKNOWN_ISSUER = "identification.patient.id.issuer.unknown.discard";
  public static final String ENABLE_WATCHDOG_ALERT = "identification.patient.id.watchdog.alert";
  public static final String REJECT_DEPRECATED_OTHERPATIENTID = "identification.reject.deprecated.otherpatientid";
  public static final String SECONDARY_ISSUER_TO_DISPLAY_PROPERTIES = "browser.other.identifier.issuer.oid";

  public static final String QUALIFIED_ISSUER_OID_LIST = "identification.patient.id.issuer.qualified.list";

  /**
   * Names of the four properties that initialiseIssuerMap reads whenever it builds the map.
   */
  public static final String[] MANDATORY_MPID_PROPERTIES = new String[] { LOCAL_OID_PROPERTY_NAME, GLOBAL_OID_PROPERTY_NAME,
          TEMP_OID_PROPERTY_NAME, ID_ISSUERS_PROPERTY_NAME };

  /**
   * Names of properties an issuer setup may leave out; when read here the watchdog flag defaults
   * to false and the reject flag to true.
   */
  public static final String[] OPTIONAL_MPID_PROPERTIES = new String[] { DISCARD_UNKNOWN_ISSUER, ENABLE_WATCHDOG_ALERT,
          REJECT_DEPRECATED_OTHERPATIENTID, OTHERPATIENTID_OID_PROPERTY_NAME, QUALIFIED_ISSUER_OID_LIST };

  /**
   * Placeholder local and global issuers installed by configureLocalInstance, passing the same
   * string for both non-oid constructor arguments.
   */
  public static final String FAKE_LOCAL_NAMESPACE = "Hospital Id";
  public static final String FAKE_LOCAL_OID = "2.16.56.465769LOC.0.0.0";

  public static final String FAKE_GLOBAL_NAMESPACE = "Other Patient Id";
  public static final String FAKE_GLOBAL_OID = "2.16.56.465769LOC.0.0.1";

  /**
   * Set true only after the issuer property parsed and the local, global and temporary oids all
   * matched parsed issuers; getSecondaryIssuer returns null while it is false.
   */
  public boolean initialisationDone = false;

  // the complete issuer list
  public Map<String, Issuer> issuerMap = new HashMap<>();
  /**
   * Oids and namespaces already reported as unknown by checkIssuer, so each is logged and alerted
   * once; nothing in this class removes entries.
   */
  public List<String> unknownIssuer = new ArrayList<>();
  /**
   * Issuer oids read from the qualified-list property as comma-separated values;
   * isQualifiedIdentifierIssuer checks membership by oid.
   */
  public List<String> qualified_issuer_oid_list = new ArrayList<>();

  // If tmr is 'GP', tmaac, or 'HE' without local issuer oid, multi patient id management is disabled
  public boolean localInstance = false;

  /**
   * Builds the map only if it is still empty, reading the application properties.
   */
  public IssuerManager() {
    initialiseIssuerMap();
  }

  public static IssuerManager getInstance() {
    return IssuerManager.INSTANCE;
  }

  /**
   * Check the validity of an identifier coming from an external source, once checked, identifier is ready to be stored
   * in a patient
   *
   * @param personIdentifier
   *          the PersonIdentifier
   * @param personIdentifiers
   *          the list of identifier already in the patient ( to avoid 2 local identifier in the same patient)
   * @return true if all is ok
   */
  public boolean checkIssuer(PersonIdentifier personIdentifier, PersonIdentifiers personIdentifiers) {
    // In local-instance modes there is no multi-issuer table to check against, so every identifier
    // is accepted unchanged.
    if (tmr.isTmrHE() || tmr.isTmrGP() || isTmaac() || this.localInstance) {
      return true;
    }

    String applicationName = "unknown";
    if (thisLorratecApplication.getApplicationName() != null) {
      applicationName = thisLorratecApplication.getApplicationName();
    }

    // Alerts need both this property, default false, and an enabled watchdog manager.
    boolean watchdogAlertEnable = thisLorratecApplication.getBooleanProperty(ENABLE_WATCHDOG_ALERT, Boolean.FALSE);

    String issuerUid = personIdentifier.getIssuerUid();
    // The oid takes precedence over the namespace; a known oid replaces the identifier's issuer
    // with the shared Issuer instance from the map.
    if (StringUtils.isNotEmpty(issuerUid)) {
      if (!this.issuerMap.containsKey(issuerUid)) {
        // An unknown oid is still accepted with true; it is only warned about and alerted the
        // first time it is seen, then remembered in unknownIssuer.
        if (!this.unknownIssuer.contains(issuerUid)) {
          LOGGER.warn("Unknown issuer oid {}", issuerUid);
          if (WatchdogManager.getInstance().isEnabled() && watchdogAlertEnable) {
            String msg = "Unknown issuer oid " + issuerUid + " add issuer in the central config (reload properties needed)"
                    + " Site = " + (StringUtils.isEmpty(thisLorratecApplication.getLorratecSiteName()) ? "unknown"
                            : thisLorratecApplication.getLorratecSiteName())
                    + " Entity = " + (StringUtils.isEmpty(applicationName) ? "unknown" : thisLorratecApplication.getApplicationName());
            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "Issuer validation", "Information missing", msg);
          }
          this.unknownIssuer.add(issuerUid);
        }
      }
      else {
        personIdentifier.setIssuer(this.issuerMap.get(issuerUid));
      }
      return true;
    }

    String issuer = personIdentifier.getIssuer();
    if (StringUtils.isNotEmpty(issuer)) {
      // Namespaces are not map keys, so this scans every issuer; when several share a namespace
      // any one of them may be returned.
      Entry<String, Issuer> issuerEntry = this.issuerMap.entrySet()
              .stream()
              .filter(stringIssuerEntry -> personIdentifier.getIssuer().equals(stringIssuerEntry.getValue().namespace))
              .findAny()
              .orElse(null);

      if (issuerEntry == null) {
        // Same once-only reporting as the oid branch; the namespace string goes into the same
        // unknownIssuer list as oids.
        if (!this.unknownIssuer.contains(issuer)) {
          LOGGER.warn("Unknown issuer namespace {}", issuer);
          if (WatchdogManager.getInstance().isEnabled() && watchdogAlertEnable) {
            String msg = "Unknown issuer namespace " + issuer
                    + " add issuer in the central config (reload properties needed)"
                    + " Site = " + (StringUtils.isEmpty(thisLorratecApplication.getLorratecSiteName()) ? "unknown"
                            : thisLorratecApplication.getLorratecSiteName())
                    + " Entity = " + (StringUtils.isEmpty(thisLorratecApplication.getApplicationName()) ? "unknown"
                            : thisLorratecApplication.getApplicationName());
            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "Issuer validation", "Information missing", msg);
          }
          this.unknownIssuer.add(issuer);
        }
      }
      else {
        personIdentifier.setIssuer(issuerEntry.getValue());
      }
      return true;
    }

    // With neither oid nor namespace, only a primary identifier can be placed: it gets the local
    // issuer unless the patient already holds a local identifier, so a patient keeps one local id.
    // Non-primary identifiers return false.
    if (IdType.PRIMARY.equals(personIdentifier.getType())) {
      if (personIdentifiers.getLocalIdentifier() != null) {
        LOGGER.debug("The patient already has a local ID, impossible to take into account a primary id without issuer ");
        return false;
      }
      else {
        personIdentifier.setIssuer(this.local);
        return true;
      }
    }
    return false;
  }

  public void reloadIssuerMap() {
    // Clearing localInstance first lets the mode check in initialiseIssuerMap decide afresh;
    // reload forces a rebuild even though the map is not empty.
    this.localInstance = false;
    initialiseIssuerMap(true, null);
  }

  public void reloadIssuerMap(LorratecProperties properties) {
    this.localInstance = false;
    initialiseIssuerMap(true, properties);
  }

  private void initialiseIssuerMap() {
    initialiseIssuerMap(false, null);
  }

  /**
   * Forces a rebuild from the given properties and reports whether the parse and the three
   * required oids succeeded; unlike reloadIssuerMap it does not clear localInstance first.
   */
  public boolean loadFromProperties(LorratecProperties properties) {
    initialiseIssuerMap(true, properties);
    return this.initialisationDone;
  }

  /**
   * The entry point for initialisation
   *
   * @param properties
   *          the properties to read, or null to use the application properties
   */
  private void initialiseIssuerMap(boolean reload, LorratecProperties properties) {
    // The HE test reads the application's local oid through tmrheIsLocal, not the passed
    // properties, and runs only when the GP and tmaac tests fail. Local modes skip the map build
    // entirely.
    if (tmr.isTmrGP() || isTmaac() || (tmr.isTmrHE() && tmrheIsLocal())) {
      this.configureLocalInstance();
      return;
    }

    // Without reload, an already built map is kept and only the named issuers below are looked up
    // again.
    if (this.issuerMap.isEmpty() || reload) {
      // Everything is built into tempMap and swapped in at the end, so a failed parse leaves the
      // previous map in place.
      Map<String, Issuer> tempMap = new HashMap<>();
      String issuerIds;
      String localId;
      String globalId;
      String tempId;
      if (properties != null) {
        // Each value is trimmed so the oids compare equal to the trimmed oids parsed from the
        // issuer lines.
        issuerIds = properties.getProperty(ID_ISSUERS_PROPERTY_NAME).trim();
        localId = properties.getProperty(LOCAL_OID_PROPERTY_NAME).trim();
        globalId = properties.getProperty(GLOBAL_OID_PROPERTY_NAME).trim();
        tempId = properties.getProperty(TEMP_OID_PROPERTY_NAME).trim();
      }
      else {
        issuerIds = thisLorratecApplication.getProperties(ID_ISSUERS_PROPERTY_NAME).trim();
        localId = thisLorratecApplication.getProperties(LOCAL_OID_PROPERTY_NAME).trim();
        globalId = thisLorratecApplication.getProperties(GLOBAL_OID_PROPERTY_NAME).trim();
        tempId = thisLorratecApplication.getProperties(TEMP_OID_PROPERTY_NAME).trim();
      }
      String currentLine = null;
      try {
        // For example a;b splits into lines a and b; a trailing semicolon adds no empty line
        // because String.split drops trailing empty strings.
        String[] lines = issuerIds.split(";");
        for (String line : lines) {
          currentLine = line;
          // Splits on commas followed by an even number of double quotes, that is commas outside
          // quotes; for example "North, A",NA,1.2.3 gives three fields, the first keeping its
          // comma. The -1 limit keeps empty trailing fields.
          String[] values = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
          Issuer issuer;
          // A line with two fields uses its second field also as the oid, the third constructor
          // argument; a single-field line raises an index exception that the catch below handles.
          if (values.length < 3) {
            issuer = new Issuer(values[0].replaceAll("\"", "").trim(), values[1].replaceAll("\"", "")
                    .trim(), values[1].replaceAll("\"", "")
                            .trim());
            // The missing-oid warning is skipped for issuers whose isInternal reports true.
            if (!issuer.isInternal()) {
              LOGGER.warn("Missing issuer oid [{}]", issuer);
            }
          }
          else {
            issuer = new Issuer(values[0].replaceAll("\"", "").trim(), values[1].replaceAll("\"", "").trim(), values[2].replaceAll("\"",
                    "").trim());
          }
          // Keyed by oid, so a later line with the same oid replaces an earlier one.
          tempMap.put(issuer.oid, issuer);
        }

        this.initialisationDone = true;
      }
      catch (Exception e) {
        LOGGER.error("Error when parsing MPID properties, line:  {}", currentLine, e);
        this.initialisationDone = false;
        return;
      }
      // Each required oid absent from the parsed lines gets a placeholder issuer so later lookups
      // still find one, while the flag is set false to mark the configuration as incomplete; the
      // local and temporary oids below are handled the same way.
      if (!tempMap.containsKey(globalId)) {
        tempMap.put(globalId, new Issuer("global", "global", globalId));
        this.initialisationDone = false;
        LOGGER.error("Please add your global issuer oid into the central configuration or/and your cfg file "
                + thisLorratecApplication.getApplicationName() + ".lorratec.cfg"
                + " for the property " + GLOBAL_OID_PROPERTY_NAME);
      }
      if (!tempMap.containsKey(localId)) {
        tempMap.put(localId, new Issuer("local", "local", localId));
        this.initialisationDone = false;
        LOGGER.error("Please add your local issuer oid into the central configuration or/and your cfg file "
                + thisLorratecApplication.getApplicationName() + ".lorratec.cfg"
                + " for the property " + LOCAL_OID_PROPERTY_NAME);
      }
      if (!tempMap.containsKey(tempId)) {
        tempMap.put(tempId, new Issuer("TM-Temp", "Temporary oid", tempId));
        this.initialisationDone = false;
        LOGGER.error("Please add your Lorratec temporary issuer oid into the central configuration or/and your cfg file "
                + thisLorratecApplication.getApplicationName() + ".lorratec.cfg"
                + " for the property " + TEMP_OID_PROPERTY_NAME);
      }
      // Installed even when a required oid was missing, so the placeholders take effect.
      this.issuerMap = tempMap;
    }
    // These lookups use the same trimmed oids as the map, read from the passed LorratecProperties
    // object when there is one, else from the application properties.
    this.local = this.issuerMap.get(getTrimmedProperty(properties, LOCAL_OID_PROPERTY_NAME));
    this.global = this.issuerMap.get(getTrimmedProperty(properties, GLOBAL_OID_PROPERTY_NAME));
    this.temp = this.issuerMap.get(getTrimmedProperty(properties, TEMP_OID_PROPERTY_NAME));
    initialiseOtherPatientId(properties);
  }

  /**
   * A missing property yields null rather than an exception from trim, and the map lookups then
   * return null.
   */
  private static String getTrimmedProperty(LorratecProperties properties, String name) {
    String value = properties != null ? properties.getProperty(name) : thisLorratecApplication.getProperties(name);
    return value == null ? null : value.trim();
  }

  private void initialiseOtherPatientId(LorratecProperties properties) {
    String oid;
    if (properties != null) {
      // The reject flag defaults to true when the property is absent.
      this.rejectOtherPatientId = properties.getBooleanProperty(REJECT_DEPRECATED_OTHERPATIENTID, Boolean.TRUE);
      oid = properties.getProperty(OTHERPATIENTID_OID_PROPERTY_NAME);
      this.qualified_issuer_oid_list = properties.getListProperty(QUALIFIED_ISSUER_OID_LIST, ",");
    }
    else {
      this.rejectOtherPatientId = thisLorratecApplication.getBooleanProperty(REJECT_DEPRECATED_OTHERPATIENTID, Boolean.TRUE);
      oid = thisLorratecApplication.getProperties(OTHERPATIENTID_OID_PROPERTY_NAME);
      this.qualified_issuer_oid_list = thisLorratecApplication.getListProperty(QUALIFIED_ISSUER_OID_LIST, ",");
    }

    // An issuer is chosen only when rejection is off: an empty oid property falls back to the
    // global issuer, and an unknown oid turns rejection back on. When rejection is on,
    // otherPatientIdIssuer keeps its previous value.
    if (!this.rejectOtherPatientId) {
      if (StringUtils.isEmpty(oid)) {
        this.otherPatientIdIssuer = this.global;
      }
      else {
        Issuer issuer = this.issuerMap.get(oid.trim());
        if (issuer == null) {
          LOGGER.error("The issuer {} used to retrieve the otherPatientId is not known to the system, the otherPatientID will be rejected !"
                  , oid);
          this.rejectOtherPatientId = true;
        }
        else {
          this.otherPatientIdIssuer = issuer;
        }
      }
    }
  }

  /**
   * If a local issuer oid exists for tmr:he then it's not local
   */
  private boolean tmrheIsLocal() {
    // Trims the raw property, so a value of only spaces counts as absent.
    return StringUtils.isEmpty(thisLorratecApplication.getProperties(LOCAL_OID_PROPERTY_NAME).trim());
  }

  private boolean isTmaac() {
    // Matches either the application name or the entity type, ignoring case.
    return "TM-AutoAcquisitionController".equalsIgnoreCase(thisLorratecApplication.getApplicationName())
            || "tmaac".equalsIgnoreCase(thisLorratecApplication.getEntityType());
  }

  /**
   * Multi patient id management is disabled: creates local and global issuer (both common naming and oid),
   * oid is 0.0.0 and 0.0.1
   */
  private void configureLocalInstance() {
    // The find methods and checkIssuer short-circuit on this flag.
    this.localInstance = true;
    this.local = new Issuer(FAKE_LOCAL_NAMESPACE, FAKE_LOCAL_NAMESPACE, FAKE_LOCAL_OID);
    this.global = new Issuer(FAKE_GLOBAL_NAMESPACE, FAKE_GLOBAL_NAMESPACE, FAKE_GLOBAL_OID);
    // Null properties makes the other-patient-id settings come from the application properties;
    // with rejection off and no oid it picks the placeholder global issuer set just above.
    this.initialiseOtherPatientId(null);
    // The placeholders are added to the existing map without clearing it, and temp is not assigned
    // here.
    this.issuerMap.put(FAKE_LOCAL_OID, this.local);
    this.issuerMap.put(FAKE_GLOBAL_OID, this.global);
  }

  public Issuer findIssuerFromNameSpace(String name) {
    // Returns null for an empty name or in local-instance mode, where lookups are disabled.
    if (StringUtils.isNotEmpty(name) && !this.localInstance) {
      Entry<String, Issuer> result = this.issuerMap.entrySet()
              .stream()
              .filter(issuerEntry -> name.equals(issuerEntry.getValue().namespace))
              .findAny()
              .orElse(null);
      if (result != null) {
        return result.getValue();
      }
    }
    return null;
  }

  public Issuer findIssuerFromOid(String oid) {
    // Compares each issuer's own oid field rather than using the map key; in maps built here the
    // key is that same oid.
    if (StringUtils.isNotEmpty(oid) && !this.localInstance) {
      Entry<String, Issuer> result = this.issuerMap.entrySet()
              .stream()
              .filter(issuerEntry -> oid.equals(issuerEntry.getValue().oid))
              .findAny()
              .orElse(null);
      if (result != null) {
        return result.getValue();
      }
    }
    return null;
  }

  public Issuer findIssuerFromDisplayName(String dName) {
    // Display names are not indexed, so this scans all issuers and returns any one match.
    if (StringUtils.isNotEmpty(dName) && !this.localInstance) {
      Entry<String, Issuer> result = this.issuerMap.entrySet()
              .stream()
              .filter(issuerEntry -> dName.equals(issuerEntry.getValue().displayName))
              .findAny()
              .orElse(null);
      if (result != null) {
        return result.getValue();
      }
    }
    return null;
  }

  /**
   * Get the internal instance of the issuer, looked up by oid, then namespace, then display name
   *
   * @param issuer
   *          the issuer (with empty or partial values)
   * @return the internal instance or null of the issuer is unknown to the system
   */
  public Issuer findIssuer(Issuer issuer) {
    // For example, an issuer with only its namespace set misses the oid lookup, since an empty oid
    // returns null at once, and is resolved by namespace; if all three lookups miss, null is
    // returned.
    Issuer result = findIssuerFromOid(issuer.oid);
    if (result == null) {
      result = findIssuerFromNameSpace(issuer.namespace);
    }
    if (result == null) {
      return findIssuerFromDisplayName(issuer.displayName);
    }
    else {
      return result;
    }
  }

  public static Identifier createTemporaryId(Patient patient) {
    String name = "";
    String firstname = "";

    PersonName pname = patient.getName();

    // Names are used only when the name's string form is non-empty; carets are stripped from the
    // family and given names.
    if (pname != null && !StringUtils.isEmpty(pname.toString())) {
      if (StringUtils.isNotEmpty(pname.getFamilyName())) {
        name = pname.getFamilyName().replaceAll("\\^", "");
      }
      if (StringUtils.isNotEmpty(pname.getGivenName())) {
        firstname = pname.getGivenName().replaceAll("\\^", "");
      }
      String birthdate = "";
      if (patient.getBirthDate() != null) {
        // BASIC_ISO_DATE gives eight digits, yyyyMMdd, with no separators.
        DateTimeFormatter format = DateTimeFormatter.BASIC_ISO_DATE;
        birthdate = patient.getBirthDate().format(format);
      }

      return createTemporaryId(name, firstname, birthdate);
    }
    else {
      // We should never go in this case but..
      return createTemporaryId();
    }
  }

  /**
   * Create a temporary identifier without any information, type is primary and issuer is "temp"
   *
   * @return a PersonIdentifier
   */
  public static PersonIdentifier createTemporaryId() {

    // A fresh random UUID makes the first checksum differ on each call, so this id cannot be
    // rebuilt from patient data.
    String id = UUID.randomUUID()
            .toString();
    Checksum checksum = new Adler32();
    // The second part hashes only today's date, so ids made on the same day share it.
    byte[] dateTime = DateTimeFormatter.ofPattern("yyyy/MM/dd")
            .format(LocalDate.now())
            .getBytes();
    byte[] bytes = id.getBytes();
    checksum.update(bytes, 0, bytes.length);
    // Adler32 values lie between 0 and 4294967295 and are written in decimal, giving TmId-, the
    // UUID checksum, a dash and the date checksum.
    String identifierValue = "TmId-" + checksum.getValue();
    checksum.reset();
    checksum.update(dateTime, 0, dateTime.length);
    identifierValue += "-" + checksum.getValue();
    Issuer temp = IssuerManager.getInstance()
            .getTemp();

    return new PersonIdentifier(IdType.PRIMARY, identifierValue, temp.namespace, temp.oid, null);
  }

  public static Identifier createTemporaryId(lorratec.db.Patient patient) {
    if (StringUtils.isBlank(patient.getName())) {
      // With a blank name, ten random bytes are decoded as UTF-8 and the two halves of the
      // resulting string are passed as name and first name, with no birth date.
      byte[] array = new byte[10]; // length is bounded by 10
      new Random().nextBytes(array);
      String randomString = new String(array, StandardCharsets.UTF_8);
      return createTemporaryId(randomString.substring(0, randomString.length() / 2),
              randomString.substring(randomString.length() / 2), "");
    }
    else {
      String name = patient.getName()
              .replaceAll("\\^", "");
      // A null first name is treated as empty.
      String firstname = StringUtils.defaultString(patient.getFirstName())
              .replaceAll("\\^", "");
      String birthdate = "";
      if (patient.getBirthDate() != null) {
        // This overload formats the birth date as yyyy-MM-dd from the date's getTime value.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        birthdate += df.format(patient.getBirthDate()
                .getTime());
      }

      return createTemporaryId(name, firstname, birthdate);
    }
  }

  /**
   * Create a temporary identifier with the patient information (type is primary and issuer is "temp")
   *
   * @param name
   *          name of the patient
   * @param firstname
   *          first name of the patient
   * @param birthdate
   *          birth date of the patient
   * @return an PersonIdentifier
   */
  public static Identifier createTemporaryId(String name, String firstname, String birthdate) {
    // Builds name.firstname and adds .birthdate when one is given; for example DOE and JOHN with
    // no birth date give DOE.JOHN. Identical inputs on the same day give the same identifier.
    String id = name + "." + firstname;
    if (StringUtils.isNotEmpty(birthdate)) {
      id += "." + birthdate;
    }
    Checksum checksum = new Adler32();
    // getBytes here and below encode with the platform default charset, which the checksums depend
    // on.
    byte[] dateTime = DateTimeFormatter.ofPattern("yyyy/MM/dd")
            .format(LocalDate.now())
            .getBytes();// get current
                        // date
    byte[] bytes = id.getBytes();
    // Adler-32 keeps A, starting at 1, as the running byte sum and B as the running sum of A,
    // result B*65536+A; for the single byte a: A=1+97=98, B=98, value 6422626.
    checksum.update(bytes, 0, bytes.length);
    String identifierValue = "TmId-" + checksum.getValue();
    checksum.reset();
    checksum.update(dateTime, 0, dateTime.length);
    identifierValue += "-" + checksum.getValue();
    // Needs a temp issuer, which map initialisation takes from the temporary oid property or its
    // placeholder.
    Issuer temp = IssuerManager.getInstance()
            .getTemp();

    return new PersonIdentifier(IdType.PRIMARY, identifierValue, temp.namespace, temp.oid, null);
  }

  /**
   * Return all the other issuers (that are not in main identifier slot)
   */
  public List<Issuer> getOtherIssuers() {
    // Keeps only issuers that Issuer.compare does not match with any of the global, local or temp
    // issuers.
    return this.issuerMap.values()
            .stream()
            .filter(issuer -> !Issuer.compare(issuer, this.global) && !Issuer.compare(issuer, this.local) && !Issuer.compare(issuer, temp))
            .collect(Collectors.toList());
  }

  /**
   * Return a copy of the complete issuer list
   */
  public List<Issuer> getIssuerList() {
    return new ArrayList<>(this.issuerMap.values());
  }

  // GETTERS

  public Issuer getLocal() {
    return local;
  }

  public Issuer getGlobal() {
    return global;
  }

  public Issuer getTemp() {
    return temp;
  }

  public Issuer getOtherPatientIdIssuer() {
    return otherPatientIdIssuer;
  }

  public boolean isRejectOtherPatientId() {
    return rejectOtherPatientId;
  }

  /**
   * to check if the 'qualified_issuer_oid_list' was defined in the properties - a list has
   * been defined
   * 
   * @return true if a list exists
   */
  public boolean hasQualifiedIssuersList() {
    return (this.qualified_issuer_oid_list != null && !this.qualified_issuer_oid_list.isEmpty());
  }

  /**
   * to check if the issuer id is within the 'qualified' list
   * 
   * @param issuer
   *          the issuer to check
   * @return true if it is defined in the list
   */
  public boolean isQualifiedIdentifierIssuer(Issuer issuer) {
    // Membership is by the issuer's oid; a null issuer or an empty list gives false.
    return (issuer != null && !this.qualified_issuer_oid_list.isEmpty() && this.qualified_issuer_oid_list.contains(issuer.oid));
  }

  public static boolean checkIssuerIdPropertiesFromFile() {
    // True only when the local, temporary and global oid properties are all non-empty, checked in
    // that order.
    return !thisLorratecApplication.getProperties(IssuerManager.LOCAL_OID_PROPERTY_NAME).isEmpty()
            && !thisLorratecApplication.getProperties(IssuerManager.TEMP_OID_PROPERTY_NAME).isEmpty()
            && !thisLorratecApplication.getProperties(IssuerManager.GLOBAL_OID_PROPERTY_NAME).isEmpty();
  }

  /**
   * Get the secondary issuer. Return null is not defined or not found in the dictionary
   * 
   * @return the secondary issuer (accurate DisplayName from dictionary)
   */
  public static Issuer getSecondaryIssuer() {
    IssuerManager manager = IssuerManager.getInstance();
    String properties = thisLorratecApplicationCommon.getProperties(IssuerManager.SECONDARY_ISSUER_TO_DISPLAY_PROPERTIES);
    // Lookups are skipped in local-instance mode or after an incomplete initialisation. The stored
    // value is passed as all three Issuer fields at once, so findIssuer resolves it whichever of
    // oid, namespace or display name it matches.
    if (StringUtils.isNotEmpty(properties) && !manager.localInstance && manager.initialisationDone) {
      return manager.findIssuer(new Issuer(properties, properties, properties));
    }
    return null;
  }

  /**
   * Change (and save) the property {@value #SECONDARY_ISSUER_TO_DISPLAY_PROPERTIES}
   * in order to change the valued other patient ID to display in the criteria section of the browser
   */
  public static void changeSecondaryIssuerToDisplay(Issuer issuer) {
    // Stores the oid, which getSecondaryIssuer can match directly through findIssuerFromOid.
    String properties = issuer.oid;
    thisLorratecApplicationCommon.setProperty(IssuerManager.SECONDARY_ISSUER_TO_DISPLAY_PROPERTIES, properties);
    // Saves only this one property to the user parameters.
    thisLorratecApplication.saveUserParameters(null, Arrays.asList(IssuerManager.SECONDARY_ISSUER_TO_DISPLAY_PROPERTIES));

    // Update the GUI to display the new secondary issuer id
    SearchCriteriaDictionary searchCriteriaDictionary = SearchCriteriaDictionary.getInstance();
    // The field refresh is skipped when getInstance returns null.
    if (searchCriteriaDictionary != null) {
      searchCriteriaDictionary.updateOtherPatientIDField();
    }
  }

}
