/*
 * Describes a 2D image series element in the database layer: modality, pixel dimensions, slice
 * count, bits stored, series number, icon and an optional dose series, on top of the common
 * element header it extends. writeToOOS writes a version string, an opening tag, the parent fields
 * and then this class's fields in a fixed order. fillFromOIS reads them back in that same order
 * and can still read an older untagged layout. completeHeaderFromDocMMs folds the El2D elements of
 * several documents into this header and keeps only the values they share. Property lookups map
 * numeric codes to raw or display values and pass unknown codes to the parent.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.dose.images.DoseSeries;
import lorratec.db.dose.images.SeriesDoseFactory;
import lorratec.entity.tmpTool.IAnonymisable;
import lorratec.entity.tmr.DefaultComplexCellInfo;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * Anonymisation of a single element is refused because anonymize always throws. isAnonymizable
 * still evaluates the configured condition, with this element exposed to it under the name study.
 */
public class El2D extends ElMM implements IModality,  IAnonymisable, IIconProvider {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    static final long serialVersionUID = 87654321L;

    /**
     * Short modality code such as CT or US. It selects the nickname shown to users and the dose
     * series factory used when reading a stream.
     */
    private String mModality;
    private short mX;
    private short mY;
    /**
     * Width recorded by the first non-negative setXSize call made while both the current and the
     * original width are still zero. Later resizes leave it unchanged, so the first known size
     * stays available; originalY follows the same rule for the height.
     */
    private short originalX;
    private short originalY;
    /**
     * Stored as a short; setNbSlices narrows its int argument, so counts must fit in a short.
     */
    private short mNbSlices;
    private DoseSeries doseSeries;
    /**
     * Zero is shown as unknown by getFormattedPropertyValue, and the same holds for bitsStored and
     * seriesNumber below.
     */
    private int originalNbFiles;
    private int bitsStored;
	private int seriesNumber;
    /**
     * Icon bytes, written to and read from the header stream in every layout.
     */
    private byte[] icon;
    /**
     * Stored in the stream only for streaming method 2; otherwise fillFromOIS rebuilds it from the
     * header path.
     */
    private String iconUrl;

    /**
     * Written first by writeToOOS. fillFromOIS strips the El2D. prefix and uses the number after
     * it, here 5, to pick the tagged layout.
     */
    public static final String HEADER_VERSION = "El2D.5";

    /**
     * Every 2D element passes the same fixed label to its parent.
     */
    public El2D() {
        super("2D image");
    }

    /* (non-Javadoc)
	 * @see lorratec.db.basicElHeader#copyFrom(lorratec.db.basicElHeader)
	 */
	@Override
    public void copyFrom(basicElHeader bel) {
        // The parent copies the common header first. The 2D fields are copied only when the source
        // is itself an El2D, so copying from another element type leaves them untouched.
        super.copyFrom(bel);
        if (bel instanceof El2D) {
            El2D el2d = (El2D) bel;
            // A null source modality does not erase the one already held; the icon URL and the
            // dose series below follow the same rule.
            if (el2d.getModality() != null) {
                setModality(el2d.getModality());
            }
            // Sizes go through the normal setters, so the original width and height are captured
            // only if this header still had zero sizes. The source's own original sizes are not
            // copied.
            setXSize(el2d.getXSize());
            setYSize(el2d.getYSize());
            setNbSlices(el2d.getNbSlices());
            setOriginalNbFiles(el2d.getOriginalNbFiles());
            setBitsStored(el2d.getBitsStored());
			setSeriesNumber(el2d.getSeriesNumber());
            if (el2d.getIconUrl() != null)
                setIconUrl(el2d.getIconUrl());
            // The icon bytes pass through util_2.cloneByteArray before being stored.
            setIcon(util_2.cloneByteArray(el2d.getIcon()));
            DoseSeries doseSeries = el2d.getDoseSeries();
            if( doseSeries != null ) {
                // setDoseSeries only assigns the reference, so both headers share the same
                // DoseSeries object afterwards.
                setDoseSeries(doseSeries);
            }
        }
    }

    /* (non-Javadoc)
     * @see lorratec.db.basicElHeader#isCorrect()
     */
    @Override
    public boolean isCorrect() {
        // Adds no checks beyond the parent's.
        return super.isCorrect();
    }



    @Override
    public String getModality() {
        return mModality;
    }

    @Override
    public void setModality(String modality) {
        mModality = modality;
    }

    public short getXSize() {
        return mX;
    }

