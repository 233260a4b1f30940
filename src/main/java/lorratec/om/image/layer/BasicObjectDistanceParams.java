package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 *
 *  Gets & sets the parameters of the BasicObject (associated with the
 *  BasicObjectDistance) and arrowLineExtremity (next to distance label if arrow toggled).
 */

public class BasicObjectDistanceParams extends BasicObjectLabelParams
{
    /** The serial version UID. */
    private static final long serialVersionUID = 20100401082459L;
    
    /** The Distance Label's or distance points serial TAG's. */
    static final String SERIAL_TAG_NAME = "BasicObjectDistanceParams";
    
    /**
     * Extremity of the arrow line, <code>null</code> if there is none.
     */
    private BasicObjectPoint arrowLineExtremity = null;
    
    /** Do we display one arrow ? */
    private boolean displayedArrow = true;
    
    /** Are the two points and surrounding lines displayed ? */
    private boolean displayed = true;
    
    /** Is the ruler on a calibration image ? */
    private boolean calibration = false;
    
    
    /**
     * Kind of ruler; it is written and read as one object between the start and end tags, so
     * renaming or removing a constant breaks reading of saved slices.
     */
    public enum BasicObjectDistanceType
    {
        POINTS,
        LINES,
        POINT_LINE
    };
    
    /**
     * A ruler starts as POINTS until setType or fillFromOIS sets another kind.
     */
    private BasicObjectDistanceType type = BasicObjectDistanceType.POINTS;
    
    /**
     * Copied and serialised with the other flags; the default false is used for new params.
     */
    private boolean specifiedArrowPosition;
    private boolean specifiedDistanceLabelPosition;
    
    /**
     * Used internally by fillFromOIS for later instantiating arrowLineExtremity.
     */ 
    private BasicObjectPointParams arrowLineExtremityParamsFromOIS = null;
    
    /**
     * @return a new BasicObjectDistanceParams.
     */
    @Override
    public BasicObjectDistanceParams createNewBasicObjectParams()
    {
        return new BasicObjectDistanceParams();
    }

    /** 
     * Returns a copy of this <code>BasicObjectDistanceParams</code>.
     * {@inheritDoc}
     */
    @Override
    protected BasicObjectDistanceParams getCopy(ComplexObject objectOverlay)
    {
        // The superclass copy is built by createNewBasicObjectParams, so the cast holds only while
        // that override returns this class.
        BasicObjectDistanceParams copie = (BasicObjectDistanceParams) super.getCopy(objectOverlay);
             
        // The extremity is copied as a point added to the target overlay, so the copy never shares
        // the point of the source.
        if (this.arrowLineExtremity != null)
        {
            copie.setArrowLineExtremity((BasicObjectPoint) this.arrowLineExtremity.getCopyAndAddToOverlay(objectOverlay));
        }
        
        // Arrow is set before calibration because setCalibration(true) forces the arrow off again;
        // the reverse order keeps the same result.
        copie.setDisplayedArrow(this.displayedArrow);
        copie.setDisplayed(this.displayed);
        copie.setCalibration(this.calibration);
        
        copie.setType(this.type);
        copie.setSpecifiedArrowPosition(this.specifiedArrowPosition);
        copie.setSpecifiedDistanceLabelPosition(this.specifiedDistanceLabelPosition);

        return copie;
    }

    /** 
     * Returns a String representation of this <code>BasicObjectDistanceParams</code>.
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "BasicObjectDistanceParams["+super.toString()+","
                                          +isDisplayedArrow()+","
                                          +isDisplayed()+","
                                          +isCalibration()+","
                                          +getType()+","
                                          +isSpecifiedArrowPosition()+","
                                          +isSpecifiedDistanceLabelPosition()+"]";
    }

    /** 
     * Writes the ruler to an ObjectOutputStream of an image slice. In the same
     * method you can write (in the good order) arrowLineExtremity.
     * {@inheritDoc}
     */
    @Override
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception
    {
        // The write order must match fillFromOIS step for step: extremity, three display flags,
        // type, then the two position flags.
        try 
        {
            super.writeToOOS(oos, streamingMethod);
            
            // Tag to avoid a serialisation problem
            oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
            
            // Writes a presence flag, then the point params if present; fillFromOIS reads that
            // flag first as a Boolean.
            writeToOOSIfExists(oos, streamingMethod, arrowLineExtremity);
            oos.writeObject(isDisplayedArrow());
            oos.writeObject(isDisplayed());
            oos.writeObject(isCalibration());
            
            oos.writeObject(getType());
            oos.writeObject(isSpecifiedArrowPosition());
            oos.writeObject(isSpecifiedDistanceLabelPosition());

            // Tag to avoid a serialisation problem
            oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
        }
        catch (IOException ioe) 
        {
            // The error is logged for the save report and then rethrown so the caller still stops
            // the save.
            System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - exception occurred:"+ioe.getMessage());
            throw ioe;
        }
        catch (Exception e) 
        {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - Exception occurred: "+e.getMessage());
            throw e;
        }
    }
    
