/*
 * Scans the configured input directory and turns each DICOM file into a bundle of three files in
 * the destination directory: the bytes before the payload (the .dicomHeader), the payload itself
 * as a .pdf, .mpg or .avi, and an XML description made from a template. perform picks the PDF or
 * the video path for each file. The chosen handler writes its files to the temporary directory and
 * adds them to a Vector shared with perform. perform then writes the XML, moves all three files
 * and deletes the source. Files a handler rejects go to the other-DICOM directory. Video is either
 * copied out of the encapsulated stream or rebuilt from exported JPEG frames by a configured
 * external command.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.db.DocMM;
import lorratec.em.image.CompressionDefinition;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageExportParam;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.PresentationSliceCtx;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.FileTemplate;
import lorratec.util.FileUtilities;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * Read a DICOM MPEG file, and convert it to a .bundle format.
 * 
 */
public class DicomMpegToBundleDailyAction extends DailyAction
{

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Source directory scanned by perform; it is required, and the constructor creates it if it is
	 * absent.
	 */
	private String dicomMpegDirectory = null;

	private String destinationDirectory = null;

	/**
	 * Every intermediate file is written here first and then moved; the name is fixed, so
	 * instances using the same localTempPath share it.
	 */
	private File temporaryDirectory = null;

	private String otherDicomFilesDestination = null;

	/**
	 * Command template with {$...$} placeholders, or null when the element is absent or its text
	 * is empty; handleVideo refuses the multi-frame JPEG path without it.
	 */
	private String aviCreationCommand = null;

