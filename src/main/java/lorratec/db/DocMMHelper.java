/*
 * Static helpers for lists of DocMM documents, used to build identifiers and to route documents.
 * Several methods look only at each document's first element. When that element is an ElMM, they
 * filter by its modality against PARTICULAR_MODALITIES. Other methods merge data across documents:
 * a study identifier shared by all, recipients deduplicated by TM address, and servers
 * deduplicated from logins. The identifier builders strip every character outside [A-Za-z0-9_]
 * from entity names and join site fields with dots; a short random hex part comes from one lazily
 * created SecureRandom shared by all callers.
 */
package lorratec.db;

import com.lorratec.core.EntityLegacyName;
import com.lorratec.core.EntityType;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecDBException;

public final class DocMMHelper {
	/**
	 * Modality codes treated as particular; a document whose first element reports one of these is
	 * skipped by the non-particular filters below.
	 */
	public static final Set<String> PARTICULAR_MODALITIES = new HashSet<String>(
			Arrays.asList(new String[] { "OT", "SD", "SR", "RTPLAN", "RTSTRUCT", "RTDOSE" }));

	/**
	 * Created on the first call to createRandomForDocumentId and reused afterwards.
	 */
	private static SecureRandom numberGenerator = null;

	/**
	 * Returns the study identifier if it is equal for all files received
	 * @param docMMs
	 * @return null if docMM is 1°)null 2°)empty 3°) the study identifier is different for docMMs
	 */
	public static ElMM.StudyIdentifier getUniqueStudyIdentifier(List<DocMM> docMMs) {
		if (null == docMMs || docMMs.isEmpty()) {
			return null;
		}
		// The first non-null identifier becomes the candidate, and leading nulls are passed over,
		// so [null, A, A] gives A. Under the usual equals contract, [A, null] gives null, because
		// A.equals(null) is false.
		ElMM.StudyIdentifier uniqueStudyId = null;
		for (DocMM doc : docMMs) {
			ElMM.StudyIdentifier studyId = doc.getUniqueStudyIdentifier();
			if (null == uniqueStudyId) {
				uniqueStudyId = studyId;
			} else if (!uniqueStudyId.equals(studyId)) {
				return null;
			}
		}
		return uniqueStudyId;
	}
	
	/**
	 * translate the list of  userPrimLogins into a list of server addresses with domain (handler)
	 * @param logins
	 * @return
	 */
	public static Vector<String> getConcernedServers(Vector logins) {
		Vector<String> result = new Vector<String>();
		for (int i=0; i < logins.size(); i++) {
			// The vector is raw, so each element must be a String or the cast throws
			// ClassCastException. Logins with an unknown (null) server are dropped, and duplicates
			// keep their first position, so servers S1, S2, S1 give [S1, S2].
			String recipient = (String)logins.elementAt(i);
			String server = UserParam.getServerNameOfLogin(recipient);
			if (server != null && !result.contains(server)) {
				result.addElement(server);
			}
		}
		return result;
	}
	
	/**
	 * loop all elements to return the set of recipients for a files' doc list.
	 * @param docMMs
	 * @return
	 */
	public static List<ElUserAccess> getFullRecipientsList(List<DocMM> docMMs) {
		if (null == docMMs) {
			return null;
		}
		// Keyed by user TM address, so a user listed in several elements appears once and the last
		// occurrence wins. Hashtable rejects null keys, so every recipient needs a non-null
		// address. The returned order follows the table's iteration, not the input order.
		Map<String, ElUserAccess> euasHash = new Hashtable<>();
		for (DocMM doc : docMMs) {
			for (basicElHeader bel : doc.getElementsVector()) {
				List<ElUserAccess> recipients = bel.getRecipients();
				for (ElUserAccess recipient : recipients) {
					euasHash.put(recipient.getUserTmAddress(), recipient);
				}
			}
		}
		List<ElUserAccess> euas = new Vector<>();
		for (ElUserAccess eua : euasHash.values()) {
			euas.add(eua);
		}
		return euas;
	}

