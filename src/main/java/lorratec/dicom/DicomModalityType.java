/*
 * Defines the DICOM modality codes as enum constants, each pairing a short acronym with a
 * human-readable description. Callers read those two values through the getters, or test a raw
 * modality string against a constant with matches, which compares acronyms case-insensitively.
 * toString gives a labelled debug form rather than the bare acronym.
 */
package lorratec.dicom;

/**
 * Each constant's acronym is spelled the same as the constant name, so callers can compare either
 * one.
 */
public enum DicomModalityType {
    // DICOM
    CR("CR", "Computed Radiography"),
    CT("CT", "Computed Tomography"),
    MR("MR", "Magnetic Resonance"),
    NM("NM", "Nuclear Medicine"),
    US("US", "Ultrasound"),
    OT("OT", "Other"),
    BI("BI", "Biomagnetic imaging"),
    DG("DG", "Diaphanography"),
    ES("ES", "Endoscopy"),
    LS("LS", "Laser surface scan"),
    PT("PT", "Positron emission tomography (PET)"),
    RG("RG", "Radiographic imaging (conventional film/screen)"),
    TG("TG", "Thermography"),
    XA("XA", "X-Ray Angiography"),

    // Conventional radiology
    RF("RF", "Radio Fluoroscopy"),

    // Radiotherapy
    RTIMAGE("RTIMAGE", "Radiotherapy Image"),
    RTDOSE("RTDOSE", "Radiotherapy Dose"),
    RTSTRUCT("RTSTRUCT", "Radiotherapy Structure Set"),
    RTPLAN("RTPLAN", "Radiotherapy Plan"),
    RTRECORD("RTRECORD", "RT Treatment Record"),

    // Others
    HC("HC", "Hard Copy"),
    DX("DX", "Digital Radiography"),
    MG("MG", "Mammography"),
    IO("IO", "Intra-oral Radiography"),
    PX("PX", "Panoramic X-Ray"),
    GM("GM", "General Microscopy"),
    SM("SM", "Slide Microscopy"),
    XC("XC", "External-camera Photography"),
    PR("PR", "Presentation State"),
    AU("AU", "Audio"),
    ECG("ECG", "Electrocardiography"),
    EPS("EPS", "Cardiac Electrophysiology"),
    HD("HD", "Hemodynamic Waveform"),
    SR("SR", "SR Document"),
    IVUS("IVUS", "Intravascular Ultrasound"),
    OP("OP", "Ophthalmic Photography"),
    SMR("SMR", "Stereometric Relationship"),
    AR("AR", "Autorefraction"),
    KER("KER", "Keratometry"),
    VA("VA", "Visual Acuity"),
    SRF("SRF", "Subjective Refraction"),
    OCT("OCT", "Optical Coherence Tomography (non-Ophthalmic)"),
    LEN("LEN", "Lensometry"),
    OPV("OPV", "Ophthalmic Visual Field"),
    OPM("OPM", "Ophthalmic Mapping"),
    OAM("OAM", "Ophthalmic Axial Measurements"),
    RESP("RESP", "Respiratory Waveform"),
    KO("KO", "Key Object Selection"),
    SEG("SEG", "Segmentation"),
    REG("REG", "Registration"),
    OPT("OPT", "Ophthalmic Tomography"),
    BDUS("BDUS", "Bone Densitometry (ultrasound)"),
    BMD("BMD", "Bone Densitometry (X-Ray)"),
    DOC("DOC", "Document"),
    FID("FID", "Fiducials"),
    PLAN("PLAN", "Plan"),
    IOL("IOL", "Intraocular Lens Data"),
    IVOCT("IVOCT", "Intravascular Optical Coherence Tomography")
    ;

    /**
     * Set once by the constructor from the constant's declaration. Nothing shown changes them
     * afterwards.
     */
    private String acronym;
    private String description;

    DicomModalityType(String acronym, String description) {
        this.acronym = acronym;
        this.description = description;
    }

    public String getAcronym() {
        return acronym;
    }

    public String getDescription() {
        return description;
    }

    /**
     * For example, CT renders as Modality{acronym=CT, description='Computed Tomography'}. Code
     * that needs the bare code should call getAcronym or name(), not this method.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Modality");
        sb.append("{acronym=").append(acronym);
        sb.append(", description='").append(description).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * A null argument returns false instead of throwing. Case is ignored, so "ct" and "Ct" both
     * match CT. Surrounding spaces are not trimmed, so " CT" does not match.
     */
    public boolean matches(String acronym) {
        boolean ret = false;
        if(acronym != null) {
            ret = this.acronym.equalsIgnoreCase(acronym);
        }
        return ret;
    }
}
