/*
 * Converts CNTS-valued voxels to SUV with a scale factor read straight from a vendor private
 * header tag instead of one computed from dose and weight. isCompatible accepts a study only if it
 * passes the base checks, has CNTS units and a manufacturer other than Siemens/CTI. The study
 * constructor runs setDicomStudy, which calls this loadHeader override and stores its result as
 * the initialization flag. loadHeader fills suvBWScaleFactor, which the inherited toSUVValue and
 * toPhysicalValue use, so computeScaleFactor is left empty.
 */
package lorratec.om.image.suv.computer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

/**
 * Calculateur de SUV permettant de calculer un facteur de conversion dans les<br>
 * images dont les valeurs du voxel sont en CNTS.<br>
 * Le facteur est lu dans le groupe privé Philips ; les études Siemens/CTI sont refusées.
 */
public class SUVComputerCNTS extends SUVComputer {
    private static final Logger LOGGER = LoggerFactory.
            getInstance().getLogger(LoggerCategory.TM_MEASURE);

    public SUVComputerCNTS() {
        super();
        this.name = "CNTS";
    }

    public SUVComputerCNTS(dicomStudy ds) {
        // this() must run first so that name is set before setDicomStudy puts getName() in its log
        // messages; a null study makes setDicomStudy throw IllegalArgumentException.
        this();
        // If loading fails the object is still built, with isCorrectlyInitialized false and
        // suvBWScaleFactor left at its default 0.
        this.setDicomStudy(ds);
    }

    @Override
    public boolean isCompatible(dicomStudy ds) {
        if (!super.isCompatible(ds))
            return false;
        dicomImage di = ds.getDicomImage(0);
        dicomHeader header = di.getDicomHeader();
        try {
            String units = header.getTLVRecursive(0x00541001).getValueAsString();
            // Units are compared ignoring case, so "cnts" passes, and a null value is rejected
            // like any other unit.
            if ((units == null) || !"CNTS".equalsIgnoreCase(units)) {
                LOGGER.debug
                        (
                                "SUV : The dicom study is not compatible with the CNTSComputer "
                                        + "because the Units field (0x0054 0x1001) is [" + units + "] and not [CNTS]"
                        );

                return false;
            }
        } catch (Throwable _e) {
            LOGGER.debug
                    (
                            "SUV : The dicom study is not compatible with the CNTSComputer "
                                    + "because the Units field (0x0054 0x1001) is not [CNTS]"
                    );
            return false;
        }
        try {
            String manufacturer = header.getTLVRecursive(0x00080070).getValueAsString();
            // A null manufacturer value counts as not Siemens/CTI and is accepted; only a
            // case-insensitive match with Siemens/CTI rejects the study.
            if ((manufacturer == null) || !"Siemens/CTI".equalsIgnoreCase(manufacturer)) {
                return true;
            }
            LOGGER.debug
                    (
                            "SUV : The dicom study is not compatible with the CNTSComputer "
                                    + "because the Manufacturer field (0x008 0x0070) cannot be [Siemens/CTI]"
                    );
            return false;
        } catch (Throwable _e) {
            // An exception while reading the manufacturer rejects the study, whereas a null value
            // accepts it.
            LOGGER.debug
                    (
                            "SUV : The dicom study is not compatible with the CNTSComputer "
                                    + "because the Manufacturer field (0x008 0x0070) cannot be [Siemens/CTI]", _e
                    );
            return false;
        }
    }

    public SUVComputer createNewComputer(dicomStudy dicomStudy) {
        return new SUVComputerCNTS(dicomStudy);
    }

    protected boolean loadHeader() {
        // The base load checks the study, the header of its middle image and the
        // radiopharmaceutical sequence; the private tag below is then read from the first image.
        boolean isSuperOk = super.loadHeader();
        if (!isSuperOk) {
            LOGGER.error("SUV : Unable to load common information from the dicom header .");
            return false;
        }
        dicomImage di = this.dicomStudy.getDicomImage(0);
        dicomHeader header = di.getDicomHeader();
        try {
            // The private tag is found through its creator string among the header's TLVs.
            dicomTLV suvFactor =
                    dicomHeader.getThirdPartyPrivateTLV
                            (
                                    DicomTlvTags.computeTag(0x7053, 0x0000),
                                    "Philips PET Private Group",
                                    header.getTlvs()
                            );
            if ((suvFactor == null) || (suvFactor.getValueFromVR() == null)) {
                LOGGER.error("SUV :  Unable to found the Philips SUV factor field (0x7053 0x1000).");
                return false;
            }
            // A value that is not a Float throws ClassCastException here, which the catch below
            // turns into a load failure.
            this.suvBWScaleFactor = (Float) suvFactor.getValueFromVR();
            return true;
        } catch (Throwable _e) {
            LOGGER.error("SUV : Unable to found the Philips SUV factor field (0x7053 0x1000).", _e);
            return false;
        }
    }

    /**
     * Pour un calculateur SUV CNTS le facteur est lu dans le header : cette méthode ne fait rien.
     */
    public void computeScaleFactor()
    {
    }

    /**
     * setDicomStudy writes this text to the debug log once loading succeeds.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SUVComputerCNTS(");
        sb.append(" & suvBWScaleFactor=").append(this.suvBWScaleFactor);
        sb.append(").");
        return sb.toString();
    }

}
