/*
 * Builds one fused image from a list of displayed images: the first becomes a plain background
 * image and each later one a layer image. createImage picks a shared rescale factor, renders every
 * sub-image, then builds this image's own operators. createOps composites the layer at index 1
 * over the background at index 0 using the layer's alpha channel, optionally shifted by a
 * co-registration offset. Each update method asks the fused image and its sub-images whether
 * operators must be reset, and rebuilds the whole chain if any answers yes.
 */
package lorratec.om.image;

import java.awt.image.renderable.ParameterBlock;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.jai.BorderExtender;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.CompositeDescriptor;
import javax.swing.SwingUtilities;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.util.System_Out_Display;

/**
 * This class handle operators for Overlap Fusion.<br>
 * It composes two sub-images, a JAIRenderedSingleImage used as background and a JAIRenderedLayerImage on top of it.
 */
public class JAIRenderedFusedImage extends JAIRenderedImage {

	/** composed images */
	List<DisplayedImage> displayedImages=null;

	/**
	 * Filled by createImage in displayedImages order; createOps reads only index 0, the
	 * background, and index 1, the layer.
	 */
	private List<JAIRenderedSingleImage> sourceImages=new Vector<>();
	
	/**
	 * Output of the COMPOSE step before post-processing and scaling; it stays null until a
	 * composition is built.
	 */
	PlanarImage composedImage=null;
	
	private FusionCorregistrationModel corregistrationController;
	
	protected JAIRenderedFusedImage(JAIRenderingInterface renderer, List<DisplayedImage> newDicomImages) {
		super(renderer);

		this.displayedImages = newDicomImages;

		// no overlay, filtering or lookup on the fused image
		excludedOperators.add(Operator.OVERLAY);
		excludedOperators.add(Operator.FILTER);
		excludedOperators.add(Operator.LOOKUP);
		
		ImageSliceViewer viewer = getImageSlice().getImageSliceViewer();
		if(viewer instanceof ImageWindow) {
			// The controller is only set when the viewer is an ImageWindow; otherwise no offset is
			// applied to the layer.
			corregistrationController = viewer.getFusionCorregistrationController();
		}
	}

	/** method that will compose de different images */
	@Override
	protected void createImage() {
		List<Operator> opsExcl;

		// This one list is shared by every sub-image.
		opsExcl = new Vector<>();
		// we don't use compose for the sub-image
		opsExcl.add(Operator.COMPOSE);
		// same for Scale, flip and rotate
		opsExcl.add(Operator.SCALE);
		opsExcl.add(Operator.FLIP_HORIZ);
		opsExcl.add(Operator.FLIP_VERT);
		opsExcl.add(Operator.ROTATE);
		
		int maxSize = thisLorratecApplication.getIntProperty("fusionMaxSize", 256);
		for (DisplayedImage displayedImage : displayedImages) {
			dicomImage dicomImage1 = displayedImage.getDicomImage();
			// For example, with maxSize 256, a 512x300 image gives max(2.0, 1.17) = 2.0. The
			// largest factor over all images is kept. Reconstructed images are skipped, and a
			// maxSize of 0 or less turns this off.
			if(!dicomImage1.isReconstructed() && maxSize>0 && (dicomImage1.getWidth()>maxSize || dicomImage1.getHeight()>maxSize)) {
				rescaleFactor = Math.max(rescaleFactor, Math.max((float)dicomImage1.getWidth() / (float)maxSize, (float)dicomImage1.getHeight() / (float)maxSize));
			}
		}
		
		boolean first=true;
		for (DisplayedImage displayedImage : displayedImages) {
			JAIRenderedSingleImage image = first ? new JAIRenderedSingleImage(renderer, displayedImage) : new JAIRenderedLayerImage(renderer, displayedImage);
			// All sub-images get the same factor so the two composite sources have matching sizes.
			image.rescaleFactor=rescaleFactor;
			image.isPartOfFusionImage=true;
			image.excludedOperators=opsExcl;
			
			// Each sub-image must build its operators first, because createOps uses their last
			// operators as sources.
			image.createImage();
			
			sourceImages.add(image);
			
			first = false;
		}
		
		createAllOps();
	}

