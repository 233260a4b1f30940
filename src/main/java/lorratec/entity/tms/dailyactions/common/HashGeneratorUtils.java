package lorratec.entity.tms.dailyactions.common;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.security.FileDigestor;
import lorratec.util.FileTemplateCommon;
import lorratec.util.properties.PropertiesObjects;

/**
 * HashGeneratorUtils is a utils that provide static method to generate HashFile
 * 
 * 
 */
public final class HashGeneratorUtils
{
	public static final Logger LOGGER 			= LoggerFactory.getInstance()
																.getDefaultLogger();
	/**
	 * Constructor is private 
	 */
	private HashGeneratorUtils()
	{}
	
	/**
	 * This method will add a new signature in a hash file for the given file.
	 * 
	 * @param docMM 
	 * 				the StudyObject
	 * @param fileToHash
	 * 				the original Object on which the signature must be added
	 * @param destination
	 * 					the file where the signature must be added
	 * @param template
	 * 					the templat that mut be used for hash file
	 * @param useAbsolutePath
	 * 					true, the file url will be generate with the absolute path of fileToHash otherwise will use its name
	 * @param hashAlgo
	 * 					the digest algorithm used to compute the signature
	 * @throws Exception
	 * 				if the digest, the template generation or the status update fails
	 */
	public static void generateHashFile(DocMM 	docMM, 
									    File 	fileToHash, 
									    File 	destination, 
									    File 	template, 
									    boolean useAbsolutePath, 
									    String 	hashAlgo) throws Exception
	{
	
		// The header is modified in place: its id may lose a ".1" suffix and it gains a status,
		// and both changes are then written back to the database under the shortened id.
		basicElHeader header = docMM.getFirstElement();
		// Create the Hash-xml files
		if (header.getUrl() != null)
		{
			// A missing source file is logged and skipped, not thrown, so the caller sees no error
			// and the status stays unchanged.
			if (fileToHash.exists())
			{
				PropertiesObjects properties = new PropertiesObjects();
				String filePath;

				properties.put("patients", docMM.getPatients());
				
                // Strip the trailing ".1" sub-study suffix from the study id
                if (header.getId().endsWith(".1"))
                    header.setId(header.getId().substring(0, header.getId().lastIndexOf(".1")));
				properties.put("study", header);
				
				// The digest is computed before the template runs, so a failing digest leaves the
				// destination file and the database status untouched.
				properties.put("sha_key", new FileDigestor().digest(fileToHash, hashAlgo));
				filePath = (useAbsolutePath) ? fileToHash.getAbsolutePath() : fileToHash.getName();
				properties.put("url", filePath);

				FileTemplateCommon fileTemplate = new FileTemplateCommon(properties);
				fileTemplate.generateFromFileToFile(destination, template);
				// The status is appended only after the template has produced the destination
				// file, so "[sha1e]" marks studies whose hash file was written.
				header.addStatus("[sha1e]");
				DailyActionManager.getLorratecSQL().updateMMelStatus(header.getId(), header.getStatus());
				LOGGER.info("Hash XML signature file created for " + filePath);
			}
			else 
				LOGGER.warn("Hash XML signature skipped file (not found): " + fileToHash.getAbsolutePath());
		}
		else 
			LOGGER.warn("Hash XML signature skipped (null url)");
	}
	
}
