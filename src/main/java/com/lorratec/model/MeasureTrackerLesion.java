/*
 * Models one lesion followed by the measure tracker, pairing a measure and thumbnail with an id,
 * display name, list position, target flag and modality. Equality and hashing rest on id, measure
 * and modality, while ordering uses only position, so two lesions can compare as 0 without being
 * equal. update copies the identifying fields from another lesion and marks the held measure
 * saved. Custom serialization writes the fields between start and end tags built from the class
 * name, and reading walks them back in the same order, tolerating a stream that ends before
 * modality.
 */
package com.lorratec.model;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

public class MeasureTrackerLesion extends TMSerialiser implements Comparable<MeasureTrackerLesion> {
    
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger(); 
    
    private static final long serialVersionUID = 7638201834330783368L;
    /**
     * Prefixed with "s" and "e" to form the start and end tags that bracket this class's data in
     * the serialized stream.
     */
    private static final String serialTagName = MeasureTrackerLesion.class.getName();
    
    private String id = null;
    
    private String name = null;
    
    /**
     * Stays -1 until set, so through compareTo an unset lesion sorts ahead of one at position 0.
     */
    private int position = -1;
    
    private MeasureDataModel measure;
    
    private LesionThumbnail thumbnail;
    
    private boolean isTarget = true;
    
    /**
     * isHidden and alreadyValidated have no accessors here; only the serialization methods write
     * and read them.
     */
    private boolean isHidden = false;
    
    private boolean alreadyValidated = false;
    
    private String modality;

    
    public MeasureTrackerLesion() {
        
    }

    /**
     * Either argument may be null; the name comes from the measure's label value only when a
     * measure is given, otherwise it stays null.
     */
    public MeasureTrackerLesion(MeasureDataModel measure, LesionThumbnail thumb) {
        
        setMeasure(measure);
        
        setThumbnail(thumb);
        
        if(measure != null) {
            
            setName(measure.getMeasureLabelValue());
        }
    }

    public void setId(String id) {
        
        this.id = id;
    }

    public String getId() {
        
        return id;
    }

    public void setName(String name) {
        
        this.name = name;
    }

    public String getName() {
        
        return name;
    }

    public void setPosition(int position) {
        
        this.position = position;
    }

    public int getPosition() {
        
        return position;
    }
    
    public void setMeasure(MeasureDataModel measure) {
        
        this.measure = measure;
    }

    public MeasureDataModel getMeasure() {
        
        return measure;
    }

    public void setThumbnail(LesionThumbnail thumb) {
        
        this.thumbnail = thumb;
    }

    public LesionThumbnail getThumbnail() {
        
        return thumbnail;
    }


    public boolean isTarget() {
        
        return isTarget;
    }


    public boolean isNonTarget() {
        
        return !isTarget();
    }

    public void setTarget(boolean isTarget) {
        
        this.isTarget = isTarget;
    }

    public void setModality(String modality) {
        
        this.modality = modality;
    }

    public String getModality() {
        
        return modality;
    }



    /**
     * The hash covers id, measure and modality, the same fields that equals compares, so keep
     * both in mind when changing either.
     */
    @Override
    public int hashCode() {
        
        int prime = 23;
        int result = 1;
        
        int measureHash = (this.measure != null ? this.measure.hashCode()  : 0);
        
        // Each step folds in one field: starting from 1 with a measure hash of 10, result becomes
        // 1 + 23*1 + 10 = 34, then the id and modality hashes fold in the same way, a null field
        // adding 0.
        result += prime * result + measureHash;
        
        int idHash = (this.id != null ? this.id.hashCode()  : 0);
        
        result += prime * result + idHash;
        
        
        int modalityHash = (this.modality != null ? this.modality.hashCode()  : 0);
        
        result += prime * result + modalityHash;
        
        
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) {
            
            return true;
            
        }
        