	/**
	 * assume entityName describes a TMAA  
	 * 
	 * @param entityName
	 * @return
	 * @throws LorratecDBException
	 */
	public static String getAcquisitionIdentifierForDocId(EntityLegacyName entityName) throws LorratecDBException {
		final String TMAA = "TMAA";
		if (entityName == null) {
			throw new LorratecDBException("TMAA address is null");
		}
		String acquisitionId = EntityType.TMAA.getShortName();

		String tmaaName = entityName.getEntityName();

		// Keeps only what follows the first case-insensitive "TMAA"; for "xTMAA_1-b" that is
		// "_1-b", which the filter below turns into "_1b" because \w keeps the underscore. With
		// site name "Lyon", the result is the TMAA short name followed by "_1b.Lyo", since only
		// three site characters are kept.
		if (StringUtils.containsIgnoreCase(entityName.getEntityName(),TMAA)) {
			tmaaName = StringUtils.substring(entityName.getEntityName(), StringUtils.indexOfIgnoreCase(entityName.getEntityName(), TMAA) + TMAA.length());
		}
		// only let ^[\w\d]+$
		tmaaName = tmaaName.replaceAll("[^\\w\\d]", "");
		acquisitionId += tmaaName;

		acquisitionId += "." + StringUtils.left(entityName.getSiteName(), 3);
		
		return acquisitionId;
	}
	
	public static String getServerIdentifierForDocId(String tmsTmAddress) throws LorratecDBException {
		EntityLegacyName entityName;
		try {
			entityName = EntityLegacyName.fromString(tmsTmAddress);
		} catch (ParseException e) {
			throw new LorratecDBException("TMS Name is invalid: '" + tmsTmAddress + "'");
		}
		return getServerIdentifierForDocId(entityName);
	}
	public static String getServerIdentifierForDocId(EntityLegacyName entityName) throws LorratecDBException {
		String serverId = "";
		// Optional configured prefix; when set to P the identifier starts with "P.", otherwise
		// nothing is added.
		String mcPacsUniqueID = thisLorratecApplication.getProperties("mcPacsUniqueNameIdentifier");
		if (mcPacsUniqueID != null && !mcPacsUniqueID.isEmpty()) {
			serverId += mcPacsUniqueID + ".";
		}

		final String serverName;
		String entityInitial;
		
		// The TMS type name is checked before the TMP one, so a name holding both is treated as
		// TMS. A name with neither is kept whole and still gets the TMS initial. For example, with
		// no prefix, country "FR", site "Nancy" and entity name "srv-01" holding neither, the
		// result is "FR.Nancy." plus the TMS short name plus "srv01".
		if (StringUtils.containsIgnoreCase(entityName.getEntityName(), EntityType.TMS.getName())) {
			int entityTypePos = StringUtils.indexOfIgnoreCase(entityName.getEntityName(), EntityType.TMS.getName());
			serverName = StringUtils.substring(entityName.getEntityName(), entityTypePos+EntityType.TMS.getName().length());
			entityInitial = EntityType.TMS.getShortName();
		} else if (StringUtils.containsIgnoreCase(entityName.getEntityName(), EntityType.TMP.getName())) {
			int entityTypePos = StringUtils.indexOfIgnoreCase(entityName.getEntityName(), EntityType.TMP.getName());
			serverName = StringUtils.substring(entityName.getEntityName(), entityTypePos+EntityType.TMP.getName().length());
			entityInitial = EntityType.TMP.getShortName();
		} else {
			serverName = entityName.getEntityName();
			entityInitial = EntityType.TMS.getShortName();
		}
		serverId += entityName.getSiteCountry() + "." + entityName.getSiteName() + "."+ entityInitial;
		// only let ^[\w\d]+$
		String goodServerName = serverName.replaceAll("[^\\w\\d]", "");
		return serverId + goodServerName;
	}

	
	/** returns the first ElMM that is not of the indefinite Modality
	 * @return null if not found
	 */
	public static ElMM getFirstElmmNotHavingThisModality(List<DocMM> docMMs, String modality) {
		if (null == docMMs || docMMs.isEmpty()) {
			return null;
		}
		// With no modality given, the first document whose first element is an ElMM supplies the
		// result.
		if (null == modality || modality.isEmpty()) {
			// no modality defined, so get the first ElMM of the list
			for (DocMM doc : docMMs) {
				if (doc != null && doc.getFirstElement() != null && doc.getFirstElement()instanceof ElMM) {
					return (ElMM)doc.getFirstElement();
				}
			}
		}
		for (DocMM doc : docMMs) {
			if (doc != null && doc.getFirstElement() != null && doc.getFirstElement()instanceof ElMM) {
				ElMM elmm = (ElMM)doc.getFirstElement();
				// Elements that do not implement IModality are never returned, whatever their
				// modality.
				if (elmm instanceof IModality && !modality.equals(((IModality)elmm).getModality())) {
					return elmm;
				}
			}
		}
		return null;
	}
	
