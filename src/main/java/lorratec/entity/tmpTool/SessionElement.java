/*
 * Wraps one ElMM inside its parent SessionDocument and forms a leaf of the export tree, since it
 * has no sub-elements. Property lookups answer a few keys by climbing to the document or the
 * patient and pass the rest to the ElMM. Export, start and end of export, and anonymisation reach
 * the ElMM only when it implements the matching interface.
 */
package lorratec.entity.tmpTool;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lorratec.db.ElMM;
import lorratec.generic.AnonymousInfo;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class SessionElement implements IProperties, IExportableToFile, IAnonymisable {
    protected ElMM elmm;
    protected SessionDocument document;
    protected Session session;

    /**
     * Protected, so instances come from SessionElementFactory or subclasses; the document is
     * required because keys 519 and 106 climb through it.
     */
    protected SessionElement(ElMM elmm, final SessionDocument document, Session session) {
        if (elmm == null) {
            throw new IllegalArgumentException("elmm may not be empty");
        }
        if (document == null) {
            throw new IllegalArgumentException("study may not be empty");
        }
        if (session == null) {
            throw new IllegalArgumentException("session may not be empty");
        }
        this.document = document;
        this.session = session;
        this.elmm = elmm;
    }

    public String getCategory() {
        return elmm.getCategory();
    }

    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {

         if (position >= propertyDescription.length) {
            return this;
      }
        switch (propertyDescription[position]) {

        case 519:
            // Key 519 is consumed, and the rest of the path is resolved on the parent document.
            return document.getPropertyValue(propertyDescription, position + 1);
        case 106:
            // Key 106 skips the study step and goes straight to the patient with the key consumed.
            return document.getSessionPatient().getPropertyValue(propertyDescription, position + 1);          
      case 522 :
        // Key 522 builds the filename from the ElMM's own properties with the same scheme used for
        // studies.
        return SessionStudy.studyToFilename(elmm);
            default:
                return elmm.getPropertyValue(propertyDescription, position);
        }
    }

    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context) throws PublisherException, IOException {
        if (elmm instanceof IExportableToFile) {
            IExportableToFile doc = (IExportableToFile) elmm;
            return doc.export(targetFile, exportFormat,context);
        } else {
            throw new PublisherException (elmm + " cannot be exported");
        }
    }

    public List<IExportable> getSubElements() {
        // An empty list marks the element as a leaf for the export traversal.
        return new Vector<IExportable>(0);
    }

    public void startOfExport() throws PublisherException {
       if (elmm instanceof IExportable) {
            IExportable e = (IExportable) elmm;
           e.startOfExport();
       }
    }

    public void endOfExport() {
         if (elmm instanceof IExportable) {
            // Each end of export is logged with the element id before it is forwarded.
            System_Out_Display.addSaveMsg("SessionElement.endOfExport(" + elmm.getId() + ")");
            IExportable e = (IExportable) elmm;
           e.endOfExport();
       }
    }

    public void anonymize(AnonymousInfo info) throws IAnonymisable.AnonymizationFailedException {
      if (elmm instanceof IAnonymisable) {
            IAnonymisable el = (IAnonymisable) elmm;
        el.anonymize(info);
      }
    }

    public boolean isAnonymizable() {
       // An element whose ElMM is not IAnonymisable reports false, and anonymize then leaves it
       // unchanged.
       if (elmm instanceof IAnonymisable) {
            IAnonymisable el = (IAnonymisable) elmm;
        return el.isAnonymizable();
      }
        return false;
    }

}
