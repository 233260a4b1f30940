/*
 * Sends bundle documents to one or more FTP destinations, each bundle file uploaded together with
 * an XML descriptor rendered from a template. initialiseDestinations must fill the destination
 * list and setBundleDocuments must fill the element list before sendDocuments runs, because
 * sendDocuments reads both fields directly. setBundleDocuments keeps only ElBundle elements, each
 * replaced by a copy whose text fields pass through StringUtilities.prepareStringForXML. For each
 * bundle, sendDocuments renders a temporary descriptor, uploads bundle file and descriptor to
 * every destination in list order, then deletes the descriptor.
 */
package lorratec.util;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

public class FtpDocuments {

	/**
	 * Null until initialiseDestinations runs; each bundle is uploaded to every entry in list
	 * order.
	 */
	private List<FtpDestination> ftpDestinations = null;

	/**
	 * XML-prepared ElBundle copies built by setBundleDocuments; sendDocuments casts each entry to
	 * both ElBundle and ElMM.
	 */
	private Vector elements = null;

	/**
	 * The field is overwritten in every case; false means the definition produced no destination,
	 * either null or an empty list.
	 */
	public boolean initialiseDestinations(String ftpDestinationsDefinition) {

		ftpDestinations = FtpDestination.parse(ftpDestinationsDefinition);

		if (ftpDestinations == null || ftpDestinations.isEmpty()) {
			return false;
		}

		return true;

	}

	public void setBundleDocuments(Vector bundleDocuments) {

		if (bundleDocuments == null) {
			return;
		}

		// A new vector replaces the old one, so each call discards earlier bundles rather than
		// appending to them.
		elements = new Vector();

		try {
			for (int i = 0; i < bundleDocuments.size(); i++) {

				DocMM doc = (DocMM) bundleDocuments.elementAt(i);

				for (basicElHeader bel : doc.getElementsVector()) {

					if (bel instanceof ElBundle) {

						elements.addElement(transformBelForXml(bel));

					}

				}

			}
		} catch (Throwable t) {
			// Any Throwable, such as an entry that is not a DocMM, is logged, and elements keeps
			// what was added before the failure.
			System_Out_Display
					.addSaveError(
							t,
							"Impossible to set bundleDocuments with input Vector = ["
									+ bundleDocuments + "]");
		}
	}

	/**
	 * Builds a fresh El2D or ElBundle through copyFrom and escapes its exam type, then for ElMM
	 * results escapes the patient name, every identifier value, exam index, series description and
	 * description. Any other element type comes back as the same object, unchanged.
	 */
	private basicElHeader transformBelForXml(basicElHeader bel) {

		basicElHeader result = null;

		if (bel instanceof El2D) {

			result = new El2D();
			result.copyFrom((El2D) bel);

			((El2D) result).setExamType(StringUtilities
					.prepareStringForXML(((El2D) result).getExamType()));

		} else if (bel instanceof ElBundle) {

			result = new ElBundle();
			result.copyFrom((ElBundle) bel);

			((ElBundle) result).setExamType(StringUtilities
					.prepareStringForXML(((ElBundle) result).getExamType()));
		}

		if (result == null) {
			return bel;
		}

		if (result instanceof ElMM) {

			Patient pat = Patient.copy(((ElMM) result).getPatient());

			pat.setName(StringUtilities.prepareStringForXML(pat.getName()));


			for (PersonIdentifier identifier : pat.getPersonIdentifiers()
					.getAllIdentifiers()) {

				identifier.setValue(StringUtilities
						.prepareStringForXML(identifier.getValue()));

			}

			((ElMM) result).setPatient(pat);
			((ElMM) result).setExamIndex(StringUtilities
					.prepareStringForXML(((ElMM) result).getExamIndex()));
			((ElMM) result).setSeriesDescription(StringUtilities
					.prepareStringForXML(((ElMM) result)
							.getSeriesDescription()));
			((ElMM) result).setDescription(StringUtilities
					.prepareStringForXML(((ElMM) result).getDescription()));

		}

		return result;
	}