    /**
     * A negative width returns false and leaves every field unchanged. Example: on a fresh header,
     * setXSize(512) sets both the width and the original width to 512, and a later setXSize(256)
     * changes only the width.
     */
    public boolean setXSize(short xSize) {
        if (xSize < 0)
            return false;
        else {
            /* very poor but useful method to get the original information
             * for the cases the file sizes have been modified
             */
            if (mX == 0 && originalX == 0)
                originalX = xSize;
            mX = xSize;
            return true;
        }
    }

    /**
     * Same rule as the short overload. The sign check runs on the int before the cast, which keeps
     * only the low 16 bits, so callers must keep values within the short range.
     */
    public boolean setXSize(int xSize) {
        if (xSize < 0)
            return false;
        else {
            if (mX == 0 && originalX == 0)
                originalX = (short)xSize;
            mX = (short) xSize;
            return true;
        }
    }

    public short getYSize() {
        return mY;
    }

    /**
     * Mirrors setXSize for the height: the first non-negative value set while height and original
     * height are both zero also becomes the original height.
     */
    public boolean setYSize(short ySize) {
        if (ySize < 0)
            return false;
        else {
            if (mY == 0 && originalY == 0)
                originalY = ySize;
            mY = ySize;
            return true;
        }
    }

    public boolean setYSize(int ySize) {
        if (ySize < 0)
            return false;
        else {
            if (mY == 0 && originalY == 0)
                originalY = (short) ySize;

            mY = (short) ySize;
            return true;
        }
    }

    public short getOriginalXSize() {
        return originalX;
    }

    /**
     * Unlike setXSize, this overwrites the original width unconditionally, so a stored original
     * value can be restored directly.
     */
    public boolean setOriginalXSize(short xSize) {
        if (xSize < 0) {
            return false;
        }
        originalX = xSize;
        return true;
    }

    public short getOriginalYSize() {
        return originalY;
    }

    /**
     * Overwrites the original height unconditionally; negative values return false.
     */
    public boolean setoriginalYSize(short ySize) {
        if (ySize < 0) {
            return false;
        }
        originalY = ySize;
        return true;
    }


    public short getNbSlices() {
        return mNbSlices;
    }


    /**
     * Negative counts return false and zero is accepted; the int is narrowed to short.
     */
    public boolean setNbSlices(int nbSlices) {
        if (nbSlices < 0)
            return false;
        else {
            mNbSlices = (short) nbSlices;
            return true;
        }
    }

    public int getOriginalNbFiles() {
        return originalNbFiles;
    }

    public void setOriginalNbFiles (int originalNbFiles) {
        this.originalNbFiles = originalNbFiles;
    }

    public int getBitsStored() {
        return bitsStored;
    }

    public void setBitsStored (int bitsStored) {
        this.bitsStored = bitsStored;
    }


