/*
 * A params type that can create only a fresh instance of itself: it builds no complex object,
 * restores none from a stream, reports no factory type and copies no sub-params.
 */
package lorratec.om.image.layer;

public class ComplexObjectPointerValueParams extends ComplexObjectParams{
	private static final long serialVersionUID = 20100401140756L;
	static final String SERIAL_TAG_NAME = "ComplexObjectPointerValueParams";	

	public ComplexObjectParams createNewComplexObjectParams(){
		return new ComplexObjectPointerValueParams();
	}
	
	public ComplexObject generateNewComplexObject() {
		return null;
	}
	
	public ComplexObject getMyComplexObjectFromOIS(){
		return null;
	}
	
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType(){
		return null;
	}
	
	//
	// sub params
	//	
	public void copySubParams(ComplexObjectParams params){
	}
}
