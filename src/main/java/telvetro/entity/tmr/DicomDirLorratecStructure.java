/*
 * Builds a patient, study and series tree from the Lorratec documents found in a directory and
 * hangs it under the inherited myPatients root, so that the DICOMDIR browser can show those
 * documents. The constructor builds the tree from the grouping that BrowserPatientList produces,
 * then sorts the patients by name. If nothing usable is found, the error flag decides the outcome:
 * either a DicomDirFileNotFound is thrown, or myPatients becomes an InvalidDicomDirContents that
 * carries the message. Each node renders its tree label and its detail text through FileTemplate
 * strings. Selection handling flattens selected patients and studies down to their series leaves.
 */
package telvetro.entity.tmr;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.ImageIcon;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.om.dm;
import lorratec.om.image.ImageUtilities;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;

/**
 * Builds a patient, study and series tree from the Lorratec documents found in a directory rather
 * than from a DICOMDIR index; patients end up sorted by name.
 */
public class DicomDirLorratecStructure extends DicomDirBrowserStructure {

    public DicomDirLorratecStructure(File parent, Frame owner, boolean error)
            throws DicomDirFileNotFound, InterruptedException {
        // The base directory handed to the superclass is two levels above parent; for example,
        // parent /data/a/b gives /data.
        super(new File(parent.getParent()).getParent());
        createFromLorratecFiles(parent, owner, error);
        // Sorting must run after the build, because it reorders the children that
        // createFromLorratecFiles added to myPatients.
        sortPatient();
    }
    
    @Override
    public boolean isSameDicomDir(File parent) {
        // Returns false for every directory, so no directory is ever reported as the one this tree
        // was built from.
        return false;
    }
    
    @Override
    public Vector getSeriesOfDirectory(File parent) {
        // Returns an empty vector for any directory; series are reached only through the tree
        // nodes and getSelectedSeriesOrImages.
        return new Vector<>();
    }
    
    /**
     * Lists the documents under parent, groups them by patient and exam, and mirrors that grouping
     * as Lorratec patient, study and series nodes. Each empty outcome either throws or installs an
     * InvalidDicomDirContents in myPatients, depending on the error flag.
     */
    private void createFromLorratecFiles(File parent, Frame owner, boolean error)
    throws InterruptedException, DicomDirFileNotFound {
        // A null or empty list both count as "no Lorratec file".
        Vector temp = dm.makeLocalList(parent.getAbsolutePath(), new DefaultProgressModel(), null);

        if (temp == null || temp.isEmpty()) {
            String msg = StringUtilities.formatMessage(Language
                    .translate("There is no Lorratec file in {0}"),
                    new String[] { parent.getAbsolutePath() });
            if (error) {
                throw new DicomDirFileNotFound(msg);
            }
            myPatients = new InvalidDicomDirContents(msg);
            return;
        }

        BrowserPatientList patients = new BrowserPatientList();
        // fillFromDocMMs turns the flat document list into patients, each holding exams, each
        // holding elements; the loops below copy that nesting one level at a time.
        patients.fillFromDocMMs(temp, null);

        myPatients = new DicomDirContents();
        
        for (BrowserPatient patientBrowser : patients.getData()) {
            Patient pat = patientBrowser.getPatient();
            DicomDirLorratecPatient patient = new DicomDirLorratecPatient(pat);
            // Every node gets both a parent link and a child entry, so the tree can be walked up
            // as well as down.
            patient.parent = myPatients;
            myPatients.addChild(patient);
            for (BrowserExam studyBrowser : patientBrowser.getData()) {
                // The study node is built from the document of the exam's first element, so every
                // study field shown comes from that one document. An exam with no elements would
                // make get(0) throw.
                DocMM firstDoc = studyBrowser.getData().get(0).getDoc();
                DicomDirLorratecStudy study = new DicomDirLorratecStudy(firstDoc);
                study.parent = patient;
                patient.addChild(study);
                for (BrowserElement seriesBrowser : studyBrowser.getData()) {
                    DocMM doc = seriesBrowser.getDoc();
                    DicomDirLorratecSeries series = new DicomDirLorratecSeries(doc);
                    series.parent = study;
                    study.addChild(series);
                }
            }
        }

        // This second check covers the case where documents were listed but the grouping produced
        // no patient; its message names DICOM files rather than Lorratec files.
        if (myPatients.getChildCount() == 0) {
            String msg = StringUtilities.formatMessage(Language
                    .translate("There is no DICOM file in {0}"),
                    new String[] { parent.getAbsolutePath() });
            if (error) {
                throw new DicomDirFileNotFound(msg);
            }
            myPatients = new InvalidDicomDirContents(msg);
            return;
        }
    }