	/**
	 * Merges the headers of every El2D element found in the given documents into this one, in list
	 * order, and skips elements of other types. For most fields a value is adopted while this
	 * header has none. Once any element disagrees or lacks the value, the field is cleared and its
	 * KO flag stops later elements from filling it again. A null or empty list leaves the header
	 * unchanged.
	 */
	public void completeHeaderFromDocMMs(List<DocMM> DocMMs) {
        El2D el2d;
        DocMM docmm = null;
        boolean KO_examIndex;
        boolean KO_orderingPhysician;
        boolean KO_performingPhysician;
        boolean KO_modality;
        boolean KO_examType;
        boolean KO_examOrientation;
        int i, j, k, ind;
        boolean recipient_found;
        ElUserAccess eua = null;
        boolean KO_patient;

        if (DocMMs == null || DocMMs.size() < 1) {
            return;
        }

        // Stays true until the first El2D element is processed, so that element's photometric
        // interpretation becomes the starting value.
        boolean firstPass = true;

        KO_examIndex = false;
        KO_orderingPhysician = false;
        KO_performingPhysician = false;
        KO_modality = false;
        KO_examType = false;
        KO_examOrientation = false;
        recipient_found = false;
        KO_patient = false;
        
        for (i = 0; i < DocMMs.size(); i++) {
            docmm = DocMMs.get(i);
            for (ind = 0; ind < docmm.getElementsVector().size(); ind++) {
                basicElHeader bel = docmm.getElementsVector().get(ind);
                if (bel instanceof El2D) {

                    el2d = (El2D)bel;

                    // Example: exam indexes A, A, B, A leave the index null. B sets KO_examIndex,
                    // and the final A cannot be adopted again.
                    if (getExamIndex() == null) {
                        if (!KO_examIndex)
                            setExamIndex(el2d.getExamIndex());
                    } else if (el2d.getExamIndex() == null
                            || getExamIndex().compareTo(el2d.getExamIndex())
                            != 0
                            ) {
                        KO_examIndex = true;
                        setExamIndex(null);
                    }
                    // The acquisition date is never cleared. It ends as the latest non-null date,
                    // because a stored date is replaced whenever compareTo finds it earlier than
                    // the element's.
                    if (getAcquisitionDate() == null) {
                        setAcquisitionDate(el2d.getAcquisitionDate());
                    } else if (el2d.getAcquisitionDate() != null) {
                        if (getAcquisitionDate().compareTo(el2d.getAcquisitionDate()) < 0)
                            setAcquisitionDate(el2d.getAcquisitionDate());
                    }

                    // Physicians and patient are compared with equals, while exam index, modality,
                    // type and orientation use compareTo. In both cases a null on the element side
                    // clears the field.
                    if (getOrderingPhysician() == null) {
                        if (!KO_orderingPhysician)
                            setOrderingPhysician(el2d.getOrderingPhysician());
                    } else if (el2d.getOrderingPhysician() == null
                            || !getOrderingPhysician().equals(el2d.getOrderingPhysician())
                            ) {
                        KO_orderingPhysician = true;
                        setOrderingPhysician(null);
                    }
                    if (getPerformingPhysician() == null) {
                        if (!KO_performingPhysician)
                            setPerformingPhysician(el2d.getPerformingPhysician());
                    } else if (el2d.getPerformingPhysician() == null
                            || !getPerformingPhysician().equals(el2d.getPerformingPhysician())
                            ) {
                        KO_performingPhysician = true;
                        setPerformingPhysician(null);
                    }
                    if (getModality() == null) {
                        if (!KO_modality)
                            setModality(el2d.getModality());
                    } else if (el2d.getModality() == null
                            || getModality().compareTo(el2d.getModality())
                            != 0) {
                        KO_modality = true;
                        setModality(null);
                    }
                    if (getExamType() == null) {
                        if (!KO_examType)
                            setExamType(el2d.getExamType());
                    } else if (el2d.getExamType() == null
                            || getExamType().compareTo(el2d.getExamType())
                            != 0) {
                        KO_examType = true;
                        setExamType(null);
                    }
                    if (getExamOrientation() == null) {
                        if (!KO_examOrientation)
                            setExamOrientation(el2d.getExamOrientation());
                    } else if (el2d.getExamOrientation() == null
                            || getExamOrientation().compareTo(el2d.getExamOrientation())
                            != 0) {
                        KO_examOrientation = true;
                        setExamOrientation(null);
                    }
                    // Recipients are intersected by user address. An empty list is filled with
                    // copies of the element's recipients, and a non-empty one keeps only addresses
                    // also present in the element. Example: held a, b, c and element b, c, d
                    // leaves b, c. An element with no recipients leaves the list as it is.
                    if (getRecipients() == null || getRecipients().isEmpty()) {
                        if (el2d.getRecipients() != null) {
                            for (k = 0; k < el2d.getRecipients().size(); k++)
                                addRecipient(ElUserAccess.copy(el2d.getRecipients().get(k)));
                        }
                    } else if (el2d.getRecipients() != null && !el2d.getRecipients().isEmpty()) {

                        j = 0;
                        // j advances only when the entry is kept, because removing index j shifts
                        // the next entry into that slot.
                        while (j < getRecipients().size()) {
                            eua = getRecipients().get(j);
                            recipient_found = false;
                            for (k = 0; k < el2d.getRecipients().size(); k++) {
                                if (eua.getUserTmAddress().compareTo(el2d.getRecipients().get(k).getUserTmAddress()) == 0) {
                                    recipient_found = true;
                                    break;
                                }
                            }
                            /*
                                 * if the recipient is not found, then we must remove it from the
                                 * list of the seconday header
                             */
                            if (!recipient_found)
                                getRecipients().remove(j);
                            else
                                j++;
                        }
                    }
                    if (getPatient() == null) {
                        if (!KO_patient)
                            setPatient(el2d.getPatient());
                    } else if (el2d.getPatient() == null
                            || !getPatient().equals(el2d.getPatient())
                            ) {
                        KO_patient = true;
                        setPatient(null);
                    }
                    /* Use the photometric interpretation if the related DocMMs headers
                         * are all identical. Else, leave the field blank.
                     */
                    if (firstPass) {
                        // After the first element, the value is cleared when exactly one side is
                        // null, or when both are non-null and the != test holds. Once cleared it
                        // stays null, since a later non-null value also meets the clearing test.
                        setPhotometricInterpretation(el2d.getPhotometricInterpretation());
                    } else if (getPhotometricInterpretation() != null &&
                            el2d.getPhotometricInterpretation() == null ||
                            getPhotometricInterpretation() == null &&
                                    el2d.getPhotometricInterpretation() != null ||
                                    getPhotometricInterpretation() != null &&
                                            el2d.getPhotometricInterpretation() != null &&
                                            getPhotometricInterpretation() != el2d.getPhotometricInterpretation() ) {
                        setPhotometricInterpretation(null);
                    }
                    firstPass = false;
                }
            }
        }
        return;
    }


