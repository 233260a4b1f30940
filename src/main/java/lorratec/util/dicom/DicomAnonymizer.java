/*
 * Strips identifying data from a dicomHeader in place. A static list of tag keys, filled once when
 * the class loads, is merged with the per-call extra tags, minus the tags to keep, and each
 * resulting tag is removed from the header. Three tags are then overwritten, either with values
 * from the configured AnonymousInfo or with a fixed prefix plus a salted SHA-1 of the tag's
 * current value. The keep and extra lists are instance fields that every full anonymize call
 * replaces, so concurrent calls on one instance would overwrite each other's lists.
 */
package lorratec.util.dicom;

import com.lorratec.core.crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.AnonymousInfo;
import lorratec.om.image.dicomHeader;

public class DicomAnonymizer
{

  /**
   * Each replaced tag has its own salt, passed with that tag's current value to sha1WithSalt when
   * no AnonymousInfo value is available.
   */
  private static final String PATIENT_NAME_SALT = "PatientName";
  private static final String PATIENT_ID_SALT = "PatientID";
  private static final String ACCESSION_NUMBER_SALT = "AccessionNb";
  /**
   * Prepended to every generated hash, so a hashed patient ID is "Anonymous^" followed by the
   * sha1WithSalt output.
   */
  private static final String ANONYM_PREFIX = "Anonymous^";

  /**
   * Tags to remove during the dicom anonymazation process
   */
  private static List<Integer> tagsToRemove = new ArrayList<Integer>();

  /**
   * Tags to overrite with zeroes during the dicom anonymazation process
   */
  private static List<Integer> tagsToZero = new ArrayList<Integer>();

  /**
   * Tags to clean, all characters are substituted
   */
  private static List<Integer> tagsToClean = new ArrayList<Integer>();

  /**
   * Tags which embed UIDs that have to be recreated
   */
  private static List<Integer> tagsWithNewUid = new ArrayList<Integer>();

  /**
   * List of tags that should not be filtered out. Their values are
   * supposed not to carry any identifying information.
   */
  private List<Integer> tagsToKeep = new ArrayList<Integer>();

  /**
   * List of additionnal tags that should be removed.
   */
  private List<Integer> extraTagsToRemove = new ArrayList<Integer>();

  /**
   * Set to true if private fields should be kept
   */
  private boolean keepPrivateFields = false;

  /**
   * Optional source of replacement values; when it is null, or when the relevant field is null,
   * that tag gets a hashed value instead.
   */
  private AnonymousInfo anonymousInfo;

  /**
   * Runs once at class load, so the static lists are shared by all instances; getTagsToRemove
   * returns the live list, so a caller that changes it changes it for every anonymizer.
   */
  static
  {
    setupTagsToRemove();
    setupTagsToClean();
    setupTagsToZero();
    setupTagsWithNewUID();
  }

  /**
   * The keep and extra lists start empty; anonymize replaces both.
   */
  public DicomAnonymizer()
  {
  }

  public void anonymize(dicomHeader header) throws DicomAnonymizerException
  {
    // With both lists null, only tag 2686980 is kept, no extra tags are removed, and the patient
    // ID is replaced.
    anonymize(header, null, null);
  }

  public void anonymize(dicomHeader header, List<Integer> extraTagsToRemove, List<Integer> tagsToKeep) throws DicomAnonymizerException
  {
    // Always replaces the patient ID tag; use the four-argument overload to leave it unchanged.
    anonymize(header, extraTagsToRemove, tagsToKeep, true);
  }