        // The instanceof test also rejects null, and each field is compared null-safely, so two
        // lesions whose three fields are all null are equal.
        if (obj instanceof MeasureTrackerLesion) {
            MeasureTrackerLesion mtl = (MeasureTrackerLesion)obj;
            return (mtl != null
                    && ((id == null && mtl.id == null) || (id != null && id.equals(mtl.getId())))
                    && ((measure == null && mtl.measure == null) || (measure != null && measure.equals(mtl.measure)))
                    && ((modality == null && mtl.modality == null) || (modality != null && modality.equals(mtl.modality)))
            );
        } else {
            return false;
        }
    }
    
    /**
     * Same test as equals without the id, so lesions with the same measure and modality match even
     * when their ids differ or one is null.
     */
    public boolean equalsIgnoreId(MeasureTrackerLesion obj) {
        
        if (this == obj) {
            
            return true;
            
        }
        
        if (obj instanceof MeasureTrackerLesion) {
            MeasureTrackerLesion mtl = obj;
            return (mtl != null
                    && ((measure == null && mtl.measure == null) || (measure != null && measure.equals(mtl.measure)))
                    && ((modality == null && mtl.modality == null) || (modality != null && modality.equals(mtl.modality)))
            );
        } else {
            return false;
        }
    }

    /**
     * Orders ascending by position, for example positions 2 and 5 give -3 so the first sorts
     * earlier.
     */
    @Override
    public int compareTo(MeasureTrackerLesion o) {
        
        return (this.position - o.position);
    }
    
    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("MEASURE TRACKER LESION : ");
        sb.append("ID = ").append(id).append(" - ");
        sb.append("NAME = ").append(name).append(" - ");
        sb.append("POSITION = ").append(position).append(" - ");
        sb.append("MEASURE = ").append(measure).append(" - ");
        sb.append("THUMB = ").append(thumbnail).append(" - ");
        sb.append("TARGET = ").append(isTarget).append(" - ");
        sb.append("MODALITY = ").append(modality).append(" - ");
        
        return sb.toString();
    }
    
    
    /**
     * Copies id, name, position, target flag and modality, but keeps this lesion's own measure,
     * thumbnail, hidden and validated flags; a null argument changes nothing.
     */
    public void update(MeasureTrackerLesion model) {
        
        if(model == null) { return; }
        
        this.id = model.id;
        this.name = model.name;
        this.position = model.position;
        this.isTarget = model.isTarget;
        this.modality = model.modality;
        
        // This lesion must already hold a measure, since getMeasure() is dereferenced without a
        // null check.
        this.getMeasure().setIsSaved(true);
    }
    
    
    /**
     * Returns null when no measure is set, whereas a measure whose master value model is null maps
     * to MARKER.
     */
    public MeasureTrackerLesionTypeIdentifier getLesionTypeIdentifier() {
        
        if(measure != null) {
            
            return MeasureTrackerLesionTypeIdentifier.getLesionTypeIdentifier(measure.getType(), measure.getMasterValueModel());
        }
        
        return null;
    }
    
    
    /**
     * Seeks the start tag, reads each field in the order writeObject wrote it, then seeks the end
     * tag; position and the flags come back as boxed Integer and Boolean objects.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        
        try {
            
            TMSerialiser.seek(ois, "s" + serialTagName);
            
            String serialTag = "e" + serialTagName;
            
            id = (String) TMSerialiser.getNextObject(ois, serialTag);
            name = (String) TMSerialiser.getNextObject(ois, serialTag);
            position = (Integer) TMSerialiser.getNextObject(ois, serialTag);
            measure = (MeasureDataModel) TMSerialiser.getNextObject(ois, serialTag);
            thumbnail = (LesionThumbnail) TMSerialiser.getNextObject(ois, serialTag);
            alreadyValidated = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
            isHidden = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
            isTarget = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
            
            // Modality is read in its own try so a stream lacking it still yields the earlier
            // fields; the failure is only traced and modality stays null.
            try {
                modality = (String) TMSerialiser.getNextObject(ois, serialTag);
            }
            catch(Throwable e) {
                
                if(LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Field(s) not present, maybe connected to a preMFUv3 server");
                }
                // An EndTAGException goes on to the outer handler, which ends reading quietly and
                // skips the final seek.
                if(e instanceof EndTAGException) { throw e; }
            }
            
            TMSerialiser.seek(ois, serialTag);
            
            
        } 
        catch (EOFException eof) {

            // Running out of data or meeting primitive data both surface as ClassNotFoundException
            // naming this class's tag.
            throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");

        } 
        catch (OptionalDataException eof) {

            throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");

        } 
        catch (EndTAGException  ete) {
            
        }
        
        catch(Throwable t) {
            
            LOGGER.error("In " + serialTagName, t);
        }
    }

    
    /**
     * The order here must match readObject exactly, because the reader casts each object by its
     * place in the sequence.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {

        oos.writeObject(new TAG("s" + serialTagName));
        
        oos.writeObject(this.id);
        oos.writeObject(this.name);
        oos.writeObject(this.position);
        oos.writeObject(this.measure);
        oos.writeObject(this.thumbnail);
        oos.writeObject(this.alreadyValidated);
        oos.writeObject(this.isHidden);
        oos.writeObject(this.isTarget);
        oos.writeObject(this.modality);
        
        oos.writeObject(new TAG("e" + serialTagName));
    }
}