    /* (non-Javadoc)
     * @see lorratec.db.basicElHeader#fillFromOIS(java.io.ObjectInputStream, java.lang.String, java.lang.String, int)
     */
    @Override
	public void fillFromOIS(ObjectInputStream ois, String version,String headerPath, int streamingMethod)  throws Exception {
        // The version string written first by writeToOOS is not read here; it is passed in as
        // version, with or without the El2D. prefix.
        String elementsVersion = null;

        if( version.startsWith("El2D.") )
            elementsVersion = version.substring(5);
        else
            elementsVersion = version;

        // A non-numeric version makes Integer.valueOf throw NumberFormatException before any data
        // is read. Example: El2D.5 becomes 5 and takes the tagged branch, while 3 takes the legacy
        // branch.
        int versionInt = Integer.valueOf(elementsVersion);
        // the version is OK for this release of El2D
        if( versionInt == 4 || versionInt == 5 ) {
            try {
                Object obj = null;

                // Moves to the opening tag before the parent reads its part. The parent gets the
                // stripped number, whereas the dose series below gets the original version string.
                seek(ois, "sEl2D");

                super.fillFromOIS(ois, elementsVersion, headerPath ,streamingMethod);
                // Each read from here must match the order of writes in writeToOOS exactly. The
                // closing tag name is passed along; reaching it ends up in the EndTAGException
                // handler below, and fields not yet read keep their current values.
                obj = getNextObject(ois, "eEl2D");
                setModality((String)obj);
                obj = getNextObject(ois, "eEl2D");
                setExamType((String)obj);
                obj = getNextObject(ois, "eEl2D");
                // Exam orientation is restored from the slot where writeToOOS writes it; the read
                // also keeps the following fields aligned with the stream.
                setExamOrientation((String)obj);
                obj = getNextObject(ois, "eEl2D");
                // Sizes are restored through setXSize and setYSize, so original sizes are captured
                // only if this header still had zero sizes.
                setXSize(((Short)obj).shortValue());
                obj = getNextObject(ois, "eEl2D");
                setYSize(((Short)obj).shortValue());
                obj = getNextObject(ois, "eEl2D");
                setNbSlices(((Short)obj).shortValue());

                // Only streaming method 2 carries the icon URL in the stream. Otherwise the URL is
                // rebuilt by probing headerPath/em/<id>.tmi, then headerPath/../em/<id>.tmi, and
                // it is null when neither file exists.
                if( streamingMethod != 2 ) {
                    String url = headerPath + File.separator  + "em" + File.separator + getId() + ".tmi";
                    File f = new File(url);
                    if (!f.exists()) {
                        url = headerPath + File.separator  + ".." + File.separator + "em" + File.separator + getId() + ".tmi";
                        f = new File(url);
                        if (!f.exists()) {
                            url = null;
                        }
                    }
                    f = null;
                    setIconUrl(url);
                } else {
                    obj = getNextObject(ois, "eEl2D");
                    setIconUrl((String)obj);
                }
                obj = getNextObject(ois, "eEl2D");
                setIcon((byte[]) obj);

                obj = getNextObject(ois, "eEl2D");
                // This flag tells whether a dose series block follows. The block's class is chosen
                // from the modality read earlier, so the modality must be set before this point.
                boolean hasDoseSeries = ((Boolean) obj).booleanValue();

                if( hasDoseSeries ) {
                    try {
                        setDoseSeries(SeriesDoseFactory.createSeriesDoseInformation(getModality()));
                        getDoseSeries().fillFromOIS(ois, version, headerPath, streamingMethod);
                    } catch (SeriesDoseFactory.UnsupportedModalityTypeException umte) {
                        setDoseSeries(null);
                        LOGGER.info("No dose information:" + umte.getMessage());
                    }
                } else
                    setDoseSeries(null);

                obj = getNextObject(ois,"eEl2D");
                setOriginalNbFiles(((Integer)obj).intValue());

                obj = getNextObject(ois, "eEl2D");
                setBitsStored(((Integer)obj).intValue());

                obj = getNextObject(ois, "eEl2D");
                setSeriesNumber(((Integer)obj).intValue());

                // Positions the stream past this header's closing tag.
                seek(ois, "eEl2D");

            } catch (EOFException | OptionalDataException eof) {
                // Running out of data, or meeting primitive data where an object is expected, is
                // reported as ClassNotFoundException.
                throw new ClassNotFoundException("TAG [El2D] not found in input stream");
            } catch ( TMSerialiser.EndTAGException e ) {
                // end tag reached: nothing more to read
            } catch (Throwable t) {
                // Any other failure, such as a ClassCastException from a slot of the wrong type,
                // is logged and rethrown as a plain Exception that carries only its toString text.
                LOGGER.error("In El2D", t);
                throw new Exception(t.toString());
            }

        } else if ( versionInt > 0 && versionInt <= 3) {

            // Legacy untagged layout, read directly in order. It has no stored icon URL, dose
            // series, file count, bits stored or series number, so those keep their current
            // values.
            super.fillFromOIS(ois, elementsVersion, headerPath, streamingMethod);
            setModality((String)ois.readObject());
            setExamType((String)ois.readObject());
            setExamOrientation((String)ois.readObject());
            setXSize(((Short)ois.readObject()).shortValue());
            setYSize(((Short)ois.readObject()).shortValue());
            setNbSlices(((Short)ois.readObject()).shortValue());
            {
                // Same probing as the tagged branch: the em folder beside the header path, then
                // the one above it, or null.
                String url = headerPath + File.separator  + "em" + File.separator + getId() + ".tmi";
                File f = new File(url);
                if (!f.exists()) {
                    url = headerPath + File.separator  + ".." + File.separator + "em" + File.separator + getId() + ".tmi";
                    f = new File(url);
                    if (!f.exists()) {
                        url = null;
                    }
                }
                f = null;
                setIconUrl(url);
            }
            setIcon((byte[])ois.readObject());

            // the version is not OK for this release of El2D
        } else
            throw new Exception("El2D.fillFromOIS: invalid version ["
                    + version + "]");

    }



