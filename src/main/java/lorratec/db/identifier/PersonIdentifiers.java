/*
 * Keeps a patient's identifiers as one primary PersonIdentifier plus an ordered list of other
 * identifiers, and reshapes them against the local, temporary and global issuers exposed by the
 * IssuerManager singleton. Values arrive as issuer::value strings, Identifier lists, object
 * streams or tagged text lines, and each path ends in setPrimaryIdentifier or addOtherPatientId,
 * which use the issuer to decide whether a value is primary, secondary, replaced or dropped. After
 * loading, manageLocalIdentifier or manageLocalIdentifierForStorage move a local or temporary
 * identifier from the list into the primary slot. Static helpers merge or compare two sets, build
 * audit text and DICOM edit arguments, and getPropertyValue exposes the same data through integer
 * property paths.
 */
package lorratec.db.identifier;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.json.JacksonTMObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.TMSerialiser;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.DicomTlvTags;
import lorratec.util.FileUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/**
 * Extends the TMSerialiser stream helpers and answers IProperties paths. primaryIdentifier can
 * become null through setPrimaryIdentifierWithoutModification(null) or manageLocalIdentifier, so
 * code that reads it must allow for that.
 */
public class PersonIdentifiers extends TMSerialiser implements IProperties, Cloneable {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PROPERTIES);
  private static final long serialVersionUID = -1454678628639736789L;


  /**
   * The no-arg constructor starts it as an empty PRIMARY identifier; later it can be replaced by a
   * temporary identifier or by one moved out of otherPatientIds.
   */
  private PersonIdentifier primaryIdentifier;
  //list of other patient Id
  private List<PersonIdentifier> otherPatientIds = new ArrayList<>();

  /**
   * writeToOOS brackets the record with TAG objects built from "s" and "e" plus this name, and
   * fillFromOIS seeks the same two tags.
   */
  private static final String SERIAL_NAME = "MPID";
  /**
   * writeToFile writes this tag and END_TAG_FILE on lines of their own; readFromFile parses only
   * when the first line equals this tag.
   */
  public static final String TAG_FILE = "#<PersonIdentifiers>";
  private static final String END_TAG_FILE = "#</PersonIdentifiers>";

  public PersonIdentifiers() {
    primaryIdentifier = new PersonIdentifier();
    this.primaryIdentifier.setType(IdType.PRIMARY);
  }

  /**
   * Reads the local issuer's namespace and oid from IssuerManager at construction time and stores
   * them on the new PRIMARY identifier.
   */
  public PersonIdentifiers(String id) {
    primaryIdentifier = new PersonIdentifier(id);
    this.primaryIdentifier.setType(IdType.PRIMARY);
    Issuer local = IssuerManager.getInstance().getLocal();
    this.primaryIdentifier.setIssuer(local.namespace);
    this.primaryIdentifier.setIssuerUid(local.oid);
  }

  /**
   * Stores the caller's object by reference, without forcing its type or issuer, so later changes
   * made through either reference are seen by both.
   */
  public PersonIdentifiers(PersonIdentifier primaryIdentifier) {
    this.primaryIdentifier = primaryIdentifier;
  }

  /**
   * The type comes from the argument here instead of being forced to PRIMARY.
   */
  public PersonIdentifiers(IdType typeOfPatientId, String id, String issuerName, String format) {
    primaryIdentifier = new PersonIdentifier(typeOfPatientId, id, issuerName, format);
  }

  public PersonIdentifier getPrimaryIdentifier() {
    return primaryIdentifier;
  }

  /**
   * When tmr.isTmrGP() holds, the raw id becomes a local PRIMARY identifier if the current primary
   * value is empty; otherwise it is appended straight to the list, skipping addOtherPatientId's
   * rules. In every other case the id is parsed as issuer::value with the local oid as default, so
   * a bare "123" becomes a local PRIMARY identifier and "X::123" with a non-local X goes through
   * addOtherPatientId. A null id changes nothing.
   */
  @Deprecated
  public void setIdentifierValue(String id) {
    if (tmr.isTmrGP()) {
      PersonIdentifier pid = new PersonIdentifier(id);
      if (!StringUtils.isNotEmpty(primaryIdentifier.getValue())) {
        pid.setType(IdType.PRIMARY);
        pid.setIssuer(IssuerManager.getInstance().getLocal());
        setPrimaryIdentifier(pid);
      } else {
        otherPatientIds.add(pid);
      }
      return;
    }
    PersonIdentifier personIdentifier = extractIdentifierFromCriteriaValue(id, IssuerManager.getInstance().getLocal().oid);
    if (personIdentifier != null && IdType.PRIMARY == personIdentifier.getType()) {
      setPrimaryIdentifier(personIdentifier);
    } else if (personIdentifier != null) {
      addOtherPatientId(personIdentifier);
    }
  }

  /**
   * On a local instance the whole string becomes a SECONDARY identifier of the global issuer,
   * without parsing. Otherwise a string without "::" uses defaultIssuerOid, or yields null when
   * that default is null. Example with local oid L: "L::42" gives PRIMARY 42 under the local
   * issuer, while "N::42", where N matches no known oid or namespace, gives SECONDARY 42 under the
   * global issuer and logs a warning.
   */
  private PersonIdentifier extractIdentifierFromCriteriaValue(String id, String defaultIssuerOid) {
    if (id == null) {
      return null;
    }

    if (IssuerManager.getInstance().localInstance) {
      return new PersonIdentifier(IdType.SECONDARY, id, IssuerManager.getInstance().getGlobal());
    }

    PersonIdentifier pid = new PersonIdentifier();
    // Only the first two parts are read, so "a::b::c" gives issuer a and value b. Java's split
    // drops trailing empty strings, so "X::" has length 1 and X is taken as the value under the
    // default issuer.
    String[] split = id.split("::");
    String issuerFromParam;
    String value;
    if (split.length == 1) {
      if (defaultIssuerOid == null) {
        return null;
      }
      issuerFromParam = defaultIssuerOid;
      value = split[0];
    } else {
      issuerFromParam = split[0];
      value = split[1];
    }

    // Only a token equal to the local oid yields PRIMARY. A token equal to the local namespace
    // falls to the else branch and is looked up like any other issuer, ending as SECONDARY.
    if (IssuerManager.getInstance().getLocal().oid.equals(issuerFromParam)) {
      pid.setType(IdType.PRIMARY);
      pid.setValue(value);
      pid.setIssuerUid(IssuerManager.getInstance().getLocal().oid);
      pid.setIssuer(IssuerManager.getInstance().getLocal().namespace);
    } else {
      pid.setType(IdType.SECONDARY);
      Issuer global = IssuerManager.getInstance().getGlobal();
      String ns = global.namespace;
      String oid = global.oid;
      // The global issuer is matched here by oid only. Any other token is resolved first as an
      // oid, then as a namespace, and the global issuer's namespace and oid are used when neither
      // lookup matches.
      if (!global.oid.equals(issuerFromParam)) {
        Issuer issuer = IssuerManager.getInstance().findIssuerFromOid(issuerFromParam);
        if (issuer == null) {
          issuer = IssuerManager.getInstance().findIssuerFromNameSpace(issuerFromParam);
          if (issuer == null) {
            LOGGER.warn("Issuer from PID \"{}\" is unknown ==> dropped.  Using global issuer instead.", id);
          }
        }
        if (issuer != null) {
          ns = issuer.namespace;
          oid = issuer.oid;
        }
      }
      pid.setIssuer(ns);
      pid.setIssuerUid(oid);
      pid.setValue(value);
    }
    return pid;
  }

  /**
   * Once IssuerManager reports initialisationDone, an identifier whose issuer does not compare
   * equal to the temporary issuer gets the local oid and namespace, so after initialisation only
   * temporary or local issuers remain in the primary slot. Before initialisation the issuer is
   * kept. The rewrite changes the argument object itself.
   */
  public void setPrimaryIdentifier(@NotNull PersonIdentifier pid) {
    this.primaryIdentifier = pid;
    if (IssuerManager.getInstance().initialisationDone) {
      if (!Issuer.compare(IssuerManager.getInstance().getTemp(), pid.getIssuerObject())) {
        this.primaryIdentifier.setIssuerUid(IssuerManager.getInstance().getLocal().oid);
        this.primaryIdentifier.setIssuer(IssuerManager.getInstance().getLocal().namespace);
      }
    }
  }

  /**
   * Plain assignment with no issuer rewrite; it accepts null, which
   * mergeWithWkObjectPersonIdentifiers uses to delete a primary.
   */
  public void setPrimaryIdentifierWithoutModification(PersonIdentifier pid) {
    this.primaryIdentifier = pid;
  }

  /**
   * Chooses the default issuer for a value without an issuer: normally the configured
   * other-patient-id issuer. When other patient ids are rejected there is no default, so a bare
   * value parses to null and the overload below ignores it.
   */
  public void addOtherPatientId(String value) {
    IssuerManager issuerManager = IssuerManager.getInstance();
    if (!issuerManager.isRejectOtherPatientId()) {
      addOtherPatientId(extractIdentifierFromCriteriaValue(value, IssuerManager.getInstance().getOtherPatientIdIssuer().oid));
    } else {
      // if reject otherPatientId then try to store the Id keeping its issuer
      // never put otherPatientId in local or temp case
      addOtherPatientId(extractIdentifierFromCriteriaValue(value, null));
    }

  }

  /**
   * A non-temporary PRIMARY input is downgraded to SECONDARY and then stored. After
   * initialisation, a temporary input never enters the list: it becomes the primary when the
   * primary is null or has an empty value, and otherwise it is only logged. All remaining input is
   * checked through IssuerManager.checkIssuer and replaces an existing entry with the same issuer
   * and type. Null input is ignored.
   */
  public void addOtherPatientId(PersonIdentifier personIdentifier) {
    if (personIdentifier == null) {
      return;
    }
    if (IdType.PRIMARY == personIdentifier.getType() && !personIdentifier.isTemporary()) {
      //should never receive other PatientId with PRIMARY->other patient Id store at primary in QC portal
      //need to change its id type from primary to secondary
      LOGGER.debug("Reception of other patient id with Id type" +
        " PRIMARY not allowed, modification of Id type as SECONDARY Identifier [value: {}, issuer namespace:{}, "
          + "issuer oid: {}]", personIdentifier.getValue(), personIdentifier.getIssuer(), personIdentifier.getIssuerUid());
      // The caller's object is changed in place.
      personIdentifier.setType(IdType.SECONDARY);
    } else if (IssuerManager.getInstance().initialisationDone && personIdentifier.isTemporary()) {
      if (primaryIdentifier != null && StringUtils.isNotEmpty(primaryIdentifier.getValue())) {
        LOGGER.warn("Patient has temporary identifier [{}] and local identifier [{}]", personIdentifier.getValue(),
          primaryIdentifier.getValue());
      } else {
        primaryIdentifier = personIdentifier;
      }
      return;
    }
    //set issuer object from personIdentifiers value
    IssuerManager.getInstance().checkIssuer(personIdentifier, this);
    //remove old identifier with the same issuer
    otherPatientIds.stream().filter(
      identifier1 -> Issuer.compare(identifier1.getIssuerObject(), personIdentifier.getIssuerObject()) &&
        identifier1.getType() == personIdentifier.getType()).findAny().ifPresent(otherPatientIds::remove);
    // Appending after the removal moves a replaced identifier to the back. For example, adding A2
    // to [A1, B], where A1 and A2 share issuer and type, gives [B, A2].
    otherPatientIds.add(personIdentifier);
  }


  /**
   * Appends with no type change, issuer check or same-issuer replacement, so several entries for
   * one issuer can exist after this call.
   */
  public void addOtherPatientIdWithoutModification(PersonIdentifier personIdentifier) {
    personIdentifier.getIssuerObject();
    otherPatientIds.add(personIdentifier);
  }

  /**
   * Removes at most one matching entry per call, because findAny stops at the first match.
   */
  public void removeOtherIdentifiersByIssuer(Issuer issuer) {
    otherPatientIds.stream().filter(id -> Issuer.compare(issuer, id.getIssuerObject())).findAny().ifPresent(otherPatientIds::remove);
  }

  /**
   * Null when there is no global identifier, which is always the case on a local instance.
   */
  public String getGlobalPatientIdValue() {
    return getGlobalIdentifier() != null ? getGlobalIdentifier().getValue() : null;
  }

  public String getOtherPatientIdValue() {
    PersonIdentifier id = getOtherPatientId();
    return id != null ? id.getValue() : null;
  }

  /**
   * Returns the live list, so entries the caller adds directly bypass addOtherPatientId's type,
   * issuer and replacement rules.
   */
  public List<PersonIdentifier> getOtherPatientIds() {
    return otherPatientIds;
  }

  /**
   * Includes the primary. An identifier is kept only when IssuerManager.findIssuer returns
   * non-null for its issuer object.
   */
  public List<PersonIdentifier> getKnownIdentifiers() {
    return getAllIdentifiers().stream().filter(identifier -> IssuerManager.getInstance().findIssuer(identifier.getIssuerObject()) != null).collect(Collectors.toList());
  }

  public List<PersonIdentifier> getOtherPatientIdsWithoutInternal() {
    return otherPatientIds.stream().filter(Predicate.not(PersonIdentifier::isInternal)).collect(Collectors.toList());
  }

  public List<PersonIdentifier> getOtherPatientIdsWithoutGlobalId() {
    return otherPatientIds.stream().filter(Predicate.not(PersonIdentifier::isGlobal)).collect(Collectors.toList());
  }

  /**
   * Matches the temporary issuer by oid or by namespace across the primary and the other ids, and
   * returns null when none match.
   */
  public PersonIdentifier getTemporaryId() {
    Issuer temp = IssuerManager.getInstance().getTemp();
    return getAllIdentifiers().stream().filter(personIdentifier -> temp.oid.equals(personIdentifier.getIssuerUid()) ||
        temp.namespace.equals(personIdentifier.getIssuer())).findAny().orElse(null);
  }

  /**
   * An identifier matches when the issuer's non-empty oid equals its issuer uid, or when the
   * issuer's non-empty namespace equals its issuer name. An issuer with only a namespace therefore
   * still matches, and one with both fields empty matches nothing.
   */
  public PersonIdentifier getIdentifierFromIssuer(Issuer issuer) {
    return getAllIdentifiers().stream().filter(
      personIdentifier -> (StringUtils.isNotEmpty(issuer.oid) && issuer.oid.equals(personIdentifier.getIssuerUid()) ||
        (StringUtils.isNotEmpty(issuer.namespace) && issuer.namespace.equals(personIdentifier.getIssuer())))).findAny().orElse(null);
  }

  /**
   * An empty or null name matches nothing and gives null; the oid and value lookups below follow
   * the same rule.
   */
  public PersonIdentifier getIdentifierFromIssuerName(String issuer) {
    return getAllIdentifiers().stream().filter(
        personIdentifier -> (StringUtils.isNotEmpty(issuer) && issuer.equals(personIdentifier.getIssuer()))).findAny()
      .orElse(null);
  }

  public PersonIdentifier getIdentifierFromIssuerOid(String issuerOid) {
    return getAllIdentifiers().stream().filter(
        personIdentifier -> (StringUtils.isNotEmpty(issuerOid) && issuerOid.equals(personIdentifier.getIssuerUid())))
      .findAny()
      .orElse(null);
  }

  public PersonIdentifier getIdentifierFromIdValue(String value) {
    return getAllIdentifiers().stream().filter(
        personIdentifier -> (StringUtils.isNotEmpty(value) && value.equals(personIdentifier.getValue()))).findAny()
      .orElse(null);
  }

  /**
   * Writes, in order: the start TAG, the primary, the other-id count as a boxed Integer, each
   * other id, then the end TAG; fillFromOIS reads them in the same order. A null primary is first
   * replaced by an empty PRIMARY identifier, so writing also changes this object.
   */
  public void writeToOOS(ObjectOutputStream oos) throws IOException {
    oos.writeObject(new TAG("s" + SERIAL_NAME));
    if (primaryIdentifier == null) {
      primaryIdentifier = new PersonIdentifier();
      primaryIdentifier.setType(IdType.PRIMARY);
    }
    primaryIdentifier.writeToOOS(oos);
    oos.writeObject(otherPatientIds.size());
    for (PersonIdentifier otherPatientId : otherPatientIds) {
      otherPatientId.writeToOOS(oos);
    }
    oos.writeObject(new TAG("e" + SERIAL_NAME));
  }

  /**
   * Mirrors writeToOOS for an empty record: a primary written by PersonIdentifier.writeEmptyToOOS
   * and a count of zero, with no instance needed.
   */
  public static void writeEmptyToOOS(ObjectOutputStream oos) throws IOException {
    oos.writeObject(new TAG("s" + SERIAL_NAME));
    PersonIdentifier.writeEmptyToOOS(oos);
    oos.writeObject(0);
    oos.writeObject(new TAG("e" + SERIAL_NAME));
  }

  public void clearOtherIdentifiers() {
    otherPatientIds.clear();
  }

  /**
   * Reads the record as non-optional, so an OptionalDataException is logged as an error.
   */
  public final void fillFromOIS(ObjectInputStream ois, String endParentTag) throws Exception {
    fillFromOIS(ois, endParentTag, false);
  }

  /**
   * Finds the start TAG before endParentTag, clears the list, reads the primary in place, then
   * reads the count and each other id through addOtherPatientId. The replacement and temporary-id
   * rules therefore apply while loading. EOFException and OptionalDataException are logged and
   * swallowed, the latter silently when optional is true, and whatever was read so far is kept.
   * EndTAGException is rethrown.
   */
  public final void fillFromOIS(ObjectInputStream ois, String endParentTag, boolean optional) throws Exception {
    try {
      seek(ois, "s" + SERIAL_NAME, endParentTag);
      String END_TAG = "e" + SERIAL_NAME;
      primaryIdentifier.cleanSavedIssuerInMemory();
      otherPatientIds.clear();
      primaryIdentifier.fillFromOIS(ois);
      // manage extra other patient ids
      int otherPatientIdsCount = (Integer)getNextObject(ois, END_TAG);
      for (int i = 0; i < otherPatientIdsCount; i++) {
        PersonIdentifier otherPatientId = new PersonIdentifier();
        otherPatientId.fillFromOIS(ois);
        addOtherPatientId(otherPatientId);
      }
      //manage local identifier after identifier object initialisation
      if (!"eDoct".equals(endParentTag)) {
        manageLocalIdentifier();
      }
      seek(ois, END_TAG);
    } catch (EOFException eof) {
      LOGGER.error("ClassNotFoundException: PersonIdentifier.fillFromOIS - EOFException - TAG [MPID] not found in input " +
        "stream");
    } catch (OptionalDataException eof) {
      if (!optional) {
        LOGGER.error("OptionalDataException: PersonIdentifier.fillFromOIS -  OptionalDataException - TAG [MPID] not found in input stream: " + eof.getMessage());
      }
    } catch (EndTAGException et) {
      LOGGER.debug("No personIdentifier information found");
      throw et;
    }
  }

  /**
   * Transform from new patient the received person identifiers for storage
   * new patient received with primary identifier, can have other otherPatientId but will not have temporary identifier.
   * After storage the patient should be the same as the QC result one.
   * Need to put local identifier at primary identifier and create a temporary primary identifier.
   *
   * @param patient patient used to create a temporary id if necessary
   */
  public void manageLocalIdentifierForStorage(Patient patient) {
    // A received non-local primary is cloned and the slot is emptied, so a local or temporary
    // identifier already in otherPatientIds can be promoted before the received one is placed.
    if (primaryIdentifier != null && !primaryIdentifier.isLocal()) {
      PersonIdentifier received = this.primaryIdentifier.clone();
      primaryIdentifier = null;
      // little residual verification
      completePrimaryIdFromOtherPatientIds();
      // A received temporary primary overrides whatever was promoted. A received primary that has
      // an issuer replaces any promoted one with a new temporary identifier and moves to the other
      // ids. One with no issuer becomes the local PRIMARY.
      if (received.isTemporary()) {
        primaryIdentifier = received;
      } else if (received.hasIssuer()) {
        primaryIdentifier = new PersonIdentifier(IssuerManager.createTemporaryId(patient));
        if (StringUtils.isNotEmpty(received.getValue())) {
          // Goes through addOtherPatientId, so a PRIMARY type is downgraded to SECONDARY and an
          // entry with the same issuer and type is replaced.
          addOtherPatientId(received);
        }
      } else {
        // no other patient id with temporary otherwise should be in primary
        primaryIdentifier = received;
        primaryIdentifier.setIssuer(IssuerManager.getInstance().getLocal());
        primaryIdentifier.setType(IdType.PRIMARY);
      }
    } else if (primaryIdentifier == null) {
      // same analyse and search for temporary. If it is in primary, no need to treat it it is already store in var
      completePrimaryIdFromOtherPatientIds();
      // Still null means the list held no entry with the local or temporary oid.
      if (primaryIdentifier == null) {
        primaryIdentifier = new PersonIdentifier(IssuerManager.createTemporaryId(patient));
      }
    }
    // primaryIdentifier is non-null on every path that reaches this point, and an empty value is
    // replaced by a temporary identifier created from the patient.
    if (StringUtils.isEmpty(primaryIdentifier.getValue())) {
      primaryIdentifier = new PersonIdentifier(IssuerManager.createTemporaryId(patient));
    }

  }

  /**
   * management of local identifier and ordering of otherPatientIds PersonIdentifiers.
   * Local identifier in otherId is moved in PrimaryIdentifier if Primary is globalIdentifier
   * If Primary is local, local identifier in otherpatient is removed as a local identifier is already present at Primary identifier
   */
  public void manageLocalIdentifier() {
    // Acts only outside a local instance and when the primary is missing or not local. The
    // received primary is taken out, a local entry (or failing that a temporary one) is promoted
    // from the list, and the received primary is kept as an other id unless it was temporary. If
    // nothing is promoted, the received primary is restored. Example: primary G::7 with others
    // [L::3] ends as primary L::3 with others [G::7].
    boolean searchLocal = !IssuerManager.getInstance().localInstance && (primaryIdentifier == null || !primaryIdentifier.isLocal());
    boolean tempReceived = false;
    // receive temporary as primary
    // we need to store to temporary at other patient id for cleaning then.
    PersonIdentifier receivedPrimary = primaryIdentifier != null ? primaryIdentifier.clone() : null;
    if (searchLocal) {
      // received primary is not local
      if (primaryIdentifier != null) {
        tempReceived = primaryIdentifier.isTemporary();
        receivedPrimary = primaryIdentifier;
      }
      primaryIdentifier = null;
      // search local identifier in other patient Id
      // set patientIdentifier at primary identifier
      completePrimaryIdFromOtherPatientIds();
      // A received temporary primary is not re-added when another identifier was promoted, so it
      // disappears from this object.
      if (primaryIdentifier != null && !tempReceived) {
        // received non temporary primary is kept as other patient id
        addOtherPatientId(receivedPrimary);
      } else if (primaryIdentifier == null) {
        primaryIdentifier = receivedPrimary;
      }
    }
  }

  /**
   * complete primary identifier value with other patient id (searching local identifier at first then temp
   */
  public void completePrimaryIdFromOtherPatientIds() {
    // Looks up entries by issuer uid only. A local-oid entry wins and also removes any
    // temporary-oid entry from the list; without a local entry, a temporary entry is promoted. The
    // old primary is overwritten, not moved to the list. When neither entry exists the primary is
    // left unchanged, so callers that null it first can test for null afterwards. Example: others
    // [T::9, L::3] give primary L::3 and an empty list.
    String localUid = IssuerManager.getInstance().getLocal().oid;
    String tempUid = IssuerManager.getInstance().getTemp().oid;
    PersonIdentifier p1 = otherPatientIds.stream().filter(id -> localUid.equals(id.getIssuerUid())).findAny().orElse(null);
    PersonIdentifier p2 = otherPatientIds.stream().filter(id -> tempUid.equals(id.getIssuerUid())).findAny().orElse(null);
    if (p1 != null) {
      primaryIdentifier = p1;
      otherPatientIds.remove(p1);
      if (p2 != null) {
        otherPatientIds.remove(p2);
      }
    } else if (p2 != null) {
      primaryIdentifier = p2;
      otherPatientIds.remove(p2);
    }
  }

  public void removeOtherPatientIdsWithEmptyValue() {
    // Assigns a new list, so a list obtained earlier from getOtherPatientIds no longer reflects
    // this object.
    otherPatientIds = otherPatientIds.stream().filter(id -> StringUtils.isNotBlank(id.getValue())).collect(Collectors.toList());
  }

  /**
   * Line layout: TAG_FILE, the primary's own lines (or an empty identifier), the other-id count as
   * decimal text, each other identifier, then END_TAG_FILE. completeFromFile reads the same layout
   * back.
   */
  public void writeToFile(DataOutputStream file) throws IOException {
    file.writeBytes(TAG_FILE + FileUtilities.lineSeparator);
    if (primaryIdentifier != null) {
      primaryIdentifier.writeToFile(file);
    } else {
      PersonIdentifier.writeEmptyToFile(file);
    }
    file.writeBytes(otherPatientIds.isEmpty() ? "0" : String.valueOf(otherPatientIds.size()));
    file.writeBytes(FileUtilities.lineSeparator);
    if (!otherPatientIds.isEmpty()) {
      for (PersonIdentifier otherPatientId : otherPatientIds) {
        otherPatientId.writeToFile(file);
      }
    }
    file.writeBytes(END_TAG_FILE + FileUtilities.lineSeparator);
  }

  /**
   * Consumes one line; when that line is not TAG_FILE, nothing more is read and the object is
   * unchanged.
   */
  public void readFromFile(BufferedReader file) throws IOException {
    String tag = file.readLine();
    if (TAG_FILE.equals(tag)) {
      this.completeFromFile(file);
    }
  }

  /**
   * Expects the reader just past TAG_FILE. The primary is read in place, and the next line is the
   * count unless it is already END_TAG_FILE. Other ids pass through addOtherPatientId. The
   * remaining lines are then skipped up to and including END_TAG_FILE; for example, a count line
   * "2" reads two identifiers and then skips to the end tag.
   */
  public void completeFromFile(BufferedReader file) throws IOException {
    this.primaryIdentifier.readFromFile(file);
    String line = file.readLine();
    if (!line.equals(END_TAG_FILE)) {
      int size = Integer.parseInt(line);
      for (int i = 0; i < size; i++) {
        PersonIdentifier otherpatientId = new PersonIdentifier();
        otherpatientId.readFromFile(file);
        addOtherPatientId(otherpatientId);
      }
      while ((line != null) && (!line.equals(END_TAG_FILE))) {
        line = file.readLine();
      }
    }
  }

  /**
   * An Identifier with neither issuer uid nor namespace is skipped. One that matches the local
   * namespace or oid becomes PRIMARY through setPrimaryIdentifier, and anything else becomes
   * SECONDARY through addOtherPatientId. The caller's Identifier objects have their type changed.
   */
  public void addPersonIdentifierList(List<? extends Identifier> identifiers) {

    Issuer local = IssuerManager.getInstance().getLocal();
    for (Identifier identifier : identifiers) {

      if (StringUtils.isEmpty(identifier.getIssuerUid()) && StringUtils.isEmpty(identifier.getIssuer())) {
        //issuer unknown => dropped
        continue;
      }
      if (!local.namespace.equals(identifier.getIssuer()) && !local.oid.equals(identifier.getIssuerUid())) {
        identifier.setType(IdType.SECONDARY);
        addOtherPatientId(new PersonIdentifier(identifier));
      } else {
        identifier.setType(IdType.PRIMARY);
        setPrimaryIdentifier(new PersonIdentifier(identifier));
      }
    }
    //when no namespace is set, the identifier may be the local identifier
    if (!primaryIsDefined() && !identifiers.isEmpty() && StringUtils.isEmpty(identifiers.get(0).getIssuer()) &&
        StringUtils.isEmpty(identifiers.get(0).getIssuerUid()) &&
        identifiers.stream().filter(id -> StringUtils.isEmpty(id.getIssuerUid()) && StringUtils.isEmpty(id.getIssuer()))
          .count() == 1) {
      // Fallback used when no primary value is set, the first element has no issuer at all, and it
      // is the only such element: that element becomes the primary. Its type is not forced to
      // PRIMARY, but setPrimaryIdentifier's issuer rewrite applies. Example: [(no issuer) 5, G::7]
      // with no primary gives primary 5.
      setPrimaryIdentifier(new PersonIdentifier(identifiers.get(0)));
    }
    // this is case identifier is local but with empty name space (case temporary identifier with ,::Temp
    // the primary need to be set
  }

  /**
   * Walks an int path. A position equal to the length returns the primary's value, and a position
   * past the end throws. Codes 100 and 4981 descend into the patient-id branch, 181 returns one
   * other id's property, 4980 the full list with the primary first, 4975 the live other-id list
   * and 4977 its size. Any other code throws PropertiesException.
   */
  @Override
  public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {

    if (position > propertyDescription.length) {
      throw new PropertiesException(this, propertyDescription);
    }
    if (position == propertyDescription.length) {
      return getName();
    }
    switch (propertyDescription[position]) {
      case 100:
      case 4981: {
        return getPatientIdPropertyValue(propertyDescription, position + 1);
      }
      case 128:
        return getCategory();
      // Before initialisation the first list entry answers. After it, the answer comes from the
      // other-patient-id issuer's entry, or from the global identifier when other patient ids are
      // rejected, and is null when that entry is absent.
      case 181: {
        if (!otherPatientIds.isEmpty()) {
          if (IssuerManager.getInstance().initialisationDone) {
            PersonIdentifier personIdentifier;
            if (!IssuerManager.getInstance().isRejectOtherPatientId()) {
              personIdentifier = getOtherPatientId();
            } else {
              personIdentifier = getGlobalIdentifier();
            }
            return personIdentifier != null ? personIdentifier.getPropertyValue(propertyDescription, position + 1) : null;
          } else {
            return otherPatientIds.get(0).getPropertyValue(propertyDescription, position + 1);
          }
        } else {
          return null;
        }
      }
      case 4980:
        return this.getAllIdentifiers();
      case 4975:
        return otherPatientIds;
      case 4977:
        return otherPatientIds.size();
      default:
        throw new PropertiesException(this, propertyDescription, position);
    }
  }

  public String getPrimaryValue() {
    return primaryIdentifier != null ? primaryIdentifier.getValue() : null;
  }

  /**
   * The next code picks the target. 4981 reads the primary one step further, and 4982 reads the
   * global identifier or returns an empty string when there is none. At the path end or for any
   * other code, the same position goes to the primary unchanged, so the primary interprets that
   * code itself.
   */
  private Object getPatientIdPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
    if (position > propertyDescription.length) {
      throw new PropertiesException(this, propertyDescription);
    }
    if (position == propertyDescription.length) {
      return primaryIdentifier.getPropertyValue(propertyDescription, position);
    }
    switch (propertyDescription[position]) {
      case 4981: {
        // send value without namespace
        return primaryIdentifier.getPropertyValue(propertyDescription, position + 1);
      }
      case 4982: {
        return getGlobalIdentifier() != null ? getGlobalIdentifier().getPropertyValue(propertyDescription, position + 1) : "";
      }
      default:
        // does not managed issuer don't send value without namespace
        // do only for primary identifier cause for other identifiers need to understand issuer context
        return primaryIdentifier.getPropertyValue(propertyDescription, position);
    }
  }

  /**
   * Treats the code at position as a list index, and a valid index forwards the rest of the path
   * to that entry. 4977, or the path end, returns the count; anything else is logged and throws.
   * Example: with two other ids, index 1 reads the second entry; with one, index 1 is out of range
   * and throws.
   */
  public Object getOtherPatientIdPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
    if (position < propertyDescription.length) {
      if (otherPatientIds.size() > propertyDescription[position]) {
        return otherPatientIds.get(propertyDescription[position]).getPropertyValue(propertyDescription, position + 1);
      } else if (propertyDescription[position] == 4977) {
        return otherPatientIds.size();
      }
      LOGGER.debug("index out of bound → position = {}, number of other patient ids {}", position, otherPatientIds.size());
    } else if (position == propertyDescription.length) {
      return otherPatientIds.size();

    }
    throw new PropertiesException(this, propertyDescription, position);
  }

  private String getName() {
    return primaryIdentifier.getValue();
  }

  @Override
  public String getCategory() {
    return "mpid";
  }

  // get local identifier first and then all other ids
  public List<PersonIdentifier> getAllIdentifiers() {
    // Builds a new list on each call, so changing the list leaves this object alone, but the
    // identifier objects are shared.
    List<PersonIdentifier> personIdentifierList = new ArrayList<>(otherPatientIds);
    if (primaryIdentifier != null) {
      personIdentifierList.add(0, primaryIdentifier);
    }
    return personIdentifierList;
  }

  /**
   * Null on a local instance; otherwise the first other id whose issuer uid equals the global oid
   * or whose issuer name equals the global namespace. The primary is not searched.
   */
  public PersonIdentifier getGlobalIdentifier() {
    if (IssuerManager.getInstance().localInstance) {
      return null;
    }
    return otherPatientIds.stream().filter(
      personIdentifier -> (IssuerManager.getInstance().getGlobal().oid.equals(personIdentifier.getIssuerUid()) ||
        IssuerManager.getInstance().getGlobal().namespace.equals(personIdentifier.getIssuer()))).findAny().orElse(null);
  }

  /**
   * Null on a local instance or when other patient ids are rejected; otherwise matched by the
   * other-patient-id issuer's oid only.
   */
  public PersonIdentifier getOtherPatientId() {
    IssuerManager issuerManager = IssuerManager.getInstance();
    if (!issuerManager.localInstance) {
      if (!issuerManager.isRejectOtherPatientId()) {
        return otherPatientIds.stream().filter(id -> issuerManager.getOtherPatientIdIssuer().oid.equals(id.getIssuerUid())).findAny().orElse(null);
      }
    }
    return null;
  }

  /**
   * A local primary is preferred; otherwise the first local entry in the list is returned.
   */
  public PersonIdentifier getLocalIdentifier() {
    if (primaryIdentifier != null && primaryIdentifier.isLocal()) {
      return primaryIdentifier;
    }
    return otherPatientIds.stream().filter(PersonIdentifier::isLocal).findFirst().orElse(null);
  }

  /**
   * test if personIdentifier (in tmr) has at least one qualified identifier
   *
   * @return a boolean AT LEAST ONE QUALIFIED
   */
  public boolean hasQualifiedIssuer() {
    return getAllIdentifiers().stream().anyMatch(PersonIdentifier::isQualified);
  }

  public List<PersonIdentifier> getQualifiedIdentifierList() {
    return getAllIdentifiers().stream().filter(PersonIdentifier::isQualified).collect(Collectors.toList());
  }

  /**
   * Copies one level deep: the primary and each other id are cloned into a new list, so edits to
   * the copy's identifiers do not reach this object.
   */
  @Override
  public PersonIdentifiers clone() {
    try {
      PersonIdentifiers personIdentifiers = (PersonIdentifiers)super.clone();
      personIdentifiers.primaryIdentifier = this.primaryIdentifier.clone();
      personIdentifiers.otherPatientIds = this.otherPatientIds.stream().map(PersonIdentifier::clone).collect(Collectors.toList());
      return personIdentifiers;
    } catch (CloneNotSupportedException e) {
      //cannot appear
      throw new IllegalStateException(e);
    }
  }

  /**
   * Test if one of person identifiers contains an identifier with same issuer.
   * Use equality of Issuer object. OID is select as primary issuer term but if
   * one item has only one term equality will be done with this term.
   *
   * @param issuer issuer searched
   * @return true if issuer is present
   */
  public boolean containsOtherPatientIdWithIssuer(Issuer issuer) {
    for (PersonIdentifier otherPatientId : otherPatientIds) {
      if (Issuer.compare(issuer, otherPatientId.getIssuerObject())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Test if one of person identifiers contains an identifier with same issuer.
   * Use equality of Issuer object. OID is selected as primary issuer term but if
   * one item has only one term equality will be done with this term.
   *
   * @param issuer issuer searched
   * @return person identifier or null if not present
   */
  public PersonIdentifier findOtherPatientIdWithIssuer(Issuer issuer) {
    for (PersonIdentifier otherPatientId : otherPatientIds) {
      if (Issuer.compare(issuer, otherPatientId.getIssuerObject())) {
        return otherPatientId;
      }
    }
    return null;
  }

  public boolean containsInternalIdentifier() {
    return getAllIdentifiers().stream().anyMatch(PersonIdentifier::isInternal);
  }

  /**
   * The old local identifier is kept when the new set has no primary, or when only the old set has
   * a local identifier; otherwise the new primary is taken, and both choices go through
   * setPrimaryIdentifier. When both primaries are null, the result keeps the constructor's empty
   * PRIMARY. New other ids are then added through addPersonIdentifierList, which can also set the
   * primary from a local-issuer entry. Identifier objects are shared with the inputs, so type and
   * issuer changes made here reach them.
   */
  public static PersonIdentifiers mergePersonIdentifiers(PersonIdentifiers newIds, PersonIdentifiers oldIds) {
    PersonIdentifiers result = new PersonIdentifiers();
    if (newIds.getPrimaryIdentifier() == null && oldIds.getPrimaryIdentifier() != null) {
      if (oldIds.getLocalIdentifier() != null) {
        result.setPrimaryIdentifier(oldIds.getLocalIdentifier());
      }
    } else if (newIds.getPrimaryIdentifier() != null && oldIds.getPrimaryIdentifier() == null) {
      result.setPrimaryIdentifier(newIds.getPrimaryIdentifier());
    } else if (newIds.getPrimaryIdentifier() != null && oldIds.getPrimaryIdentifier() != null) {
      if (oldIds.getLocalIdentifier() != null && newIds.getLocalIdentifier() == null) {
        result.setPrimaryIdentifier(oldIds.getLocalIdentifier());
      } else {
        result.setPrimaryIdentifier(newIds.getPrimaryIdentifier());
      }
    }
    result.addPersonIdentifierList(newIds.getOtherPatientIds());
    for (PersonIdentifier otherPatientId : oldIds.getOtherPatientIds()) {
      // The check looks only at the result's other ids, so a new other id for the same issuer
      // always wins over the old one.
      if (!result.containsOtherPatientIdWithIssuer(otherPatientId.getIssuerObject())) {
        result.addOtherPatientId(otherPatientId);
      }
    }
    return result;
  }

  /**
   * A value made only of spaces counts as undefined.
   */
  public boolean primaryIsDefined() {
    return primaryIdentifier != null && StringUtils.isNotBlank(primaryIdentifier.getValue());
  }

  /**
   * Compares each worklist identifier, primary first, with the original identifier of the same
   * issuer. A different non-empty value returns the worklist set unmerged at once. An empty value
   * deletes that issuer's identifier from both sets: the primary when it is local, otherwise one
   * matching other id. The loop walks a copy from getAllIdentifiers, so these removals do not
   * disturb it. Example: an empty local worklist id against original L::3 clears both primaries
   * before the merge.
   */
  public static PersonIdentifiers mergeWithWkObjectPersonIdentifiers(PersonIdentifiers wkPersonIdentifiers, PersonIdentifiers original) {
    //a worklist primary identifier without issuer (tmaac's manual association, a local instance) is the local one
    PersonIdentifier wkPrimary = wkPersonIdentifiers.getPrimaryIdentifier();
    if (wkPrimary != null && !wkPrimary.hasIssuer()) {
      IssuerManager.getInstance().checkIssuer(wkPrimary, wkPersonIdentifiers);
    }

    //checking delete and replacement identifier management
    for (PersonIdentifier identifier : wkPersonIdentifiers.getAllIdentifiers()) {
      Issuer issuer = identifier.getIssuerObject();
      PersonIdentifier id = original.getIdentifierFromIssuer(issuer);
      if (id != null) {
        //identifier found with same issuer at initial identifiers
        if (StringUtils.isNotEmpty(identifier.getValue()) && !identifier.getValue().equals(id.getValue())) {
          //updated, too complex to manage replacement, no merge only use worklist data
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Different identifier values for the same issuer {}, replacement of the identifiers by those of " +
              "the worklist", identifier.getIssuerObject());
          }
          return wkPersonIdentifiers;
        } else if (StringUtils.isEmpty(identifier.getValue())) {
          if (identifier.isLocal()) {
            //delete primary identifier
            wkPersonIdentifiers.setPrimaryIdentifierWithoutModification(null);
            original.setPrimaryIdentifierWithoutModification(null);
          } else {
            //delete other identifier
            wkPersonIdentifiers.removeOtherIdentifiersByIssuer(issuer);
            original.removeOtherIdentifiersByIssuer(issuer);
          }
        }
      }
    }
    //merge wk object with database object
    return PersonIdentifiers.mergePersonIdentifiers(wkPersonIdentifiers, original);

  }

  /**
   * Independent of order: both sides must hold the same number of identifiers, and each of this
   * object's identifiers must equal the identifier the other side returns for its issuer.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof PersonIdentifiers)) {
      return false;
    }
    PersonIdentifiers personIdentifiers = (PersonIdentifiers)obj;
    if (personIdentifiers.getAllIdentifiers().size() != getAllIdentifiers().size()) {
      return false;
    }
    for (PersonIdentifier identifier : getAllIdentifiers()) {
      PersonIdentifier id = personIdentifiers.getIdentifierFromIssuer(identifier.getIssuerObject());
      if (id == null) {
        return false;
      }
      if (!id.equals(identifier)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Walks the after set. An issuer found before with a different value reports a removal (empty
   * new value) or a change, unless merge is true. An issuer absent before reports an addition,
   * except a temporary one when the before set already had a local identifier. In merge mode the
   * before values whose issuer now holds a different value are listed as deletions. Example:
   * before L::3, after L::4, merge false gives " Identifier changes from L::3 to L::4."
   */
  public static StringBuilder getPersonIdentifiersDiffForAudit(PersonIdentifiers before, PersonIdentifiers after, boolean merge) {
    StringBuilder diff = new StringBuilder();
    for (PersonIdentifier personIdentifier : after.getAllIdentifiers()) {
      PersonIdentifier id = before.getIdentifierFromIssuer(personIdentifier.getIssuerObject());
      if (id != null && !id.getValue().equals(personIdentifier.getValue()) && !merge) {
        if (StringUtils.isEmpty(personIdentifier.getValue())) {
          diff.append(" Removing the identifier ").append(displayIssuer(id.getIssuerObject())).append("::").append(id.getValue());
        } else {
          diff.append(" Identifier changes from ").append(displayIssuer(id.getIssuerObject())).append("::")
            .append(id.getValue()).append(" to ").append(displayIssuer(personIdentifier.getIssuerObject())).append("::")
            .append(personIdentifier.getValue()).append(".");
        }
      } else if (id == null) {
        if (!personIdentifier.isTemporary() || before.getLocalIdentifier() == null) {
          diff.append(" Add identifier ").append(displayIssuer(personIdentifier.getIssuerObject())).append("::").append(personIdentifier.getValue()).append(".");
        }
      }
    }
    if (merge) {
      StringBuilder sb = new StringBuilder();
      for (PersonIdentifier identifier : before.getAllIdentifiers()) {
        PersonIdentifier pid = after.getIdentifierFromIssuer(identifier.getIssuerObject());
        if (pid != null && !pid.getValue().equals(identifier.getValue())) {
          sb.append(" ").append(displayIssuer(identifier.getIssuerObject())).append("::").append(identifier.getValue());
        }
      }
      if (!sb.toString().isEmpty()) {
        diff.append(" /Identifiers have been removed because they were already present. Deletion:").append(sb);
      }
    }
    return diff;
  }

  /**
   * Uses the display name first, then the namespace, then the oid when both are empty.
   */
  public static String displayIssuer(Issuer issuer) {
    if (StringUtils.isEmpty(issuer.displayName)) {
      return StringUtils.isEmpty(issuer.namespace) ? issuer.oid : issuer.namespace;
    } else {
      return issuer.displayName;
    }
  }

  /**
   * Maps the JSON with a Jackson-based mapper set to the default time zone and a yyyy-MM-dd
   * HH:mm:ssZ date format. An IOException is logged and null is returned.
   */
  public static PersonIdentifiers deserializeFromString(String serializedPersonIdentifiers) {
    try {
      JacksonTMObjectMapper jsonMapper = new JacksonTMObjectMapper();
      jsonMapper.setTimeZone(TimeZone.getDefault());
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
      jsonMapper.setDateFormat(df);
      PersonIdentifiers personIdentifiers = jsonMapper.readValue(serializedPersonIdentifiers, PersonIdentifiers.class);
      return personIdentifiers;
    } catch (IOException e) {
      LOGGER.error("impossible to deserialize PersonIdentifiers: " + e);
    }
    return null;
  }

  /**
   * Builds one argument string for a DICOM edit command. It first erases the two other-id
   * elements, then, for each local identifier, erases and re-inserts the primary id, its namespace
   * and its issuer uid with type ISO. Each non-local identifier adds one indexed item under
   * (10,1002). Values are inserted as they are.
   */
  public static String addDcmodifyArgumentForIdentifiers(PersonIdentifiers personIdentifiers) {

    StringBuilder attributesArgs = new StringBuilder();
    int otherPidIndex = 0;
    //remove other pids global
    attributesArgs.append(" -imt -e (0010,1000)");
    //remove other pids multi
    attributesArgs.append(" -imt -e (0010,1002)");

    for (PersonIdentifier identifier : personIdentifiers.getAllIdentifiers()) {
      if (identifier.isLocal()) {
        attributesArgs.append(" -e (10,24)");

        //primary id
        attributesArgs.append(" -i \"");
        attributesArgs.append(DicomTlvTags.toString(1048608));
        attributesArgs.append("=");
        attributesArgs.append(identifier.getValue());
        attributesArgs.append("\"");
        //primary id namespace
        attributesArgs.append(" -i \"");
        attributesArgs.append("(10,21)=");
        attributesArgs.append(identifier.getIssuer());
        attributesArgs.append("\"");
        //primary id issuer
        attributesArgs.append(" -i \"");
        attributesArgs.append("(10,24)[0].(40,32)=");
        attributesArgs.append(identifier.getIssuerUid());
        attributesArgs.append("\"");
        //primary id type
        attributesArgs.append(" -i \"");
        attributesArgs.append("(10,24)[0].(40,33)=");
        attributesArgs.append("ISO");
        attributesArgs.append("\"");

      } else {
        //other ids
        attributesArgs.append(addDcmodifyArgumentForOtherIdentifier(identifier, otherPidIndex));
        // The index counts only non-local identifiers, so a local primary followed by two others
        // yields items [0] and [1].
        otherPidIndex++;
      }
    }

    // The single other-patient-id element is written only when ids are accepted and an entry for
    // that issuer exists; that entry also appears among the indexed items above.
    if (!IssuerManager.getInstance().isRejectOtherPatientId() && personIdentifiers.getOtherPatientId() != null) {
      //other patient id external etablissement
      attributesArgs.append(" -i (0010,1000)=");
      attributesArgs.append(personIdentifiers.getOtherPatientIdValue());

    }

    return attributesArgs.toString();
  }

  /**
   * Returns four -i arguments for the item at index: value, namespace, issuer uid and type ISO.
   */
  private static String addDcmodifyArgumentForOtherIdentifier(PersonIdentifier identifier, int index) {
    return " -i \"(10,1002)[" + index + "].(10,20)=" + identifier.getValue() + "\"" + " -i \"(10,1002)[" + index + "].(10," +
      "21)=" + identifier.getIssuer() + "\"" + " -i \"(10,1002)[" + index + "].(10,24)[0].(40,32)=" +
      identifier.getIssuerUid() + "\"" + " -i \"(10,1002)[" + index + "].(10,24)[0].(40,33)=" + "ISO" + "\"";
  }

  /**
   * When both primaries share an issuer, the trimmed first value must equal or contain the trimmed
   * second, so "12345" matches "234"; an empty first or second value gives false. Otherwise the
   * first other id of ids2 whose issuer is found anywhere in ids1 decides alone, by exact equality
   * of non-empty untrimmed values.
   */
  public static boolean findNearlyWorklistsWithIds(PersonIdentifiers ids1, PersonIdentifiers ids2) {
    //checking ids first then string manipulation
    if (ids1 == null || ids2 == null) {
      return false;
    }
    PersonIdentifier p1 = ids1.getPrimaryIdentifier();
    PersonIdentifier p2 = ids2.getPrimaryIdentifier();
    if (p1 != null && p2 != null && Issuer.compare(p1.getIssuerObject(), p2.getIssuerObject())) {
      if (StringUtils.isNotEmpty(p1.getValue())) {
        String local1 = StringUtils.trim(p1.getValue());
        String local2 = StringUtils.trim(p2.getValue());

        return StringUtils.isNotEmpty(local2) && (local1.equals(local2) || local1.contains(local2));
      } else {
        return false;
      }
    } else {
      for (PersonIdentifier identifier : ids2.getOtherPatientIds()) {
        PersonIdentifier id = ids1.getIdentifierFromIssuer(identifier.getIssuerObject());
        if (id != null) {
          return StringUtils.isNotEmpty(id.getValue()) && id.getValue().equals(identifier.getValue());
        }
      }
      return false;
    }
  }

  /**
   * Searches only otherPatientIds; the primary is not included.
   */
  public List<PersonIdentifier> getAllInternalIdentifiers() {
    List<PersonIdentifier> personIdentifierList = new ArrayList<>(otherPatientIds);
    return personIdentifierList.stream().filter(PersonIdentifier::isInternal).collect(Collectors.toList());
  }

  /**
   * True when at least one issuer of p1 is also found in p2 and no shared issuer has different
   * values. A difference is ignored when p2's identifier is temporary, but that pair does not
   * count as common. Example: p1 {L::3, G::7} against p2 {G::7} is true, against {G::8} is false,
   * and against a set with no shared issuer is false.
   */
  public static boolean identifiersMatch(PersonIdentifiers p1, PersonIdentifiers p2) {

    boolean commonIdentifier = false;
    for (PersonIdentifier identifier : p1.getAllIdentifiers()) {
      PersonIdentifier id = p2.getIdentifierFromIssuer(identifier.getIssuerObject());
      if (id != null && !StringUtils.equals(id.getValue(), identifier.getValue())) {
        if (id.isTemporary()) {
          continue;
        }
        return false;
      }
      if (id != null) {
        commonIdentifier = true;
      }
    }
    return commonIdentifier;
  }

  @Override
  public String toString() {
    return "{primary=" + primaryIdentifier + ", otherPIds=" + otherPatientIds + '}';
  }

  // DICOM tags holding patient identifier information
  public static final List<Integer> MPID_DICOM_TAG = Arrays.asList(1048608, 1052674, 1048612, 1048609, 4194353);
}
