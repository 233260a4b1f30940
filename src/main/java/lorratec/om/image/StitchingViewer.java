/*
 * Lets the user stack several grayscale images from one study, drag them so they overlap, and
 * merge them into one new DICOM image that can be opened in a viewer or sent to a destination. The
 * constructor takes the selected images, or all images when none is selected, and checks that they
 * match before building the window. ImageAssemblyPanel holds one ImageComponent per image. Its
 * layout manager places each one from an offset kept in source-image pixels, and dragging changes
 * that offset. On View or Send, createDicomImage paints every image's pixels into one raster sized
 * to the union of those offsets, and createDicomStudy wraps the result in a fresh study cloned
 * from resultStudy.
 */
package lorratec.om.image;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.Interpolation;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ConstantDescriptor;
import javax.media.jai.operator.LookupDescriptor;
import javax.media.jai.operator.ScaleDescriptor;
import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionList;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * Window that assembles the images. It reports the source study as its only study.
 */
public class StitchingViewer extends DicomStudyViewer {
	/**
	 * Suffix appended to the Study Description of each stitched image.
	 */
	public static final String STITCHED_TEXT_DESCRIPTION = "(stitched)";
	/**
	 * Source study. Its images are the ones shown, and its dm is copied for the output.
	 */
	private dicomStudy study;
	private ImageAssemblyPanel imagePanel;
	
	/**
	 * When selected, a drag changes only the vertical offset of an image, so all images keep their
	 * horizontal position.
	 */
	private JCheckBox lockX=new JCheckBox(Language.translate("Lock horizontal positions"),true);
	/**
	 * Opacity in percent, from 50 to 100 and starting at 70, used as the alpha when each image is
	 * painted.
	 */
	private JSlider opacity=new JSlider(50,100,70);
	
	private JScrollPane scroll;
	private JComboBox destinationCombo;
 	
	/**
	 * Empty clone of the source study. Each View or Send clones it again, so every output gets its
	 * own study and dm.
	 */
	private dicomStudy resultStudy;
	
	/**
	 * Leaves every field null and builds no GUI.
	 */
	public StitchingViewer() {}
	
	/**
	 * Throws IncompatibleImagesException after showing an error dialog, so the caller can skip
	 * showing a window that was never built.
	 */
	public StitchingViewer(ImageWindow iw) throws IncompatibleImagesException {
		this.study=iw.getDicomStudy();
		List<dicomImage>images=VectorUtilities.collect(study.getImages(), new Condition<dicomImage>() {
			public boolean test(dicomImage object) {
				return object.isSelected();
			}
		});
		// No selection means the whole study is stitched.
		if(images.isEmpty())
			images=study.getImages();
		if(!checkStitchingCompatibility(study, images)) {
			LorratecDialog.errorDialog(iw, Language.translate("Wrong images"), Language.translate("The images you selected are not of the same type (size, pixel spacing, etc)")+".");
			
			throw new IncompatibleImagesException();
		}
		
		setTitle(Language.translate("Stitching")+" - "+iw.getTitle());
		buildTheGUI(images);
		// Set after the GUI exists. The buttons read it only when clicked, which is always after
		// the constructor has finished.
		resultStudy=createEmptyStudy(study);
		
	}
	
	public static class IncompatibleImagesException extends Exception {
		
	}
	
