/*
 * Adds no fields of its own to BasicObjectParams. It only marks its place in the serialised stream
 * with an empty pair of start and end tags, and supplies its own type for copying and for creating
 * new instances. writeToOOS and fillFromOIS are final, so subclasses cannot add data inside this
 * block.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

public class BasicObjectVolumeStructParams extends BasicObjectParams{

	private final static Logger LOGGER=LoggerFactory.getInstance().getDefaultLogger();
	private static final long serialVersionUID=20100331154236L;
	static final String SERIAL_TAG_NAME="BasicObjectVolumeStructParams";

	@Override
	protected BasicObjectVolumeStructParams getCopy(ComplexObject objectOverlay){
		// Nothing beyond the parent's copy is needed because this class declares no instance
		// fields.
		BasicObjectVolumeStructParams copy = (BasicObjectVolumeStructParams)super.getCopy(objectOverlay);
		return copy;
	}

	@Override

	public String toString(){
		return SERIAL_TAG_NAME+"["+super.toString()+"]";
	}

	@Override

	public final void writeToOOS(java.io.ObjectOutputStream oos,int streamingMethod) throws IOException,Exception{
		try{
			super.writeToOOS(oos,streamingMethod);
			oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
			// The empty tag pair must still be written, because fillFromOIS seeks both tags and a
			// stream without them would not line up.
			oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
		}catch(IOException ioe){
			LOGGER.error("BasicObjectVolumeStructParams.writeToOOS - exception occurred:"+ioe.getMessage(),ioe);
			throw ioe;
		}catch(Exception e){
			LOGGER.error("BasicObjectVolumeStructParams.writeToOOS - Exception occurred: "+e.getMessage(),e);
			throw e;
		}

	}

	@Override
	public final void fillFromOIS(java.io.ObjectInputStream ois,String version,String headerPath,int streamingMethod) throws IOException,ClassNotFoundException,Exception{
		try{
			super.fillFromOIS(ois,version,headerPath,streamingMethod);
			TMSerialiser.seek(ois,"s"+SERIAL_TAG_NAME);
			String endTag="e"+SERIAL_TAG_NAME;
			// Seeking the end tag straight after the start tag skips any objects found between
			// them.
			TMSerialiser.seek(ois,endTag);
		}catch(IOException ioe){
			LOGGER.error("BasicObjectVolumeStructParams.fillFromOIS - IOException occurred: "+ioe.getMessage(),ioe);
			throw ioe;
		}catch(ClassNotFoundException cnfe){
			LOGGER.error("BasicObjectVolumeStructParams.fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage(),cnfe);
			throw cnfe;
		}catch(TMSerialiser.EndTAGException ete){
			LOGGER.error("BasicObjectVolumeStructParams.fillFromOIS - End tag reached! "+ete.getMessage(),ete);
		}catch(Exception e){
			LOGGER.error("BasicObjectVolumeStructParams.fillFromOIS - Exception occurred: "+e.getMessage(),e);
			throw e;
		}

	}

	@Override
	public BasicObjectVolumeStructParams createNewBasicObjectParams(){
		return new BasicObjectVolumeStructParams();
	}

	@Override
	public void finishParamsForThisComplexObject(ComplexObject complexObject){

	}
}