    /**
     * A patient node. Its label and details come from the Patient record, and its series are those
     * of all its studies.
     */
    private class DicomDirLorratecPatient extends DicomDirObject {
        private final Patient patient;

        public DicomDirLorratecPatient(Patient patient) {
            this.patient = patient;
        }

        /**
         * Always emits the name line; the birth date line is emitted only when the birthdate is
         * set. A template failure is logged and "-" is shown instead.
         */
        protected String getCompleteInfo() {
            String template = "{$translate$}Patient name{$endtranslate$}: {$patient.name$}\n" +
                    "{$if patient.birthdate$}{$translate$}Patient birth date{$endtranslate$}: " +
                    "{$patient.birthdate.date$}{$endif$}\n";
            PropertiesObjects context = new PropertiesObjects("patient", patient);
            try {
                return new FileTemplate(context).generateFromString(template);
            } catch (FileTemplateException e) {
                System_Out_Display.addSaveError(e);
                return "-";
            }
        }

        /**
         * All three node kinds in this class return 0 here.
         */
        protected long getNumber() {
            return 0;
        }

        /**
         * Asks each child study for its series; each study in turn asks its series, and every
         * series returns itself. A patient with two studies of three series each therefore yields
         * six entries.
         */
        protected Vector getSeries() {
            Vector series = new Vector();
            for (int s = 0; s < getChildCount(); s++) {
                DicomDirObject child = (DicomDirObject) getChild(s);
                series.addAll(child.getSeries());
            }
            return series;
        }

        public String toString() {
            PropertiesObjects context = new PropertiesObjects("patient", patient);
            String partsel = "{$patient.name$} {$patient.birthdate.date$}";
            try {
                return new FileTemplate(context).generateFromString(partsel);
            } catch (FileTemplateException e) {
                // Unlike the other nodes, a template failure here is not logged; the label falls
                // back to the bare patient name.
                return patient.getName();
            }
        }
    }

    /**
     * A study node, backed by the document of the exam's first element.
     */
    private class DicomDirLorratecStudy extends DicomDirObject {
        private final DocMM doc;

        public DicomDirLorratecStudy(DocMM doc) {
            this.doc = doc;
        }

        protected String getCompleteInfo() {
            // Each optional line (accession number, description) is emitted only when its field is
            // both defined and truthy, so a field that is absent or empty leaves no line at all.
            String template = "{$translate$}Study date{$endtranslate$}: " +
                    "{$study.acquisitionDate.date$}\n" +
                    "{$translate$}Study time{$endtranslate$}: " +
                    "{$study.acquisitionDate.time$}\n" +
                    "{$if defined study.examindex and study.examindex$}" +
                    "{$translate$}Accession number{$endtranslate$}: " +
                    "{$study.examindex$}\n{$endif$}" +
                    "{$if defined study.studydescription and study.studydescription$}" +
                    "{$translate$}Study description{$endtranslate$}: " +
                    "{$study.studydescription$}\n{$endif$}";
            PropertiesObjects context = new PropertiesObjects("document", doc);
            // "document" exposes the DocMM itself, while "study" is bound to its first element,
            // which is the header holding acquisition date, modality and the other fields the
            // templates read.
            context.put("study", doc.getFirstElement());
            try {
                return new FileTemplate(context).generateFromString(template);
            } catch (FileTemplateException e) {
                System_Out_Display.addSaveError(e);
                return "-";
            }

        }

        protected long getNumber() {
            return 0;
        }

        protected Vector getSeries() {
            Vector series = new Vector();
            for (int s = 0; s < getChildCount(); s++) {
                DicomDirObject child = (DicomDirObject) getChild(s);
                series.addAll(child.getSeries());
            }
            return series;
        }

        public String toString() {
            PropertiesObjects context = new PropertiesObjects("document", doc);
            context.put("study", doc.getFirstElement());
            String partsel = "{$study.acquisitionDate.date$} " +
                    "({$study.acquisitionDate.time$})" +
                    " {$if defined document.description and document.description$} " +
                    "{$document.description$}{$endif$}";
            try {
                return new FileTemplate(context).generateFromString(partsel);
            } catch (FileTemplateException e) {
                System_Out_Display.addSaveError(e);
                // When the template fails, the label falls back to the translated word "Study".
                return Language.translate("Study");
            }
        }

    }

    /**
     * Patient studies series.
     */
    public class DicomDirLorratecSeries extends DicomDirObject {

        /**
         * The document this series represents; its first element supplies the label, the details
         * and the icon.
         */
        private final DocMM doc;

        /**
         * Creates a new series object.
         */
        public DicomDirLorratecSeries(DocMM doc) {
            this.doc = doc;
        }

