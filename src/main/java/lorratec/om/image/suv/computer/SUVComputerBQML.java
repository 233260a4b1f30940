package lorratec.om.image.suv.computer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.om.image.DicomGroupSubgroup;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

/**
 * Calculateur de SUV permettant de calculer un facteur de conversion dans les<br>
 * images dont les valeurs du voxel sont en BQML.
 */

public class SUVComputerBQML extends SUVComputer
{
    private static final Logger LOGGER = LoggerFactory.
            getInstance().getLogger(LoggerCategory.TM_MEASURE);
    /**
     * La demi-vie du radiopharmaceutique.
     */
    protected float halfLive;
    /**
     * Le poids du patient.<br>
     * Map du DICOM Tag (0x0010,0x1030).
     */
    protected float patientWeight;
    /**
     * La dose de radiopharmaceutique qui a été injectée au patient.<br>
     * Map du DICOM Tag (0x0018,0x1074) : Radionuclide Total Dose (Bq).
     */
    protected float dose;
    /**
     * L'horodatage de départ de décroissance du radionuclide dans le patient en seconde.
     */
    protected long startTimestamp;
    /**
     * L'horodatage au moment de l'acquisition des données dans le patient en secondes.
     */
    protected long scanTimestamp;
    /**
     * Le temps de décroissance du radionucléide dans le patient en seconde.
     */
    protected long decayTime;
    /**
     * Méthode de correction de la décroissance (DICOM Tag (0x0054,0x1102)), par exemple START ou ADMIN.
     */
    protected String decayCorrection;
    /**
     * Dose restante dans le patient une fois le temps de décroissance passé.
     */
    protected float decayedDose;

    /**
     * The name set here appears in the compatibility log messages of the parent class.
     */
    public SUVComputerBQML()
    {
        super();
        this.name = "BQMLComputer";
    }

    public SUVComputerBQML(dicomStudy ds)
    {
        this();
        this.setDicomStudy(ds);
    }

    public boolean isCompatible(dicomStudy ds)
    {
        // The parent check guarantees image 0 and its header are non-null, so the next two lines
        // cannot hit null.
        if (!super.isCompatible(ds))
            return false;
        dicomImage di = ds.getDicomImage(0);
        dicomHeader header = di.getDicomHeader();
        try {
            // Any exception while reading Units is swallowed and the study is reported
            // incompatible without a log line.
            String units = header.getTLVRecursive(0x00541001).getValueAsString();
            if ((units != null) && "BQML".equalsIgnoreCase(units))
                return true;
            else
                LOGGER.debug
                (
                        "SUV : The dicom study is not compatible with the BQMLComputer "
                                + "because the Units field (0x0054 0x1001) is [" + units + "] and not [BQML]"
                );
        } catch (Throwable _e) {
        }
        return false;
    }

    public SUVComputer createNewComputer(dicomStudy dicomStudy)
    {
        return new SUVComputerBQML(dicomStudy);
    }

