package lorratec.om.image.layer;

import java.util.List;
import java.util.Vector;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.rt.dvh.DVHYUnit;
import lorratec.om.image.layer.rt.volumecomputation.VolumeComputationManager;

/**
 * Dose-volume information on a multi-slice object, exposed as graph data
 */
public class MultiSliceObjectInfo implements GraphData
{
    private StudyLayer infoLayer = null;
    private MultiSliceObject myMultiSliceObject = null;
    private ImageSliceViewer imageSliceViewer;
    /**
     * Constructor 
     */
    public MultiSliceObjectInfo(MultiSliceObject msobj, StudyLayer sl, ImageSliceViewer iw)
    {
        imageSliceViewer = iw;
        myMultiSliceObject = msobj;
        infoLayer = sl;
        // Only dose layers get a volume, abscissae and a histogram. For any other layer type the
        // graph arrays stay all zero and currNb stays 0.
        if (infoLayer.getType() != StudyLayer.LayerType.RTDOSE)
            return;
        
        volume = VolumeComputationManager.getInstance().computeVolume(infoLayer.getStudyLayerList(), 
                                                                      myMultiSliceObject);
        initXInfo();
        
        // The updater runs once per dose sample inside the object's curves. So currNb ends up as
        // the sample count, which getDisplayY divides by and getMeanDose averages over.
        scanObjectsForDoseUpdate(new InfoUpdater()
        {
            public void update(float value, float pixelVolume)
            {
                graphUpdate(value);
                minDose = Math.min(minDose, value);
                maxDose = Math.max(maxDose, value);
                currNb++;
                cumulativeDose += value;
            }
        });
    }
    
    public MultiSliceObject getObject()
    {
        return myMultiSliceObject;
    }
    
    private int currNb = 0; // current number of node used for mean value computation
    private float minDose = Float.MAX_VALUE;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. If no sample is
     * ever seen, getMaxDose returns that tiny positive value.
     */
    private float maxDose = Float.MIN_VALUE;
    private float cumulativeDose;

    private static final int VALUES = 60;
    private int nbValues = VALUES;
    private float[] graphX = new float[nbValues];
    private float[] graphY = new float[nbValues];
    private DVHYUnit graphType = DVHYUnit.PERCENTAGE;
    private float minX = 0;
    private float maxX = 0;
    private float volume;
    
    public int getNbValues()
    {
        return nbValues;
    }
    
    public float getGraphX(int offset)
    {
        return getDisplayX(graphX[offset]);
    }
    
    public float getGraphY(int offset)
    {
        if (graphType == DVHYUnit.PERCENTAGE)
        {
            return getDisplayY(graphY[offset]);
        }
        else
        { // volumic
            // Volumic mode scales the percentage by the object volume. For example, 40 % of a 25
            // cm³ object gives 10 cm³.
            return getDisplayY(graphY[offset]) * getVolume() / 100F;
        }
    }
    
    public String getEntityX()
    {
        return "Dose";
    }
    
    public String getEntityY()
    {
        return "Vol";
    }
    
    public String getUnitX()
    {
        if (infoLayer instanceof StudyLayerDosePlane)
        {
            String s = ((StudyLayerDosePlane)infoLayer).getDoseUnitString();
            return s;
        }
        return "";
    }
    
    public String getUnitY()
    {
        if (graphType == DVHYUnit.PERCENTAGE)
        {
            return "%";
        }
        else
        { // volumic
            return "cm\u00b3";
        }
    }
    
    public String getName()
    {
        return myMultiSliceObject.getName();
    }
    
    private float getDisplayX(float value)
    {
        if (infoLayer instanceof StudyLayerDosePlane)
        {
            StudyLayerDosePlane slp = (StudyLayerDosePlane)infoLayer;
            // A normalized dose is shown as a percentage of the norm value. For example, a raw 30
            // with a norm of 60 is displayed as 50.
            if (slp.doseNormalized)
                return (float)(value * 100 / slp.getInterpretedNormValue());
            return value;
        }
        // A layer that is not a dose plane has no dose unit, so every abscissa is shown as 0.
        return 0F;
    }
    
    private float getDisplayY(float value)
    {
        // This converts a bin count to a percentage of all samples. With currNb at 0 the float
        // division yields NaN or infinity rather than throwing.
        return (value * 100 / currNb);
    }
    
    private void initXInfo()
    {
        // This assumes the info layer is a StudyLayerDosePlane. Any other type throws
        // ClassCastException here.
        StudyLayerDosePlane studyLayerDosePlane = (StudyLayerDosePlane)infoLayer;
        minX = studyLayerDosePlane.getUnitFromPixel(studyLayerDosePlane.getMinPixel());
        maxX = studyLayerDosePlane.getUnitFromPixel(studyLayerDosePlane.getMaxPixel());
        
        createAbscisses(); 	
    }	
    
