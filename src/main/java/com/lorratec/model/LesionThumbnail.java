package com.lorratec.model;

import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

/**
 * A lesion thumbnail: image data and an optional source URL
 */
public class LesionThumbnail extends TMSerialiser {
    /** The Logger */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /** The serial version UID */
    private static final long serialVersionUID = -8275289285436256321L;
    
    /** The object tagName */
    private static final String serialTagName = LesionThumbnail.class.getName();
    
    /** The JPEG stored quality */
    public static final int JPEG_QUALITY = 50;
    
    /** The maximum side size */
    public static final int MAX_SIZE = 256;
    
    /** The image datas */
    private byte[] datas;
    
    /** The source thumbnail URL */
    private String url;
    
    /**
     * Constructor
     */
    public LesionThumbnail() {
    }
    
    /**
     * Constructor
     * 
     * @param datas
     */
    public LesionThumbnail(byte[] datas) {
        // No source url is set here; the url stays null.
        this(datas, null);
    }
    
    /**
     * Constructor
     * 
     * @param datas
     * @param url
     */
    public LesionThumbnail(byte[] datas, String url) {
        // The byte array is stored by reference, so later changes by the caller to the array also
        // change this thumbnail.
        setDatas(datas);
        setUrl(url);
    }
    
    /**
     * Sets the image data
     * 
     * @param datas
     */
    public void setDatas(byte[] datas) {
        this.datas = datas;
    }
    
    /**
     * Returns the image data
     * 
     * @return byte[]
     */
    public byte[] getDatas() {
        return datas;
    }
    
    /**
     * Sets the URL
     * 
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Returns the url
     * 
     * @return String
     */
    public String getUrl() {
        return url;
    }
    
    /**
     * Custom deserialization is needed.
     */
    private void readObject(ObjectInputStream ois) throws java.io.IOException,java.lang.ClassNotFoundException {
        try {
            // Find the header
            seek(ois, "s" + serialTagName);
            
            String serialTag = "e" + serialTagName;
            
            // The read order must match writeObject: image bytes first, then the url.
            datas = (byte[]) getNextObject(ois, serialTag);
            url = (String) getNextObject(ois, serialTag);
            
            // Find the end of the block
            seek(ois, serialTag);
        }
        catch(EOFException eof) {
            // Running out of stream before the tag or the data is reported as a missing tag.
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch(OptionalDataException eof) {
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch(EndTAGException e) {
        }
        catch(Throwable t) {
            // Catching Throwable also swallows Errors, which are only logged here, so a failed
            // read leaves datas or url null.
            LOGGER.error("In " + serialTagName, t);
        }
    }
    
    /**
     * Custom serialization is needed
     */
    private void writeObject(ObjectOutputStream oos) throws java.io.IOException, java.lang.ClassNotFoundException {
        // The data and url are framed by start and end tags made from the class name, the same
        // scheme the other models use.
        oos.writeObject(new TAG("s" + serialTagName));
        
        oos.writeObject(datas);
        oos.writeObject(url);
        
        oos.writeObject(new TAG("e" + serialTagName));
    }
    
}