	protected void recreateAllOps() {
		// Sub-images are rebuilt before the fused operators, which take their outputs as sources.
		for (JAIRenderedImage image : sourceImages) {
			image.createAllOps();
		}
		
		createAllOps();
	}
	
	/** Fusion operator */
	@Override
	protected void createOps() {		
		if(!excludedOperators.contains(Operator.COMPOSE)) {
			Vector<Object> compositionParams = getCompositionParams();
			if(compositionParams==null) {
				// Without an alpha channel nothing is composed, and composedImage keeps its
				// previous value.
				return;
			}
			
			RenderedOpBlock opComp = new RenderedOpBlock();
			
			ParameterBlock pb = new ParameterBlock();
			// The layer is the first source, so the alpha channel in the parameters weights it
			// over the background.
			pb.addSource(preCorregistrationFusedImage(sourceImages.get(1).getLastOp()));
			pb.addSource(sourceImages.get(0).getLastOp());
			pb.setParameters(compositionParams);
			PlanarImage pi = createSingleOp(Operator.COMPOSE, pb, opComp);
			addBlockOp(opComp, new Operator[]{Operator.COMPOSE});
			composedImage=pi;
			
			// Post-processing and scaling are chained after the composite.
			pi = createPostProcessingOp(pi);
			
			pi = createScaleOp(pi);
		}
	}

	private PlanarImage preCorregistrationFusedImage(PlanarImage pi) {
		PlanarImage result = pi;
		if (corregistrationController != null) {
			float offsetX = corregistrationController.getOffsetXinPixels();
			float offsetY = corregistrationController.getOffsetYinPixels();
			
			float sizeX = pi.getWidth();
			float sizeY = pi.getHeight();
			
			// A zero offset leaves the source unchanged. Otherwise, for a 256x256 layer with
			// offsets (5, -3), translation moves it to x 5..261 and y -3..253. The border adds 5
			// zero columns on the left and 3 zero rows at the bottom, and the crop restores 0..256
			// on both axes.
			if(offsetX!=0 || offsetY!=0) {
				ParameterBlock pbTrans=new ParameterBlock();
				pbTrans.addSource(result);
				pbTrans.add(offsetX);
				pbTrans.add(offsetY);
				pbTrans.add(new InterpolationNearest());
				
				result = getJAI().create(Operator.TRANSLATE.id, pbTrans);

				ParameterBlock pbBorder = new ParameterBlock();

				pbBorder.addSource(result);
				// Casting to int truncates toward zero, so an offset of 2.7 pads only 2 pixels.
				pbBorder.add((int) (offsetX > 0 ? offsetX : 0)); // left
				pbBorder.add((int) (offsetX > 0 ? 0 : -offsetX)); // right
				pbBorder.add((int) (offsetY > 0 ? offsetY : 0)); // top
				pbBorder.add((int) (offsetY > 0 ? 0 : -offsetY)); // bottom
				pbBorder.add(BorderExtender.createInstance(BorderExtender.BORDER_ZERO));

				result = getJAI().create(Operator.BORDER.id, pbBorder);

				ParameterBlock pbCrop = new ParameterBlock();
				pbCrop.addSource(result);
				pbCrop.add(0f); // offsetX
				pbCrop.add(0f); // offsetY
				pbCrop.add(sizeX); // width
				pbCrop.add(sizeY); // height

				result = getJAI().create(Operator.CROP.id, pbCrop);
			}
		}
		
		return result;
	}