  /**
   * Anonymize the given header applying the filters and rules defined for the
   * anonymizer
   *
   * @param header
   *          The header that should be anonymized.
   */
  public void anonymize(dicomHeader header, List<Integer> extraTagsToRemove, List<Integer> tagsToKeep, boolean anonymizePatientId) throws DicomAnonymizerException
  {
    // Any exception from removal, hashing or modification lands in the catch below, which blanks
    // the three replaced tags before rethrowing.
    try
    {
      // Set the tag to keep as the field to remove is override by the tags to be kept
      setTagsToKeep(tagsToKeep);
      
      // Set the tag to remove once the tags to keep are set
      setExtraTagsToRemove(extraTagsToRemove);

      for (Integer tag : getAllTagstoRemove())
      {
        // getAllTagstoRemove has already subtracted the keep list; this check repeats it against
        // the same list.
        if (!this.tagsToKeep.contains(tag))
        {
          header.removeTLVRecursive(tag);
        }
      }

      if (anonymizePatientId)
      {
        // All three links must be non-null to use the supplied identifier; a null value at any
        // level falls back to hashing.
        if (anonymousInfo != null && anonymousInfo.getPrimaryIdentifier() != null && anonymousInfo.getPrimaryIdentifier().getValue() != null)
        {
          header.modifyTLV(1048608, anonymousInfo.getPrimaryIdentifier().getValue());
        }
        else
        {
          // The hash input is the tag's current value. Removal has already run, so the value read
          // here is whatever is still in the header at this point.
          header.modifyTLV(1048608, ANONYM_PREFIX + CryptoUtils.sha1WithSalt(header.getTLVString(1048608), PATIENT_ID_SALT));
        }
      }

      // The patient name and accession number are replaced on every call, whatever
      // anonymizePatientId says.
      if (anonymousInfo != null && anonymousInfo.getPatientName() != null)
      {
        header.modifyTLV(1048592, anonymousInfo.getPatientName());
      }
      else
      {
        header.modifyTLV(1048592, ANONYM_PREFIX + CryptoUtils.sha1WithSalt(header.getTLVString(1048592), PATIENT_NAME_SALT));
      }

      if (anonymousInfo != null && anonymousInfo.getAccessionNumber() != null)
      {
        header.modifyTLV(524368, anonymousInfo.getAccessionNumber());
      }
      else
      {
        header.modifyTLV(524368, ANONYM_PREFIX + CryptoUtils.sha1WithSalt(header.getTLVString(524368), ACCESSION_NUMBER_SALT));
      }
    }
    catch (Exception e)
    {
      // Blanking these tags means a failed pass does not leave their original values in the
      // header. Tags already removed stay removed.
      header.modifyTLV(1048608, "");
      header.modifyTLV(1048592, "");
      header.modifyTLV(524368, "");

      // The original exception is kept as the cause.
      throw new DicomAnonymizerException(e);
    }
  }

  public boolean isKeepPrivateFields()
  {
    return keepPrivateFields;
  }

  public void setKeepPrivateFields(boolean keepPrivateFields)
  {
    this.keepPrivateFields = keepPrivateFields;
  }

  public AnonymousInfo getAnonymousInfo()
  {
    return anonymousInfo;
  }

  public void setAnonymousInfo(AnonymousInfo anonymousInfo)
  {
    this.anonymousInfo = anonymousInfo;
  }

  public List<Integer> getAllTagstoRemove()
  {
    // A fresh list is built on each call, so the static list is never changed here. Duplicates in
    // the inputs carry through.
    List<Integer> toRemove = new ArrayList<Integer>();
    toRemove.addAll(getTagsToRemove());
    // extraTagsToRemove is null when anonymize received null for it.
    if (getExtraTagsToRemove() != null)
    {
      toRemove.addAll(getExtraTagsToRemove());
    }
    // removeAll drops every occurrence of each kept tag. For example, if tag 2686980 were listed
    // in the extras, it would still be dropped here.
    toRemove.removeAll(getTagsToKeep());

    return toRemove;
  }

  /**
   * Add a fields that should not be elliminated from the header
   *
   * @param tag
   *          The key of the field to preserve
   */
  public void addException(Integer tag)
  {
    // The list is replaced on the next anonymize call, so exceptions added here last only until
    // then.
    if (tagsToKeep == null)
    {
      tagsToKeep = new ArrayList<Integer>();
    }

    tagsToKeep.add(tag);
  }

  /**
   * Add a tag that should be removed.
   *
   * @param tag
   *          The key of the field to remove
   */
  public void addExtraTagToRemove(Integer tag)
  {
    // Like addException, this is overwritten when anonymize calls setExtraTagsToRemove.
    if (extraTagsToRemove == null)
    {
      extraTagsToRemove = new ArrayList<Integer>();
    }

    extraTagsToRemove.add(tag);
  }

  /**
   * @return the tagsToKeep
   */
  public List<Integer> getTagsToKeep()
  {
    return tagsToKeep;
  }