        protected String getCompleteInfo() {
            String template = "{$if defined study.modality and study.modality$}" +
                    "{$translate$}Modality{$endtranslate$}: {$study.modality$}\n{$endif$}" +
                    "{$if defined study.examtype and study.examtype$}{$translate$}Type{$endtranslate$}: " +
                    "{$study.examtype$}\n{$endif$}" +
                    "{$if defined study.examorientation and study.examorientation$}" +
                    "{$translate$}Orientation{$endtranslate$}: " +
                    "{$study.examorientation$}\n{$endif$}" +
                    "{$if defined study.seriesdescription and study.seriesdescription$}" +
                    "{$translate$}Series description{$endtranslate$}: " +
                    "{$study.seriesdescription$}\n{$endif$}";
            PropertiesObjects context = new PropertiesObjects("document", doc);
            context.put("study", doc.getFirstElement());
            try {
                return new FileTemplate(context).generateFromString(template);
            } catch (FileTemplateException e) {
                System_Out_Display.addSaveError(e);
                return "-";
            }
        }

        protected long getNumber() {
            return 0;
        }

        protected Vector getSeries() {
            // A series counts as its own single series, which ends the recursion of getSeries
            // started at patient and study nodes.
            return VectorUtilities.newVector(this);
        }

        /**
         * Marks a series as the bottom level of the tree.
         */
        protected boolean isLeaf() {
            return true;
        }

        public String toString() {
            PropertiesObjects context = new PropertiesObjects("document", doc);
            context.put("study", doc.getFirstElement());
            // Shows the modality, followed by the image count in parentheses only when nbimages is
            // defined, for example "CT (40 images)".
            String partsel = "{$study.modality$}" +
                    " {$if defined study.nbimages$} ({$study.nbimages$} " +
                    "{$translate$}images{$endtranslate$}){$endif$} ";
            try {
                return new FileTemplate(context).generateFromString(partsel);
            } catch (FileTemplateException e) {
                System_Out_Display.addSaveError(e);
                return Language.translate("Series");
            }
        }

        /**
         * Reports one icon only when the first element is an El2D whose icon bytes decode as a
         * JPEG image; otherwise it reports 0. The bytes are decoded again on every call.
         */
        public int getIconsCount() {

            if (doc.getFirstElement() instanceof El2D) {
                El2D elt = (El2D) doc.getFirstElement();
                byte[] icon = elt.getIcon();
                Image previewIcon = ImageUtilities.createImageFromJPEGByteArray(icon);
                if (previewIcon != null) { return 1; }
            }

            return 0;
        }

        /**
         * The index is ignored. The same check as in getIconsCount is repeated, so a count of 1
         * always matches a non-null icon here.
         */
        public ImageIcon getIcon(Window displayer, int index) {
            if (doc.getFirstElement() instanceof El2D) {
                El2D elt = (El2D) doc.getFirstElement();
                byte[] icon = elt.getIcon();
                Image previewIcon = ImageUtilities.createImageFromJPEGByteArray(icon);
                if (previewIcon != null) { return new ImageIcon(previewIcon); }
            }

            return null;
        }

        public DocMM getDoc() {
            return doc;
        }
    }

    /**
     * Returns the selected series; selected patients and studies are
     * expanded to all of their series.
     */
    public Vector getSelectedSeriesOrImages(Vector selectedObjects) {
        // A selected series is added as it is; a selected patient or study is expanded through
        // getSeries. Null entries fail the instanceof test and are then skipped.
        Vector result = new Vector();
        for (int i = 0; i < selectedObjects.size(); i++) {
            DicomDirObject selected = (DicomDirObject) selectedObjects.elementAt(i);

            if (selected instanceof DicomDirLorratecSeries) {
                result.addElement(selected);
                continue;
            }

            if (selected != null) {
                result.addAll(selected.getSeries());
            }
        }

        return result;
    }

    public boolean sortPatient() {
        Vector toSort = myPatients.children;
        // Compares the names in lowercase, so "adams" sorts before "Baker" even though 'B'
        // precedes 'a' in plain String order.
        Vector sorted = VectorUtilities.sort(toSort, new Comparator() {
            public int compare(Object object1, Object object2) {
                // Assumes every child is a DicomDirLorratecPatient with a non-null name.
                return ((DicomDirLorratecPatient) object1).patient.getName().
                    toLowerCase().compareTo(((DicomDirLorratecPatient) object2).patient.
                        getName().toLowerCase());
            }
        });
        // The sorted vector replaces the children list, and true is returned unconditionally.
        myPatients.children = sorted;
        return true;
    }

}