	/**
	 * Each bundle gets its own temp XML file, deleted in the finally block whether the uploads
	 * succeed or throw. A FileTemplateException becomes an IOException, and an IOException from
	 * sendFiles propagates as is; either way the remaining destinations and bundles are skipped.
	 */
	public void sendDocuments(Frame refFrame,
			boolean createUniqueFileNamesOnDestination) throws IOException {

		if (elements.isEmpty()) {
			System_Out_Display
					.addSaveMsg("WARNING: ftpDocuments.setBundleDocuments: no bundle elements found in the given documents");
			return;

		}

		// Parallel vectors: index 0 is the bundle file and index 1 is the XML descriptor once it
		// has been added.
		Vector<File> files = new Vector();
		Vector realFileNames = new Vector();
		Vector<String> destinationFileNames = new Vector();

		FtpProgressMonitor progress = null;

		FileSetProgressModel progressModel = new FileSetProgressModel();

		String basicProgressNote = null;

		// Without a parent frame no dialog appears and the note stays null, but the model still
		// receives the files.
		if (refFrame != null) {

			progress = new FtpProgressMonitor(refFrame,
					Language.translate("Transferring documents to destination"),
					progressModel);

			basicProgressNote = Language
					.translate("Document {4}/{5}: Destination {2}/{3}: Transferring file {0}/{1}");
		}

		for (int i = 0; i < elements.size(); i++) {

			progressModel.clear();

			// The name is lorratecName, the DICOM date string, "_", the DICOM time string and "_",
			// with suffix ".tmd.xml", created in localTempPath.
			File xmlFileName = FileUtilities.getTempFileName(new File(
					thisLorratecApplication.getProperties("localTempPath")),
					thisLorratecApplication.getProperties("lorratecName")
							+ util_2
									.getDicomStringFromDateCalendar(
											Calendar.getInstance(), 0)
							+ "_"
							+ util_2.getDicomStringFromTimeCalendar(
									Calendar.getInstance(), 0) + "_", ".tmd.xml");

			ElBundle bundle = (ElBundle) elements.elementAt(i);

			files.removeAllElements();
			realFileNames.removeAllElements();
			destinationFileNames.removeAllElements();

			files.addElement(bundle.getOriginalFullPathFile());
			realFileNames.addElement(bundle.getFullOriginalFileName());
			// Accents are removed from the original name; with unique names requested, "_" plus
			// the epoch milliseconds is inserted before the extension, e.g. "scan.pdf" with millis
			// 123 becomes "scan_123.pdf".
			destinationFileNames
					.addElement(createUniqueFileNamesOnDestination ? createDestinationFileName(StringUtilities
							.removeAccentuetedCharacters(bundle
									.getFullOriginalFileName()))
							: StringUtilities
									.removeAccentuetedCharacters(bundle
											.getFullOriginalFileName()));

			try {


				ElMM element = (ElMM) elements.elementAt(i);
				PropertiesObjects objs = new PropertiesObjects();

				// Issuer fields of the element's own patient are altered in place before the
				// template sees them.
				Patient patient = adaptInternalIdentifierForXMLParsing(element
						.getPatient());

				objs.put("patient", patient);
				objs.put("study", element);
				objs.put("files", new VectorPropertiesAdapter<String>(
						destinationFileNames));


				// At this point "files" holds only the bundle's destination name; the descriptor's
				// own name is appended just after rendering.
				createXMLFromTemplates(objs, xmlFileName,
						thisLorratecApplication.getProperties("ftpXmlTemplate"));

				files.addElement(xmlFileName);
				destinationFileNames.addElement(xmlFileName.getName());

				for (int j = 0; j < ftpDestinations.size(); j++) {

					FtpDestination destination = ftpDestinations.get(j);

					String tempProgressNote = null;

					if (basicProgressNote != null) {

						// "{0}" and "{1}" are substituted by themselves so they survive in the
						// note, while {2} to {5} become the counters, e.g. "Document 1/3:
						// Destination 2/2: ...".
						tempProgressNote = StringUtilities.formatMessage(
								basicProgressNote, new String[] { "{0}", "{1}",
										"" + (j + 1),
										"" + ftpDestinations.size(),
										"" + (i + 1), "" + elements.size() });

					}

					progressModel.addAllFiles(files);
					if (progress != null) {
						progress.setVisible(true);
						progress.toFront();
					}

					destination.sendFiles(files, destinationFileNames,
							progressModel, tempProgressNote);

					System_Out_Display
							.addSaveMsg("Destination ["
									+ destination
									+ "]. Transfer OK for document ["
									+ bundle.getPatient()
									+ "], files = [" + files + "]");
				}
			} catch (FileTemplateException fte) {
				System_Out_Display
						.addSaveError(
								fte,
								"Problem with template ["
										+ thisLorratecApplication
												.getProperties("ftpXmlTemplate")
										+ "]");
				// A template failure aborts the whole send; the finally block still removes the
				// temp XML first.
				throw new IOException("Impossible to generate XML file from template");

			} finally {
				if (xmlFileName != null && xmlFileName.exists()) {

					boolean result = xmlFileName.delete();

					if (!result) {
						System_Out_Display
								.addSaveError("FtpDocuments.sendDocuments: impossible to delete the XML file ["
										+ xmlFileName
										+ "]");
					}

				}
			}
		}
	}