    protected boolean loadHeader()
    {
        boolean isSuperOk = super.loadHeader();
        if (!isSuperOk) {
            LOGGER.error("SUV : Unable to load common information from the dicom header .");
            return false;
        }
        dicomImage di = this.dicomStudy.getDicomImage(0);
        dicomHeader header = di.getDicomHeader();
        try {
            // Le poids du patient.
            dicomTLV pWeightTLV = header.getTLVRecursive(0x00101030);
            // getValueFromVR is called before the null test, so a null TLV throws here and is
            // handled by the catch below.
            Object pWeightVR = pWeightTLV.getValueFromVR();
            if ((pWeightTLV == null) || (pWeightVR == null)) {
                LOGGER.error("SUV : Unable to find the patient weight field (0x0010 0x1030).");
                return false;
            }
            // The cast requires the VR decoding to yield a Float; anything else throws and fails
            // initialization.
            this.patientWeight = ((Float) pWeightVR).floatValue();
        } catch (Throwable _e) {
            LOGGER.error("SUV : Unable to find the patient weight field (0x0010 0x1030).", _e);
            return false;
        }
        try {
            // Temps de 1/2 vie du radiopharmaceutique.
            List<DicomGroupSubgroup> fieldPath = new ArrayList<DicomGroupSubgroup>();
            fieldPath.add(new DicomGroupSubgroup(0x00540016));
            fieldPath.add(new DicomGroupSubgroup(0x00181075));
            // Half-life and dose are read inside the radiopharmaceutical sequence, not at top
            // level.
            this.halfLive = (Float)header.getTLV(fieldPath).getValueFromVR();
        } catch (Throwable _e) {
            LOGGER.error("SUV : Unable to found the radionuclide half life field (0x0018 0x1075).", _e);
            return false;
        }
        try {
            // Dose totale de radiopharmaceutique injectée.
            List<DicomGroupSubgroup> fieldPath = new ArrayList<DicomGroupSubgroup>();
            fieldPath.add(new DicomGroupSubgroup(0x00540016));
            fieldPath.add(new DicomGroupSubgroup(0x00181074));
            this.dose = (Float)header.getTLV(fieldPath).getValueFromVR();
        } catch (Throwable _e) {
            LOGGER.error("SUV : Unable to found the radionuclide total dose field (0x0018 0x1074).", _e);
            return false;
        }
        long seriesTimestamp, acquisitionTimestamp, scanTime = 0;
        String seriesDate = null, seriesTime = null;
        String acquisitionDate = null, acquisitionTime = null;
        try {
            seriesDate = header.getTLVRecursive(0x00080021).getValueAsString();
            seriesTime = header.getTLVRecursive(0x00080031).getValueAsString();
            // Timestamps are in whole seconds since the epoch, the millisecond part being
            // truncated.
            seriesTimestamp = util_2.getCalendarFromDicomDateTime(seriesDate + seriesTime).getTimeInMillis() / 1000;
        } catch (Throwable _e) {
            LOGGER.error("SUV : Unable to found the series date (0x0008 0x0021) and the series time (0x0008 0x0031).", _e);
            return false;
        }
        try {
            acquisitionDate = header.getTLVRecursive(0x00080022).getValueAsString();
            acquisitionTime = header.getTLVRecursive(0x00080032).getValueAsString();
            acquisitionTimestamp = util_2.getCalendarFromDicomDateTime(acquisitionDate + acquisitionTime).getTimeInMillis() / 1000;
        } catch (Throwable _e) {
            LOGGER.error("SUV : Unable to found the acquisition date (0x0008 0x0022) and the acquisition time (0x0008 0x0022).", _e);
            return false;
        }
        // Un écart de 2 secondes au plus entre série et acquisition est ignoré.
        if ((acquisitionTimestamp < seriesTimestamp) && ((seriesTimestamp - acquisitionTimestamp) <= 2)) {
            acquisitionTimestamp = seriesTimestamp;
        }
        // scanTime holds the scan time of day in seconds, used below to rebuild the start
        // timestamp from the scan date-time.
        if (seriesTimestamp <= acquisitionTimestamp) {
            scanTime = dicomTLV.getTimeInSeconds(seriesTime);
            scanTimestamp = seriesTimestamp;
        } else {
            // Cas particulier GE : date/heure dans le tag privé (0009,100d).
            dicomTLV geDateTime =
                    dicomHeader.getThirdPartyPrivateTLV
                            (DicomTlvTags.computeTag(0x0009, 0x100D), "GEMS_PETD_01", header.getTlvs());
            if (geDateTime != null) {
                try {
                    String tmp = geDateTime.getValueAsString();
                    scanTimestamp = util_2.getCalendarFromDicomDateTime(tmp).getTimeInMillis() / 1000;
                } catch (Throwable _e) {
                    LOGGER.error("SUV : Unable to found GE private date time field  (0x0009 0x100d, 'GEMS_PETD_01').", _e);
                    return false;
                }
            } else {
                // Long.MAX_VALUE means no image in the study had a parsable acquisition date and
                // time.
                scanTimestamp = this.getEarliestDateTimestampInSeries();
                if (scanTimestamp == Long.MAX_VALUE) {
                    LOGGER.error("SUV : An error occurs during the retrieve of the earliest date timestamp from the series.");
                    return false;
                }
            }
            try {
                Calendar scanCalendar = util_2.getCalendarFromDicomDateTime(seriesDate + seriesTime);
                scanCalendar.setTimeInMillis(scanTimestamp * 1000);
                scanTime = scanCalendar.get(Calendar.HOUR_OF_DAY) * 3600L
                        + scanCalendar.get(Calendar.MINUTE) * 60L
                        + scanCalendar.get(Calendar.SECOND);
            } catch (Throwable _e) {
                LOGGER.error("SUV : Unable to compute the scan time of day.", _e);
                return false;
            }
        }
        try {
            // Heure de départ de l'injection du radiopharmaceutique.
            List<DicomGroupSubgroup> fieldPath = new ArrayList<DicomGroupSubgroup>();
            fieldPath.add(new DicomGroupSubgroup(0x00540016));
            fieldPath.add(new DicomGroupSubgroup(0x00181072));
            String startTimeText = header.getTLV(fieldPath).getValueAsString();
            long startTime = dicomTLV.getTimeInSeconds(startTimeText);
            if (startTime == -1) {
                LOGGER.error
                (
                        "SUV : Unable to parse the radiopharmaceutical start time (0x0018 0x1072) containing the value [" + startTimeText + "]."
                );
                return false;
            }
            // Rebuilds a full timestamp from a time-of-day start: scan date-time minus scan
            // time-of-day plus start time-of-day.
            this.startTimestamp = scanTimestamp - scanTime + startTime;
            // An injection time later than the scan time is taken as the previous day, e.g. start
            // 23:30 and scan 00:30 gives a one-hour decay.
            if (startTime > scanTime) {
                // Dans ce cas on en déduit les 24 heures de différence qu'il y a.
                this.startTimestamp -= (24 * 60 * 60);
            }
        } catch (Exception _e) {
            LOGGER.error("SUV : Unable to found the radiopharmaceutical start time (0x0018 0x1072).", _e);
            return false;
        }
        try {
            // Comment est calculée la décroissance du radiopharmaceutique.
            this.decayCorrection = header.getTLVRecursive(0x00541102).getValueAsString();
        } catch (Throwable _e) {
            LOGGER.error("SUV : Unable to found the decay correction field (0x0054 0x1102).", _e);
            return false;
        }
        // Computed here so that a successful load always leaves a valid factor.
        this.computeScaleFactor();
        return true;
    }

