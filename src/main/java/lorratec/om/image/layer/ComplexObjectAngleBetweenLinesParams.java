package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.ImagePoint;

/**
 * Parameters of an angle measured between two lines; they write and read the two lines, the cobb
 * angle label position and its params, and on reading they rebuild a linked complex object.
 */
public class ComplexObjectAngleBetweenLinesParams extends ComplexObjectParams{


    //Fields specific of this subclass
    private static final long serialVersionUID = 20100401133804L;
    /**
     * The start and end tags are this name prefixed with "s" and "e", so renaming it makes earlier
     * streams unreadable by fillFromOIS.
     */
    static final String SERIAL_TAG_NAME = "ComplexObjectAngleBetweenLinesParams";

    /**
     * 
     * This class sub-params is composed of elements
     * Simply hold references to instance of those classes.
     * The content of functional classes is handled here through getters/setters.
     * When creating new Complex Objects, the collaboration of the instances
     * held here is configured accordingly. When a complex objects' instance
     * is recreated from stream, the collaboration is simply recreated based
     * on the information stored in here. For exemple, if we have an object
     * composed of three Basic Objects, the links among them is managed by this level.
     * 
     * In addition to the references to instances, we might have configuration
     * parameters which are unique for the complex object and which they don't
     * belong to any of the basic object specifically : it is stored here.
     * 
     * 
     */
    private BasicObjectCobbAngle cobbAngle;

    /**
     * 
     * When reconstructing the parameters from ois this variable
     * plays the role of temporary attribute which constains a link
     * to the new complex object being created through the reading
     * of serialised information holded by ois.
     * 
     */
    private ComplexObjectAngleBetweenLines complexObjectAngleBetweenLinesFromOIS;
    
    //----------------------------------------------------------------------------------------
    	//inherited behaviour
    //----------------------------------------------------------------------------------------
    
    
    @Override
    public String toString(){
        // This dereferences the cobb angle and its params, so it throws when no cobb angle has
        // been set yet.
        return "ComplexObjectAngleBetweenLinesParams["+super.toString()
           +","
           +getCobbAngle().getParams().getLabelTextAsString()
           +"]"
           ;
    }

    
    //----------------------------------------------------------------------------------------
		//writeToOOS
    //----------------------------------------------------------------------------------------
    
	@Override public final void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException,Exception{
		// Every failure is logged as a save error and then rethrown, so the caller still sees the
		// original exception.
		try{
			//save inherited stuff
            super.writeToOOS(oos, streamingMethod);

            //start my tag
            oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));

                //Basic Object
            BasicObjectLine firstLine=null;
            // A missing line is replaced by a fresh BasicObjectLine, so the stream always holds
            // two lines and the reader's fixed sequence stays aligned.
            if(getCobbAngle().getFirstLine()!=null){
                firstLine=getCobbAngle().getFirstLine();
            }else{
                firstLine=new BasicObjectLine();
            }
            // Same fallback as the first line; both lines must always be written.
            BasicObjectLine secondLine=null;
            if(getCobbAngle().getSecondLine()!=null){
                secondLine=getCobbAngle().getSecondLine();
            }else{
                secondLine=new BasicObjectLine();
            }
            // The order is: extremity, extremity, line params for each line, then label position,
            // then cobb angle params. fillFromOIS reads in exactly this order, so the two must
            // change together.
            firstLine.getFirstExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            firstLine.getSecondExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            firstLine.getParams().writeToOOS(oos, streamingMethod);
            secondLine.getFirstExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            secondLine.getSecondExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            secondLine.getParams().writeToOOS(oos, streamingMethod);
            // This uses the field directly rather than getCobbAngle(); both refer to the same
            // instance.
            cobbAngle.getParams().getLabelPosition().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            cobbAngle.getParams().writeToOOS(oos, streamingMethod);
                //END Basic Object

