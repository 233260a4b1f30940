/*
 * Describes one series deletion for web publication and writes it as an XML file. The constructor
 * copies the given series into its own list under a random id. generateData renders that list
 * through an inline template into a uniquely named file in the target directory.
 */
package telvetro.entity.tmpTool.webtool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lorratec.db.DocMM;
import lorratec.entity.tmpTool.SessionProgressModel;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;

public class DeleteSeriesWebPublicationData implements IWebPublicationData
{
	/**
	 * Renders one <serie> element per series in list order, holding the series id formatted by
	 * xmlCData, all inside a single <delete_series> root.
	 */
	private static final String deleteSeriesTemplate = "<delete_series>{$foreach serie in series$}<serie>{$serie.id.xmlCData$}</serie>{$next$}</delete_series>";
	/**
	 * A single Random shared by all instances, created in the static block below.
	 */
	private static Random random;
	private final List<DocMM> seriesList;
	private String userName;
	private final long id;
	private final SessionProgressModel progressModel;

	/**
	 * A null list leaves the copy empty. userName is set to "" and then overwritten with the
	 * argument, so a null argument ends up as null.
	 */
	public DeleteSeriesWebPublicationData(List<DocMM> list, String userName)
	{
		seriesList = new ArrayList<DocMM>();
		this.userName = "";
		id = DeleteSeriesWebPublicationData.random.nextLong();
		progressModel = new SessionProgressModel();
		this.userName = userName;
		if (list != null)
			seriesList.addAll(list);
	}

	/**
	 * With three series and the first named "S1", this returns "delete_3_series_S1".
	 */
	public String getMediaId()
	{
		if (seriesList.isEmpty())
			return "delete_series";
		else
			return (new StringBuilder("delete_")).append(seriesList.size()).append("_series_").append(seriesList.get(0).getName()).toString();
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

	public String getSessionKey() throws LorratecProperties.NoSuchPropertyException, FileTemplateException
	{
		return "deleteSeries";
	}

	public File generateData(File directory) throws FileTemplateException
	{
		File destinationFile = null;
		// User names starting with "delete_series_UPDATEEVENT" give files named
		// "<userName>-<id>.xml"; all others give "delete_series_<id>.xml". In both cases
		// FileUtilities picks a unique name inside directory.
		if (userName.startsWith("delete_series_UPDATEEVENT"))
			destinationFile = FileUtilities.getUniqueFileName(directory, FileUtilities.convertStringToFileName((new StringBuilder(String.valueOf(userName))).append("-").append(getId()).toString()), ".xml");
		else
			destinationFile = FileUtilities.getUniqueFileName(directory, FileUtilities.convertStringToFileName((new StringBuilder("delete_series_")).append(getId()).toString()), ".xml");
		destinationFile.getParentFile().mkdirs();
		PropertiesObjects context = new PropertiesObjects();
		context.put("series", seriesList);
		FileTemplate fileTemplate = new FileTemplate(context);
		fileTemplate.generateFromStringToFile("series_delete_template (inline)", destinationFile, "<delete_series>{$foreach serie in series$}<serie>{$serie.id.xmlCData$}</serie>{$next$}</delete_series>");
		return destinationFile;
	}

	static {
		random = new Random();
	}
}