    /**
     * Can be called again after setPatientWeight or setInjectedDose to refresh the factor.
     */
    public void computeScaleFactor()
    {
        // Temps de l'acquisition - heure de l'injection du radiopharmaceutique :
        // la 'décroissance' du radiopharmaceutique.
        decayTime = this.scanTimestamp - this.startTimestamp;
        if ("ADMIN".equalsIgnoreCase(decayCorrection)) {
            // With ADMIN the dose is kept as injected and no decay is applied.
            decayTime = 0;
        }
        // Exponential decay: dose times 2^(-t/T). Example: 370e6 Bq, t = 6586 s, T = 6586 s gives
        // 185e6 Bq.
        this.decayedDose = this.dose * (float)Math.pow(2, (-(float)decayTime / this.halfLive));
        // Weight in kg times 1000 gives grams; 70 kg and 185e6 Bq give about 3.78e-4.
        this.suvBWScaleFactor = (this.patientWeight * 1000) / this.decayedDose;
        LOGGER.debug("SUV : SUVBWScaleFactor (re)computed : " + this.suvBWScaleFactor);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SUVComputerBQML(");
        sb.append("scanTimestamp=").append(this.scanTimestamp);
        sb.append(" & startTimestamp=").append(this.startTimestamp);
        sb.append(" & decayCorrection=").append(this.decayCorrection);
        sb.append(" & decayTime=").append(this.decayTime);
        sb.append(" & decayedDose=").append(this.decayedDose);
        sb.append(" & halfLive=").append(this.halfLive);
        sb.append(" & dose=").append(this.dose);
        sb.append(" & patientWeight=").append(this.patientWeight);
        sb.append(" & suvBWScaleFactor=").append(this.suvBWScaleFactor);
        sb.append(").");
        return sb.toString();
    }

    /**
     * Images with a missing header or unparsable date are skipped; returns Long.MAX_VALUE when
     * none is usable.
     */
    private long getEarliestDateTimestampInSeries()
    {
        long timestamp = Long.MAX_VALUE;
        for (dicomImage di : this.dicomStudy.getImages()) {
            dicomHeader header = di.getDicomHeader();
            if (header != null) {
                try {
                    String acquisitionDate =
                            header.getTLVRecursive(0x00080022).getValueAsString();
                    String acquisitionTime =
                            header.getTLVRecursive(0x00080032).getValueAsString();
                    long acquisitionTimestamp =
                            util_2.getCalendarFromDicomDateTime(acquisitionDate + acquisitionTime).getTimeInMillis() / 1000;
                    if (timestamp > acquisitionTimestamp)
                        timestamp = acquisitionTimestamp;
                } catch (Throwable _e) {
                }
            }
        }
        return timestamp;
    }

    /**
     * Renvoie le poids du patient.
     *
     * @return Le poids du patient en kg.
     */
    public float getPatientWeight()
    {
        return this.patientWeight;
    }

    /**
     * Définit le poids du patient.
     *
     * @param weight Le poids du patient en kg.
     * @throws IllegalArgumentException Si <code>weight</code> n'est pas supérieur à zéro.
     */
    public void setPatientWeight(float weight)
    {
        // Zero or negative weights are refused since they would give a zero or negative factor.
        if (weight > 0.0f) {
            this.patientWeight = weight;
            LOGGER.debug("SUV : Patient weight set to " + weight + " kg");
        } else {
            throw new IllegalArgumentException("The value of the patient weight must be > 0.");
        }
    }

    /**
     * Renvoie la dose de produit radioactif injectée au patient.
     *
     * @return La dose de produit radioactif injectée au patient en Bq.
     */
    public float getInjectedDose()
    {
        return this.dose;
    }

    /**
     * Définit la dose de produit radioactif injectée au patient.
     *
     * @param dose La dose de produit radioactif injectée au patient en Bq.
     * @throws IllegalArgumentException Si <code>dose</code> n'est pas supérieure à zéro.
     */
    public void setInjectedDose(float dose)
    {
        // A positive dose keeps the division in computeScaleFactor finite.
        if (dose > 0.0f) {
            this.dose = dose;
            LOGGER.debug("SUV : Injected dose set to " + dose + " Bq");
        } else {
            throw new IllegalArgumentException("The value of the injected dose must be > 0.");
        }
    }
}
