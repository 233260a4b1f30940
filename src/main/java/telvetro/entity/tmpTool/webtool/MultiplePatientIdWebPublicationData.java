/*
 * Describes a batch of patient id updates for web publication and writes them as an XML file. Each
 * instance takes a random id from its own new Random. generateData renders the identifier list
 * through an inline template into a unique "patient_id_update_<id>.xml" file in the target
 * directory.
 */
package telvetro.entity.tmpTool.webtool;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tmpTool.SessionProgressModel;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.properties.PropertiesObjects;

public class MultiplePatientIdWebPublicationData implements IWebPublicationData
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Renders one <pid> per identifier, holding its id, issuer name, issuer oid and id type, each
	 * inside a CDATA section.
	 */
	private static final String PATIENT_ID_UPDATE_TEMPLATE = "<patient_id_update><pids>{$foreach identifier in personidentifiers$}<pid><id><![CDATA[{$identifier.id.xmlCData$}]]></id><issuer_name><![CDATA[{$identifier.issuer.xmlCData$}]]></issuer_name><issuer_oid><![CDATA[{$identifier.issuer.oid.xmlCData$}]]></issuer_oid><id_type><![CDATA[{$identifier.idtype.xmlCData$}]]></id_type></pid>{$next$}</pids></patient_id_update>";
	private final List<PersonIdentifier> personIdentifiers;
	private final long id;
	private final SessionProgressModel progressModel;

	public MultiplePatientIdWebPublicationData(List<PersonIdentifier> personIdentifiers)
	{
		id = (new Random()).nextLong();
		progressModel = new SessionProgressModel();
		// The list is stored as given, not copied, so later changes by the caller show up in
		// generateData.
		this.personIdentifiers = personIdentifiers;
	}

	public String getMediaId()
	{
		return "patient_id_update";
	}

	public long getId()
	{
		return id;
	}

	public SessionProgressModel getProgressModel()
	{
		return progressModel;
	}

	public boolean mustBeAnonymized()
	{
		return false;
	}

	public String getSessionKey()
	{
		return "patientIdUpdate";
	}

	public File generateData(File directory) throws FileTemplateException
	{
		File destinationFile = FileUtilities.getUniqueFileName(directory, FileUtilities.convertStringToFileName((new StringBuilder("patient_id_update_")).append(getId()).toString()), ".xml");
		// mkdirs returns false when the directory already exists, so the isDirectory check limits
		// the error to a directory that could not be created. Generation still goes ahead after
		// the error is logged.
		if (!destinationFile.getParentFile().mkdirs() && !destinationFile.getParentFile().isDirectory())
			LOGGER.error((new StringBuilder("Unable to create directory ")).append(destinationFile.getParentFile()).append(" while trying to notify modifications of one or more patient ids to the TMP-Web").toString());
		PropertiesObjects context = new PropertiesObjects();
		context.put("personidentifiers", personIdentifiers);
		FileTemplate fileTemplate = new FileTemplate(context);
		fileTemplate.generateFromStringToFile("patient_id_update_template (inline)", destinationFile, "<patient_id_update><pids>{$foreach identifier in personidentifiers$}<pid><id><![CDATA[{$identifier.id.xmlCData$}]]></id><issuer_name><![CDATA[{$identifier.issuer.xmlCData$}]]></issuer_name><issuer_oid><![CDATA[{$identifier.issuer.oid.xmlCData$}]]></issuer_oid><id_type><![CDATA[{$identifier.idtype.xmlCData$}]]></id_type></pid>{$next$}</pids></patient_id_update>");
		return destinationFile;
	}
}
