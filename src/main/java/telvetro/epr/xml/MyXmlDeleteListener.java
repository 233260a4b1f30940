/*
 * Writes an XML export file, filled from a template file, when a document is deleted.
 * handleParameters must run first to set the export directory and the template path. Without the
 * export directory, handleDeleted(dm) writes nothing. For each ElMM element in the deleted
 * document, a free file name is chosen in the export directory and the template is filled with the
 * document, its first patient and its first element, while worklist data is built from the same
 * document.
 */
package telvetro.epr.xml;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.om.DeleteListener;
import lorratec.om.dm;
import lorratec.util.FileTemplate;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistProvider;

/**
 *
 * xml export on deletion
 */
public class MyXmlDeleteListener implements DeleteListener {

    /**
     * Set only from a non-empty exportPath property.
     */
    String exportPath = null;
    /**
     * Path of the template file, taken from xmlDeleteForm.
     */
    String originalXML = null;

    /**
     * Empty property values are ignored, so an earlier value stays. A missing export path is
     * logged, but true is still returned.
     */
    public boolean handleParameters(LorratecProperties propP) {
        String val = null;
        val = propP.getProperty("exportPath");
        if (val != null) {
            if (!val.isEmpty()) {
                exportPath = val;
            }
        }
        if (exportPath == null) {
            System_Out_Display.addSaveError("myXmlDeleteListener : exportPath value is null ");
        }
        val = propP.getProperty("xmlDeleteForm");
        if (val != null) {
            if (!val.isEmpty()) {
                originalXML = val;
            }
        }
        return true;
    }

    /**
     * Deletion by id writes nothing.
     */
    public boolean handleDeleted(String id) {
        return true;
    }

    public boolean handleDeleted(dm theDocument) {
        if (theDocument == null) {
            return false;
        }
        if (exportPath == null) {
            return false;
        }
        String nameOfTheFile = null;
        Vector ve = theDocument.getElementsVector();
        ElMM em = null;
        basicElHeader bel;
        // One export file is written per ElMM element. A document with none still returns true
        // with nothing written.
        for (Enumeration e = ve.elements(); e.hasMoreElements();) {
            bel = (basicElHeader) e.nextElement();
            if (bel instanceof ElMM) {
                em = (ElMM) bel;
                String patientName = null;
                String patientID = null;
                String examID = null;

                // Missing patient data falls back to Unknown and 00000, as does a missing exam
                // index.
                Patient p = em.getPatient();
                if (p != null) {
                    if (p.getName() != null) {
                        patientName = p.getName();
                    } else {
                        patientName = "Unknown";
                    }
                    if (p.getPrimaryIdentifierValue() != null) {
                        patientID = p.getPrimaryIdentifierValue();
                    } else {
                        patientID = "00000";
                    }
                } else {
                    patientID = "00000";
                    patientName = "Unknown";
                }
                if (em.getExamIndex() != null) {
                    examID = em.getExamIndex();
                } else {
                    examID = "00000";
                }

                // Each element gets its own name because the file written for the previous element
                // already exists, so two ElMM elements in document D1 give D1.0 and D1.1.
                nameOfTheFile = this.findAName(this.exportPath, theDocument.getId());
                writeInformation(nameOfTheFile, theDocument, patientName, patientID, examID);
            }
        }
        return true;
    }

    /**
     * Counts up from 0 until a name is free. Document "D1" in "/out" gives "/out/D1.0.lorratec",
     * then "/out/D1.1.lorratec". The caller adds ".xml", so this check looks for the ".xml" file
     * it would write.
     */
    public String findAName(String export, String orig) {
        String nameOfTheFile = export + File.separator + orig;
        int counter = 0;
        boolean exit = false;
        String current = null;
        File f = null;
        while (!exit) {
            current = nameOfTheFile +"."+ counter + ".lorratec";
            f = new File(current + ".xml");
            if (!f.exists()) {
                exit = true;
            } else {
                counter++;
            }
        }
        return current;
    }

