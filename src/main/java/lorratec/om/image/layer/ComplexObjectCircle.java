/*
 * Adds hide-inside and hide-outside modes to the circle from ComplexObjectCircleWithoutEraser.
 * Each mode is backed by one tool per object. The tool is pointed again at the current basic
 * circle on each access, and its other-mode state is the source of truth for the hidden flags. The
 * setters change a tool only when the requested state differs from the current one, then repaint
 * the slices. The data-model constructor and copy carry the flags over, and
 * updateDataModelHideInOut writes them back to the data model.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.CircleDataModel;

import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;

public class ComplexObjectCircle extends ComplexObjectCircleWithoutEraser implements IEraserTool
{

	/* Data members of ComplexCircle -------------------------------------- */

	private BasicEraserTool eraserTool = new BasicEraserTool();
	/**
	 * Both tools are created once with the object and reused. Their target circle is set in the
	 * getters, not here.
	 */
	private BasicHideOutsideTool hideOutsideTool = new BasicHideOutsideTool();

	/* Constructor -------------------------------------------------------- */
	
	public ComplexObjectCircle(){ super(); }
	
	public ComplexObjectCircle(CircleDataModel circleDataModel, ImageSlice imageSlice){
		super(circleDataModel,imageSlice);
		
		// Flags are applied after the base constructor has built the circle, because the setters
		// read it through the tools.
		setHiddenInside(circleDataModel.isHiddenInside());
		setHiddenOutside(circleDataModel.isHiddenOutside());
	}

    @Override
	public void loadFromDataModel()
    {
		// Only delegates; the hide flags are restored by the data-model constructor, not here.
		super.loadFromDataModel();
    }

    /* Implements abstract methods of ComplexObject ----------------------- */
    
    @Override
    protected ComplexObjectParams initialiseParams()
    {
        return new ComplexObjectCircleParams();
    }

    @Override
    public ComplexObjectCircleParams getParams()
    {
        return (ComplexObjectCircleParams) super.getParams();
    }

    /* Setters ------------------------------------------------------------ */
    /** {@inheritDoc}  */
    @Override
    public void setParams(ComplexObjectParams complexObjectParams)
    {
        if (complexObjectParams instanceof ComplexObjectCircleParams) {
            super.setParams(complexObjectParams);
        }
    }
    
    /* Actions ------------------------------------------------------------ */
    @Override
    public ComplexObject newComplexObject()
    {
        return new ComplexObjectCircle();
    }

	@Override
	public BasicEraserTool getBasicEraserTool()
	{
		// Rebinding on every call keeps the tool aimed at whatever basic circle the params hold
		// now, for example after the params were replaced.
		eraserTool.setBasicObject(getParams().getBasicCircle());
		return eraserTool;
	}
	
	@Override
	public BasicHideOutsideTool getBasicHideOutsideTool()
	{
		hideOutsideTool.setBasicObject(getParams().getBasicCircle());
		return hideOutsideTool;
	}

	@Override
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
		// After the base copy, the hide flags go through the copy's own setters, which repaint
		// when its state changes.
		ComplexObjectCircle copyComplexCircle = (ComplexObjectCircle)super.copy(msobj, di, storable);
		copyComplexCircle.setHiddenInside(this.isHiddenInside());
		copyComplexCircle.setHiddenOutside(this.isHiddenOutside());
		return copyComplexCircle;
	}

	@Override
	public boolean isHiddenInside()
	{
		// Hidden inside holds only when the eraser tool's other mode is ERASER and that mode is
		// active.
		return (getBasicEraserTool().getOtherMode() == BasicObjectParams.BasicObjectMode.ERASER &&
				getBasicEraserTool().isOtherMode());
	}

	@Override
	public boolean isHiddenOutside()
	{
		// Hidden outside holds only when the tool's other mode is OUTSIDEHIDDEN and that mode is
		// active.
		return (getBasicHideOutsideTool().getOtherMode() == BasicObjectParams.BasicObjectMode.OUTSIDEHIDDEN&&
				getBasicHideOutsideTool().isOtherMode());
	}

	@Override
	public void setHiddenInside(boolean hideInside)
	{
		// setOtherMode takes no value, so it is called only when the requested state differs. For
		// example, a request for false while hidden-inside is true makes one call and one repaint;
		// a request for true does nothing.
		if (this.isHiddenInside() != hideInside){
			getBasicEraserTool().setOtherMode();
			repaintSlices();
		}

	}

	@Override
	public void setHiddenOutside(boolean hideOutside)
	{
		if (this.isHiddenOutside() != hideOutside){
			getBasicHideOutsideTool().setOtherMode();
			repaintSlices();
		}
	}

	@Override
	public void updateDataModelHideInOut() {
		
		// Copies the current tool-derived flags into the inherited data model.
		dataModel.setHiddenInside(isHiddenInside());
		dataModel.setHiddenOutside(isHiddenOutside());
		
	}

	@Override
	protected List<ImagePoint> getReferenceImagePointsForRegion() {
		// The reference points come straight from the basic circle.
		return getParams().getBasicCircle().getReferenceImagePointsForRegion();
	}
}