	/**
	 * Rejects a null or empty list, volumic studies, and any color image. Every image must match
	 * the first one in width, depth, bits per pixel, color model class and signedness, and in both
	 * pixel spacings within a relative tolerance. Heights are not compared, and the first image is
	 * compared with itself.
	 */
	private boolean checkStitchingCompatibility(dicomStudy study, List<dicomImage>images) {
		if(images==null || images.isEmpty() || study.isVolumicStudy()) 
			return false;
		dicomImage refImage=images.get(0);
		for(dicomImage image: images) {
			if(!(checkIfPixelSpacingDifferenceIsAcceptable(image.getPixelSpacingX(), refImage.getPixelSpacingX(), 0.001f) 
				&& checkIfPixelSpacingDifferenceIsAcceptable(image.getPixelSpacingY(), refImage.getPixelSpacingY(),0.001f)
				&& image.getWidth()==refImage.getWidth()
				&& image.getDepth()==refImage.getDepth()
				&& image.getPixelRaster().getBitsPerPixel()==refImage.getPixelRaster().getBitsPerPixel()
				&& image.getPixelRaster().getColorModel().getClass()==refImage.getPixelRaster().getColorModel().getClass()
				&& image.getPixelRaster().isSigned()==refImage.getPixelRaster().isSigned()
				&& !image.getPixelRaster().isColor()
			))
				return false;
		}
		return true;
	}

	/**
	 * The difference is divided by the first argument, which is the tested image's spacing as this
	 * method is called. Example: 0.10 against 0.10005 gives 0.00005/0.10 = 0.0005, which is within
	 * 0.001 and so accepted. If both spacings are zero, 0/0 is NaN and the comparison is false.
	 */
	private boolean checkIfPixelSpacingDifferenceIsAcceptable(float referencePixelSpacing, float pixelSpacing, float tolerance) {
		float difference = Math.abs(referencePixelSpacing-pixelSpacing);
		
		return difference / referencePixelSpacing <= tolerance;
	}

	@Override
	public dicomStudy getDicomStudy() {
		return study;
	}

	@Override
	public List<dicomStudy> getDicomStudies() {
		List<dicomStudy> studies = new ArrayList<dicomStudy>();
		studies.add(this.getDicomStudy());
		return studies;
	}

	@Override
	public String getViewerType() {
		return "2D";
	}
	