  /**
   * @param tagsToKeep
   *          the tagsToKeep to set
   */
  public void setTagsToKeep(List<Integer> tagsToKeep)
  {
    // When a list is given, it is stored as is and the fixed tag is appended to that same object,
    // so the caller's list gains 2686980 on every call, including repeated calls.
    this.tagsToKeep = tagsToKeep;

    // A null argument yields a new list holding only the fixed tag, so tagsToKeep is never null
    // after this method.
    if (tagsToKeep == null)
    {
      tagsToKeep = new ArrayList<Integer>();
      this.tagsToKeep = tagsToKeep;
    }

    // This tag is always kept
    tagsToKeep.add(2686980);
  }

  /**
   * @return the extraTagsToRemove
   */
  public List<Integer> getExtraTagsToRemove()
  {
    return extraTagsToRemove;
  }

  /**
   * @param extraTagsToRemove
   *          the extraTagsToRemove to set
   */
  public void setExtraTagsToRemove(List<Integer> extraTagsToRemove)
  {
    // Null is allowed; getAllTagstoRemove skips a null extra list.
    this.extraTagsToRemove = extraTagsToRemove;
  }

  /**
   * @return the tagsToRemove
   */
  public static List<Integer> getTagsToRemove()
  {
    return tagsToRemove;
  }

  /**
   * @return the tagsToZero
   */
  public static List<Integer> getTagsToZero()
  {
    return tagsToZero;
  }

  /**
   * @return the tagsToClean
   */
  public static List<Integer> getTagsToClean()
  {
    return tagsToClean;
  }

  /**
   * @return the tagsWithNewUid
   */
  public static List<Integer> getTagsWithNewUid()
  {
    return tagsWithNewUid;
  }

  private static void setupTagsToZero()
  {
  }

  private static void setupTagsWithNewUID()
  {
  }

  private static void setupTagsToClean()
  {
  }