	/**
	 * Constructor. Initializing the action to apply
	 * 
	 * @param xml :
	 *            the action XML node
	 * @throws IllegalArgumentException if the XML file is not correct, or if some informations are missing
	 */
	public DicomMpegToBundleDailyAction(XmlUtilities xml) {
		super(xml);
		// Any IllegalArgumentException, including those thrown here, propagates unchanged, and XML
		// parsing errors are rethrown as IllegalArgumentException, so callers see only that one
		// type.
		try {
			Node actionNode = findActionNode(xml);
			// getAttribute yields an empty string for a missing attribute, so the isEmpty test
			// also covers absence.
			dicomMpegDirectory = ((Element) actionNode).getAttribute("dicom_mpeg_directory");
			if (dicomMpegDirectory == null || dicomMpegDirectory.isEmpty()) {
				throw new IllegalArgumentException(
				        "dicom_mpeg_to_bundle action must have a 'dicom_mpeg_directory' variable defined");
			}
			File f = new File(dicomMpegDirectory);
			// A path is rejected only when it neither exists nor can be created.
			if (!f.exists() && !f.mkdirs()) {
				throw new IllegalArgumentException(
				        "dicom_mpeg_to_bundle action must have a 'dicom_mpeg_directory' variable correctly defined (["
				                + f + "] is wrong)");
			}
			destinationDirectory = ((Element) actionNode).getAttribute("destination_xml_directory");
			if (destinationDirectory == null || destinationDirectory.isEmpty()) {
				throw new IllegalArgumentException(
				        "dicom_mpeg_to_bundle action must have a 'destination_xml_directory' variable defined");
			}
			File f1 = new File(destinationDirectory);
			if (!f1.exists() && !f1.mkdirs()) {
				throw new IllegalArgumentException(
				        "dicom_mpeg_to_bundle action must have a 'destination_xml_directory' variable correctly defined (["
				                + f1 + "] is wrong)");
			}
			otherDicomFilesDestination = ((Element) actionNode).getAttribute("other_dicom_destination_directory");
			if (otherDicomFilesDestination == null || otherDicomFilesDestination.isEmpty()) {
				throw new IllegalArgumentException(
				        "dicom_mpeg_to_bundle action must have a 'other_dicom_destination_directory' variable defined");
			}
			File f2 = new File(otherDicomFilesDestination);
			if (!f2.exists() && !f2.mkdirs()) {
				throw new IllegalArgumentException(
				        "dicom_mpeg_to_bundle action must have a 'other_dicom_destination_directory' variable correctly defined (["
				                + f2 + "] is wrong)");
			}
			temporaryDirectory = new File(thisLorratecApplication.getProperties("localTempPath"),
			        "dicomMpegToBundleTempDirectory");
			if (!temporaryDirectory.exists()) {
				temporaryDirectory.mkdirs();
			}

			// The AVI command is optional: no element leaves it null, and more than one is
			// rejected.
			Vector childNodes = xml.GetChildNodesByTagName((Element) actionNode, "AVI_creation_command");
			if (childNodes.size() > 1) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(),
				        "One <AVI_creation_command> must be defined in the action");
			}
			if (!childNodes.isEmpty()) {
				Element value = (Element) childNodes.firstElement();
				if (value != null) {
					NodeList nodes2 = value.getChildNodes();
					if (nodes2 != null && nodes2.getLength() > 0) {
						// Only the first child node's value is taken, so text split by a comment
						// or CDATA section keeps just its first part.
						aviCreationCommand = nodes2.item(0).getNodeValue();
						if (aviCreationCommand != null && aviCreationCommand.isEmpty()) {
							aviCreationCommand = null;
						}
					}
				}
			}
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (XmlUtilities.XMLParsingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}

	}

	/**
	 * @see lorratec.entity.tms.dailyactions.DailyAction#getTableModel()
	 */
	@Override
	public TableModel getTableModel() {
		// Adds two rows to the base table; the cast relies on the base returning a
		// DefaultTableModel, and the temporary, other-DICOM and AVI settings are not shown.
		DefaultTableModel model = (DefaultTableModel) super.getTableModel();
		model.addRow(new String[] { "DICOM MPEG directory", dicomMpegDirectory });
		model.addRow(new String[] { "destination directory", destinationDirectory });
		return model;
	}

	/**
	 * 
	 * @see lorratec.entity.tms.dailyactions.DailyAction#perform()
	 */
	@Override
	protected boolean perform()
	        throws Exception {
		File sourceDir = new File(dicomMpegDirectory);
		File videoFileName = null;
		File dicomHeaderFileName = null;
		File xmlFileName = null;
		// list() gives null when the path is not a readable directory; then there is nothing to do
		// and the run still counts as successful.
		String[] listOfDicomMpegFiles = sourceDir.list();
		if (listOfDicomMpegFiles == null) {
			return true;
		}
		// Each file has its own try, so a failure is logged and the loop goes on with the next
		// one; a file whose processing throws before any move stays in the source directory and is
		// seen again by the next call.
		for (String listOfDicomMpegFile : listOfDicomMpegFiles) {
			try {
				// 1. we open the file
				dicomFileManager dfm = new dicomFileManager(new File(sourceDir, listOfDicomMpegFile).getPath());
				dicomHeader dh = dfm.getDicomHeader();
				if (dh == null) {
					LOGGER.error("Impossible to read the dicomHeader of file [" + listOfDicomMpegFile + "]");
				} else {
					String sopClassUid = dh.getTLV(0x080016).getString();
					boolean videoFileGenerationIsOK = false;// result for this method generating the video file
					Vector<File> fileNames = new Vector<File>();
					String suffix = null;
					// This SOP class UID selects the PDF path; any other value goes to
					// handleVideo, which decides for itself whether the file is a video.
					if ("1.2.840.10008.5.1.4.1.1.104.1".equals(sopClassUid)) {
						videoFileGenerationIsOK = handleDicomPDF(listOfDicomMpegFile, fileNames);
						suffix = "pdf";
					} else {
						videoFileGenerationIsOK = handleVideo(dh, dfm, listOfDicomMpegFile, fileNames);
						suffix = "dicomMpeg";
					}
					// The handlers add the payload file first and the header second, and an early
					// return may add nothing, hence the size check.
					if (fileNames != null && fileNames.size() >= 2) {
						videoFileName = fileNames.elementAt(0);
						dicomHeaderFileName = fileNames.elementAt(1);
					}
					if (videoFileGenerationIsOK) {
						// we manage the xml file
						xmlFileName = new File(temporaryDirectory, listOfDicomMpegFile + "." + suffix + ".xml");
						PropertiesObjects objs = new PropertiesObjects();
						objs.put("dicomheader", dh);
						// The template sees the parsed header under dicomheader and the bare file
						// names under files, payload first; names suffice because all three files
						// end up side by side in the destination.
						objs.put("files", new VectorPropertiesAdapter<>(VectorUtilities.toVector(new String[] {
						        videoFileName.getName(), dicomHeaderFileName.getName() })));
						FileTemplate fileTemplate = new FileTemplate(objs);
						fileTemplate.generateFromFileToFile(xmlFileName, new File(
						        thisLorratecApplication.getProperties("tmaaWkoToXmlTemplate")));
						LOGGER.info("written [" + xmlFileName + "]");

						// we move all files
						FileUtilities.moveFile(dicomHeaderFileName, new File(destinationDirectory, dicomHeaderFileName
						        .getName()), true);
						FileUtilities.moveFile(videoFileName, new File(destinationDirectory, videoFileName.getName()),
						        true);
						FileUtilities.moveFile(xmlFileName, new File(destinationDirectory, xmlFileName.getName()), true);
						LOGGER.info("files [" + dicomHeaderFileName.getName() + "," + videoFileName.getName() + ","
						        + xmlFileName.getName() + "] moved to destination directory ["
						        + destinationDirectory + "]");
						// A failed delete is only logged, so the same file is converted again on
						// the next call.
						if (!new File(sourceDir, listOfDicomMpegFile).delete()) {
							LOGGER.error("Impossible to delete original file ["
							        + new File(sourceDir, listOfDicomMpegFile) + "]");
						}
					} else {
						// the file is not a DICOMMPEG file ===> we move it to the other_dicom_destination_directory
						FileUtilities.moveFile(new File(sourceDir, listOfDicomMpegFile), new File(
						        otherDicomFilesDestination, listOfDicomMpegFile), true);
					}
				}
			} catch (Throwable t) {
				LOGGER.error("Impossible to treat [" + listOfDicomMpegFile + "]", t);
			}
		}
		return true;
	}

	/**
	 * 
	 * Handling a DICOM PDF file
	 * 
	 * @param originalDicomFileName
	 * @return boolean:true if the file is OK.
	 */
	private boolean handleDicomPDF(String originalDicomFileName, Vector<File> fileNames) {
		// Returns true only after both files were written; every exception is logged here and
		// reported as false, which makes perform move the source to the other-DICOM directory.
		boolean success = false;
		File videoFileName = null;
		File dicomHeaderFileName = null;
		File sourceDir = new File(dicomMpegDirectory);

		RandomAccessFile raf = null;
		try {
			// 1. Exporting the dicomHeader

			dicomHeaderFileName = new File(temporaryDirectory, originalDicomFileName + ".dicomHeader");
			FileOutputStream fos = new FileOutputStream(dicomHeaderFileName);
			raf = new SentinelRandomAccessFile(new File(sourceDir, originalDicomFileName), "r");
			// The header copy is every byte before the position findPositionOfTLV returns;
			// checkedLength rejects a position beyond the file size, e.g. 5000 in a 4000-byte file
			// throws IOException.
			int positionOfPdf = checkedLength(dicomHeader.findPositionOfTLV(raf, 0x420011), raf.length());
			byte[] header = new byte[positionOfPdf];
			// raf was just opened, so this reads from offset 0.
			raf.read(header, 0, positionOfPdf);
			fos.write(header);
			fos.close();
			LOGGER.info("written [" + dicomHeaderFileName + "]");

			// 2. Exporting the really PDF file
			dicomTLV t = dicomHeader.positionASpecifiedTLV(0x0042, 0x0011, raf);

			// done is set only after a copy, and a zero length throws, so the loop body runs once.
			boolean done = false;

			// exporting the encapsulated document
			while (!done) {
				if (t.length != 0) {
					// we found the PDF document, we copy it
					checkedLength(t.length, raf.length() - raf.getFilePointer());
					videoFileName = new File(temporaryDirectory, originalDicomFileName + ".pdf");
					fos = new FileOutputStream(videoFileName);
					byte[] buffer = new byte[10000];
					int position = 0;
					// The copy reads from wherever positionASpecifiedTLV left the file pointer;
					// full 10000-byte blocks go out while a whole block still fits, e.g. length
					// 25000 copies blocks at 0 and 10000 and then the last 5000, while length
					// 20000 copies one block and then a final 10000, so the tail is never empty.
					for (; position + buffer.length < t.length; position += buffer.length) {
						raf.read(buffer, 0, buffer.length);
						fos.write(buffer);
					}
					raf.read(buffer, 0, t.length - position);
					fos.write(buffer, 0, t.length - position);
					// Nothing is written after the document, so the exported file holds exactly
					// the encapsulated data.
					fos.close();
					done = true;
					LOGGER.info("written [" +videoFileName + "]");
				} else {
					throw new IOException("No encapsulated document found in [" + originalDicomFileName + "]");
				}
			}
			success = true;
			if (!success) {
				LOGGER.info("file [" + originalDicomFileName + "]: is not a correct PDF file" + " ==> moving it to ["
				        + otherDicomFilesDestination + "]");
			}
			// Payload first, header second: perform relies on this order.
			fileNames.addElement(videoFileName);
			fileNames.addElement(dicomHeaderFileName);
		} catch (Throwable t) {
			LOGGER.error("Impossible to treat [" + originalDicomFileName + "]", t);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Throwable t) {
				} finally {
					raf = null;
				}
			}
		}

		return success;
	}

	/**
	 * Returns the given length as an int if it lies between 0 and the given limit.
	 */
	private static int checkedLength(long length, long limit) throws IOException {
		// Zero is accepted and the limit is inclusive, e.g. length 4000 with limit 4000 returns
		// 4000; the int cast is why values above Integer.MAX_VALUE are refused.
		if (length < 0 || length > limit || length > Integer.MAX_VALUE) {
			throw new IOException("Invalid length [" + length + "] in DICOM file (limit " + limit + ")");
		}
		return (int) length;
	}

	/**
	 * 
	 * Handling a multiframe file
	 * 
	 * @param dh
	 * @param dfm
	 * @param originalDicomFileName
	 * @return boolean:true if the file is OK.
	 */
	private boolean handleVideo(dicomHeader dh, dicomFileManager dfm, String originalDicomFileName,
	        Vector<File> fileNames) {
		// success stays false when neither branch matches; that case adds two null names and
		// returns false, so perform moves the file away.
		boolean success = false;
		File videoFileName = null;
		File dicomHeaderFileName = null;
		File sourceDir = new File(dicomMpegDirectory);

		RandomAccessFile raf = null;
		try {
			// 1. We check if it's a video
			String transferSyntax = dh.getTLV(0x020010).getString();// 131088
			String photometricInt = dh.getTLV(0x280004).getString();// 2621444
			int numberOfImages = dh.getTLV(0x280008).getInt();// 2621448

			// First branch: more than five frames, this transfer syntax prefix and a YBR_
			// photometric interpretation, with the stream copied out as is; e.g. four frames match
			// neither branch.
			if (numberOfImages > 5
			        && transferSyntax.startsWith("1.2.840.10008.1.2.4.100")
			        && photometricInt.startsWith("YBR_")) {

				// 2. Exporting the dicomHeader
				dicomHeaderFileName = new File(temporaryDirectory, originalDicomFileName + ".dicomHeader");
				FileOutputStream fos = new FileOutputStream(dicomHeaderFileName);
				raf = new SentinelRandomAccessFile(new File(sourceDir, originalDicomFileName), "r");
				// The header copy ends where dfm reports the pixel data starts in the raw file.
				byte[] header = new byte[checkedLength(dfm.getPixelDataPositionInRawFile(), raf.length())];
				raf.read(header, 0, header.length);
				fos.write(header);
				fos.close();
				LOGGER.info("written [" + dicomHeaderFileName + "]");

				// 3. Exporting the really video file
				dicomTLV t = new dicomTLV();
				// The item loop reads from where this call leaves raf, using this element's
				// endianness for each item tag and length.
				t = dicomHeader.positionASpecifiedTLV(0x7FE0, 0x0010, raf);

				dicomTLV.Endianness endianness = t.getEndianness();
				boolean done = false;

				// reading all the sequence items, and exporting the video
				while (!done) {
					// Reaching the end of the file before a non-empty item ends the loop with an
					// IOException.
					if (raf.getFilePointer() >= raf.length()) {
						throw new IOException("No video data found in [" + originalDicomFileName + "]");
					}
					// Only an item tag in group 0xfffe takes its length from the next four bytes,
					// otherwise t.length keeps its previous value; items of length zero are
					// skipped, and the first non-empty one is taken as the whole video.
					if (t.readGroupAndSubgroup(raf, endianness) && t.getGroup() == 0xfffe) {
						t.length = t.readFour(raf, endianness);
					}
					if (t.length != 0) {
						// we found the serie of images! we read it
						checkedLength(t.length, raf.length() - raf.getFilePointer());

						videoFileName = new File(temporaryDirectory, originalDicomFileName + ".mpg");
						fos = new FileOutputStream(videoFileName);
						byte[] buffer = new byte[10000];
						int position = 0;
						// Same block copy as the PDF path, here followed by the end code below.
						for (; position + buffer.length < t.length; position += buffer.length) {
							raf.read(buffer, 0, buffer.length);
							fos.write(buffer);
						}
						raf.read(buffer, 0, t.length - position);
						fos.write(buffer, 0, t.length - position);
						fos.write(new byte[] { 0,0,1,(byte)0xb9 });// sequence end code
						fos.close();
						done = true;
						LOGGER.info("written [" +videoFileName + "]");
					}
				}
				success = true;
			} else if (numberOfImages > 5
			        && (transferSyntax.startsWith("1.2.840.10008.5.1.4.1.1.3.1") || transferSyntax
			                .startsWith("1.2.840.10008.1.2"))) {

				// This is checked before any file is written; the exception is caught below, so
				// the file is moved to the other-DICOM directory.
				if (aviCreationCommand == null) {
					throw new Exception(
					        "Impossible to treat Ultrasound Multi-frame if the AVI_creation_command is not defined");
				}
				// 2. Exporting the dicomHeader
				dicomHeaderFileName = new File(temporaryDirectory, originalDicomFileName + ".dicomHeader");
				FileOutputStream fos = new FileOutputStream(dicomHeaderFileName);
				raf = new SentinelRandomAccessFile(new File(sourceDir, originalDicomFileName), "r");
				byte[] header = new byte[checkedLength(dfm.getPixelDataPositionInRawFile(), raf.length())];
				raf.read(header, 0, header.length);
				fos.write(header);
				fos.close();
				LOGGER.info("written [" + dicomHeaderFileName + "]");

				// 3. now we uncompress the multiframe into single frames
				ReadDicomAndCompress compressor = new ReadDicomAndCompress();
				Vector<dicomFile> dicomFiles = new Vector<dicomFile>();
				String docId = DocMM.createNewDocID(null, null, null);
				DocMM doc = new DocMM();
				doc.setName("Dicom JPEG Multiframe to JPEGS");
				doc.setId(docId);
				dicomFiles.addElement(new dicomFile(new File(sourceDir, originalDicomFileName)));

				CompressionDefinition compressionDef = new CompressionDefinition();
				ImageExportParam exportParam = new ImageExportParam();
				exportParam.setFormat("JPG");
				String exportPath = lorratec.util.FileUtilities.createTempDirectory("exportForAVI").getAbsolutePath();
				exportParam.setFileName(exportPath);
				// Writes the frames as JPG into exportPath, a fresh temporary directory that the
				// finally below removes again.
				compressor.readDicomAndCompress(doc, dicomFiles, docId + ".1", compressionDef,
				        new PresentationSliceCtx(), new PresentationDocumentCtx(), null, false, exportParam, -1, -1,
				        null);

				// 4. now we create the AVI
				String line = aviCreationCommand;
				// This fully substituted string serves only the log messages; the process gets the
				// token array built below.
				line = StringUtilities.replace(line, "{$input_files_with_procents$}", exportPath + File.separator
				        + "jpegfile%4d.jpg");

				// Width and height come from dfm, not from the exported files; odd sizes are
				// raised by one, e.g. 641x479 becomes 642x480.
				Dimension sizeOfFirstExportedImage = new Dimension(dfm.getWidth(), dfm.getHeight());

				if (sizeOfFirstExportedImage.width % 2 == 1) {
					sizeOfFirstExportedImage.width++;// round odd sizes up to an even value
				}
				if (sizeOfFirstExportedImage.height % 2 == 1) {
					sizeOfFirstExportedImage.height++;
				}

				line = StringUtilities.replace(line, "{$width$}", sizeOfFirstExportedImage.width + "");
				line = StringUtilities.replace(line, "{$height$}", sizeOfFirstExportedImage.height + "");
				dicomTLV tlvFts = dh.getTLV(0x00180040);
				int fps = 12;// default frame rate when the tag is not defined
				if (tlvFts != null && tlvFts.getString() != null && !tlvFts.getString().isEmpty()) {
					// A non-empty value replaces the default rate.
					fps = tlvFts.getInt();
				}
				line = StringUtilities.replace(line, "{$fps$}", fps + "");
				videoFileName = new File(temporaryDirectory, originalDicomFileName + ".avi");
				line = StringUtilities.replace(line, "{$output_file$}", videoFileName.getAbsolutePath());
				LOGGER.info("ExportManager: command = [" + line + "]");
				Process myProcess;
				try {
					// The configured command is split on whitespace before the values are
					// substituted, so a path that contains spaces stays one argument.
					String[] command = aviCreationCommand.trim().split("\\s+");
					// E.g. '-r {$fps$} -i {$input_files_with_procents$} {$output_file$}' becomes
					// five tokens; with fps 25 the second becomes 25, and the fifth becomes the
					// whole output path, spaces included.
					for (int i = 0; i < command.length; i++) {
						command[i] = StringUtilities.replace(command[i], "{$input_files_with_procents$}", exportPath
						        + File.separator + "jpegfile%4d.jpg");
						command[i] = StringUtilities.replace(command[i], "{$width$}", sizeOfFirstExportedImage.width + "");
						command[i] = StringUtilities.replace(command[i], "{$height$}", sizeOfFirstExportedImage.height + "");
						command[i] = StringUtilities.replace(command[i], "{$fps$}", fps + "");
						command[i] = StringUtilities.replace(command[i], "{$output_file$}", videoFileName.getAbsolutePath());
					}
					// exec with an array passes the tokens directly, with no shell to expand or
					// re-split them.
					myProcess = Runtime.getRuntime().exec(command);
				} catch (Throwable e) {
					LOGGER.error("SpecialExport: [" + line + "]", e);
					// Returning false here makes perform move the source to the other-DICOM
					// directory.
					return false;// not able to execute the command => we stop here
				}

				try {
					StringBuffer errorStream = new StringBuffer();
					ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader(doc.getName(), myProcess,
					        false);
					// Standard output lines are only logged.
					outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
						@Override
						public void onNewLine(ProcessOutputStreamReader reader, String line) {
							LOGGER.info("OUT:" + line);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("OUT:" + line);
							}
						}
					});

					outputReader.start();
					ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader(doc.getName(), myProcess,
					        false);
					errorReader.setReadErrorOutputStream(true);
					// Every error line is logged, and lines with one of four phrases are also
					// collected; any collected line fails the export even when the exit code is
					// zero.
					errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
						@Override
						public void onNewLine(ProcessOutputStreamReader reader, String line) {
							LOGGER.error("OUT:" + line);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("ERROR Out:" + line);
							}
							String lowCaseLine = line.toLowerCase();
							if (lowCaseLine.contains("unknown codec") || lowCaseLine.lastIndexOf("i/o error occured") != -1
							        || lowCaseLine.contains("could not open")
							        || lowCaseLine.contains("unrecognized option")) {
								// errorStream is written on the reader thread; StringBuffer is
								// synchronized, and the join below makes its content visible
								// before the check.
								errorStream.append(line + "\n");
							}
						}
					});
					errorReader.start();

					// RStreamConsommer doit se terminer seul, c-a-d que c'est lui
					// qui perçoit que le process a pris fin
					myProcess.waitFor();
					// et donc on attend que les traitements des données se
					// terminent
					errorReader.join();
					// Both readers are joined so their last lines are logged and collected before
					// the result is judged.
					outputReader.join();
					if (myProcess.exitValue() != 0 || errorStream.length() != 0) {
						LOGGER.error("DicomMpegToBundleDailyAction: [" + errorStream.toString() + "]");
						throw new Exception("Impossible to eport : [" + errorStream.toString() + "]");
					}
					if (myProcess.exitValue() != 0) {
						throw new Exception("Impossible to export: return code = " + myProcess.exitValue());
					}

					success = true;
				} catch (Throwable e) {
					LOGGER.error(e.getMessage(), e);
					return false;
				} finally {
					try {
						// Runs on success and failure alike: the process has already ended here
						// and the JPEG frames are removed, with cleanup errors ignored.
						myProcess.destroy();
						lorratec.util.FileUtilities.deleteDir(exportPath, true, false);
					} catch (Throwable t) {
					}
				}

			}

			// Reached with false only when neither branch matched, since the other failures throw
			// or return early.
			if (!success) {
				LOGGER.info("DicomMpegToBundleDailyAction: file [" + originalDicomFileName + "]: transferSyntax ["
				        + transferSyntax + "] must start with [1.2.840.10008.1.2.4.100] and photometricInterpretation ["
				        + photometricInt + "] must start with [YBR]" + "\n\t\t ==> this is not a DICOM-MPEG file"
				        + " ==> moving it to [" + otherDicomFilesDestination + "]");
			}
			// Added even when success is false, in which case both are null; perform only uses
			// them after checking the return value.
			fileNames.addElement(videoFileName);
			fileNames.addElement(dicomHeaderFileName);
		} catch (Throwable t) {
			LOGGER.error("Impossible to treat [" + originalDicomFileName + "]", t);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Throwable t) {
				} finally {
					raf = null;
				}
			}
		}

		return success;
	}
}