	/**
	 * Two calls within the same millisecond produce the same name.
	 */
	public String createDestinationFileName(String sourceFileName) {
		return createDestinationFileName(sourceFileName,
				"_" + (new Date()).getTime());
	}

	/**
	 * Inserts textAdded between the base name and the last extension and keeps the parent
	 * directory: "dir/scan.pdf" with "_7" gives "dir/scan_7.pdf" (platform separator), "README"
	 * gives "README_7", and "archive." gives "archive_7" because a trailing dot yields no
	 * extension. A null source returns null.
	 */
	public String createDestinationFileName(String sourceFileName,
			String textAdded) {

		if (sourceFileName == null) {
			return null;
		}

		File f = new File(sourceFileName);

		String parent = f.getParent();

		String name = f.getName();

		int pointIndex = name.lastIndexOf(".");

		String nameOnly = "";
		String extOnly = null;

		if (pointIndex != -1) {

			nameOnly = name.substring(0, pointIndex);

			if (pointIndex != name.length() - 1) {

				extOnly = name.substring(pointIndex + 1);
			}

		} else {
			nameOnly = name;
		}

		File destF = new File(parent, nameOnly + textAdded
				+ (extOnly != null ? "." + extOnly : ""));

		return destF.getPath();
	}

	/**
	 * Mutates the given patient: in each internal identifier, "<" and ">" in issuer and issuer UID
	 * become "(" and ")", so "<A>" becomes "(A)". The same object is returned, and a null patient
	 * or identifier set passes through untouched.
	 */
	public Patient adaptInternalIdentifierForXMLParsing(Patient patient) {

		if (patient != null && patient.getPersonIdentifiers() != null) {


			for (PersonIdentifier id : patient.getPersonIdentifiers()
					.getAllInternalIdentifiers()) {

				String ns = id.getIssuer();
				String oid = id.getIssuerUid();

				if (StringUtils.isNotEmpty(ns)) {

					ns = StringUtils.replace(ns, "<", "(");
					ns = StringUtils.replace(ns, ">", ")");

					id.setIssuer(ns);
				}

				if (StringUtils.isNotEmpty(oid)) {

					oid = StringUtils.replace(oid, "<", "(");
					oid = StringUtils.replace(oid, ">", ")");

					id.setIssuerUid(oid);
				}
			}
		}
		return patient;
	}


	/**
	 * Renders the template at path xmlTemplate into xmlFileName, with objs supplying the values
	 * the template refers to.
	 */
	private void createXMLFromTemplates(PropertiesObjects objs, File xmlFileName, String xmlTemplate)
			throws FileTemplateException {

		FileTemplate fileTemplate = new FileTemplate(objs);

		fileTemplate.generateFromFileToFile(xmlFileName, new File(xmlTemplate));

	}
}