	/**
	 * Builds the window: the scrollable assembly panel in the centre, opacity and lock controls
	 * above it, and View and Send controls below it. The frame then fills the usable screen.
	 */
	private void buildTheGUI(List<dicomImage> images) {
		AbstractFrame.setFrameIcon(this);
		imagePanel=new ImageAssemblyPanel(images);
		
		getContentPane().setLayout(new BorderLayout());
		scroll = new JScrollPane(imagePanel);
        // Turning off wheel scrolling leaves the mouse wheel to the panel's zoom listener.
        scroll.setWheelScrollingEnabled(false);
        
        getContentPane().add(scroll,BorderLayout.CENTER);
        
        JPanel northButtonPanel=new JPanel();
        getContentPane().add(northButtonPanel, BorderLayout.NORTH);
        northButtonPanel.add(new JLabel(Language.translate("Opacity")+": "));
        northButtonPanel.add(opacity);
        // paintComponent reads the slider value each time it paints, so a repaint is all that is
        // needed to apply a new opacity.
        opacity.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				imagePanel.repaint();
			}
		});
        northButtonPanel.add(Box.createHorizontalStrut(10));
        northButtonPanel.add(lockX);
        
        
        
        JPanel southButtonPanel=new JPanel();
        getContentPane().add(southButtonPanel, BorderLayout.SOUTH);
        JButton viewButton=new JButton(Language.translate("View"));
        viewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Builds a new image and study, marks the study instantiated and plays its dm. It
				// then tells each viewer opened on that dm that decompression is finished.
				dicomStudy ds=imagePanel.createDicomStudy(imagePanel.createDicomImage());
				ds.setInstantiated(true);
				((dm) ds.getDmRef()).play();
				List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(ds.getDmRef().getId());
				for (Viewer viewer : viewerListForDoc) {
					viewer.setDecompressionFinished();
				}
			}
		});
        
        southButtonPanel.add(viewButton);
        southButtonPanel.add(Box.createHorizontalStrut(10));
        
        DicomSendPresetManager sendPresetManager = DicomSendPresetManager.getPresetManager();
		ComboBoxModel model = sendPresetManager.getExtendedComboBoxModel(this);
		destinationCombo = new ImageWindow.NonFocusComboBox(model);
		destinationCombo.setRenderer(sendPresetManager.getCellRenderer());
		// If the dm has a container value, its default destination is preselected. Otherwise the
		// model's own selection is kept.
		String containerTms = study.getDmRef().getContainerTms();
		if (containerTms != null && !containerTms.isEmpty()) {
			DicomSendInfo dsi = sendPresetManager.getDefaultDicomDestination(containerTms);
			if (dsi != null) {
				destinationCombo.setSelectedItem(dsi);
			}
		}
        JButton sendButton=new JButton(Language.translate("Send"));
        sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The image is rebuilt on every click, so the current arrangement is what gets
				// sent. The store runs on this thread, and the window closes only if it succeeded.
				dicomStudy ds=imagePanel.createDicomStudy(imagePanel.createDicomImage());
				DicomStore dicomStore = new DicomStore(
							(DicomSendInfo) destinationCombo.getSelectedItem(), ds, StitchingViewer.this);
				dicomStore.run();
				if (dicomStore.isSucceeded()) {
					StitchingViewer.this.dispose();
				}
			}
		});
        JLabel toButton=new JLabel(Language.translate("to"));
        // The property defaults to false, which disables the three send controls.
        boolean dicomPermission = thisLorratecApplication.getBooleanProperty("dicomPermission", false);
        sendButton.setEnabled(dicomPermission);
        toButton.setEnabled(dicomPermission);
        destinationCombo.setEnabled(dicomPermission);
        
        southButtonPanel.add(sendButton);
        southButtonPanel.add(toButton);
        southButtonPanel.add(destinationCombo);
	    
        
        
        pack();
        Rectangle usableScreen = DisplayOptimizer.getUsablePortionOfScreen(1, true, ScreenPortionType.ALL);
		setBounds(usableScreen);
	}
	
	/**
	 * Copies the study's dm, empties it, and adds a copy of the study as its only element. The
	 * returned study therefore hangs off its own dm and leaves the original dm untouched.
	 */
	private dicomStudy createEmptyStudy(dicomStudy study) {
		dm dmCopy=new dm();
		dmCopy.copyFrom(study.getDmRef());
		dmCopy.removeAllElements();
		dicomStudy newStudy=new dicomStudy();
		newStudy.copyFrom(study);
		dmCopy.addElement(newStudy);
		
		return newStudy;		
	}
	
	/**
	 * Panel that shows the images as stacked, draggable components and turns them into one image.
	 */
	private class ImageAssemblyPanel extends JPanel {
		private dicomImage refImage;
		/**
		 * Never below 1. It multiplies the viewport size in preferredLayoutSize, so 1 fits the
		 * viewport and larger values make the panel scroll.
		 */
		private double globalZoom=1;//zoom=1 occupy all the space available // 2 = zoom presque 2 fois
		/**
		 * Centre of the visible area as a fraction of each scroll bar's maximum. It is saved on
		 * zoom and restored on resize, so zooming keeps the same centre.
		 */
		private float xRatio=0.5f, yRatio=0.5f;
		
		public ImageAssemblyPanel(List<dicomImage> images) {
			this.refImage=images.get(0);
			for(dicomImage image: images) {
				add(new ImageComponent(image));
			}
			setLayout(new ImageLayoutManager());
			addMouseWheelListener(new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					// One notch with rotation 1 multiplies the zoom by 1.2, and -1 divides it by
					// 1.2. The Math.max clamp stops zooming out below the fitted view.
					double factor=Math.pow(1.2, e.getWheelRotation());
					globalZoom=Math.max(1,globalZoom*factor);
					
					BoundedRangeModel xModel=scroll.getHorizontalScrollBar().getModel();
					BoundedRangeModel yModel=scroll.getVerticalScrollBar().getModel();
					// Taken before revalidate changes the sizes. Example: value 100, extent 200
					// and maximum 800 give (100+100)/800 = 0.25.
					xRatio=(xModel.getValue()+xModel.getExtent()/2f)/xModel.getMaximum();
					yRatio=(yModel.getValue()+yModel.getExtent()/2f)/yModel.getMaximum();
					revalidate();
				}
			});
			
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					super.componentResized(e);
					BoundedRangeModel xModel=scroll.getHorizontalScrollBar().getModel();
					BoundedRangeModel yModel=scroll.getVerticalScrollBar().getModel();
					// Puts the saved centre back in the middle of the view. Example: with ratio
					// 0.25, a new maximum of 960 and extent 200, the value becomes 0.25*960-100 =
					// 140.
					scroll.getHorizontalScrollBar().setValue((int)(xRatio*xModel.getMaximum()-xModel.getExtent()/2f));
					scroll.getVerticalScrollBar().setValue((int)(yRatio*yModel.getMaximum()-yModel.getExtent()/2f));
				}
			});
			
			setBackground(Color.DARK_GRAY);
		}
		
		/**
		 * One draggable image. Its position in the assembly is an offset in its own pixel units.
		 */
		private class ImageComponent extends JPanel {
			private final DisplayedImage displayedImage;
			private final RenderedOp lookupImage;
			/**
			 * Top-left corner of the image within the assembly, in source pixels. Set by
			 * initOffsets at the first layout, then changed by drags.
			 */
			private Point offsetInImagePixels=new Point(0,0);
			/**
			 * Null except between a press and a release.
			 */
			private Point dragStart;
			
			public ImageComponent(dicomImage image) {
				DisplayedImage displayedImage=new DisplayedImage(image, new DisplayedImageParam(image.getSliceParam()));
				this.displayedImage=displayedImage;
				// The gray map read just below is built by createClut.
				displayedImage.getColors().createClut(null);
				
				PixelRaster pixels=displayedImage.getDicomImage().getPixelRaster();
				BufferedImage bi = pixels.getImage();
				PlanarImage pi = PlanarImage.wrapRenderedImage(bi);
				
				LookupTableJAI lookup = new LookupTableJAI(displayedImage
						.getColors().getGrayMap());

				// Applies the display gray map to the raw raster once. Painting only rescales this
				// result.
				lookupImage = LookupDescriptor.create(pi, lookup, null);
				
				addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						super.mousePressed(e);
						dragStart=e.getPoint();
						// Moving the component to index 0 puts it in front, since Swing paints
						// that index last. createDicomImage also writes index 0 last, so the front
						// image also wins where images overlap in the output.
						ImageAssemblyPanel.this.add(ImageComponent.this,0);
					}
					
					@Override
					public void mouseReleased(MouseEvent e) {
						super.mouseReleased(e);
						dragStart=null;
					}
					
					@Override
					public void mouseClicked(MouseEvent e) {
						super.mouseClicked(e);
						ImageAssemblyPanel.this.add(ImageComponent.this,0);
						ImageAssemblyPanel.this.repaint();
					}
				});
				addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseDragged(MouseEvent e) {
						super.mouseDragged(e);
						if(dragStart!=null) {
							int diffY=e.getPoint().y-dragStart.y;
							dicomImage sourceImage=ImageComponent.this.displayedImage.getDicomImage();
							// Converts the screen delta to source rows. Example: a component 200
							// px tall showing 1000 rows, dragged 10 px, moves 50 rows.
							diffY=(int) (diffY*(float)sourceImage.getHeight()/getSize().height);
							int diffX=e.getPoint().x-dragStart.x;
							diffX=(int)(diffX*(float)sourceImage.getWidth()/getSize().width);
							// y is clamped to 0 through (count-1)*height, so an image can slide no
							// higher than the top slot and no lower than the bottom slot of the
							// initial stack. x is left unchanged while lockX is selected.
							offsetInImagePixels= new Point(offsetInImagePixels.x+(lockX.isSelected()?0:diffX), Math.max(0, Math.min((ImageAssemblyPanel.this.getComponentCount()-1)*sourceImage.getHeight(), offsetInImagePixels.y+diffY)));
							
							// Lays the components out at once, without waiting for revalidation.
							ImageAssemblyPanel.this.doLayout();
						}
					}
				});
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2d=(Graphics2D)g;
				Composite composite = g2d.getComposite(); 
				float alpha=(float)opacity.getValue()/(float)100;
				// SRC_ATOP with the slider alpha lets overlapping images show through one another.
				g2d.setComposite(AlphaComposite.getInstance (AlphaComposite.SRC_ATOP, alpha)); 
				
				// The scale comes from the width only. Layout gives every component the reference
				// image's aspect ratio, so the same factor is applied to the height.
				float zoom=(float)getWidth()/(float)lookupImage.getWidth();
                RenderedOp scaledImage = ScaleDescriptor.create(lookupImage,
                		zoom, zoom, 0f, 0f,
                        Interpolation.getInstance(Interpolation.INTERP_NEAREST),
                        null);
				
				g2d.drawRenderedImage(scaledImage, new AffineTransform());
				
				// Restores the composite so later painting with this Graphics is not blended.
				g2d.setComposite(composite);
			}

			public Point getOffsetInImagePixels() {
				return offsetInImagePixels;
			}

			public void setOffsetInImagePixels(Point offsetInImages) {
				this.offsetInImagePixels = offsetInImages;
			}
			
			/**
			 * Area the image covers in the output, in source pixels. createDicomImage takes the
			 * union of these areas.
			 */
			private Rectangle getBoundsInPixels() {
				dicomImage sourceImage=displayedImage.getDicomImage();
				return new Rectangle(offsetInImagePixels, new Dimension(sourceImage.getWidth(),sourceImage.getHeight()));
			}
			
		}
		
		/**
		 * 
		 * @return a new study holding the given stitched image.
		 */
		private dicomStudy createDicomStudy(dicomImage createDicomImage) {
			//--------------modify the new header-----------------
			DicomImageSaver dis=new DicomImageSaver(createDicomImage);
			// Prepares the new header for saving with frame index 0 and one sample per pixel.
			dis.prepareDicomHeaderForSave(createDicomImage.getDicomHeader(),0,null,(short)1);
			
			
			// 528432 = (0008,1030) Study Description
			String studyDescription=(String)createDicomImage.getDicomHeader().getTlvValue(528432);
			createDicomImage.getDicomHeader().modifyTLV(528432, studyDescription+" "+STITCHED_TEXT_DESCRIPTION);
			createDicomImage.fix();
			createDicomImage.precomputeAnatomicalData();

			createDicomImage.forceInitializeParam(false);
			
			//---------------create the related dicomstudy---------
			dicomStudy newStudy=createEmptyStudy(resultStudy);
			newStudy.addThisSliceToStudy(createDicomImage);
			newStudy.renumberImages();
			return newStudy;
		}
		
		/**
		 * Builds the merged image. Each pixel is re-expressed in the window of the front
		 * component, then clamped to the range allowed by Bits Stored.
		 */
		private dicomImage createDicomImage() {
			// Example: two images 1000 wide and 800 high, at offsets (0,0) and (0,600), give a
			// 1000×1400 union.
			Rectangle outerBounds=((ImageComponent)getComponent(0)).getBoundsInPixels();
			for(int i=1; i<getComponentCount();i++) {
				ImageComponent comp=(ImageComponent) getComponent(i);
				outerBounds.add(comp.getBoundsInPixels());
			}
			
			// Zero-filled initial data. Any area of the union that no image covers stays 0.
			RenderedOp constantImage = ConstantDescriptor.create((float)outerBounds.width, (float)outerBounds.height, new Short[]{0}, null);
			Object constantPixels=constantImage.getData().getDataElements(0, 0, constantImage.getWidth(), constantImage.getHeight(), null);
			
			// Depth and signedness come from refImage, which is always the first image in the list
			// however the components were later reordered.
			PixelRaster targetRaster=PixelRaster.createImagePixels(outerBounds.width, outerBounds.height, refImage.getDepth(), constantPixels, refImage.getPixelRaster().isSigned());
		
			// Window of the current front component, which is the last one pressed or clicked. It
			// is not necessarily refImage.
			DisplayedImageParam refParam=((ImageComponent)getComponent(0)).displayedImage.getParameters();
			
			// 2621697 = (0028,0101) Bits Stored
			Integer stored = (Integer) refImage.getDicomHeader().getTlvValue(
            		2621697);
			// Without Bits Stored, the raster's bits per pixel sets the clamp range.
			if(stored==null)
				stored=targetRaster.getBitsPerPixel();
			
			// Example: 12 stored bits give 0 to 4095 when unsigned and -2048 to 2047 when signed.
			int pixelMin, pixelMax;
			if(!targetRaster.isSigned()) {
				pixelMin=0;
				pixelMax=(int)Math.pow(2, stored)-1;
			} else {
				pixelMin=-(int)Math.pow(2, stored-1);
				pixelMax=(int)Math.pow(2, stored-1)-1;
			}

			// Written from back to front, so where images overlap the component nearest index 0
			// overwrites the others.
			for(int i=getComponentCount()-1; i>=0;i--) {
				ImageComponent comp=(ImageComponent) getComponent(i);
				DisplayedImageParam compParam=comp.displayedImage.getParameters();
				
				PixelRaster compRaster=comp.displayedImage.getDicomImage().getPixelRaster();
				
				ContrasteAndLuminance contrasteAndLuminance = compParam.getContrasteAndLuminance();
				
				Rectangle compBounds=comp.getBoundsInPixels();
				int dx=compBounds.x-outerBounds.x;
				int dy=compBounds.y-outerBounds.y;
				for(int x=0;x<compRaster.getWidth();x++) {
					for(int y=0;y<compRaster.getHeight();y++) {
						int pixel=compRaster.getPixel(x, y);
						// pixelDisp is 255*(p-c)/L + 127.5, with c the contraste and L the
						// luminance. The next line inverts that with the reference window, giving
						// c0 + (p-c)*L0/L. Example: c=500, L=1000, c0=1000, L0=2000 and p=700 give
						// 1400. The cast truncates toward zero.
						float pixelDisp=(pixel*(255f/contrasteAndLuminance.getLuminance())+255f*(0.5f-contrasteAndLuminance.getContraste()/contrasteAndLuminance.getLuminance()));
						int newPixel=(int)((pixelDisp-255f*(0.5f-refParam.getContrasteAndLuminance().getContraste()/refParam.getContrasteAndLuminance().getLuminance())) * refParam.getContrasteAndLuminance().getLuminance()/255f);
										
						newPixel=Math.min(pixelMax, Math.max(pixelMin, newPixel));
						
						targetRaster.setPixel(x+dx, y+dy,  newPixel);
					}
				}
			}
			
			// The header is rebuilt from refImage instead of being copied, and then selected tags
			// are transferred below.
			dicomImage di=DicomImageFactory.getInstance().getDicomImage(outerBounds.width, outerBounds.height);
			di.setPixelRaster(targetRaster);
			dicomHeader refHeader=refImage.getDicomHeader();
			dicomHeader newHeader = new dicomHeader();
			di.setDicomHeader(newHeader);
			ImageWindow.updateDicomHeader(di, refImage, "", new DisplayedImageParam(refImage.getSliceParam()));
			
			//Transfer some TLV from the reference header
			newHeader.transferTLV(refHeader, 1572885); // (0018,0015) Body Part Examined
			newHeader.transferTLV(refHeader, 1593601); // (0018,5101) View Position
			newHeader.transferTLV(refHeader, 2633744); // (0028,3010) VOI LUT Sequence
			newHeader.transferTLV(refHeader, 2625622); // (0028,1056) VOI LUT Function
			newHeader.transferTLV(refHeader, 2097234); // (0020,0052) Frame of Reference UID
			
			// with a VOI LUT present, drop Window Center (0028,1050) and Window Width (0028,1051)
			if(newHeader.findATLV(2633744)!=null) {
				newHeader.removeTLV(2625616);
				newHeader.removeTLV(2625617);
			}
			
            // Matches the header to the new raster's size and format, with one sample per pixel.
            di.getDicomHeader().adaptForPixels(di, null,
            		(short) 1); //XXX samplePerPixel should be not 1 (RGB...)
            return di;
		}
		
		/**
		 * Fits the stack to the panel and places each component by its pixel offset times the fit
		 * zoom.
		 */
		private class ImageLayoutManager implements LayoutManager {
			/**
			 * Offsets are set once, at the first layout with components. After that, only drags
			 * change them.
			 */
			private boolean offsetsInitialised;

			public ImageLayoutManager() {
				
			}
			
			public void removeLayoutComponent(Component comp) {}
			public void addLayoutComponent(String name, Component comp) {}
			
			public void layoutContainer(Container target) {
				Insets insets=target.getInsets();
				int ncomponents=target.getComponentCount();
				if(ncomponents==0)
					return;
				
				if(!offsetsInitialised) {
					initOffsets(target);
					offsetsInitialised=true;
				}
				
				Dimension parentSize=target.getSize();
				int insideWidth=parentSize.width-(insets.left+insets.right);
				int insideHeight=parentSize.height-(insets.top+insets.bottom);
				
				// Fits one image width and the full stacked height. Example: a 800×1200 panel and
				// two images 1000 wide and 800 high give min(0.8, 1200/1600) = 0.75, so each
				// component is 750×600.
				float zoomInitial=Math.min((float)insideWidth/(float)refImage.getWidth(), (float)insideHeight/(float)(ncomponents*refImage.getHeight()));
				float compWidth=refImage.getWidth()*zoomInitial;
				float compHeight=refImage.getHeight()*zoomInitial;
				
				// Centres the initial stack. In the example above, x starts at (800-750)/2 = 25
				// and y starts at 0.
				float offsetXInitial = insets.left + (insideWidth-compWidth)/2f; 
				float offsetYInitial = insets.top + (insideHeight-compHeight*ncomponents)/2f;
				
				for(int componentIndex=0;componentIndex<ncomponents;componentIndex++) {
					ImageComponent comp=(ImageComponent) target.getComponent(componentIndex);
					Point offsetInImagePixels = comp.getOffsetInImagePixels();
					// Every component takes refImage's size. Only its position depends on its own
					// offset.
					comp.setBounds((int) (offsetXInitial + offsetInImagePixels.x*zoomInitial), (int)(offsetYInitial + (offsetInImagePixels.y)*zoomInitial), (int)compWidth, (int)compHeight);
				}
			}

			private void initOffsets(Container target) {
				int ncomponents=target.getComponentCount();
				for(int componentIndex=0;componentIndex<ncomponents;componentIndex++) {
					ImageComponent comp=(ImageComponent) target.getComponent(componentIndex);
					// Stacks the images top to bottom in their current component order, with no
					// overlap.
					int offsetY=componentIndex*comp.displayedImage.getDicomImage().getHeight();
					comp.setOffsetInImagePixels(new Point(0, offsetY));
				}
			}

			public Dimension minimumLayoutSize(Container parent) {
				return new Dimension(0,0);

			}

			/**
			 * Viewport size times globalZoom. At zoom 1 the panel fills the viewport exactly, so
			 * nothing scrolls.
			 */
			public Dimension preferredLayoutSize(Container parent) {
				return new Dimension((int)(scroll.getViewport().getSize().getWidth()*globalZoom),(int)(scroll.getViewport().getSize().height*globalZoom));
			}
		}
	}

	/**
	 * Offers no actions. Each call returns a new empty list.
	 */
	public ActionList getActions() {		
		return new ActionList();
	}

	/**
	 * Does nothing.
	 */
	public void updateFromImageWindowParam() {}
}