    private boolean writeInformation(String name, dm document, String patientName, String patientID, String examID) {
        // The first element's exam type and description are escaped for XML in the document
        // itself, before the template reads them.
        if (document.getFirstElement() instanceof El2D) {
            ((El2D) document.getFirstElement()).setExamType(StringUtilities.prepareStringForXML(((El2D) document.getFirstElement()).getExamType()));
        }
        document.getFirstElement().setDescription(StringUtilities.prepareStringForXML(document.getFirstElement().getDescription()));
        PropertiesObjects objs = new PropertiesObjects();
        objs.put("document", document);
        // The patient is only set when the document has patients.
        if (!document.getPatients().isEmpty()) {
            objs.put("patient", document.getPatients().firstElement());
        }
        objs.put("study", document.getFirstElement());
        createWorklistInformation(document);

        File f = new File(name + ".xml");
        FileTemplate fileTemplate = new FileTemplate(objs);

        // Generation failures, including a template path that was never set, are only logged, and
        // the method returns true either way.
        try {
            fileTemplate.generateFromFileToFile(f, new File(this.originalXML));
        } catch (Exception e) {
            System_Out_Display.addSaveError("ThumbManager.fileTemplate generation " + e.toString());
        }
        return true;
    }

    /**
     * Builds a new WkObject for each ElMM element and returns the one for the last, or null if
     * there is none.
     */
    public WkObject createWorklistInformation(dm theDocument) {
        if (theDocument == null) {
            return null;
        }
        WkObject wko = null;
        Vector ve = theDocument.getElementsVector();
        ElMM elmm = null;
        basicElHeader bel1;
        for (Enumeration e = ve.elements(); e.hasMoreElements();) {
            bel1 = (basicElHeader) e.nextElement();
            if (bel1 instanceof ElMM) {
                elmm = (ElMM) bel1;
                wko = new WkObject();
                if (elmm.getPatient() != null) {
                    if (elmm.getPatient().getName() != null) {
                        wko.setPatientName(elmm.getPatient().getName());
                    } else {
                        wko.setPatientName("unknown");
                    }
                    if (elmm.getPatient().getPersonIdentifiers() != null) {
                        wko.setPersonIdentifiers(elmm.getPatient().getPersonIdentifiers());
                    } else {
                        // Without person identifiers, a temporary id created from the patient is
                        // used.
                        wko.setPersonIdentifiers(new PersonIdentifiers(new PersonIdentifier(IssuerManager.createTemporaryId(elmm.getPatient()))));
                    }
                    if (elmm.getPatient().getBirthDate() != null) {
                        // Birth date and sex are set only when present. With no patient at all,
                        // the name and id get defaults instead.
                        wko.setPatientBirthdate(util_2.getShortStringFromDateCalendar(elmm.getPatient().getBirthDate(), 0));
                    }
                    if (elmm.getPatient().getSex() != null) {
                        wko.setPatientSex(elmm.getPatient().getSex());
                    }
                } else {
                    wko.setPatientName("unknown");
                    wko.setPatientId("00000");
                }
                // Modality and referring physician come from the document's first element, not the
                // current one. Any exception while reading them is logged, and the remaining
                // fields are still set.
                if (!theDocument.getElementsVector().isEmpty()) {
                    try {
                        bel1 = theDocument.getElementsVector().elementAt(0);
                        String modality;
                        if (bel1 instanceof IModality) {
                            modality = ((IModality) bel1).getModality();
                            if (modality != null) {
                                wko.setModality(modality);
                            }
                        }
                        if (bel1 instanceof ElMM) {
                            String refPhys = ((ElMM) bel1).getOrderingPhysician().getName();
                            if (refPhys != null) {
                                wko.addReferringPhysician(refPhys);
                            }
                        }
                    } catch (Exception e1) {
                        System_Out_Display.addSaveError("ThumbManager.createWKInfo : Impossible to add the modality " + e1.toString());
                    }
                }
                if (elmm.getExamIndex() != null) {
                    wko.setAccessionNumber(elmm.getExamIndex());
                } else {
                    wko.setAccessionNumber("00000");
                }
                if (elmm.getAcquisitionDate() != null) {
                    // The acquisition date is formatted as a DICOM date-time string; when it is
                    // missing, the study date stays unset.
                    wko.setStudyDateAndTime(util_2.getDicomStringFromDateCalendar(elmm.getAcquisitionDate(), 0));
                }
                // The description is the document name passed through the worklist name
                // normalizer.
                wko.setDescription(WorklistProvider.normalizePNSeparations(theDocument.getName(), false, -1, false));

                elmm = null;
            }
        }
        return wko;
    }
}
