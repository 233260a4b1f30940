/*
 * Holds an ordered list of DmIdentification entries naming the documents an operation works on. It
 * can be built from DocMM objects, from document ids that all share one server, or by reading back
 * a text stream. Every insertion goes through addElement, which hands off to
 * VectorUtilities.addElementUnique, so the constructors and readFromFile share the same duplicate
 * handling. saveToDisk and readFromFile form a pair: a count line, then one entry per id, so
 * readFromFile expects a stream laid out by saveToDisk.
 */
package lorratec.service.interfaces;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.util.FileUtilities;
import lorratec.util.VectorUtilities;

/**
 * Put a List of DocId field for specifying the documents to be worked on.
 *
 */
public class DmIdentificationList implements Serializable {

    static final long serialVersionUID = 6666666L;
    /**
     * Vector-backed list; getDmIdentificationList returns this same list object, so changes made
     * through it show up here.
     */
    List<DmIdentification> ids = new Vector<>();

    public DmIdentificationList() {
    }

    /**
     * Raw List whose elements are each cast to DocMM; any other element type throws
     * ClassCastException.
     */
    public DmIdentificationList(List docs) {
        for (Object doc : docs) {
            DocMM d = (DocMM) doc;
            addElement(new DmIdentification(d));
        }
    }

    public DmIdentificationList(List<String> documentIds, String server) {
        for (String id : documentIds) {
            addElement(new DmIdentification(id, server));
        }
    }


    public void addElement(DmIdentification id) {
        VectorUtilities.addElementUnique(ids, id);
    }

    public int size() {
        return ids.size();
    }

    public DmIdentification elementAt(int i) {
        return ids.get(i);
    }

    @Override
    public String toString() {
        return ids.toString();
    }

    public void saveToDisk(DataOutputStream refFile) throws IOException {
        // The count is written as text plus the line separator, which is what readFromFile later
        // parses with Integer.parseInt.
        refFile.writeBytes(ids.size() + FileUtilities.lineSeparator);
        for (DmIdentification id : ids) {
            id.saveToDisk(refFile);
        }
    }

    public void readFromFile(BufferedReader refFile, int fileVersion) throws NumberFormatException, IOException {
        // A non-numeric count line, or null at end of stream, makes parseInt throw
        // NumberFormatException.
        int count = Integer.parseInt(refFile.readLine());
        for (int i = 0; i < count; i++) {
            // Entries are read in the order they were written, each with the same fileVersion.
            addElement(DmIdentification.readFromFile(refFile, fileVersion));
        }

    }

    /**
     * @return the dmIdentificationList
     */
    public List<DmIdentification> getDmIdentificationList() {
        return ids;
    }

    public List<String> getDocIds() {
        List<String> result = new ArrayList<>();
        for (DmIdentification id : ids) {
            // Reads the docId field directly; the result follows the order of ids.
            result.add(id.docId);
        }
        return result;
    }

}
