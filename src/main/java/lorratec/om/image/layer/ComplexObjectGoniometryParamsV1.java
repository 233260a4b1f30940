/*
 * Holds the settings for the three-click goniometry tool and can point back to one goniometry
 * object. It can also hand out a new params instance that shares that reference, or build a new
 * goniometry object bound to itself.
 */
package lorratec.om.image.layer;

public class ComplexObjectGoniometryParamsV1 extends ComplexObjectParams {
	private static final long serialVersionUID = 20100401135940L;
	
	private ComplexObjectGoniometryV1 complexObjectGoniometryV1;
	
	public ComplexObjectGoniometryParamsV1() {
		super();
	}

	public ComplexObjectGoniometryParamsV1(ComplexObjectGoniometryV1 complexObjectGoniometryV1) {
		this();
		this.complexObjectGoniometryV1 = complexObjectGoniometryV1;
	}
	
	@Override
	public String toString() {
		return "ComplexObjectParams[" + super.toString() + "]";
	}
	
	@Override
	public ComplexObjectGoniometryParamsV1 createNewComplexObjectParams() {
		// Only the goniometry reference carries over to the copy; every other setting comes from
		// the no-argument constructor and is not copied from this instance.
		return new ComplexObjectGoniometryParamsV1(this.complexObjectGoniometryV1);
	}
	
	@Override
	public ComplexObjectGoniometryV1 generateNewComplexObject() {
		ComplexObjectGoniometryV1 complexGoniometryV1 = new ComplexObjectGoniometryV1();
		// The new object takes this instance as its params, so later changes here are seen through
		// that object's getParams.
		complexGoniometryV1.setParams(this);
		return complexGoniometryV1;
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return this.complexObjectGoniometryV1;
	}
	
	@Override
	public void copySubParams(ComplexObjectParams complexObjectParams) {
	}

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return null;
	}
}