            //end of my tag  
            oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
		} 
		catch(IOException ioe){
			System_Out_Display.addSaveError("ComplexObjectAngleBetweenLinesParams.writeToOOS - exception occurred:"+ioe.getMessage());
			throw ioe;
		}
		catch(Exception e){
			System_Out_Display.addSaveError("ComplexObjectAngleBetweenLinesParams.writeToOOS - Exception occurred: "+e.getMessage());  			
			throw e;				
		}
	}
    
  //----------------------------------------------------------------------------------------
    	//fillFromOIS
  //----------------------------------------------------------------------------------------    

    @Override public final void fillFromOIS(ObjectInputStream ois,String version, String headerPath, int streamingMethod) throws IOException,ClassNotFoundException,Exception{
    	// The reading order here must mirror writeToOOS, because values are read positionally
    	// between the start and end tags.
    	try{
            //fill inherited stuff from ois
            super.fillFromOIS(ois, version, headerPath,streamingMethod);
            //search my beginning tag
            TMSerialiser.seek(ois,  "s"+SERIAL_TAG_NAME);
            // It is built before reading so the closing seek can use it after every component is
            // consumed.
            String endTag="e"+SERIAL_TAG_NAME;

                /**
                 * Fill Basic Objects's parameters from OIS
                 * In the sub-params, at this moment only a reference to params instances
                 * exists.
                 * This is only at this step (fillFromOIS) that params gather the information
                 * in their data members
                 * 
                 */
                
                ImagePoint firstLineFirstExtremityFromOIS=new ImagePoint();
                // Each component goes into a fresh temporary instance; nothing is attached to a
                // complex object until every value has been read.
                firstLineFirstExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                ImagePoint firstLineSecondExtremityFromOIS=new ImagePoint();
                firstLineSecondExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                BasicObjectLineParams firstLineParamsFromOIS=new BasicObjectLineParams();
                firstLineParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
                ImagePoint secondLineFirstExtremityFromOIS=new ImagePoint();
                secondLineFirstExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                ImagePoint secondLineSecondExtremityFromOIS=new ImagePoint();
                secondLineSecondExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                BasicObjectLineParams secondLineParamsFromOIS=new BasicObjectLineParams();
                secondLineParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
                ImagePoint labelPositionFromOIS=new ImagePoint();
                labelPositionFromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                BasicObjectCobbAngleParams basicObjectCobbAngleParamsFromOIS = new BasicObjectCobbAngleParams();
                basicObjectCobbAngleParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
                
                        // build the complex object from the data fetched from OIS
                complexObjectAngleBetweenLinesFromOIS=generateNewComplexObject();
                // Both lines are built from the read extremities and linked to the new object
                // before finishMeasure runs.
                complexObjectAngleBetweenLinesFromOIS.setFirstLine(new BasicObjectLine(firstLineFirstExtremityFromOIS, firstLineSecondExtremityFromOIS,complexObjectAngleBetweenLinesFromOIS));
                complexObjectAngleBetweenLinesFromOIS.setSecondLine(new BasicObjectLine(secondLineFirstExtremityFromOIS, secondLineSecondExtremityFromOIS,complexObjectAngleBetweenLinesFromOIS));
                complexObjectAngleBetweenLinesFromOIS.finishMeasure();
                
                // Each params instance is finished against the new complex object first and only
                // then set on its basic object; the same order is used for the second line and the
                // cobb angle.
                firstLineParamsFromOIS.finishParamsForThisComplexObject(complexObjectAngleBetweenLinesFromOIS);
                // This path reaches the lines through this params' cobb angle, so it depends on
                // setFirstLine/finishMeasure having populated it.
                complexObjectAngleBetweenLinesFromOIS.getParams().getCobbAngle().getFirstLine().setParams(firstLineParamsFromOIS);
                
                secondLineParamsFromOIS.finishParamsForThisComplexObject(complexObjectAngleBetweenLinesFromOIS);
                complexObjectAngleBetweenLinesFromOIS.getParams().getCobbAngle().getSecondLine().setParams(secondLineParamsFromOIS);
                
                basicObjectCobbAngleParamsFromOIS.finishParamsForThisComplexObject(complexObjectAngleBetweenLinesFromOIS);
                complexObjectAngleBetweenLinesFromOIS.getParams().getCobbAngle().setParams(basicObjectCobbAngleParamsFromOIS);
                
                
            //search my end tag
            TMSerialiser.seek(ois,  endTag);
    	} 
        catch(IOException ioe){
            System_Out_Display.addSaveError("ComplexObjectAngleBetweenLinesParams.fillFromOIS - IOException occurred: "+ioe.getMessage());  			
            throw ioe;
        }
        catch(ClassNotFoundException cnfe){
            System_Out_Display.addSaveError("ComplexObjectAngleBetweenLinesParams.fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
            throw cnfe;
        }
        catch(TMSerialiser.EndTAGException ete){
            System_Out_Display.addSaveMsg("ComplexObjectAngleBetweenLinesParams.fillFromOIS - End tag reached! "+ete.getMessage());
        }
    	catch(Exception e){
    		System_Out_Display.addSaveError("ComplexObjectAngleBetweenLinesParams.fillFromOIS - Exception occurred: "+e.getMessage());  			
    		throw e;				
    	}
    } 
    
//	----------------------------------------------------------------------------------------
		//duplicate
//    ----------------------------------------------------------------------------------------

    @Override public ComplexObjectAngleBetweenLinesParams createNewComplexObjectParams(){
        return new ComplexObjectAngleBetweenLinesParams();
    }

    /**
     * The returned object is linked to this params instance, not to a copy.
     */
    @Override public ComplexObjectAngleBetweenLines generateNewComplexObject(){
        //Creates & initialise
        ComplexObjectAngleBetweenLines complexAngleBetweenLines = new ComplexObjectAngleBetweenLines();
        //Links to me 
        complexAngleBetweenLines.setParams(this);
        return complexAngleBetweenLines;
    }
    

    /**
     * This is null until fillFromOIS has run far enough to create the object.
     */
    @Override public ComplexObject getMyComplexObjectFromOIS(){
        return complexObjectAngleBetweenLinesFromOIS;
    }

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
       return ComplexObjectParamsFactory.ComplexObjectParamsType . ANGLE_BETWEEN_LINES;
    }

    /**
     * This is intentionally a no-op for this type, so no sub-params are copied.
     */
    @Override
    public void copySubParams(ComplexObjectParams params) {


    }


    //-----------------------------------------------------------------------------------------------
    // getters and setters
    
    protected BasicObjectCobbAngle getCobbAngle(){
        return cobbAngle;
    }

    protected void setCobbAngle(BasicObjectCobbAngle cobbAngle){
        this.cobbAngle = cobbAngle;
    }



}
