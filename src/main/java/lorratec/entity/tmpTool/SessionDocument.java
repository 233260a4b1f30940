/*
 * Wraps one DocMM as a document node in an export tree that runs from patient to study to document
 * to element. getPropertyValue walks an int path one key at a time. Some keys are handed to the
 * owning study, with or without consuming the key. Keys 128 and 792 go to the first element, and
 * the rest go to the DocMM. Child elements are built fresh through SessionElementFactory on each
 * call. Export, start and end of export, and anonymisation are forwarded to the DocMM.
 */
package lorratec.entity.tmpTool;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicHeader;
import lorratec.generic.AnonymousInfo;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

public class SessionDocument implements IProperties, IExportableToFile, IAnonymisable {
    private DocMM docmm;
    private SessionStudy study;
    private Session session;

    /**
     * All three links are required because property lookups and element creation dereference them
     * without further checks.
     */
    public SessionDocument(DocMM docmm, SessionStudy study, Session session) {
        if (docmm == null) {
            throw new IllegalArgumentException("docmm may not be empty");            
        }
        if (study == null) {
            throw new IllegalArgumentException("study may not be empty");
        }
        if (session == null) {
            throw new IllegalArgumentException("session may not be empty");
        }
        this.study = study;
        this.session = session;
        this.docmm = docmm;
    }

    public String getCategory() {
        return docmm.getCategory();
    }

    public SessionPatient getSessionPatient() {
        return study.getSessionPatient();
    }

    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // A fully consumed path resolves to this wrapper itself, so a caller can obtain the node
        // rather than a value.
        if (position >= propertyDescription.length) {
            return this;
      }
        switch (propertyDescription[position]) {
            case 1 :
            case 4 :
                // Keys 1 and 4 are consumed here, and the remainder of the path is resolved by the
                // study.
                return study.getPropertyValue(propertyDescription, position + 1);
      case 522 :
            return SessionDocument.documentToFilename(docmm);
            case 128 :
            // Keys 128 and 792 are not consumed: the whole path from the same position is asked of
            // the first element, and a document with no elements fails with PropertiesException.
            case 792 :
                {
                    Vector<IProperties> elements = getSessionElements();
                    if (elements != null && !elements.isEmpty()) {
                        return elements.firstElement().getPropertyValue(propertyDescription, position);
                    }
                    throw new PropertiesException(this, propertyDescription);
                }
            case 106 :
        // Key 106 is passed on unconsumed so that the study consumes it; for example {106, k} from
        // position 0 reaches the patient with k at position 1.
        return study.getPropertyValue(propertyDescription, position);
            case 124 :
                // Key 124 exposes the element list through a VectorPropertiesAdapter, which
                // resolves the path after the key.
                return new VectorPropertiesAdapter (getSessionElements()).getPropertyValue(propertyDescription, position + 1);
            default :
                return docmm.getPropertyValue(propertyDescription, position);
        }
    }

    public Vector getSessionElements(){
        // Nothing is cached: each call turns the ElMMs into new SessionElement wrappers with this
        // document as parent, so the wrappers differ between calls.
        Vector series = VectorUtilities.collect(docmm.getElementsVector(), new Operation(){

            public Object perform(Object object) {
                return  SessionElementFactory.createSessionElement((ElMM)object, SessionDocument.this, session);
            }
        });
        return series;
    }

    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context)
            throws PublisherException, IOException {
        // Export works only when the wrapped DocMM itself implements IExportableToFile; otherwise
        // a PublisherException names the document.
        if (docmm instanceof IExportableToFile) {
            IExportableToFile doc = (IExportableToFile) docmm;
            return doc.export(targetFile, exportFormat, context);
        } else {
            throw new PublisherException (docmm + " cannot be exported");
        }

    }

    public Vector getSubElements() {
        return getSessionElements();
    }

    public void startOfExport() throws PublisherException {
       if (docmm instanceof IExportable) {
            IExportable e = (IExportable) docmm;
           e.startOfExport();
       }
  }

    public void endOfExport() {
         if (docmm instanceof IExportable) {
            IExportable e = (IExportable) docmm;
           e.endOfExport();
       }
    }

    public static String documentToFilename(basicHeader doc)
    {
        String filename = doc.getId();
        // Ids longer than 64 characters are cut before conversion; a 100-character id keeps only
        // its first 64 characters.
        if (filename.length()>64) {
            filename = filename.substring(0,64);
        }
        return FileUtilities.convertStringToFileName(filename);
    }

    public void anonymize(AnonymousInfo info) throws IAnonymisable.AnonymizationFailedException {
        docmm.anonymize(info);
    }

    public boolean isAnonymizable() {
        return docmm.isAnonymizable();
    }

    public DocMM getDocmm() {
        return docmm;
    }
}