    /** 
     * Fills the ruler from an ObjectInputStream of an image slice.
     * {@inheritDoc}
     */
    @Override
    public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws  IOException,
                                                                                                                  ClassNotFoundException,
                                                                                                                  Exception
    {
        try 
        {
            // The superclass part comes first in the stream, so it must be read before seeking the
            // start tag.
            super.fillFromOIS(ois, version, headerPath, streamingMethod);
            
            // Tag reached to avoid a serialisation problem
            TMSerialiser.seek(ois, "s"+SERIAL_TAG_NAME);
            String endTag = "e"+SERIAL_TAG_NAME;
            
            // Every read stops at the end tag; when older data ends early, an EndTAGException
            // leaves the remaining fields at their defaults.
            boolean existingArrowLineExtremity = (Boolean) TMSerialiser.getNextObject(ois, endTag);
            if (existingArrowLineExtremity)
            {
                // we fill the arrow Line extremity
                this.arrowLineExtremityParamsFromOIS = new BasicObjectPointParams();
                // Only the params are read here; the point itself needs the complex object, which
                // is given later in finishParamsForThisComplexObject.
                this.arrowLineExtremityParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
            }
            
            // Reading the arrow flag can reset the label shape to USUAL when false, so the shape
            // from the superclass may change here.
            this.setDisplayedArrow(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            this.setDisplayed(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            // A true calibration flag turns the arrow off whatever was just read before it.
            this.setCalibration(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            
            this.setType((BasicObjectDistanceType) TMSerialiser.getNextObject(ois, endTag));
            this.setSpecifiedArrowPosition(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            this.setSpecifiedDistanceLabelPosition(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            
            // Tag reached to avoid a serialisation problem
            TMSerialiser.seek(ois, endTag);
        }
        catch (IOException ioe) 
        {
            // IOException and ClassNotFoundException are logged and rethrown, while a reached end
            // tag is treated as a shorter but valid record.
            System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - IOException occurred: "+ioe.getMessage());
            throw ioe;
        }
        catch (ClassNotFoundException cnfe) 
        {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
            throw cnfe;
        }
        catch (TMSerialiser.EndTAGException ete) 
        {
            // Don't do anything, a end TAG is not a problem.
            System_Out_Display.addSaveMsg(SERIAL_TAG_NAME+".fillFromOIS - End tag reached! "+ete.getMessage());
        }
        catch (Exception e) 
        {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - Exception occurred: "+e.getMessage());
            throw e;
        }
    }
    
    /**
     * @return Returns the displayedArrow.
     */
    protected boolean isDisplayedArrow()
    {
        return this.displayedArrow;
    }

    /**
     * @param displayedArrow The displayedArrow to set.
     */
    protected void setDisplayedArrow(boolean displayedArrow)
    {
        this.displayedArrow = displayedArrow;
        // A label without arrow always falls back to the usual shape.
        if (!displayedArrow)
        {
            setShape(BasicObjectLabelShape.USUAL);
        }
        
        setChanged(true);
    }

    /**
     * @return Returns the displayed.
     */
    protected boolean isDisplayed()
    {
        return this.displayed;
    }

    /**
     * @param displayed The displayed to set.
     */
    protected void setDisplayed(boolean displayed)
    {
        this.displayed = displayed;
        
        setChanged(true);
    }

    /**
     * @return Returns the calibration.
     */
    protected boolean isCalibration()
    {
        return this.calibration;
    }

    /**
     * @param calibration The calibration to set.
     */
    protected void setCalibration(boolean calibration)
    {
        this.calibration = calibration;
        
        // A calibration ruler never shows an arrow and always uses the usual label shape; false
        // changes neither.
        if (calibration)
        {
            setDisplayedArrow(false);
            setShape(BasicObjectLabelShape.USUAL);
        }
        
        setChanged(true);
    }

    protected BasicObjectDistanceType getType() 
    {
        return this.type;
    }

    protected void setType(BasicObjectDistanceType type) 
    {
        this.type = type;
        
        setChanged(true);
    }

    protected boolean isSpecifiedArrowPosition() 
    {
        return this.specifiedArrowPosition;
    }

    protected void setSpecifiedArrowPosition(boolean specifiedArrowPosition) 
    {
        this.specifiedArrowPosition = specifiedArrowPosition;
        
        setChanged(true);
    }

    protected boolean isSpecifiedDistanceLabelPosition() 
    {
        return this.specifiedDistanceLabelPosition;
    }

    protected void setSpecifiedDistanceLabelPosition(boolean specifiedDistanceLabelPosition) 
    {
        this.specifiedDistanceLabelPosition = specifiedDistanceLabelPosition;
        
        setChanged(true);
    }

    protected BasicObjectPoint getArrowLineExtremity() {
        return this.arrowLineExtremity;
    }

    /**
     * Unlike the other setters this does not mark the params as changed.
     */
    protected void setArrowLineExtremity(BasicObjectPoint arrowLineExtremityArg) 
    {
        this.arrowLineExtremity = arrowLineExtremityArg;
    }

    /** 
     * Fill of the arrowLineExtremity (that we don't have yet at the
     * first steps of the fill of these params).
     * {@inheritDoc}
     */
    @Override
    public void finishParamsForThisComplexObject(ComplexObject complexObject)
    {
        super.finishParamsForThisComplexObject(complexObject);
        
        // Null when no extremity was read, so rulers without an arrow line get no point.
        if (this.arrowLineExtremityParamsFromOIS != null)
        {
            this.arrowLineExtremity = new BasicObjectPoint(complexObject);
            this.arrowLineExtremity.setParams(this.arrowLineExtremityParamsFromOIS);
            // The point is built here because its complex object is unknown while reading the
            // stream.
            this.arrowLineExtremity.finishPoint();
        }
    }
}