	private Vector<Object> getCompositionParams() {
		RenderedOp alphaChannel = ((JAIRenderedLayerImage)sourceImages.get(1)).getAlphaChannel();
		if(alphaChannel==null) {
			return null;
		}
		
		Vector<Object> v = new Vector<>();
		// Composite parameters in order: alpha of the first source, no alpha for the second, not
		// premultiplied, no destination alpha.
		v.add(alphaChannel);
		v.add(null);
		v.add(false);
		v.add(CompositeDescriptor.NO_DESTINATION_ALPHA);
		
		return v;
	}

	/**
	 * No need to recompute everything, only change image opacity
	 */
	protected boolean updateCompositionParams() {
		Vector<Object> v = getCompositionParams();
		if(v!=null) {
			// Only the parameters of the existing COMPOSE operator are replaced, so opacity
			// changes skip a full rebuild.
			return setOpParameters(Operator.COMPOSE, v, false);
		}
		
		return false;
	}

	@Override
	protected PlanarImage getSource() {
		return  composedImage;
	}

	@Override
	public boolean optimizeForMagnifier() {
		boolean resetOps = super.optimizeForMagnifier();
		
		if(!resetOps) {
			for (JAIRenderedImage image : sourceImages) {
				// The short-circuit stops asking further sub-images once one requests a reset,
				// since the rebuild covers all of them.
				resetOps = resetOps || image.optimizeForMagnifier();
			}
		}
		
		if(resetOps) {
			recreateAllOps();
		}

		return resetOps;
	}
	
	@Override
	public boolean optimizeForNavigation() {
		boolean resetOps = super.optimizeForNavigation();
		
		if(!resetOps) {
			for (JAIRenderedImage image : sourceImages) {
				resetOps = resetOps || image.optimizeForNavigation();
			}
		}
		
		if(resetOps) {
			recreateAllOps();
		}
		
		return resetOps;
	}
	
	@Override
	public void resetPrecomputedValue() {
		for (JAIRenderedImage image : sourceImages) {
			image.resetPrecomputedValue();
		}

		recreateAllOps();
	}
	
	@Override
	public boolean updateContrastAndBrightness() {
		boolean resetOps = false;
		for (JAIRenderedImage image : sourceImages) {
			// The superclass is not consulted here; only the sub-images decide.
			resetOps = resetOps || image.updateContrastAndBrightness();
		}
		
		if(resetOps) {
			recreateAllOps();
		}
		
		return resetOps;
	}
	
	@Override
	public boolean updateZoom() {
		boolean resetOps = super.updateZoom();

		if(!resetOps) {
			for (JAIRenderedImage image : sourceImages) {
				resetOps = resetOps || image.updateZoom();
			}
		}
			
		if(resetOps) {
			recreateAllOps();
		}

		return resetOps;
	}

	@Override
	public boolean updateTransparency() {
		// When called off the event thread, the method reruns itself there and waits for the
		// result. An interruption or failure is recorded and reported as false.
		if(!SwingUtilities.isEventDispatchThread()) {
			try {
				List<Boolean> result = new ArrayList<>();
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						result.add(updateTransparency());
					}
				});
				
				return result.get(0);
			} catch(InterruptedException | InvocationTargetException e) {
				System_Out_Display.addSaveError(e);
				return false;
			}
		}
		
		boolean resetOps = super.updateTransparency();
		
		if(!resetOps) {
			for (JAIRenderedImage image : sourceImages) {
				resetOps = resetOps || image.updateTransparency();
			}
		}
			
		if(resetOps) {
			recreateAllOps();
		} else {
			// When no rebuild is needed, only the composite weighting is refreshed.
			updateCompositionParams();
		}
		
		return resetOps;
	}
	
	@Override
	protected boolean mayImageBeInterpolated() {
		// Interpolation is allowed only if every sub-image allows it; an empty list allows it.
		for (JAIRenderedImage image : sourceImages) {
			if(!image.mayImageBeInterpolated()) {
				return false;
			}
		}
		
		return true;
	}
}