    private void createAbscisses()
    {
    	// An inverted range falls back to a two-point graph, 0 and maxX. The tail of graphX keeps
    	// its old values and is still used by incrementCumulative.
    	if (maxX < minX){
    		nbValues = 2;
    		graphX[0] = 0;
    		graphX[1] = maxX;
    	}else {
			// filling the doses
    		
    		nbValues = VALUES;
			graphX[0] = 0;  // EXTRA : ajout d'une donnée de dose 0 à la main pour etre sur le premier point du diagramme
			for (int i = 1; i < nbValues; i++)
				graphX[i] = minX + i * (maxX - minX) / (nbValues - 1);
			
			// Slot 1 is overwritten with minX, so the first two points run from 0 to minX. After
			// that the even spacing resumes from index 2.
			graphX[1] = minX;  // EXTRA : ajout d'une donnée de dose  à la main pour etre sur le premier point du diagramme
			graphX[nbValues - 1] = maxX; // EXTRA : ajout d'une donnée de dose max à la main pour le dernier point du diagramme
    	}
    }
    
    /**
     * Walks the slices of the object and feeds the dose values found
     * inside its curves to the given updater.
     *
     * @param updater  Receives each dose value with its pixel volume
     */
    private void scanObjectsForDoseUpdate(InfoUpdater updater)
    {
    	// scan de la liste des slices
        Vector images = myMultiSliceObject.getConcernedDicomImagesOfROI();
		List<ComplexObjectPolyline> lastCurvesOnImage = new Vector<ComplexObjectPolyline>();
        ImageLayer lastDoseOnImage = null;
        for (int j = 0; j < images.size(); j++)
        { 
            dicomImage curDi = (dicomImage)images.elementAt(j);
            // The volume stays 0 when the slice spacing is unknown, so samples from that slice add
            // no volume.
            float pixelVolume = 0F;
            Float slSp = curDi.getSliceSpacing();
            if (slSp != null)
                pixelVolume = curDi.getPixelSpacingX() * curDi.getPixelSpacingY() * slSp.floatValue();
            ImageLayerObjects curvesIl = (ImageLayerObjects)curDi.getImageLayers().getImageLayer(myMultiSliceObject.getStudyLayer());
			List<ComplexObjectPolyline> curvesOnImage = new Vector<ComplexObjectPolyline>();
			if (curvesIl != null)
				curvesOnImage = curvesIl.getCurves(myMultiSliceObject);

			// A slice with no curves of its own reuses the curves of the previous slice. A slice
			// without a dose layer likewise reuses the previous dose layer, which may still be
			// null on the first slices.
			if (curvesOnImage.isEmpty())
				curvesOnImage = lastCurvesOnImage;
			else
				lastCurvesOnImage = curvesOnImage; 
            
            ImageLayer doseIl = curDi.getImageLayers().getImageLayer(infoLayer);
            
            if (doseIl == null)
                doseIl = lastDoseOnImage;
            else 
                lastDoseOnImage = doseIl;
            
            for(ComplexObjectPolyline oc : curvesOnImage)
                oc.updateDoseInfo(updater, doseIl, pixelVolume);
        	// This runs after the last slice. If no sample has been seen at all, minDose is pinned
        	// to 0 instead of staying at Float.MAX_VALUE.
        	if (j == images.size() - 1 && minDose == Float.MAX_VALUE)
        		minDose = 0;
            
        }
    }
    
    private void graphUpdate(float value)
    {
		incrementCumulative(value);
    }
    
    private void incrementCumulative(float xin)
    {
		// This builds a cumulative DVH. Each sample counts in every bin whose dose it reaches, so
		// graphY never increases with the index. For example, with bins 0, 10 and 20, a value of
		// 15 adds to the first two only.
		for (int i = 0; i < graphX.length; i++)
			if (xin >= graphX[i])
				graphY[i] += 1;
    }
    
    /**
     * Get object's volume
     */
    public float getVolume()
    {
        return volume;
    }
    
    public float getMinDose()
    {
        return minDose;
    }
    
    public float getMaxDose()
    {
        return maxDose;
    }
    
    public float getMeanDose()
    {
        return (currNb != 0) ? cumulativeDose / currNb : 0;
    }
    
    public void finish()
    {
        // This only drops the object reference. getName() after this call throws
        // NullPointerException.
        myMultiSliceObject = null;
    }

    public void setGraphType(DVHYUnit graphType)
    {
        this.graphType = graphType;
    }

    public DVHYUnit getGraphType()
    {
        return graphType;
    }
    
    public interface InfoUpdater
    {
        void update(float value, float pixelVolume);
    }
}
