package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

/**
 * Abstract representation of the {@link ComplexObjectParams}'s parameters
 */
public abstract class ComplexObjectParams extends ObjectOverlayParams {

    /**
     * Fixed serial id; changing it breaks reading previously written streams.
     */
    private static final long serialVersionUID = 20100401113004L;
    static final String SERIAL_TAG_NAME = "ComplexObjectParams";
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * {@code ComplexObjectWidthStyle} can be {@link #NORMAL} or {@link #BOLD}
     */
    public enum ComplexObjectWidthStyle {

        /**
         * Normal {@code ComplexObjectWidthStyle} style aka thin
         */
        NORMAL,
        /**
         * Bold size {@code ComplexObjectWidthStyle} style 
         */
        BOLD;
    }

    /**
     * {@code ComplexObjectStatus} can {@link #READY} or {@link #BUSY}
     */ 
    public enum ComplexObjectStatus {

        /**
         * ready
         */
        READY,
        /**
         * busy
         */
        BUSY;
    }

    /* ComplexObject attributes */
    protected boolean onAllSlices = false;
    private boolean visible = true;
    private boolean hidden = false;
    protected ComplexObjectWidthStyle widthStyle = ComplexObjectWidthStyle.NORMAL;
    private ComplexObjectStatus status = ComplexObjectStatus.READY;
    protected boolean createdOnHorizontallyFlippedImage = false;

    /**
     * Constructor for {@link ComplexObjectParams}'s parameters
     */
    public ComplexObjectParams() {
    }

    /**
     * Creates an empty {@link ComplexObjectParams}
     *
     * @return an empty {@link ComplexObjectParams} 
     */
    public abstract ComplexObjectParams createNewComplexObjectParams();

    /**
     * Generates a empty {@link ComplexObject}
     *
     * @return a empty {@link ComplexObject}
     */
    public abstract ComplexObject generateNewComplexObject();

    /**
     * Returns the real {@link ComplexObject}
     *
     * @return the real {@link ComplexObject}
     */
    public abstract ComplexObject getMyComplexObjectFromOIS();

    /**
     * Returns the comlex object param type
     *
     * @return the comlex object param type
     */
    protected abstract ComplexObjectParamsFactory.ComplexObjectParamsType getType();

    /**
     * Copies the subclass specific parameters into {@code params}
     *
     * @param params the parameters receiving the copy
     */
    public abstract void copySubParams(ComplexObjectParams params);

    /**
     * Returns a copy of these parameters
     *
     * @return a copy of these parameters
     */
    protected ComplexObjectParams getCopy() {
        // Subclass supplies the empty instance, the parent copies its own fields, then the
        // subclass copies its extras, then the fields of this class.
        ComplexObjectParams copy = createNewComplexObjectParams();
        copy = (ComplexObjectParams) super.getCopy(copy);
        copySubParams(copy);
        copy.setOnAllSlices(isOnAllSlices());
        copy.setVisible(isVisible());
        copy.setHidden(isHidden());
        copy.setWidthStyle(getWidthStyle());
        // createdOnHorizontallyFlippedImage is not copied, so a copy keeps the default false.
        copy.setStatus(getStatus());
        return copy;
    }

    @Override
    public String toString() {
        return "ComplexObjectParams["
                + super.toString()
                + "," + isOnAllSlices()
                + "," + isVisible()
                + "," + isHidden()
                + "," + getWidthStyle()
                + "," + getStatus()  + "]";
    }

    /**
     * On deserialization of this {@link ComplexObjectParams}
     *
     * @param ois the input stream object
     * @throws Exception an exception
     */
    private void readObject(java.io.ObjectInputStream ois)
            throws IOException, ClassNotFoundException, Exception {
        // Default Java deserialization is routed to the tagged format, with null version and
        // header path and streaming method 1.
        fillFromOIS(ois, null, null, 1);
    }

    /**
     * on serialisation of this {@link ComplexObjectParams}
     *
     * @param oos the ouput stream object
     * @throws Exception an exception
     */   
    private void writeObject(ObjectOutputStream oos) throws Exception {
        // Default Java serialization uses the same tagged format as writeToOOS with streaming
        // method 1.
        writeToOOS(oos, 1);
    }

    /**
     * Writes these parameters to the output stream
     */
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod)
            throws IOException, Exception {
        try {
            // Stream layout: start tag, parent params, onAllSlices, visible, hidden, width style,
            // status, end tag; fillFromOIS must read the same order.
            oos.writeObject(new TMSerialiser.TAG("sComplexObjectParams"));

            super.writeParamsToOOS(oos, streamingMethod);

            oos.writeObject(isOnAllSlices());
            oos.writeObject(isVisible());
            oos.writeObject(isHidden());
            oos.writeObject(getWidthStyle());
            // createdOnHorizontallyFlippedImage is not written, so it is false after reading.
            oos.writeObject(getStatus());

            oos.writeObject(new TMSerialiser.TAG("eComplexObjectParams"));

        } catch (IOException ioe) {
            LOGGER.error("ComplexObjectParams.writeToOOS - exception occurred:" + ioe.getMessage(), ioe);
            throw ioe;
        } catch (Exception e) {
            LOGGER.error("ComplexObjectParams.writeToOOS - Exception occurred: "
                    + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Reads these parameters from the input stream
     */
    public void fillFromOIS(ObjectInputStream ois, String version,
            String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
        try {
            // The start tag is sought before the parent params, mirroring writeToOOS which writes
            // the tag first.
            TMSerialiser.seek(ois, "sComplexObjectParams");
            String endTag = "eComplexObjectParams";

            super.fillParamsFromOIS(ois, version, headerPath, streamingMethod);

            // Each read passes the end tag, so reaching it early raises EndTAGException rather
            // than a bad cast.
            setOnAllSlices((Boolean) TMSerialiser.getNextObject(ois, endTag));
            setVisible((Boolean) TMSerialiser.getNextObject(ois, endTag));
            setHidden((Boolean) TMSerialiser.getNextObject(ois, endTag));
            setWidthStyle((ComplexObjectWidthStyle) TMSerialiser.getNextObject(ois, endTag));
            setStatus((ComplexObjectStatus) TMSerialiser.getNextObject(ois, endTag));

            TMSerialiser.seek(ois, endTag);
        } catch (IOException ioe) {
            LOGGER.error("ComplexObjectParams.fillFromOIS - IOException occurred: " + ioe.getMessage(), ioe);
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            LOGGER.error("ComplexObjectParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage(), cnfe);
            throw cnfe;
        } catch (TMSerialiser.EndTAGException ete) {
            // An early end tag is only logged; remaining fields keep their prior values and
            // reading continues.
            LOGGER.error("ComplexObjectParams.fillFromOIS - End tag reached! " + ete.getMessage(), ete);
        } catch (Exception e) {
            LOGGER.error("ComplexObjectParams.fillFromOIS - Exception occurred: " + e.getMessage(), e);
            throw e;
        }
    }

    public boolean isOnAllSlices() {
        return onAllSlices;
    }

    protected void setOnAllSlices(boolean onAllSlices) {
        this.onAllSlices = onAllSlices;
    }

    protected boolean isVisible() {
        return visible;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected boolean isHidden() {
        return hidden;
    }

    protected void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    protected ComplexObjectWidthStyle getWidthStyle() {
        return widthStyle;
    }

    protected void setWidthStyle(ComplexObjectWidthStyle widthStyle) {
        this.widthStyle = widthStyle;
    }

    protected ComplexObjectStatus getStatus() {
        return status;
    }

    protected void setStatus(ComplexObjectStatus status) {
        this.status = status;
    }

    public boolean isCreatedOnHorizontallyFlippedImage() {
        return createdOnHorizontallyFlippedImage;
    }
}