	/** returns the first DocMM whose first ElMM has a modality outside PARTICULAR_MODALITIES
	 * @param docMMs 
	 * @return null if not found
	 */
	public static DocMM getFirstDocHavingANonParticularModality(List<DocMM> docMMs) {
		if (null == docMMs || docMMs.isEmpty()) {
			return null;
		}
		for (DocMM doc : docMMs) {
			if (doc != null && doc.getFirstElement() != null && doc.getFirstElement()instanceof ElMM) {
				ElMM elmm = (ElMM)doc.getFirstElement();
				if (elmm instanceof IModality && !PARTICULAR_MODALITIES.contains(((IModality)elmm).getModality())) {
					return doc;
				}
			}
		}
		return null;
	}

	/**
	 * create a random hexa number
	 */
	public static String createRandomForDocumentId() {
		SecureRandom ng = numberGenerator;
		if (ng == null) {
			numberGenerator = ng = new SecureRandom();
		}
		// nextInt(0xFFFF) yields 0 to 65534, and toHexString adds no padding, so 255 gives "ff"
		// and the result has one to four hex digits.
		int random = ng.nextInt(Integer.parseInt("FFFF", 16));
		return Integer.toHexString(random);
	}

	public static DocMM getFirstDocHavingAnElMM(List<DocMM> docs) {
		for (DocMM doc : docs) {
			if (doc.getFirstElement() != null && doc.getFirstElement()instanceof ElMM) {
				return doc;
			}
		}
		return null;
	}

	public static String getListOfDocIds(List<DocMM> docMMs) {
		if (null == docMMs || docMMs.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (DocMM doc : docMMs) {
			sb.append(doc.getId()).append(",");
		}
		// Drops the trailing comma, so ids "a" and "b" give "a,b".
		return sb.substring(0, sb.length() - 1);
	}
	
	public static List<DocMM> listNonParticularDocMMs(List<DocMM> docs) {
		List<DocMM> result = new ArrayList<>();
		for (DocMM doc : docs) {
			if (doc != null && doc.getFirstElement() != null && doc.getFirstElement()instanceof ElMM) {
				ElMM elmm = (ElMM)doc.getFirstElement();
				if (elmm instanceof IModality && !PARTICULAR_MODALITIES.contains(((IModality)elmm).getModality())) {
					result.add(doc);
				}
			}
		}
		return result;
	}
	public static List<DocMM> listNonParticularDocMMsOrAll(List<DocMM> docs) {
		List<DocMM> result = listNonParticularDocMMs(docs);
		if (result.isEmpty()) {
			// When no document qualifies, the caller gets back the very list it passed in, not a
			// copy.
			return docs;
		}
		return result;
	}

}
