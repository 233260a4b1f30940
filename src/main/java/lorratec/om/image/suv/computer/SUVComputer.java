package lorratec.om.image.suv.computer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;

/**
 * Classe abstraite permettant de définir les objets servant à calculer un facteur de conversion SUVScaleBW<br>
 * permettant de convertir une image 3D en image 3D SUV en fonction d'un type particulier de modalité.
 *
 * @see SUVComputerBQML
 * @see SUVComputerCNTS
 */
public abstract class SUVComputer {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    /**
     * Nom de ce calculateur SUV.
     */
    protected String name;
    /**
     * Donnée DICOM d'entrée permettant le calcul du/des facteur(s) de conversion.
     */
    protected dicomStudy dicomStudy;
    /**
     * Attribut booléen permettant à l'utilisateur de savoir si l'objet est correctement initialisé.
     */
    protected boolean isCorrectlyInitialized = false;
    /**
     * Le facteur de conversion IMAGE -> SUV.
     */
    protected float suvBWScaleFactor;

    /**
     * Méthode qui calcule le facteur de conversion SUV.<br>
     * Cette opération dépend du calculateur SUV courant ; pour un calculateur SUV CNTS elle ne fait rien du tout.
     */
    public abstract void computeScaleFactor();

    /**
     * Méthode permettant de créer le bon calculateur SUV.
     *
     * @return Un nouveau calculateur SUV initialisé avec <code>dicomStudy</code>.
     */
    public abstract SUVComputer createNewComputer(dicomStudy dicomStudy);

    /**
     * Convertit une valeur physique stockée dans les données DICOM en valeur SUV.
     *
     * @param physicalValue La valeur à convertir.
     * @return Le produit : physicalValue * this.suvBWScaleFactor.
     */
    public float toSUVValue(float physicalValue)
    {
        // The factor is only meaningful once the computer is correctly initialized; before that it
        // is 0 and every result is 0.
        return physicalValue * this.suvBWScaleFactor;
    }

    /**
     * Convertit une valeur SUV en valeur physique : suv / this.suvBWScaleFactor, tronquée en entier.
     */
    public int toPhysicalValue(float suv)
    {
        // Inverse of toSUVValue, truncated toward zero; with a factor of 0 the float division
        // gives infinity or NaN, cast to Integer.MAX_VALUE, MIN_VALUE or 0.
        return (int) (suv / this.suvBWScaleFactor);
    }

    /**
     * Retourne <code>true</code> si l'image, la série et le header de <code>ds</code> sont compatibles
     * avec ce calculateur SUV.
     *
     * @param ds Le dicomStudy à tester.
     * @return <code>true</code> si l'étude est compatible.
     */
    public boolean isCompatible(dicomStudy ds)
    {
        if (ds == null) {
            return false;
        }
        // Compatibility is judged on the first image only, while loadHeader reads the middle
        // image.
        dicomImage di = ds.getDicomImage(0);
        // L'état 2 correspond à une étude pseudo-DICOM.
        if ((di == null) || (di.getState() == 2)) {
            LOGGER.debug
            (
                    "SUV : The dicom study is not compatible with the " + this.getName() + " computer because it's a pseudo DICOM study."
            );
            return false;
        }
        dicomHeader header = di.getDicomHeader();
        if (header == null) {
            LOGGER.debug
            (
                    "SUV : The dicom study is not compatible with the " + this.getName() + " computer because the dicom header is not available."
            );
            return false;
        }
        // Both calculators need the radiopharmaceutical sequence, so its absence rejects the study
        // for every subclass.
        Object sequence = header.getTLVRecursive(0x00540016);
        if (sequence == null) {
            LOGGER.debug
            (
                    "SUV : The dicom study is not compatible with the " + this.getName() + " computer because the RadiopharmaceuticalInformationSeq field "
                            + "(0x0054 0x0016) is not available."
            );
            return false;
        }
        // A missing tag makes getTLVRecursive(...).getValueAsString() throw; the catch turns that
        // into "not compatible" instead of propagating.
        try {
            String correctedImage = header.getTLVRecursive(0x00280051).getValueAsString();
            String decayCorrection = header.getTLVRecursive(0x00541102).getValueAsString();
            // Substring test, case-insensitive, so any CorrectedImage list containing ATTN passes.
            if ((correctedImage == null) || !correctedImage.toUpperCase().contains("ATTN")) {
                LOGGER.debug
                (
                        "SUV : The dicom study is not compatible with the " + this.getName() + " computer because the CorrectedImage field "
                                + "(0x0028 0x0051) [" + correctedImage + "] doesn't contain the value [ATTN]."
                );
                return false;
            }
            // Only START and ADMIN are accepted; the BQML decay time depends on which one is set.
            if ((decayCorrection == null) || (!"START".equalsIgnoreCase(decayCorrection) && !"ADMIN".equalsIgnoreCase(decayCorrection))) {
                LOGGER.debug
                (
                        "SUV : The dicom study is not compatible with the " + this.getName() + " computer because the DecayCorrection field "
                                + "(0x0054 0x1102) [" + decayCorrection + "] doesn't equal the value [START] or [ADMIN]."
                );
                return false;
            }
        } catch (Throwable e) {
            LOGGER.error("SUV : The dicom study is not compatible with the " + this.getName() + " computer because an exception occurs.", e);
            return false;
        }
        return true;
    }

    /**
     * Checks the common preconditions; subclasses call this first and abort when it returns false.
     */
    protected boolean loadHeader()
    {
        if (this.dicomStudy == null) {
            LOGGER.error("SUV : Unable to load information from the dicom header because the current dicom study is null.");
            return false;
        }
        // Middle real image, e.g. 7 real images gives index 3; with 0 real images index 0 is used.
        dicomImage di = this.dicomStudy.getDicomImage(this.dicomStudy.getNumberOfRealImages() / 2);
        if (di == null) {
            LOGGER.error("SUV : Unable to load information from a PSEUDO or a null dicom study. + " + di);
            return false;
        }
        dicomHeader header = di.getDicomHeader();
        if (header == null) {
            LOGGER.error("SUV : Unable to load information from a null dicom header.");
            return false;
        }
        Object sequence = header.getTLVRecursive(0x00540016);
        if (sequence == null) {
            LOGGER.error("SUV : Unable to found the dicom sequence (0x0054 0x0016).");
            return false;
        }
        return true;
    }

    /**
     * Runs loadHeader immediately, so the constructor taking a study leaves the object initialized
     * or flagged as not initialized, without throwing for bad headers.
     */
    protected void setDicomStudy(dicomStudy ds)
    {
        if (ds != null) {
            this.dicomStudy = ds;
            boolean isOk = this.loadHeader();
            this.setCorrectlyInitialized(isOk);
            if (!isOk) {
                LOGGER.error
                (
                        "SUV : This SUV computer [" + this.getName() + "] is not correctly initialized!"
                                + " See logs for more information."
                );
            } else {
                LOGGER.debug("SUV : The SUV computer is correctly initialized : " + this.toString());
            }
        } else {
            // Only a null study throws; a study with an unusable header only clears
            // isCorrectlyInitialized.
            throw new IllegalArgumentException("The provided dicom study cannot be null!");
        }
    }

    public String getName()
    {
        return this.name;
    }

    public void setCorrectlyInitialized(boolean isOk)
    {
        this.isCorrectlyInitialized = isOk;
    }

    public boolean isCorrectlyInitialized()
    {
        return this.isCorrectlyInitialized;
    }
}
