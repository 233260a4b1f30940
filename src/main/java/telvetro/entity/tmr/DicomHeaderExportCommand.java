/*
 * Exports headers from a fixed set of documents when run on a DMManager. The constructor copies
 * each document into a new DocMM and sets the progress maximum to the number of documents.
 * handleHeaders then walks the copies, downloads any that are not local, and for each DICOM study
 * starts decompression through a listener that writes the header to exportFile. Only the first
 * listener is asked to write the CSV or XML header block. The stepByStep property is forced to
 * "no" for the duration of the loop and restored afterwards.
 */
package telvetro.entity.tmr;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.dm;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomCompressor;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmr.dicomheaderexport.DicomHeaderExportDecompressionListener;

/**
 * Decompresses a dicom files and then calls another class to extract its
 * header and export it to a file.
 */
public class DicomHeaderExportCommand extends DMManagerCommand {

    private List<basicElHeader> headers;
    private List<DocMM> documents;
    private File exportFile;
    private MailboxDisplayer mailBoxDisplayer;
    private ProgressModel progressModel;
    private List<String> fields;
    private boolean isXml;

    /**
     * Creates a new <code>DicomHeaderExportCommand</code> object.
     */
    public DicomHeaderExportCommand(List<DocMM> docs,
            File exportFile, MailboxDisplayer mailBoxDisplayer,
            ProgressModel progressModel, List<String> fields, boolean isXml) {

        headers = new ArrayList<basicElHeader>();
        documents = new ArrayList<DocMM>();
        this.exportFile = exportFile;
        this.mailBoxDisplayer = mailBoxDisplayer;
        this.progressModel = progressModel;
        // The progress maximum is the number of documents passed in, and the loop advances the
        // value by one step per document.
        this.progressModel.setMaximum(docs.size());
        this.fields = fields;
        this.isXml = isXml; //Exports the headers either in Xml (true) or Csv (false)

        // Each document is copied into a new DocMM with copyFrom, and it is the copy, not the
        // caller's object, that the export later works on.
        for (DocMM doc : docs) {
            DocMM clone = new DocMM();
            clone.copyFrom(doc);
            documents.add(clone);
            basicElHeader header = clone.getFirstElement();
            headers.add(header);
        }
    }

    public void performCommand(DMManager manager) {
        handleHeaders(manager);
    }

    /**
     * Decompress the DICOM files in it if necessary, then call another
     * class to extract their headers.
     */
    public void handleHeaders(DMManager manager) {

        System_Out_Display.addMsg(getClass().getSimpleName() + " : " + documents.size() + " were selected for export!");
        DocMM doc;

        // Saves the current stepByStep value before setting it to "no"; the finally block puts the
        // saved value back.
        String step = thisLorratecApplication.getProperties("stepByStep");
        thisLorratecApplication.setProperty("stepByStep", "no");
        //The Xml or Csv Header should be started on the first DICOM header
        boolean displayHeader = true;
        try {

            Iterator it = documents.iterator();
            while (it.hasNext()) {
                doc = (DocMM) it.next();
                progressModel.setMessage(Language.translate("Exporting " + doc.getName()));
                dm myDM = new dm(doc);
                boolean docIsLocalOrCache = myDM.isLocalOrCache();
                // A document that is neither local nor cached is downloaded first, so that
                // getFirstElement can read its full header.
                if (!docIsLocalOrCache) {
                    manager.downloadOnly(myDM, mailBoxDisplayer, null);
                }
                // get the full header...:
                basicElHeader header = myDM.getFirstElement();
                // A missing or non-DICOM header is skipped, but the progress value still advances
                // for that document.
                if (header != null && (header instanceof dicomStudy)) {

                    progressModel.setMessage(Language.translate("The header is a DICOM study!"));

                    dicomStudy study = (dicomStudy) header;

                    // Now that we have the dicom study, its time to decompress it's header
                    DicomHeaderExportDecompressionListener listener = new DicomHeaderExportDecompressionListener(study, exportFile, fields, displayHeader, isXml);
                    // Only the first DICOM study gets true. For example, if the first document is
                    // not DICOM and the second is, the second one writes the file header and every
                    // later study gets false.
                    displayHeader = false;

                    DecompressionControlable controlable = new DecompressionControlable(listener);
                    try {

                        progressModel.setMessage(Language.translate("The header is being decompressed"));
                        DicomCompressor compressor = study.getCompressor();
                        // The listener, wrapped in a DecompressionControlable, receives the
                        // decompressed study. An instantiation failure is logged and the loop
                        // moves on to the next document.
                        compressor.instantiate(controlable, true);
                    }
                    catch (DicomInstantiationException e) {
                        System_Out_Display.addSaveError(e);
                        continue;
                    }
                }
                progressModel.setValue(progressModel.getValue() + 1);
            }
        }
        finally {
            // Restores the saved stepByStep value even when an exception escapes the loop.
            thisLorratecApplication.setProperty("stepByStep", step);
        }
        // Reached only when the loop finishes without an exception escaping it.
        progressModel.setMessage(Language.translate("The headers have been successfully exported to ") + exportFile + "!");
    }
}
