package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.ImagePoint;

/**
 * Parameters of a three-point angle: they write three points and the angle params, and on reading
 * they rebuild the angle through createAngle.
 */
public class ComplexObjectAngleParams extends ComplexObjectParams{


    //Fields specific of this subclass
    private static final long serialVersionUID = 20100401133505L;
    /**
     * fillFromOIS seeks the "s" and "e" prefixed forms of this name; changing it breaks reading of
     * existing streams.
     */
    static final String SERIAL_TAG_NAME = "ComplexObjectAngleParams";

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
    private BasicObjectAngle basicAngle;

    /**
     *
     * When reconstructing the parameters from ois this variable
     * plays the role of temporary attribute which constains a link
     * to the new complex object being created through the reading
     * of serialised information holded by ois.
     *
     */
    private ComplexObjectAngle complexObjectAngleFromOIS;


    //----------------------------------------------------------------------------------------
    	//inherited behaviour
    //----------------------------------------------------------------------------------------


    @Override
    public String toString(){
        // This throws if no basic angle has been set.
        return "ComplexObjectAngleParams["+super.toString()
           +","
           +getBasicAngle().getParams().getLabelTextAsString()
           +"]"
           ;
    }


    //----------------------------------------------------------------------------------------
		//writeToOOS
    //----------------------------------------------------------------------------------------

	@Override public final void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException,Exception{
		try{
			//save inherited stuff
            super.writeToOOS(oos, streamingMethod);

            //start my tag
            oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));

            // Only three points are stored: both ends of the first line and the second end of the
            // second line. The reader rebuilds the angle from these three points with createAngle.
            if(getBasicAngle().getFirstLine().getFirstExtremity()!=null){
                getBasicAngle().getFirstLine().getFirstExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }
            else{
                // A missing extremity still writes a default point so the reader's three-point
                // sequence stays aligned.
                new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }


            if(getBasicAngle().getFirstLine().getSecondExtremity()!=null){
                getBasicAngle().getFirstLine().getSecondExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }
            else{
                new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }

            if(getBasicAngle().getSecondLine().getSecondExtremity()!=null){
                getBasicAngle().getSecondLine().getSecondExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }
            else{
                new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }



           // This null test comes after getBasicAngle() has already been dereferenced above, and
           // the line after it runs unconditionally.
           if(getBasicAngle()==null){
               new BasicObjectAngle().getParams().writeToOOS(oos, streamingMethod);
           }
           getBasicAngle().getParams().writeToOOS(oos, streamingMethod);

            //end of my tag
            oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
		}
		catch(IOException ioe){
			System_Out_Display.addSaveError("ComplexObjectAngleParams.writeToOOS - exception occurred:"+ioe.getMessage());
			throw ioe;
		}
		catch(Exception e){
			System_Out_Display.addSaveError("ComplexObjectAngleParams.writeToOOS - Exception occurred: "+e.getMessage());
			throw e;
		}
	}

  //----------------------------------------------------------------------------------------
    	//fillFromOIS
  //----------------------------------------------------------------------------------------

    /**
     * When a new angle complex object is created :
     * -> Manual creation, handled by the angle complex object itself.
     * -> by fillFromOIS here
     */
    @Override public final void fillFromOIS(ObjectInputStream ois,String version, String headerPath, int streamingMethod) throws IOException,ClassNotFoundException,Exception{
    	// The reading sequence must match writeToOOS: three points, then the angle params, all
    	// between this class's tags.
    	try{
            //fill inherited stuff from ois
            super.fillFromOIS(ois, version, headerPath,streamingMethod);
            //search my beginning tag
            TMSerialiser.seek(ois,  "s"+SERIAL_TAG_NAME);
            String endTag="e"+SERIAL_TAG_NAME;

                /**
                 * Fill Basic Objects's parameters from OIS
                 * In the sub-params, at this moment only a reference to params instances
                 * exists.
                 * This is only at this step (fillFromOIS) that params gather the information
                 * in their data members
                 * 
                 */
                
                //Read the three angle points
                ImagePoint point1FromOIS = new ImagePoint();
                point1FromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                ImagePoint point2FromOIS = new ImagePoint();
                point2FromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                ImagePoint point3FromOIS = new ImagePoint();
                point3FromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
                
                BasicObjectAngleParams basicObjectAngleParamsFromOIS = new BasicObjectAngleParams();
                basicObjectAngleParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);

                // build the complex object from the data fetched from OIS
                complexObjectAngleFromOIS=generateNewComplexObject();
                // createAngle has to run before finishParamsForThisComplexObject, as the next
                // comment requires; the basic angle it builds receives the read params.
                complexObjectAngleFromOIS.createAngle(point1FromOIS, point2FromOIS, point3FromOIS);
                                 
                //Call this after createAngle
                basicObjectAngleParamsFromOIS.finishParamsForThisComplexObject(complexObjectAngleFromOIS);
                complexObjectAngleFromOIS.getParams().getBasicAngle().setParams(basicObjectAngleParamsFromOIS);

            //search my end tag
            TMSerialiser.seek(ois,  endTag);
    	}
        catch(IOException ioe){
            System_Out_Display.addSaveError("ComplexObjectAngleParams.fillFromOIS - IOException occurred: "+ioe.getMessage());
            throw ioe;
        }
        catch(ClassNotFoundException cnfe){
            System_Out_Display.addSaveError("ComplexObjectAngleParams.fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
            throw cnfe;
        }
        catch(TMSerialiser.EndTAGException ete){
            System_Out_Display.addSaveMsg("ComplexObjectAngleParams.fillFromOIS - End tag reached! "+ete.getMessage());
        }
    	catch(Exception e){
    		System_Out_Display.addSaveError("ComplexObjectAngleParams.fillFromOIS - Exception occurred: "+e.getMessage());
    		throw e;
    	}
    }

//	----------------------------------------------------------------------------------------
		//duplicate
//    ----------------------------------------------------------------------------------------

    @Override public ComplexObjectAngleParams createNewComplexObjectParams(){
        return new ComplexObjectAngleParams();
    }

    @Override public ComplexObjectAngle generateNewComplexObject(){
        //Creates & initialise
        ComplexObjectAngle complexAngle = new ComplexObjectAngle();
        //Links to me
        complexAngle.setParams(this);
        return complexAngle;
    }



    /**
     * This is null until fillFromOIS has created the angle.
     */
    @Override public ComplexObject getMyComplexObjectFromOIS(){
        return complexObjectAngleFromOIS;
    }

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
       return ComplexObjectParamsFactory.ComplexObjectParamsType . ANGLE;
    }

    /**
     * This is a no-op; no subtype-specific state is copied.
     */
    @Override
    public void copySubParams(ComplexObjectParams params) {


    }


    //-----------------------------------------------------------------------------------------------
    // getters and setters

    protected BasicObjectAngle getBasicAngle(){
        return basicAngle;
    }

    protected void setBasicAngle(BasicObjectAngle basicAngle){
        this.basicAngle = basicAngle;
    }



}