    /* (non-Javadoc)
     * @see lorratec.db.basicElHeader#writeToOOS(java.io.ObjectOutputStream, int)
     */
    @Override
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod)  throws Exception {

        // The version goes first, outside the tags; the reading side uses it to choose the layout.
        oos.writeObject(HEADER_VERSION);

        oos.writeObject(new TMSerialiser.TAG("sEl2D"));
        super.writeToOOS(oos, streamingMethod);
        oos.writeObject(getModality());
        oos.writeObject(getExamType());
        oos.writeObject(getExamOrientation());
        oos.writeObject(new Short(getXSize()));
        oos.writeObject(new Short(getYSize()));
        oos.writeObject(new Short(getNbSlices()));
        // Must stay in step with the streamingMethod != 2 test in fillFromOIS.
        if( streamingMethod == 2 ) {
            oos.writeObject(getIconUrl());
        }
        oos.writeObject(getIcon());
        // The Boolean flag always comes before the optional dose series block, so the reader knows
        // whether to expect one.
        if( getDoseSeries() != null ) {
            oos.writeObject(Boolean.TRUE);
            getDoseSeries().writeToOOS(oos, streamingMethod);
        } else
            oos.writeObject(Boolean.FALSE);
        // These ints are autoboxed to Integer, which fillFromOIS casts back in the same order; the
        // closing tag follows.
        oos.writeObject(originalNbFiles);
        oos.writeObject(bitsStored);
	    oos.writeObject(seriesNumber);

        oos.writeObject(new TMSerialiser.TAG("eEl2D"));
    }

    /**
     * The method <code>writeObject</code> is not used. Using this method for an
     * El2D element prevents the element to be serialised. The procedure to
     * write an El2D element must be written by the function
     * <code>writeToOOS</code>
     */
    private void writeObject(java.io.ObjectOutputStream oos) {

    }

    /**
     * The method <code>readObject</code> is not used. Using this method for an
     * El2D element prevents the element to be serialised. The procedure to
     * write an El2D element must be written by the function
     * <code>fillFromOIS</code>
     */
    private void readObject(ObjectInputStream ois) {
    }

    /* (non-Javadoc)
     * @see lorratec.db.basicElHeader#toString()
     */
    @Override
    public String toString() {
        // Patients with VIP status have their modality hidden; a header without a patient counts
        // as displayable.
        boolean canDisplayVipData = (getPatient() == null)? true: !getPatient().getVipStatus();
        // A masked modality prints eight asterisks, the length of the text ExamType, and a missing
        // icon prints length -1.
        return new StringBuffer("ELEMENT 2D ")
                .append(this.toStringEM(canDisplayVipData))
                .append(", compr=").append(getCompressionType())
                .append("-").append(getCompressionVersion())
                .append(", icon url=[").append(getIconUrl())
                .append("], icon length=")
                .append((getIcon() == null) ?
                        -1 : getIcon().length)
                .append(", mod=").append(canDisplayVipData? getModality() : StringUtils.repeat("*", "ExamType".length()))
                .append(", X size=").append(getXSize())
                .append(", Y size=").append(getYSize())
                .append(", nbSlices=").append(getNbSlices())
                .append(", seriesNumber=").append(getSeriesNumber())
                .toString();
    }

    /**
     * Reads the numeric code at position in propertyDescription and returns a raw value. A leading
     * 1 is skipped, so {1, 120} and {120} behave alike. A description that ends there throws
     * PropertiesException, and unhandled codes go to the parent.
     */
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        if (position >= propertyDescription.length)
            throw new PropertiesException("El2D", propertyDescription);

        if (propertyDescription[position] == 1) {
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("El2D", propertyDescription);
            }
        }
        switch(propertyDescription[position]) {
        case 120:
            // Example: modality CT with 10 slices gives CT 10 images, with images translated;
            // without a modality the result is only 10 images.
            String extType = "";
            if (getModality() != null)
                extType += getModality() + " ";
            extType += getNbSlices() + " " + Language.translate("images");
            return extType;
        case 114:
            // A sub-code after 114 selects one size form. Without one, a combined text such as 10
            // X 512 X 256 / 2621440 bytes is returned, listing slices, height and width in that
            // order.
            if (position+1 < propertyDescription.length) {
                switch (propertyDescription[position+1]) {
                case 400:
                    return new StringBuffer(15).append(getNbSlices()).append(" X ").append(getYSize()).append(" X ").append(getXSize()).toString();
                case 401:
                    // Rounded to the nearest kilobyte: 1536000 bytes gives round(1500.0) = 1500.
                    int value = Math.round(getFinalBlobSize() / 1024F);
                    return new DefaultComplexCellInfo(""+value, value + " " + Language.translate("kBytes"), 4);
                case 402:
                    // 1536000 bytes gives round(1.46) = 1, so blobs under half a megabyte show 0.
                    value = Math.round(getFinalBlobSize() / 1048576F);
                    return new DefaultComplexCellInfo(""+value, value + " " + Language.translate("MBytes"), 4);
                case 406:
                    value = (int)getFinalBlobSize();
                    return new DefaultComplexCellInfo(""+value, value + " " + Language.translate("bytes"), 4);
                default:
                    throw new PropertiesException("El2D", propertyDescription);
                }
            } else {
                int value = (int)getFinalBlobSize();
                return new StringBuffer(15).append(getNbSlices()).append(" X ").
                        append(getYSize()).append(" X ").append(getXSize()).
                        append(" / ").append(value).append(" bytes").toString();
            }
        case 111:
        case 172:
            return getModality();
        case 1100:
            return getBitsStored();
        case 1101:
			return getSeriesNumber();
        case 130:
            return getModalityNickname();
        case 196:
            return getOriginalNbFiles();
        default:
            return super.getPropertyValue(propertyDescription, position);
        }
    }

    @Override
    public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        StringBuffer nullStringBuffer = new StringBuffer(15);

        if (position >= propertyDescription.length)
            throw new PropertiesException("El2D", propertyDescription);

        if (propertyDescription[position] == 1) {
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("ElText", propertyDescription);
            }
        }
        switch(propertyDescription[position]) {
        case 120:
            String extType = "";
            if (getModality() != null)
                extType += getModality() + " ";
            extType += getNbSlices() + " " + Language.translate("images");
            return extType;
        case 111:
            return getModality();
        case 196:
            String s = "";
            // Zero means the count was never recorded and is shown as the translated Unknown.
            if (getOriginalNbFiles() == 0)
                s = Language.translate("Unknown");
            else
                s = Language.translateMessage("{0} files", getOriginalNbFiles());
            return s;
        case 114:
            if (position + 1 < propertyDescription.length) {
                switch (propertyDescription[position+1]) {
                case 400:
                    // Gives slices, the translated word images, then height X width, for example
                    // 10 images 512 X 256.
                    nullStringBuffer.append(getNbSlices()).append(" ").append(Language.translate("images")).append(" ").
                    append(getYSize()).append(" X ").append(getXSize());
                    break;
                case 401:
                    nullStringBuffer.append(Math.round(getFinalBlobSize()/1024F)).append(" ").append(Language.translate("kBytes"));
                    break;
                case 402:
                    nullStringBuffer.append(Math.round(getFinalBlobSize()/1048576F)).append(" ").append(Language.translate("MBytes"));
                    break;
                case 406:
                    nullStringBuffer.append((int)getFinalBlobSize()).append(" ").append(Language.translate("bytes"));
                    break;
                default:
                    throw new PropertiesException("El2D", propertyDescription);
                }
                return nullStringBuffer.toString();
            } else
                throw new PropertiesException("El2D", propertyDescription);
        case 1100:
            // Both this code and 1101 below treat zero as unknown and otherwise fill the number
            // into a translated message.
            if( getBitsStored() == 0 )
                return Language.translate("Unknown nb bits stored");
            else
                return Language.translateMessage("{0} bits stored", getBitsStored());
        case 1101:
            if( getSeriesNumber() == 0 )
                return Language.translate("Unknown series number");
            else
                return Language.translateMessage("Series number : {0}", getSeriesNumber());
        default:
            return super.getFormattedPropertyValue(propertyDescription, position);
        }
    }

    /** Returns the modality nickname from the given modality.
     * The usual nicknames are considered first; if the modality is not one
     * of them, the method searches the "selectionModalities" application property:
     * for each selected modality the format is
     * "modalityNameShort(modality nickname)"
     * @param modality a <code>String</code> being the short name of the modality
     * (for example 'US' or 'CT').
     * @return the most frequently used modality nickname: returns
     * 'X-Ray Angiography' for 'XA', 'Ultrasound' for 'US', for example;
     * otherwise the nickname specified in the "selectionModalities" property,
     * or the given modality if none is found
     */
    public static String getModalityNickname(String modality) {
        if( modality == null ) {
            return null;
        }

        // Matching ignores case because the code is upper-cased, but when nothing matches the
        // caller's original string is returned unchanged.
        String mod = modality.toUpperCase();
        switch (mod) {
            case "CR":
                return Language.translate("Computed Radiography");
            case "MR":
                return Language.translate("Magnetic Resonance");
            case "US":
                return Language.translate("Ultrasound");
            case "AS":
                return Language.translate("Angioscopy");
            case "CD":
                return Language.translate("Color flow Doppler");
            case "CS":
                return Language.translate("Cystoscopy");
            case "DG":
                return Language.translate("Diaphanography");
            case "EC":
                return Language.translate("Echocardiography");
            case "FA":
                return Language.translate("Fluorescein angiography");
            case "LP":
                return Language.translate("Laparoscopy");
            case "MA":
                return Language.translate("Magnetic resonance angiography");
            case "PT":
                return Language.translate("Positron emission tomography (PET)");
            case "ST":
                return Language.translate("Single-photon emission computed tomography (SPECT)");
            case "XA":
                return Language.translate("X-Ray Angiography");
            case "RTDOSE":
                return Language.translate("Radiotherapy Dose");
            case "RTIMAGE":
                return Language.translate("Radiotherapy Image");
            case "RTPLAN":
                return Language.translate("Radiotherapy Plan");
            case "RTSTRUCT":
                return Language.translate("Radiotherapy Structure Set");
            case "HC":
                return Language.translate("Hard Copy");
            case "CT":
                return Language.translate("Computed Tomography");
            case "NM":
                return Language.translate("Nuclear Medicine");
            case "OT":
                return Language.translate("Other");
            case "BI":
                return Language.translate("Biomagnetic imaging");
            case "CP":
                return Language.translate("Culposcopy");
            case "DD":
                return Language.translate("Duplex Doppler");
            case "DM":
                return Language.translate("Digital microscopy");
            case "ES":
                return Language.translate("Endoscopy");
            case "FS":
                return Language.translate("Fundoscopy");
            case "LS":
                return Language.translate("Laser surface scan");
            case "MS":
                return Language.translate("Magnetic resonance spectroscopy");
            case "RG":
                return Language.translate("Radiographic imaging");
            case "TG":
                return Language.translate("Thermography");
            case "RF":
                return Language.translate("Radio Fluoroscopy");
            case "CF":
                return Language.translate("Cinefluorography");
            case "VF":
                return Language.translate("Videofluorography");
            case "DS":
                return Language.translate("Digital Subtraction Angiography");
            case "MG":
                return  Language.translate("Mammography");
            case "DF":
                return  Language.translate("Digital fluoroscopy");
            case "DX":
                return  Language.translate("Digital X-Ray");
            default:
                // Entries are separated by ; , or :, so a nickname cannot contain those
                // characters. Example: with ZZ(Custom scan);YY(Test), the code zz yields Custom
                // scan. The text before ( is trimmed and compared ignoring case, and the nickname
                // is the text after ( up to the last ), trimmed.
                String modalityList = thisLorratecApplication.getProperties("selectionModalities");
                StringTokenizer st = new StringTokenizer(modalityList, ";,:");
                while( st.hasMoreTokens() ) {
                    String modalityItem = st.nextToken();
                    int index = modalityItem.indexOf('(');
                    // Entries without ( are skipped, and a missing ) keeps the rest of the entry
                    // as the nickname.
                    if( index >= 0 ) {
                        String modalityShortName = modalityItem.substring(0, index).trim();
                        if (StringUtils.equalsIgnoreCase(modalityShortName, mod)) {
                            String modalityNickname = modalityItem.substring(index + 1);
                            int lastIndex = modalityNickname.lastIndexOf(')');
                            if (lastIndex >= 0) {
                                modalityNickname = modalityNickname.substring(0, lastIndex);
                            }
                            modalityNickname = modalityNickname.trim();
                            return modalityNickname;
                        }
                    }
                }
                return modality;
        }
    }

    /**
     * Package-level shortcut for the current modality, used for property code 130.
     */
    String getModalityNickname() {
        return getModalityNickname(getModality());
    }

    /** This method must never be called for El2D:
     * instances of El2D cannot be anonymised! (but DicomStudy can)
     * @throws java.lang.IllegalStateException every time this method is called.
     */
    @Override
    public void anonymize(AnonymousInfo info) throws IAnonymisable.AnonymizationFailedException {
        // Throws the unchecked IllegalStateException rather than the declared
        // AnonymizationFailedException.
        throw new IllegalStateException("instances of El2D cannot be anonymised! (but dicomStudy can)");
    }

    /** Returns true if the associated study should be anonymised,
     * based on data and the condition in the application properties
     * see {@link lorratec.entity.tmpTool.IAnonymisable#isAnonymizable()} for details
     * in particular : the condition is taken from the property key
     * "anonymizeStudyCondition".
     * Warning : if the condition is "empty" then this method
     * always returns true
     * @return true if the associated study should be anonymised,
     * depending on its content & data, see description
     */
    @Override
    public boolean isAnonymizable() {
        // By operator precedence this is (non-null and empty) OR the evaluated condition, so an
        // empty condition returns true without being evaluated. Evaluation errors are logged and
        // give false.
        String conditionProperty = "anonymizeStudyCondition";
        String condition = thisLorratecApplication.getProperties(conditionProperty);
        PropertiesObjects context = new PropertiesObjects("study", this);
        try {
            return condition != null && condition.isEmpty()
                    || context.getBooleanExpressionValue(condition);
        } catch (IllegalArgumentException | PropertiesException e) {
            LOGGER.error("Problem detected", e);
            return false;
        }
    }

    /**
     * Multiplies in long so large images do not overflow int: 512 × 512 × 10 slices × 2 bytes =
     * 5242880.
     */
    public Long getEstimatedUncompressedSize() {
        // assumes 2 bytes per pixel
        return (long)getXSize() * (long)getYSize() * getNbSlices() * 2;
    }


    /**
     * Stores the reference without copying, which is why copyFrom leaves two headers sharing one
     * dose series.
     */
    public void setDoseSeries( DoseSeries doseSeries ) {
        this.doseSeries = doseSeries;
    }

    public DoseSeries getDoseSeries( ) {
        return doseSeries;
    }

    @Override
	public byte[] getIcon() {
        return icon;
    }

    @Override
	public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    @Override
	public String getIconUrl() {
        return iconUrl;
    }

    @Override
	public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

	public int getSeriesNumber() {
		return seriesNumber;
	}

	public void setSeriesNumber(int seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

}
