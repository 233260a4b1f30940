/*
 * Parameters type for a volume object that adds nothing to its parent's fields.
 * createNewComplexObjectParams returns a fresh instance. The object-building, lookup and type
 * methods return null, and copySubParams copies nothing.
 */
package lorratec.om.image.layer;

public class ComplexObjectVolumeParams
extends ComplexObjectParams {

	private static final long serialVersionUID = 20100401143521L;
	
	static final String SERIAL_TAG_NAME = "ComplexObjectVolumeParams";
	

	@Override
	public ComplexObjectParams createNewComplexObjectParams(){
		return new ComplexObjectVolumeParams();
	}

	
	@Override
	public ComplexObject generateNewComplexObject() {
		return null;
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return null;
	}

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return null;
	}
	
	@Override
	public void copySubParams(ComplexObjectParams params) {
		
	}

	
	

}