  /**
   * Keys are ints in the form passed to dicomHeader.removeTLVRecursive, and insertion order is the
   * order of removal.
   */
  private static void setupTagsToRemove()
  {
    tagsToRemove.add(528446);
    tagsToRemove.add(528432);
    tagsToRemove.add(4195669);
    tagsToRemove.add(1610788);
    tagsToRemove.add(1577984);
    tagsToRemove.add(4210741);
    tagsToRemove.add(1057200);
    tagsToRemove.add(3670032);
    tagsToRemove.add(528516);
    tagsToRemove.add(528512);
    tagsToRemove.add(4096);
    tagsToRemove.add(4235384);
    tagsToRemove.add(1052801);
    tagsToRemove.add(1576967);
    tagsToRemove.add(4206593);
    tagsToRemove.add(7340166);
    tagsToRemove.add(4237104);
    tagsToRemove.add(1613827);
    tagsToRemove.add(1057104);
    tagsToRemove.add(3670784);
    tagsToRemove.add(4235388);
    tagsToRemove.add(-196612);
    tagsToRemove.add(532753);
    tagsToRemove.add(1601546);
    tagsToRemove.add(1576960);
    tagsToRemove.add(1342189568);
    tagsToRemove.add(67109120);
    tagsToRemove.add(-327686);
    tagsToRemove.add(3670080);
    tagsToRemove.add(1074266394);
    tagsToRemove.add(1074266393);
    tagsToRemove.add(1057120);
    tagsToRemove.add(2134360);
    tagsToRemove.add(1576968);
    tagsToRemove.add(1576965);
    tagsToRemove.add(4210743);
    tagsToRemove.add(4210742);
    tagsToRemove.add(2113536);
    tagsToRemove.add(4203520);
    tagsToRemove.add(1074266880);
    tagsToRemove.add(524417);
    tagsToRemove.add(528448);
    tagsToRemove.add(4198417);
    tagsToRemove.add(1074266385);
    tagsToRemove.add(1074266380);
    tagsToRemove.add(1074266389);
    tagsToRemove.add(1074266626);
    tagsToRemove.add(1074266370);
    tagsToRemove.add(1074266379);
    tagsToRemove.add(1074266378);
    tagsToRemove.add(3670033);
    tagsToRemove.add(1048609);
    tagsToRemove.add(3670116);
    tagsToRemove.add(67109892);
    tagsToRemove.add(1056768);
    tagsToRemove.add(1052816);
    tagsToRemove.add(1052800);
    tagsToRemove.add(67110224);
    tagsToRemove.add(528480);
    tagsToRemove.add(4198416);
    tagsToRemove.add(1057152);
    tagsToRemove.add(67110241);
    tagsToRemove.add(4202512);
    tagsToRemove.add(4202504);
    tagsToRemove.add(4202505);
    tagsToRemove.add(1052672);
    tagsToRemove.add(1052674);
    tagsToRemove.add(1052673);
    tagsToRemove.add(1610625024);
    tagsToRemove.add(1610612752);
    tagsToRemove.add(1610612753);
    tagsToRemove.add(1610612757);
    tagsToRemove.add(1610612770);
    tagsToRemove.add(1610612800);
    tagsToRemove.add(1610612816);
    tagsToRemove.add(1610612817);
    tagsToRemove.add(1610612992);
    tagsToRemove.add(1610612994);
    tagsToRemove.add(4235386);
    tagsToRemove.add(1064960);
    tagsToRemove.add(1052736);
    tagsToRemove.add(3671296);
    tagsToRemove.add(4198404);
    tagsToRemove.add(1052688);
    tagsToRemove.add(1052677);
    tagsToRemove.add(1048626);
    tagsToRemove.add(1048624);
    tagsToRemove.add(3671040);
    tagsToRemove.add(1048656);
    tagsToRemove.add(1052768);
    tagsToRemove.add(1048833);
    tagsToRemove.add(1048834);
    tagsToRemove.add(1057264);
    tagsToRemove.add(1052704);
    tagsToRemove.add(1052720);
    tagsToRemove.add(4194883);
    tagsToRemove.add(4194881);
    tagsToRemove.add(4210736);
    tagsToRemove.add(4194882);
    tagsToRemove.add(4210728);
    tagsToRemove.add(528464);
    tagsToRemove.add(528466);
    tagsToRemove.add(4194899);
    tagsToRemove.add(4194900);
    tagsToRemove.add(4198658);
    tagsToRemove.add(4198659);
    tagsToRemove.add(1074266388);
    tagsToRemove.add(528482);
    tagsToRemove.add(528456);
    tagsToRemove.add(528457);
    tagsToRemove.add(1576964);
    tagsToRemove.add(4194322);
    tagsToRemove.add(1057216);
    tagsToRemove.add(1577008);
    tagsToRemove.add(67109890);
    tagsToRemove.add(67109891);
    tagsToRemove.add(524434);
    tagsToRemove.add(524438);
    tagsToRemove.add(524436);
    tagsToRemove.add(1057106);
    tagsToRemove.add(4194933);
    tagsToRemove.add(3281008);
    tagsToRemove.add(4199424);
    tagsToRemove.add(3280992);
    tagsToRemove.add(4198401);
    tagsToRemove.add(4198405);
    tagsToRemove.add(3280946);
    tagsToRemove.add(3280947);
    tagsToRemove.add(1057433);
    tagsToRemove.add(1057431);
    tagsToRemove.add(1074282496);
    tagsToRemove.add(1074266392);
    tagsToRemove.add(1074266178);
    tagsToRemove.add(4210740);
    tagsToRemove.add(3670046);
    tagsToRemove.add(4194310);
    tagsToRemove.add(4194315);
    tagsToRemove.add(4210693);
    tagsToRemove.add(4194305);
    tagsToRemove.add(4210727);
    tagsToRemove.add(4194320);
    tagsToRemove.add(4210725);
    tagsToRemove.add(3280928);
    tagsToRemove.add(3280929);
    tagsToRemove.add(3670114);
    tagsToRemove.add(3670112);
    tagsToRemove.add(1057184);
    tagsToRemove.add(3670096);
    tagsToRemove.add(3293184);
    tagsToRemove.add(3276818);
    tagsToRemove.add(540016672);
    tagsToRemove.add(8915216);
    tagsToRemove.add(8915218);
    tagsToRemove.add(8915206);
    tagsToRemove.add(8915204);
    tagsToRemove.add(4235303);
    tagsToRemove.add(3686400);
    tagsToRemove.add(524418);
    tagsToRemove.add(524416);
    tagsToRemove.add(528498);
    tagsToRemove.add(528496);
    tagsToRemove.add(806223880);
    tagsToRemove.add(532754);
    tagsToRemove.add(528400);
    tagsToRemove.add(1572880);
    tagsToRemove.add(1048640);
    tagsToRemove.add(1057283);
    tagsToRemove.add(524432);
    tagsToRemove.add(528656);
    tagsToRemove.add(2097168);
  }
}
