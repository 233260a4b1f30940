package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import org.slf4j.Logger;

import lorratec.awt.DefaultFont;
import lorratec.awt.JMultiLineToolTip;
import lorratec.awt.ViewerManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.imagemanager.HangingProtocolImageManager;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.SliceActorList;
import lorratec.om.image.actors.USRegionSpatialActor;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;
import lorratec.om.image.displayedtexts.DisplayedTextCache;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.events.ImageSlicePaintEvent;
import lorratec.om.image.layer.BasicObject;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.IObjectReferencesProvider;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerPlane;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.om.image.layer.actions.ActionObjectDrawPerpendicularLine;
import lorratec.om.image.layer.actions.ActionObjectMeasureAngleBetweenLines;
import lorratec.om.image.layer.actions.ActionObjectMeasureExistingDistanceRatio;
import lorratec.om.image.layer.actions.ActionObjectMeasureHoundsfield;
import lorratec.om.image.layer.actions.ActionObjectMeasureSurfaceRatio;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.mammo.heightSynchronization.MammoImageHeightSynchronization;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.label.LabelPositionManager;
import lorratec.util.Operation;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

/**
 * A panel of the ImageSliceViewer that displays, in one rectangle frame
 * of the window, a selection of Dicom images
 * as well as the colors, comments and the slice parameters.
 */
public class ImageSlice
		extends JPanel
		implements IObjectReferencesProvider, ImageSliceViewer.CurrentStudyChangeListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private ISRenderingInterface myRenderingInterface;

	protected Color backgroundColor;

	private ImageSliceViewer myViewer;

	protected float globalMagnifier = 1;

	public boolean specialPaintMode;

	private boolean erasersDisplayMode;

	public boolean specialPaintModeDisplayText = true;

	// keep the lastMousePressedPosition.
	protected Point lastMousePressedPosition;

	// lastDragPosition and originalNavPosition are needed with navigation.
	protected Point lastDragPosition;

	// used when we are doing the navigation with this tool.
	protected Point originalNavPosition;

	protected int originalNavImageNumber;

	protected boolean optimizedNavigation;

	// modifier of the last pressed button.
	protected int lastClickModifiers = 1;

	protected MouseToolsManager.ToolSides lastToolSide;

	protected boolean fastRedraw;

	protected Point pointer3DPosition;

	private Polygon arrow;

	private boolean isInterpolationAllowed = true;

	private boolean dragInProgress;

	private boolean isReferenceForRefLine = false;

	private boolean drawScale;

	public int defaultFontSize = -1;

	protected final DisplayedImageList displayedImages = new DisplayedImageList();

	protected DisplayedTextList displayedTextList;

	public SliceActorList sliceActorList;

	private USRegionSpatialActor usRegionSpatialActor;

	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	protected MyMouseMotionListener mouseMoveListener;

	private MouseEvent firstDragEvent;

	protected ImageLayerList.SliceObjectsProvider imageSliceObjectProvider;

	private ICurrentDisplayedImageStrategy currentDisplayedImageStrategy;

	/**
	 * Creates a new ImageSlice.
	 */
	public ImageSlice(ImageSliceViewer iw) {
		// Delegates with a rendering interface and full redraw; see the three-argument
		// constructor.
		this(iw, true);
	}

	/**
	 * Specify if the ImageSlice should create a Rendering interfaces or not.
	 */
	public ImageSlice(ImageSliceViewer iw, boolean useInterface) {
		this(iw, useInterface, false);
	}

	/**
	 * Specify if the ImageSlice should create or not a Rendering interfaces.
	 */
	public ImageSlice(ImageSliceViewer iw, boolean useInterface, boolean onlyFastRedraw) {
		// Runs before anything else, so every new slice starts with an empty label position map.
		LabelPositionManager.resetMap();
		myViewer = iw;
		imageSliceObjectProvider = new ImageSliceObjectsProvider();

		displayedImages.getEventProducer()
				.addEventListener(new IEventListener() {
					// One listener instance per slice. It is registered weakly on each image, so
					// this anonymous listener must keep the strong reference; removal at line 205
					// works only because the same instance is passed.
					private final ImageSliceDisplayedImageParamListener displayedImageParamListener = new ImageSliceDisplayedImageParamListener(ImageSlice.this);

					@Override
					public void eventReceived(Event event) {
						// Any change to the image list hides the markup toolbox, since the
						// selected markup may belong to an image that is no longer shown.
						if (event instanceof DisplayedImageList.NewDisplayedImageEvent) {
							hideCurrentMarkupToolbox();
							DisplayedImage image = ((DisplayedImageList.NewDisplayedImageEvent) event).getDisplayedImage();
							image.getEventProducer()
									.addEventListener(new WeakEventListener(displayedImageParamListener));
						} else if (event instanceof DisplayedImageList.RemovedDisplayedImageEvent) {
							hideCurrentMarkupToolbox();
							DisplayedImage image = ((DisplayedImageList.RemovedDisplayedImageEvent) event).getDisplayedImage();
							image.getEventProducer()
									.removeEventListener(displayedImageParamListener);
						}
					}
				});
		// The list is never empty after construction: a filler image holds the first place until
		// real images are set. getDicomImage and getSliceParam rely on this.
		DisplayedImage image = new DisplayedImage(getFillerDicomImage(), createNewSliceParam());
		displayedImages.add(image);

		sliceActorList = new SliceActorList(this);
		// 3D viewers share one text cache across their slices; other viewers give each slice its
		// own.
		if (iw != null && iw.getTypeOfViewer() == ViewerType.VIEWER_3D) {
			DisplayedTextCache sharedDisplayedTextCache = iw.getDisplayedTextCache();
			// When onlyFastRedraw is true, the text list is built with the flag negated.
			displayedTextList = new DisplayedTextList(this, !onlyFastRedraw, sharedDisplayedTextCache);
		} else {
			displayedTextList = new DisplayedTextList(this, !onlyFastRedraw);
		}
		sliceActorList.getEventProducer()
				.addEventListener(new IEventListener() {
					@Override
					public void eventReceived(Event event) {
						// Only actor list events move the toolbox and cursor; other events from
						// the actor list are ignored.
						if (event instanceof SliceActorList.ActorListEvent) {
							SliceActorList.ActorListEvent actorListEvent = (SliceActorList.ActorListEvent) event;
							MouseEvent mouseEvent = actorListEvent.getMouseEvent();
							showCurrentMarkupToolbox(actorListEvent, mouseEvent);
							setImageWindowSliceCursor(mouseEvent);
						}
					}
				});
		// Actor order matters: the move actor is added before the ultrasound region actor.
		sliceActorList.addImageSliceActor(new MoveSliceActor());

		usRegionSpatialActor = new USRegionSpatialActor();
		sliceActorList.addImageSliceActor(usRegionSpatialActor);

		setOpaque(false);
		addMouseListener(new MyMouseListener());
		mouseMoveListener = new MyMouseMotionListener();
		addMouseMotionListener(mouseMoveListener);
		addMouseWheelListener(new MyMouseWheelListener());

		if (thisLorratecApplication.getBooleanProperty("navigationSpeedUp", false)) {
			optimizedNavigation = true;
		}

		if (thisLorratecApplication.getBooleanProperty("showScaleOnSlice", false)) {
			drawScale = true;
		}

		// When no interface is created here, updateDisplayedImages builds one lazily on first use.
		if (useInterface) {
			myRenderingInterface = checkForInterface();
		}
		if (myViewer != null) {
			// The measure manager hears every event this slice fires, paint events included.
			eventProducer.addEventListener(myViewer.getMeasureManager());
		}
	}

	public void replaceDisplayedImage(DisplayedImage image) {
		// Clearing first fires a removed event for each old image, so their parameter listeners
		// are detached before the new image is attached.
		displayedImages.clear();
		displayedImages.add(image);
	}

	private void showCurrentMarkupToolbox(SliceActorList.ActorListEvent actorListEvent, MouseEvent mouseEvent) {
		if (getImageSliceViewer() == null) {
			return;
		}
		SliceActorList source = actorListEvent != null ? (SliceActorList) actorListEvent.getSource() : null;
		BasicObjectActor basicObjectActor = null;
		if (source != null) {
			ISliceActor currentActor = source.getCurrentActor();
			if (currentActor instanceof BasicObjectActor) {
				basicObjectActor = (BasicObjectActor) currentActor;
			}
		}
		BasicObject basicObject = basicObjectActor != null ? basicObjectActor.getRelatedBasicObject() : null;
		ComplexObject complexObject = basicObject != null ? basicObject.getComplexObject() : null;
		// The toolbox is shown again for the same markup only if the palette was hidden. Otherwise
		// a second event on the same markup hides it, and anything that is not a markup also hides
		// it.
		if (complexObject != null && (complexObject != getImageSliceViewer().currentMarkup || !getImageSliceViewer().isPaletteVisible())) {
			getImageSliceViewer().currentMarkup = complexObject;
			// mouseEvent is used without a null check here, but only when complexObject is
			// non-null.
			MarkupToolboxManager.getInstance().show(getImageSliceViewer(), mouseEvent.getX(), mouseEvent.getY());
		} else {
			MarkupToolboxManager.getInstance().hide(getImageSliceViewer());
		}
	}

	private void hideCurrentMarkupToolbox() {
		if (getImageSliceViewer() != null) {
			getImageSliceViewer().currentMarkup = null;
			getImageSliceViewer().hidePalette();
		}
	}

	/**
	 * Returns the DicomImage to use when the ImageSlice has no pixel data (Filler image)
	 */
	public dicomImage getFillerDicomImage() {
		return dicomImage.createFillerDicomImage(0);
	}

	/**
	 * Method to ease the call for internal usage.
	 */
	public void repaintMyDicomImage() {
		ImageWindow.repaintDicomImage(getDicomImage());
	}

	/**
	 * Returns true if a tool is currently performed and a drag is in progress with it.
	 */
	public boolean isPerformingDragOnTool(Class tool) {
		// A drag is taken to be in progress while lastDragPosition is non-null.
		return lastDragPosition != null && isPerformingTool(tool);
	}

	/**
	 * To be used in order to check if we can use the current tool (at
	 * least at first sight).
	 */
	public boolean isPerformingTool(Class tool) {
		// The side comes from the modifiers of the last click, not from the current event, so the
		// answer stays stable during a drag.
		final MouseToolsManager.ToolSides toolSide = MouseToolsManager.ToolSides.getToolSide(lastClickModifiers);
		final ActionManager action = getImageSliceViewer().getMouseToolsManager()
				.getTool(toolSide)
				.getTool();
		return tool.isInstance(action);
	}

	/**
	 * Just forwards to the method that paints with all the code.
	 */
	@Override
	public void paint(Graphics g) {
		paint(g, false, false);
		getEventProducer().fireEvent(new ImageSlicePaintEvent(this));
	}

	/**
	 * Paints the image Slice. <p>
	 * If the image is in state 2, only the background and the text are painted.
	 * Otherwise paints the rendered image, the clut, the texts, the objects, the pointer,
	 * the reference grid, the scale and the reference rectangle, then the children.
	 */
	public void paint(Graphics g, boolean paintLateralityOnly, boolean waitFinished) {
		// When the viewer is visible but not yet marked as painted, nothing is drawn at all, not
		// even the background.
		if (getImageSliceViewer() != null && !getImageSliceViewer().isPainted()
				&& getImageSliceViewer().isVisible()) {
			return;
		}
		dicomImage displayedDicomImage = getDicomImage();
		// The current displayed image depends on the viewer's current study and may differ from
		// the first image in the list.
		if (getCurrentDisplayedImage() != null) {
			displayedDicomImage = getCurrentDisplayedImage().getDicomImage();
		}
		if (displayedDicomImage == null) {
			paintBackground(g, 0, 0, 0, 0);
			return;
		}
		int state = displayedDicomImage.getState();
		dicomImage image = displayedDicomImage;
		// In state 2 only the background and the texts are drawn; the rendering interface, objects
		// and pointer are skipped.
		if (state == 2) {
			paintBackground(g, 0, 0, 0, 0);
			paintText(g, 0, 0, Color.white);

			return;
		} else if (specialPaintMode && displayedDicomImage != null) {
			final int currentState = displayedDicomImage.getState();
			dicomImage paintImage = displayedDicomImage;
			// currentState equals state, which is already known not to be 2, so this branch does
			// not return here.
			if (currentState == 2) {
				backgroundColor = Color.white;
				paintBackground(g, 0, 0, 0, 0);
				return;
			}
		}

		if (myRenderingInterface != null) {
			// When waitFinished is set, the last rendered image is stretched to the panel size
			// instead of letting the interface paint.
			if (!waitFinished) {
				myRenderingInterface.paint(g);
			} else {
				final Image renderedImage = myRenderingInterface.getRenderedImage();
				g.drawImage(renderedImage, 0, 0, getWidth(), getHeight(), this);
			}
		}

		if (specialPaintMode) {
			if (specialPaintModeDisplayText) {
				// The font size scales with the panel height, with 9 as the minimum. Example: at
				// height 800 the size is 20; at height 300 it is 9.
				g.setFont(new Font("Times", Font.PLAIN, Math.max(20 * getHeight() / 800, 9)));
			}
		}

		// The clut, texts and objects are left out while the magnifier tool is dragging, so only
		// the magnified rendering stays visible.
		if (!isPerformingDragOnTool(ActionImageMagnifier.class)) {
			if (getColors() != null && getColors().getClut() != null) {
				getColors().paintClut(this, g);
			}

			if (getImageSliceViewer() != null || paintLateralityOnly) {
				paintText(g, 0, 0, Color.WHITE, paintLateralityOnly);
			}

			// paintObject gets its own Graphics copy, so any state it changes does not leak into
			// the pointer and grid drawing below.
			paintObject(g.create());
		}

		// draw the pointer !
		if (getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam().getDisplayText()) {
			// The viewer updates pointer3DPosition on this slice as a side effect, so the null
			// check must come after this call.
			getImageSliceViewer().update3DPointerPosition(this);
			if (pointer3DPosition != null) {
				drawPointer(g, pointer3DPosition);
			}
		}

		if (getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam().isDisplayReferenceGrid()) {
			getImageSliceViewer().getReferenceGridManager().paintGrid(g, false, this);
		}
		if (!isPerformingDragOnTool(ActionImageMagnifier.class)) {
			if (drawScale) {
				drawScale(g);
			}
		}

		// The cast assumes that a slice flagged as reference always belongs to a viewer that is a
		// RefLinePresenter.
		if (isReferenceForRefLine() 
				&& !((RefLineManager.RefLinePresenter) getImageSliceViewer()).isRemoveAllRefLines()) {
			drawReferenceRectangle(g);
		}

		// Children are painted last so they appear above the image and overlays.
		if (getComponentCount() > 0) {
			super.paintChildren(g);
		}
	}

	private void drawReferenceRectangle(Graphics g) {
		final Color backupColor = g.getColor();
		g.setColor(Color.RED);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.setColor(backupColor);
	}

	public boolean isSUVActivated() {
		return false;
	}
	
	public boolean isSUVSphereDisplayed() {
		return false;
	}

	private void drawCirclePointer(Graphics g, Point position, int radius, Color color) {
		g.setColor(color);
		// Draws the colored ring offset by one pixel, then a light gray ring at the exact
		// position, to give a shadow effect.
		g.drawOval(position.x - radius + 1, position.y - radius + 1, radius * 2, radius * 2);
		g.drawOval(position.x, position.y, 0, 0);
		g.setColor(Color.lightGray);
		g.drawOval(position.x - radius, position.y - radius, radius * 2, radius * 2);
	}

	private void drawScale(Graphics g) {
		// The scale is drawn only for millimeter images shown at their original height, with a
		// finite spacing.
		if (getDicomImage() != null && getDicomImage().isInMillimeters
				&& getDicomImage().finalHeight == getDicomImage().getHeight()
				&& !Float.isInfinite(getDicomImage().pixelSpacingY)) {
			// Length in whole centimeters, covering 40% of the image height. Example: height 512
			// and spacing 0.7 mm give 512*0.4*0.7/10 = 14 cm.
			final int longScale = (int) (getDicomImage().getHeight() * 0.4 * getDicomImage().pixelSpacingY / 10);
			final int startx = 5;
			// The scale starts at 40% of the image height. Coordinates are in image pixels and are
			// converted through computeDisplayX/Y.
			final int starty = (int) (getDicomImage().getHeight() * 0.4);
			final int width = 0;
			// Converts the whole centimeters back to pixels. Example: 14*10/0.7 = 200 px.
			final int height = (int) (longScale * 10 / getDicomImage().pixelSpacingY);
			g.setColor(Color.white);
			g.drawLine(computeDisplayX(startx), computeDisplayY(starty),
					computeDisplayX(startx + width), computeDisplayY(starty + height));
			g.drawString(longScale + " cm", computeDisplayX(startx), computeDisplayY(starty) - 2);

			// pingpong alternates between 2 and 1, so the ticks alternate between 15 and 10 pixels
			// long.
			int pingpong = 2;

			for (int i = 0; i <= longScale; i++) {
				g.drawLine(computeDisplayX(startx), computeDisplayY((int) (starty + i * 10 / getDicomImage().pixelSpacingY)),
						computeDisplayX(startx + 10 + 5 * (pingpong - 1)), computeDisplayY((int) (starty + i * 10 / getDicomImage().pixelSpacingY)));
				pingpong = 3 - pingpong;
			}
		}
	}

	public void drawPointer(Graphics g, Point position) {
		if (position == null) {
			return;
		}
		int type = getImageSliceViewer().getMouseToolsManager().getPointerType();
		// in special paint mode, we force the cross as the pointer shape
		if (specialPaintMode) {
			// Type 2 is the cross pointer, as stated by the comment above.
			type = 2;
		}
		if (type == 2) {
			// draw the shadow of the cross pointer
			g.setColor(Color.black);
			g.drawLine(position.x + 1, position.y - 5 + 1, position.x + 1, position.y + 5 + 1);
			g.drawLine(position.x - 5 + 1, position.y + 1, position.x + 5 + 1, position.y + 1);
			g.setColor(Color.lightGray);
			g.drawLine(position.x, position.y - 5, position.x, position.y + 5);
			g.drawLine(position.x - 5, position.y, position.x + 5, position.y);
		} else if (type == 1) {
			final int radius = 10;
			drawCirclePointer(g, position, radius, Color.BLACK);
		} else if (type == 0) {
			if (arrow == null) {
				// The arrow polygon is built lazily and is cleared again by finish.
				constructArrow();
			}
			//Simulates the shadow of a arrow
			g.setColor(Color.black);
			// Translates to draw at the pointer, draws the shadow one pixel lower, then shifts
			// back one pixel for the gray arrow. The last translate restores the origin, and it
			// must match the sum of the earlier ones.
			g.translate(position.x + 1, position.y + 1);
			g.fillPolygon(arrow);
			g.translate(-1, -1);
			g.setColor(Color.lightGray);
			g.fillPolygon(arrow);
			g.translate(-position.x, -position.y);
		} else if (type == 3) {
			g.setColor(Color.BLUE);
			((Graphics2D) g).setStroke(new BasicStroke(1));
			g.drawLine(position.x - 5, position.y, position.x + 5, position.y);
			g.drawLine(position.x, position.y - 5, position.x, position.y + 5);
		}
	}

	void paintText(Graphics g, int offx, int offy, Color c) {
		paintText(g, offx, offy, c, false);
	}

	public int getDefaultFontSize() {
			int fontsize = defaultFontSize;
			final int width = getSize().width;

			// -1 means no explicit size was set, so the size is derived from the slice width.
			if (fontsize == -1) {
				final int browserFontSize = DefaultFont.getDefaultFontSize();
				// size must be adapted to the slice width
				fontsize = Math.max(12, Math.min(32, (int) (width / 1024d * (browserFontSize - 1))));
			}
			return fontsize;
	}

	/**
	 * Returns the BasicStroke to use when drawing elements with the foreground color.
	 */
	public BasicStroke getDefaultStroke() {

		float strokeWidth = 2;

		if (specialPaintMode) {
			final int width = getSize().width;

			// In special paint mode the stroke scales with the width: 2 px at a width of 1024, 1
			// px at 512.
			strokeWidth = 2 * width / 1024f;
		}

		return new BasicStroke(strokeWidth);
	}

	public Font getTextFont(int fontsize) {
		return new Font("Times", Font.PLAIN, fontsize);
	}

	/**
	 * Paints the laterality and the displayed texts of the ImageSlice.
	 */
	protected void paintText(Graphics g, int offx, int offy, Color c, boolean lateralityOnly) {
		// Paint the text if we are not in specialPaintMode (in other cases it is displayed only
		// if specialPaintModeDisplayText is at true.
		if (!specialPaintModeDisplayText && specialPaintMode) {
			return;
		}

		try {
			// Sizes are scaled by globalMagnifier, so texts lay out on the magnified area.
			int width = (int) (globalMagnifier * getSize().width);
			int height = (int) (globalMagnifier * getSize().height);
			int fontsize = getDefaultFontSize();

			g.setFont(getTextFont(fontsize));
			g.setColor(c);

			// The margin is width/50, kept between 10 and fontsize+2. Example: width 800 and font
			// 14 give min(16, max(10, 16)) = 16.
			int ofx = Math.min((fontsize + 2), Math.max(10, width / 50));
			if (specialPaintMode) {
				ofx = (fontsize + 2);
				width -= ofx;
			}

			// In mammography mode no laterality is drawn, and the lateralityOnly early return does
			// not happen either, so the texts are still drawn.
			if (getImageSliceViewer() == null || getImageSliceViewer().getImageWindowParam().getMode() != ViewerMode.MAMMO) {
				final DisplayedImage currentDisplayedImage = getCurrentDisplayedImage();
				if (currentDisplayedImage != null) {
					final Laterality lat = currentDisplayedImage.getDicomImageAndParam().getLateralityWithPostProcessing();
					if (lat != null) {
						g.drawString(lat.getTop(), width / 2, offy + ofx);
						g.drawString(lat.getBottom(), width / 2, height - offy);
						g.drawString(lat.getLeft(), offx, height / 2);
						// The right label is shifted left by about 10 px per character, so it
						// stays inside the slice.
						g.drawString(lat.getRight(), width - offx - 10 * lat.getRight()
								.length(), height / 2);
					}
				}
				if (lateralityOnly) {
					return;
				}
			}

			if (displayedTextList != null) {
				// The text area is the slice minus the offsets, the margin and one font line at
				// the top.
				displayedTextList.displayTexts(g, new Rectangle(offx + ofx, offy + ofx + fontsize, width - offx * 2 - ofx - 5, height - offy * 2 - ofx - 2 - fontsize), c, isFilmerPaint());
			}
		} catch (final RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	private boolean isFilmerPaint() {
		return getObjectsProvider() != null && getObjectsProvider() instanceof FilmerObjectsProvider;
	}

	/**
	 * Paints the background outside the image if the image is smaller than the slice.
	 *
	 * @param alsoPaintBehindTheImage if true, fills the background behind the image too
	 */
	public void paintBackground(Graphics g, boolean alsoPaintBehindTheImage) {
		// ImageWindowParam is checked for null here because this method can run during setup.
		if (getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam() != null
				&& getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO) {
			// no background painting in mammo mode.
			return;
		}
		DisplayedImage displayedImage = getCurrentDisplayedImage();
		if (displayedImage == null) {
			// Falls back to the first image; getDisplayedImages() must then be non-empty, or
			// get(0) fails.
			displayedImage = getDisplayedImages().get(0);
		}
		final dicomImage displayedDicomImage = displayedImage.getDicomImage();
		// The rectangle is taken after post-processing (for example a rotation), so its bounds
		// match what is on screen.
		final Rectangle rect = displayedDicomImage.getPostProcessedRectangle(new Rectangle(0, 0, getCurrentlyDisplayedDicomImage().getWidth(), getCurrentlyDisplayedDicomImage().getHeight()), displayedImage.getParameters()
				.getAllPostProcessings());

		// The one-pixel insets make the bars overlap the image edge slightly, which leaves no gap
		// between the bars and the image.
		paintBackground(g, computeDisplayX(rect.x) + 1, computeDisplayY(rect.y) + 1, computeDisplayX(rect.x + rect.width) - 1, computeDisplayY(rect.y + rect.height) - 1);
		if (alsoPaintBehindTheImage) {
			paintBackgroundBehindTheImage(g, computeDisplayX(0), computeDisplayY(0),
					computeDisplayX(displayedDicomImage.getWidth()), computeDisplayY(displayedDicomImage.getHeight()));
		}
	}

	public void paintBackground(Graphics g, int startx, int starty, int lastx, int lasty) {
		final Dimension d = getSize();
		if (backgroundColor != null) {
			g.setColor(backgroundColor);
		} else if (specialPaintMode) {
			g.setColor(Color.white);
		} else {
			g.setColor(Color.black);
		}

		// Painting is skipped when the opaque parent already shows the same color, which avoids
		// painting the same color twice.
		if (getParent() != null && getParent().isOpaque()
				&& getParent().getBackground().equals(g.getColor())) {
			// if the parent is already opaque, we won't do the painting again.
			return;
		}

		final int fillWidth = d.width;
		final int fillHeight = d.height;
		// LEFT BAR
		if(startx > 0) 
			g.fillRect(0, 0, startx + 1, fillHeight); 
		// TOP BAR
		if(starty > 0) {
			int left = Math.max(startx, 0);
			g.fillRect(left, 0, fillWidth - left, starty + 1); 
		}
		// RIGHT BAR
		int left = Math.max(lastx-1, 0);
		g.fillRect(left-1, 0, fillWidth - left +1, lasty);
		// BOTTOM BAR
		int top = Math.max(lasty-1, 0);
		g.fillRect(0, top - 1, fillWidth, fillHeight - top + 1);
	}

	/**
	 * Fills the background behind the rectangle, eg in the case when zoom out is smaller and all image is visible.
	 */
	public void paintBackgroundBehindTheImage(Graphics g, int startx, int starty, int lastx, int lasty) {
		Dimension d = getSize();

		if (backgroundColor != null) {
			g.setColor(backgroundColor);
		} else if (specialPaintMode) {
			g.setColor(Color.white);
		} else {
			g.setColor(Color.black);
		}

		// The fill starts at the clamped image origin and runs for the full panel size; the part
		// outside the panel is clipped.
		g.fillRect(Math.max(startx, 0), Math.max(starty, 0), d.width, d.height);
		return;
	}

	public void finish() {
		// The tooltip registration is removed first, so the shared ToolTipManager does not keep a
		// reference to this panel.
		ToolTipManager.sharedInstance().unregisterComponent(this);
		if (myRenderingInterface != null) {
			myRenderingInterface.finish();
		}
		myRenderingInterface = null;

		displayedImages.clear();
		displayedImages.clear();
		myViewer = null;

		pointer3DPosition = null;
		arrow = null;
		// sliceActorList is kept here, unlike in cleanMemory, which also sets it to null.
		sliceActorList.cleanMemory();
	}

	public void setDisplayedImage(DicomImageAndParam imageAndParam) {
		DisplayedImage image = new DisplayedImage(imageAndParam);
		setDisplayedImage(image);
	}

	/**
	 * Removes the fusion image of the given image.
	 * @param image the image whose fusion image is removed
	 * @return true if one of the displayed images still has a fusion image
	 */
	public boolean removeFusionImage(dicomImage image, boolean deleteAllTAGT) {
		boolean fusionImageStillExist = false;
		// The image is changed even when it is not displayed on this slice; the return value looks
		// only at the displayed images.
		image.setFusionImage(null);
		for (DisplayedImage img : getDisplayedImages()) {
			if (img.getDicomImage()
					.getFusionImage() != null) {
				fusionImageStillExist = true;
			}
		}
		return fusionImageStillExist;
	}

	/**
	 * Set a new list of images to display on the Slice.
	 * The fusion images and the images of the layers for fusion of the given images
	 * are added to the list.
	 */
	public void setDisplayedImages(List<DisplayedImage> displayedImages, boolean saveImagePosition) {

		// The old pointer position refers to the previous images, so it is cleared before the list
		// changes.
		pointer3DPosition = null;

		final List<DisplayedImage> allDisplayedImages = new ArrayList<>(displayedImages);
		// Iterates over a copy of the input, while results are added to allDisplayedImages.
		for (DisplayedImage displayedImage : new ArrayList<DisplayedImage>(displayedImages)) {
			if (displayedImage.getDicomImage()
					.getFusionImage() != null) {
				final DisplayedImage fusionDI = new DisplayedImage(displayedImage.getDicomImage()
						.getFusionImage());

				if (saveImagePosition) {
					fusionDI.setImagePosition(displayedImage.getDicomImage()
							.getImagePosition());
				}

				allDisplayedImages.add(fusionDI);
			}

			// Layer planes for fusion add images as well, after the direct fusion image of the
			// same source.
			final List<ImageLayerPlane> layersForFusion = displayedImage.getDicomImage()
					.getImageLayers()
					.getLayersForFusion();

			for (ImageLayerPlane plane : layersForFusion) {
				final ImageSliceViewer imageSliceViewer = getImageSliceViewer();
				DicomImageAndParam fusionDicomImageAndParam = null;
				boolean isLayerImageAvailable = true;
				// A layer is looked up in the second displayed study only when the viewer shows at
				// least two studies.
				if (imageSliceViewer != null && imageSliceViewer.getDisplayedStudies() != null
						&& imageSliceViewer.getDisplayedStudies()
						.size() >= 2) {

					final DisplayedStudy displayedStudy = imageSliceViewer.getDisplayedStudies()
							.get(1);
					final DicomImageAndParamList dicomImageAndParams = displayedStudy.getDicomImageAndParams();
					int id = 0;
					// id ends up as the index of the plane's origin in that study, or as size()
					// when the origin is not found.
					for (DicomImageAndParam dicomImageAndParam : dicomImageAndParams) {
						if (dicomImageAndParam.getDicomImage() == plane.getOrigin()) {
							break;
						}
						id++;
					}

					final FusionCorregistrationModel corregistrationController = imageSliceViewer.getFusionCorregistrationController();
					if (corregistrationController != null) {
						// The registration Z offset shifts the slice index. Example: origin at 10
						// and offset -3 give slice 7.
						id += corregistrationController.getOffsetZ();
					}

					// An index out of range drops the layer completely, not only the registered
					// image: no fallback to the origin is added.
					if (id < 0 || id > dicomImageAndParams.size() - 1) {
						isLayerImageAvailable = false;
					}
					if (isLayerImageAvailable) {
						fusionDicomImageAndParam = dicomImageAndParams.get(id);
					}
				}
				if (fusionDicomImageAndParam != null) {
					allDisplayedImages.add(new DisplayedImage(fusionDicomImageAndParam));
				} else if (isLayerImageAvailable) {
					final DisplayedImage fusionDisplayedImage = new DisplayedImage(plane.getOrigin());
					fusionDisplayedImage.setStudyLayer((StudyLayerPlane) plane.getStudyLayer());
					allDisplayedImages.add(fusionDisplayedImage);
				}
			}
		}

		// if the saveImagePosition parameter is not true, a new Image is set to the Slice,
		// and then we should not have more than 2 objects
		if (!saveImagePosition) {
			// Without saveImagePosition at most two images are kept (the main image and one fusion
			// image), and the extra ones are dropped from the end.
			while (allDisplayedImages.size() > 2) {
				allDisplayedImages.remove(allDisplayedImages.size() - 1);
			}
		}

		this.displayedImages.clear();
		// Replaces the contents in place rather than the list object, so the list's listeners see
		// each removal and addition.
		this.displayedImages.addAll(allDisplayedImages);

		refreshDisplayedImages();
	}

	public void refreshDisplayedImages() {
		for (DisplayedImage displayedImage : displayedImages) {
			// Only the first image gets the clut display flag from the viewer; the others keep
			// their own.
			if (getImageSliceViewer() != null && displayedImages.get(0) == displayedImage) {
				// set the display of the clut only on first image
				displayedImage.getColors()
						.setDisplayClut(getImageSliceViewer().getImageWindowParam().isDisplayClut());
			}
			displayedImage.getDicomImage()
					.setPhotometricInterpretation(getViewerDicomStudy());
			if (displayedImage.getColors()
					.getClut() == null) {
				displayedImage.getColors()
						.createClut(this);
			}
			prepareImageForDisplayOnSlice(displayedImage.getDicomImage());
		}

		final Viewer lastActivatedViewer = ViewerManager.getCurrentViewer();
		RefLineManager.RefLinePresenter lastActivatedRefLinePresenter = null;
		if (lastActivatedViewer instanceof ImageWindow) {
			lastActivatedRefLinePresenter = (RefLineManager.RefLinePresenter) lastActivatedViewer;
		}

		// When this viewer is the current one, reference lines are updated only when this slice
		// was the last clicked one. Otherwise the current viewer refreshes its own lines.
		if (lastActivatedRefLinePresenter == getImageSliceViewer()) {
			if (getImageSliceViewer() instanceof RefLineManager.RefLinePresenter && this == getImageSliceViewer().getLastClickedImageSlice()) {
				if (((RefLineManager.RefLinePresenter) getImageSliceViewer()).isRefLinesEnabled()) {
					RefLineManager.getInstance().updateReference((RefLineManager.RefLinePresenter) getImageSliceViewer());
				}
			}
		} else if (lastActivatedRefLinePresenter != null) {
			// update the reference lines of the viewer that has been last activated.
			RefLineManager.getInstance().updateReference(lastActivatedRefLinePresenter);
		}

		if (!fastRedraw && getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam() != null) {
			// Texts are refilled only on a full redraw, and only when the viewer and its window
			// parameters exist.
			fillTheText();
		}
		updateDisplayedImages();
	}

	public void updateDisplayedImages() {
		// Block the propagation while we set the displayedImages.
		final boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();

		try {
			DisplayedParamApplicationPropagationHub.setPropagationActive(false);
			if (myRenderingInterface == null) {
				// The interface is built lazily for slices created without one; after this line
				// myRenderingInterface is never null.
				myRenderingInterface = checkForInterface();
			}
			myRenderingInterface.setDisplayedImages(getDisplayedImagesForRenderingInterface());
			setZoomFactor();
		} finally {
			DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
		}

		if (getParent() != null) {
			// The repaint is skipped while the slice is not yet in a container.
			refresh();
		}
	}

	/**
	 * Sets the given DisplayedImage as the Main Image to display.
	 */
	public void setDisplayedImage(DisplayedImage image) {
		setDisplayedImages(Arrays.asList(image), false);
	}

	public void setDisplayedImageFusion(DisplayedImage image) {
		if (displayedImages.isEmpty()) {
			// The fusion call needs a main image at index 0; the fusion image then becomes index
			// 1.
			throw new IllegalStateException("Set the fusion image while there is no main image");
		}

		setDisplayedImages(Arrays.asList(displayedImages.get(0), image), false);
	}

	/**
	 * To instantiate new DisplayedImageParam to the new DisplayedImage.
	 */
	protected DisplayedImageParam createNewSliceParam() {
		return new DisplayedImageParam();
	}

	/**
	 * Returns the dicomStudy.
	 */
	public dicomStudy getViewerDicomStudy() {
		if (getImageSliceViewer() == null) {
			return null;
		}
		return getImageSliceViewer().getDicomStudy();
	}

	public void setZoomFactor() {
		
		// With no displayed image there are no parameters to zoom.
		if(getSliceParam() == null)
			return;
		
		// The ratio must be refreshed before zoomInside is derived from it.
		setLastRatio();
		computeAndSetRatio();

		final float originalZoomInside = getSliceParam().getZoomInside();

		// if a global zoom has to be recomputed, do it now
		boolean setOffsets = true;
		// A positive value requests a global zoom recompute, and it also sets the offsets.
		if (getSliceParam().getRecomputeForGlobalZoom() > 0) {
			final int factor = getSliceParam().getRecomputeForGlobalZoom();
			// Sets the ZoomInside to the specified factor (in % of imageSize).
			setZoomInsideForGlobalZoom(factor);

			setOffsets();
			setOffsets = false;

		} else if (originalZoomInside == 0 || Float.NEGATIVE_INFINITY == originalZoomInside || Float.POSITIVE_INFINITY == originalZoomInside) {
			// set the zoomInside only if the zoom factor is not valid
			getSliceParam().setZoomInside(getSliceParam().getZoomInsideDefault());
		}
		// The recompute request is consumed outside mammography mode only, so in mammography mode
		// it stays set for later layouts.
		if (getSliceParam() != null && getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam() != null
				&& getImageSliceViewer().getImageWindowParam()
						.getMode() != ViewerMode.MAMMO) {
			getSliceParam().setRecomputeForGlobalZoom(-1);
		}

		// re-set the offsets in case there was a zoom change
		if (setOffsets && (originalZoomInside == 0 || originalZoomInside == 100) && getImageSliceViewer() != null) {
			setOffsets();
		}
	}

	protected void computeAndSetRatio () {
		// HangingProtocolImageManager handles the ratio only when the property is set, the viewer
		// is in mammography mode and the image has its final size.
		if (thisLorratecApplication.getBooleanProperty("protoMammoMV", false)
			&& getImageSliceViewer() != null
			&& getImageSliceViewer().getImageWindowParam() != null
			&& getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO
			&& getDicomImage().getWidth() == getDicomImage().getFinalWidth()
			&& getDicomImage().getHeight() == getDicomImage().getFinalHeight()) {
			HangingProtocolImageManager.computeAndSetRatio(this, getDicomImage(), getSliceParam());
		}
	}
	
	public void setZoomFactor(float f) {
		setZoomFactor(f, false);
	}

	public void setZoomFactor(float f, boolean isZoom100Action) {
		setLastRatio();
		computeAndSetRatio();
		setZoomInsideForGlobalZoom(f);
		// the width of the displayed image is modified, the recentering must be done.
		if(getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO){
			setOffsets(isZoom100Action);
		}
	}

	/**
	 * Sets the lastRatio to fit with the current ImageSlice size and the size of the displayed image.
	 */
	public void setLastRatio() {
		if (getDicomImage() == null) {
			return;
		}
		// lastRatio is the fit-to-slice zoom in percent, using the smaller axis.
		final Dimension sliceSize = getSize();
		final Dimension imageSize = getDisplayedImageDimension();
		float zoomHoriz = 100;
		if (imageSize.width > 0) {
			zoomHoriz = (float) sliceSize.width * 100 / imageSize.width;
		}
		float zoomVert = 100;
		if (imageSize.height > 0) {
			zoomVert = (float) sliceSize.height * 100 / imageSize.height;
		}
		// Example: slice 800x600 and image 512x512 give 156.25 and 117.19, so lastRatio is 117. An
		// image dimension of 0 counts as 100.
		getSliceParam().setLastRatio(Math.round(Math.min(zoomHoriz, zoomVert)));
	}

	/**
	 * Convert the provided globalZoom factor to a internal zoomInside amount
	 */
	public void setZoomInsideForGlobalZoom(float f) {
		final float zoomInside = computeZoomInsideForGlobalZoom(f);

		getSliceParam().setZoomInside(zoomInside);
	}

	public float computeZoomInsideForGlobalZoom(float f) {
		// Converts a zoom relative to the image into one relative to the fit. Example: f = 117
		// with lastRatio 117 gives zoomInside 100, that is a fitted image.
		float zoomInside = f * 100 / getSliceParam().getLastRatio();
		// Scales by the ratio of final width to width, for images whose final size differs from
		// their pixel size.
		zoomInside *= (float) getDicomImage().getFinalWidth() / getDicomImage().getWidth();
		return zoomInside;
	}

	public void setOffsets() {
		setOffsets(false);
	}

	public void setOffsets(boolean isZoom100Action) {
		// Mammography slices (filmer slices excluded) get their offsets from the shared height
		// synchronization, unless this is a 100% zoom action.
		if (Capabilities.isMammo() && !(this instanceof ImageUtilities.FilmerImageSlice) && !isZoom100Action) {
			MammoImageHeightSynchronization.getInstance()
					.performOnViewers(this);
		} else {
			// Otherwise the slice is centered horizontally at the limit offset, which is 0 here,
			// and vertical offset 0.
			getSliceParam().setOffset(getLimitOffset(), 0);
		}
	}

	public void refresh() {
		repaint();
	}

	/**
	 * Paints the objects of the image layers and the slice actors.
	 */
	protected void paintObject(Graphics g) {

		if (getCurrentDisplayedImage() == null) {
			return;
		}
		if (getImageSliceViewer() == null) {
			return;
		}

		final ImageLayerList ill = getCurrentDisplayedImage()
				.getDicomImage()
				.getImageLayers();
		// Without image layers, neither objects nor actors are painted.
		if (ill == null) {
			return;
		}
		ill.paint(g, this);
		// Actors are painted only when the current image is valid (not in state 2).
		if (isImageSliceValid()) {
			sliceActorList.paint(g);
		}
	}

	public void fillTheText() {
		if (displayedTextList != null) {
			displayedTextList.fillComments();
		}
	}

	/**
	 * Transform the x coordinate in the screen into a x coordinate in the
	 * original image.
	 */
	public int computeRealX(int x) {
		return (int) computeRealFloatX(x);
	}

	/**
	 * Transform the y coordinate in the screen into a y coordinate in the
	 * original image.
	 */
	public int computeRealY(int y) {
		return (int) computeRealFloatY(y);
	}

	/**
	 * Transform the x coordinate in the screen into a x coordinate in the
	 * original image.
	 * Uses floats with higher precision than computeRealX.
	 */
	public float computeRealFloatX(float x) {
		final float offsetX = getSliceParam().getOffset().x;
		// In mammography mode with a manual horizontal flip, the X offset is mirrored.
		final float offx = transformImageOffsetXToScreenLeftBorder(isOffsetXFlipped() ? -offsetX : offsetX);
		final float currentX = getSliceParam().getCurrentZoomX();
		// A zero zoom is replaced by 1, so no division by zero happens.
		return (-offx + x) / (currentX != 0 ? currentX : 1);
	}

	/**
	 * Transform the y coordinate in the screen into a y coordinate in the
	 * original image.
	 * Uses floats with higher precision than computeRealY.
	 */
	public float computeRealFloatY(float y) {
		final float offy = transformImageOffsetYToScreenTopBorder(getSliceParam().getOffset().y);
		final float currentY = getSliceParam().getCurrentZoomY();
		return (-offy + y) / (currentY != 0 ? currentY : 1);
	}

	/**
	 * Transform the y coordinate in the original image into a y coordinate in the screen.
	 * Uses floats with higher precision than computeDisplayY.
	 */
	public double computeDisplayYDouble(double y) {
		final float offy = transformImageOffsetYToScreenTopBorder(getSliceParam().getOffset().y);
		// This uses getCurrentZoomY(this), while computeRealFloatY uses the overload without the
		// slice.
		final double screenY = offy + y * getSliceParam().getCurrentZoomY(this);
		return screenY;
	}

	public int computeDisplayY(int x) {
		return (int) computeDisplayYDouble(x);
	}

	/**
	 * Transform the x coordinate in the original image into a x coordinate in the screen.
	 * Uses floats with higher precision than computeDisplayX.
	 */
	public double computeDisplayXDouble(double x) {
		final int offsetX = getSliceParam().getOffset().x;
		final float offx = transformImageOffsetXToScreenLeftBorder(isOffsetXFlipped() ? -offsetX : offsetX);
		final double screenX = offx + x * getSliceParam().getCurrentZoomX(this);
		return screenX;
	}

	public int computeDisplayX(int x) {
		return (int) computeDisplayXDouble(x);
	}

	/**
	 * Overrides which image counts as current, for slices built for export.
	 */
	public interface ICurrentDisplayedImageStrategy {
		DisplayedImage getCurrentlyDisplayedImage(ImageSlice slice);
	}

	protected class MyMouseListener
			implements MouseListener {
		/**
		 * Defaults used only until the first mouseEntered stores the real delays.
		 */
		private int oldTooltipDismissDelay = 4000;
		private int oldInitialDelay = 1000;

		public MyMouseListener() {
			super();
		}

		/**
		 * Sends the mousePressed to the current Tool, or to the
		 * sliceActorList if a actor is currently active.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			if (!isImageSliceValid()) {
				return;
			}
			getImageSliceViewer().setLastClickedImageSlice(ImageSlice.this);
			// Modifiers are recorded only while the stored value is non-zero.
			if (lastClickModifiers != 0) {
				// to allow the use of the shiftDown inside the dragged methods.
				lastClickModifiers = e.getModifiersEx();
				MouseToolsManager.ToolSides toolSide = MouseToolsManager.ToolSides.getToolSide(lastClickModifiers);
				// if there is a tool currently used and the mouse button do not seem to be the one currently pressed, we cancel the current operation.
				if (null != lastToolSide && toolSide != lastToolSide) {
					final ActionManager currentDrawingTool = ActionObjectDrawingManager.getActionObjectManager()
							.getCurrentTool();
					if (null != currentDrawingTool) {
						currentDrawingTool.cancel(myViewer);
					} else {
						getImageSliceViewer().getMouseToolsManager()
								.getTool(lastToolSide)
								.getTool()
								.cancel(myViewer, true);
					}
				}
				lastToolSide = toolSide;
			}
			onMousePressed(e);
		}

		/**
		 * Sends the mouseReleased to the current Tool, or to the
		 * sliceActorList if a actor is currently active.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			// The returned value is not used.
			getCurrentDisplayedImage();
			onMouseReleased(e);
		}

		/**
		 * Call the onMouseEntered method.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {

			if (!isImageSliceValid()) {
				return;
			}

			getImageSliceViewer().setLastEnteredImageSlice(ImageSlice.this);
			ToolTipManager.sharedInstance()
					.registerComponent(ImageSlice.this);

			// The shared delays are saved so mouseExited can restore them; tooltips then show
			// quickly and stay while the pointer is over the slice.
			oldTooltipDismissDelay = ToolTipManager.sharedInstance()
					.getDismissDelay();
			oldInitialDelay = ToolTipManager.sharedInstance()
					.getInitialDelay();
			ToolTipManager.sharedInstance()
					.setDismissDelay(Integer.MAX_VALUE);
			ToolTipManager.sharedInstance()
					.setInitialDelay(100);

			onMouseEntered(e);
		}

		/**
		 * Call the onMouseExited method.
		 */
		@Override
		public void mouseExited(MouseEvent e) {

			if (!isImageSliceValid()) {
				return;
			}

			// Hounsfield measurement tools on any side are cancelled when the pointer leaves the
			// slice.
			for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values()) {
				ActionManager action = getImageSliceViewer().getMouseToolsManager()
						.getTool(side)
						.getTool();
				if (action instanceof ActionObjectMeasureHoundsfield) {
					action.cancel(myViewer);
				}
			}

			boolean repaint = false;
			// The flag is computed but not read; the labels are hidden unconditionally.
			repaint = repaint || getImageSliceViewer().getImageWindowParam().isLabelsDisplayed();
			getImageSliceViewer().getImageWindowParam()
					.setLabelsDisplayed(false);

			onMouseExited(e);
			ImageSlice.this.repaint();
			ToolTipManager.sharedInstance()
					.unregisterComponent(ImageSlice.this);
			// Restores the values saved on enter. Without a prior enter, the defaults of 4000 and
			// 1000 are used.
			ToolTipManager.sharedInstance()
					.setDismissDelay(oldTooltipDismissDelay);
			ToolTipManager.sharedInstance()
					.setInitialDelay(oldInitialDelay);
		}

		/**
		 * Call the onMouseClicked method.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {

			if (!isImageSliceValid()) {
				return;
			}

			getImageSliceViewer().setLastClickedImageSlice(ImageSlice.this);
			if (ImageSlice.this != getImageSliceViewer().getLastEnteredImageSlice()) {
				getImageSliceViewer().setLastEnteredImageSlice(ImageSlice.this);
			}
			onMouseClicked(e);

		}
	}

	/**
	 * The implementation of the MouseWheelListener.
	 */
	private class MyMouseWheelListener implements MouseWheelListener {

		/**
		 * A single-shot timer, created on the first wheel event and reused afterwards.
		 */
		Timer wheelRefreshTimer;

		/**
		 * The amount of millis before refresh the slices after movement of the mouse wheel was stopped.
		 */
		private static final int WHEELMOVE_DELAY_BEFORE_REFRESH_SLICES = 400;

		/**
		 * Called each time when the wheel is moved, or if a rotation is
		 * in process.
		 */
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {

			sliceActorList.onMouseWheelMoved(e);
			// An actor that consumes the event stops all tool handling, including the start and
			// stop phases.
			if (e.isConsumed()) {
				return;
			}

			if (null == wheelRefreshTimer) {
				// The listener keeps the event from the moment the timer was created, so
				// onMouseWheelStopped always receives that first event.
				wheelRefreshTimer = new Timer(WHEELMOVE_DELAY_BEFORE_REFRESH_SLICES, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent actionEvent) {
						onMouseWheelStopped(e);
					}
				});
				wheelRefreshTimer.setRepeats(false);
			}

			// The timer is idle only before a new wheel gesture, so start runs once per gesture.
			if (!wheelRefreshTimer.isRunning()) {
				lastClickModifiers = e.getModifiersEx();

				onMouseWheelStarted(e);
			}

			onMouseWheelMoved(e);
			// Restarting on every event delays the stop until 400 ms after the last wheel
			// movement.
			wheelRefreshTimer.restart();
		}
	}
	
	/**
	 * Sends the mouseWheelStarted to the Tool.
	 */
	protected void onMouseWheelStarted(MouseWheelEvent e) {
		try {
			if (e.isConsumed()) {
				return;
			}
			// The ignore flag skips start and move here; only stop clears it.
			if (MouseToolsManager.isIgnoreLastMouseEvent()) {
				return;
			}
			getImageSliceViewer().getMouseToolsManager()
					.getTool(MouseToolsManager.ToolSides.WHEEL)
					.getTool()
					.start(this, e);
		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
		}
	}

	/**
	 * Sends the mouseWheelMoved to the Tool.
	 */
	protected void onMouseWheelMoved(MouseWheelEvent e) {
		try {
			if (e.isConsumed()) {
				return;
			}
			if (MouseToolsManager.isIgnoreLastMouseEvent()) {
				return;
			}
			// Navigation may go to another slice; without one, scrolling is ignored.
			if (getImageSliceForNavigation() == null) {
				return;
			}

			getImageSliceViewer().getMouseToolsManager()
					.getTool(MouseToolsManager.ToolSides.WHEEL)
					.getTool()
					.scroll(getImageSliceForNavigation(), e);
		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
		}
	}

	/**
	 * Sends the mouseWheelStopped to the Tool.
	 */
	protected void onMouseWheelStopped(MouseWheelEvent e) {
		try {
			if (e.isConsumed()) {
				return;
			}
			if (MouseToolsManager.isIgnoreLastMouseEvent()) {
				// The ignore flag is consumed here, so the next gesture is handled normally.
				MouseToolsManager.setIgnoreLastMouseEvent(false);
				return;
			}
			getImageSliceViewer().getMouseToolsManager()
					.getTool(MouseToolsManager.ToolSides.WHEEL)
					.getTool()
					.stop(this, e);
		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
		}
	}

	/**
	 * The implementation of the MouseMotionListener : send both drag
	 * and moved events.
	 */
	class MyMouseMotionListener
			implements MouseMotionListener {
		/**
		 * Sends the mouseDragged to the Tool, or to the
		 * sliceActorList if a actor is currently active.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			if (!isImageSliceValid()) {
				return;
			}
			onMouseDragged(e);
		}

		/**
		 * Calls the onMouseMoved method.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			if (!isImageSliceValid()) {
				return;
			}
			// A modifier value is used when none has been recorded, so getCurrentTool can resolve
			// a tool side.
			if (lastClickModifiers == 0) {
				// default modifiers to use when no button has been recorded
				lastClickModifiers = 1024;
			}

			if (ImageSlice.this != getImageSliceViewer().getLastEnteredImageSlice()) {
				getImageSliceViewer().setLastEnteredImageSlice(ImageSlice.this);
			}
			onMouseMoved(e);
			final ImageSliceViewer imageSliceViewer = getImageSliceViewer();
			// getLocationOnScreen throws when the component is not showing, hence the check.
			if (imageSliceViewer.isShowing()) {
				imageSliceViewer.setLastAbsoluteMousePosition(imageSliceViewer.getLocationOnScreen());
				imageSliceViewer.getLastAbsoluteMousePosition()
						.translate(e.getX(), e.getY());
			}
		}
	}
	
	protected void notifyMoved() {
		// Replays a synthetic move at the last known mouse position later on the EDT, so cursor
		// and hover state refresh without a real mouse move.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (getImageSliceViewer() == null
						|| getImageSliceViewer().getLastAbsoluteMousePosition() == null
						|| !getImageSliceViewer().isShowing()) {
					return;
				}

				final Point point = new Point(getImageSliceViewer().getLastAbsoluteMousePosition());
				point.translate(-getImageSliceViewer().getLocationOnScreen().x,
					-getImageSliceViewer().getLocationOnScreen().y);
				// Nothing is replayed when the stored position lies outside this slice.
				if (!getBounds().contains(point)) {
					return;
				}
				mouseMoveListener.mouseMoved(new MouseEvent(ImageSlice.this,
					MouseEvent.MOUSE_MOVED, Calendar.getInstance()
						.getTime()
						.getTime(), 0, point.x, point.y, 0, false));
			}
		});
	}
	
	/**
	 * Forwards to mouseExited to the sliceActorList.
	 * To be overriden in child-classes
	 */
	protected void onMouseExited(MouseEvent e) {
		sliceActorList.onMouseExited(e);
	}

	/**
	 * Sends the mouseEntered to the sliceActorList.
	 * To be overriden in child-classes
	 */
	protected void onMouseEntered(MouseEvent e) {
		sliceActorList.onMouseEntered(e);
	}

	/**
	 * Sends the mouseClicked to the sliceActorList.
	 * To be overriden ib child classes
	 */
	protected void onMouseClicked(MouseEvent e) {
		sliceActorList.onMouseClicked(e);
		// An actor that consumes the click prevents the tool and selection handling.
		if (e.isConsumed()) {
			return;
		}

		setImageWindowSliceCursor(e);

		if (MouseToolsManager.isIgnoreLastMouseEvent()) {
			// The ignore flag is consumed by the click.
			MouseToolsManager.setIgnoreLastMouseEvent(false);
			return;
		}
		lastClickModifiers = checkAndHandleMacModifier(lastClickModifiers);

		MouseToolsManager.ToolSides toolSide = MouseToolsManager.ToolSides.getToolSide(lastClickModifiers);
		
		// a left click with exactly one of Ctrl and Shift starts the image selection
		if(toolSide == MouseToolsManager.ToolSides.LEFT
			&& MouseToolsManager.checkIfPressed(lastClickModifiers, InputEvent.CTRL_DOWN_MASK)
					!= 	MouseToolsManager.checkIfPressed(lastClickModifiers, InputEvent.SHIFT_DOWN_MASK))
		{
			new ActionImageSelection().start(this, e);
		} else if (getImageSliceViewer() instanceof RefLineManager.RefLinePresenter && this == getImageSliceViewer().getLastClickedImageSlice()) {
			if (((RefLineManager.RefLinePresenter) getImageSliceViewer()).isRefLinesEnabled()) {
				refresh();
				RefLineManager.getInstance().updateReference((RefLineManager.RefLinePresenter) getImageSliceViewer());
			}
		}

	}

	protected void onMouseMoved(MouseEvent e) {

		try {
			final ActionManager tool = getCurrentTool();

			// update of the cursor if needed.
			if (tool != null) {
				setImageWindowSliceCursor(e);

				final Cursor cursor = tool.getCursor();
				// The tool cursor replaces only the default cursor, so actor cursors set just
				// above are kept.
				if (cursor != null && getCursor().getType() == Cursor.DEFAULT_CURSOR) {
					setCursor(cursor);
				}
			}

			// Actors get the move before the tool and can consume it.
			sliceActorList.onMouseMoved(e);

			if (e.isConsumed()) {
				return;
			}

			if (MouseToolsManager.isIgnoreLastMouseEvent()) {
				return;
			}
			lastClickModifiers = checkAndHandleMacModifier(lastClickModifiers);
			if (tool != null) {
				tool.move(this, e);
			}
		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
		}
	}

	public ActionManager getCurrentTool () {
		final MouseToolsManager.ToolSides toolSide = MouseToolsManager.ToolSides.getToolSide(lastClickModifiers);

		if (toolSide != null) {

			final ActionManager currentTool = ActionObjectDrawingManager.getActionObjectManager()
					.getCurrentTool();

			// An active drawing tool takes precedence on every side except RIGHT.
			if (toolSide != MouseToolsManager.ToolSides.RIGHT && currentTool != null) {
				return currentTool;
			} else {
				return getImageSliceViewer().getMouseToolsManager()
						.getTool(toolSide)
						.getTool();
			}
		}
		return null;
	}

	/**
	 * Sends the mouseDragged to the current Tool, or to the
	 * sliceActorList if a actor is currently active.
	 * To be overriden in child-classes
	 */
	protected void onMouseDragged(MouseEvent e) {
		try {
			// Ctrl held at press time turns the drag into drag and drop from the first press
			// event; actors do not see it.
			if(MouseToolsManager.checkIfPressed(lastClickModifiers, InputEvent.CTRL_DOWN_MASK)) {
				ImageSliceTransferable.startDragAndDrop(e, firstDragEvent);
			}
			else {
				sliceActorList.onMouseDragged(e);
			}
			
			if (e.isConsumed()) {
				return;
			}


			if (MouseToolsManager.isIgnoreLastMouseEvent()) {
				return;
			}
			lastClickModifiers = checkAndHandleMacModifier(lastClickModifiers);

			final ActionManager tool = getCurrentTool();
			if (tool != null && getImageSliceForNavigation() != null) {
				tool.drag(getImageSliceForNavigation(), e);
			}
		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
		}

	}

	/**
	 * Send the mouseReleased to the current tool.
	 */
	protected void onMouseReleased(MouseEvent e) {
		try {
			// The drag origin is cleared before actors react, so the next drag starts fresh.
			firstDragEvent = null;
			sliceActorList.onMouseReleased(e);

			if (e.isConsumed() || MouseToolsManager.isIgnoreLastMouseEvent()) {
				// The ignore flag is cleared on release in every case, since release ends the
				// gesture.
				MouseToolsManager.setIgnoreLastMouseEvent(false);
				return;
			}

			lastClickModifiers = checkAndHandleMacModifier(lastClickModifiers);
			// When an object actor is current, the tool is not stopped, so a tool does not act on
			// an edited object.
			if (!isABasicObjectSelected()) {
				final ActionManager tool = getCurrentTool();
				if (tool != null) {
					tool.stop(getImageSliceForNavigation(), e);
				}
			}

		} catch (Exception t) {
			LOGGER.error(t.getMessage(), t);
		}
	}

	/**
	 * Send the mousePressed to the current tool.
	 */
	protected void onMousePressed(MouseEvent e) {
		try {
			// Stored so a later Ctrl-drag can start drag and drop from the press position.
			firstDragEvent = e;
			sliceActorList.onMousePressed(e);

			if (e.isConsumed() || MouseToolsManager.isIgnoreLastMouseEvent()) {
				return;
			}

			lastClickModifiers = checkAndHandleMacModifier(lastClickModifiers);
			if (!isABasicObjectSelected()) {
				final ActionManager tool = getCurrentTool();
				if (tool != null) {
					tool.start(this, e);
				}
			}

		} catch (Throwable t) {
			LOGGER.error(t.getMessage(), t);
		}
	}

	/**
	 * Adds the 0x1000 flag to the modifiers when they are exactly 24 (Mac right click).
	 */
	private int checkAndHandleMacModifier(int _lastClickModifiers) {
		if (_lastClickModifiers == 24) {
			_lastClickModifiers |= 0x1000;
		}
		return _lastClickModifiers;
	}

	/**
	 * Return true if at least one Layer Object is currently selected.
	 */
	private boolean isABasicObjectSelected() {
		boolean basicObjectSelected = false;
		// These measuring tools work on existing objects, so a selected object must not block
		// them.
		if (getCurrentTool() instanceof ActionObjectMeasureAngleBetweenLines
				|| getCurrentTool() instanceof ActionObjectMeasureExistingDistanceRatio
				|| getCurrentTool() instanceof ActionObjectDrawPerpendicularLine
				|| getCurrentTool() instanceof ActionObjectMeasureSurfaceRatio) {
			return false;
		} else {
			for (ISliceActor actor : getActorsList().getActors()) {
				if (actor.isCurrent() && actor instanceof BasicObjectActor) {
					basicObjectSelected = true;
				}
			}
		}

		return basicObjectSelected;
	}

	/**
	 * to be used by the tools.
	 * Returns the given offset unchanged.
	 */
	public int stickToBorder(int offsetX) {
		return offsetX;
	}

	/**
	 * return the limit offset for the current zoomInside.
	 */
	public int getLimitOffset() {
		return getLimitOffset(getSliceParam().getZoomInside());
	}

	/**
	 * return the limit offset, always 0 here.
	 * @param zoomInside the zoomInside to consider instead of the current one.
	 */
	public int getLimitOffset(float zoomInside) {
		// The base slice has no horizontal limit; subclasses may override.
		return 0;
	}
	
	public void onNavigationStarted() {
	}
	
	public void onNavigationStopped() {
	 }
	
	/**
	 * Create a polygon shapped as an arrow.
	 */
	public void constructArrow() {
		arrow = new Polygon();
		// Arrow shape with its tip at the origin, so translating to the pointer puts the tip
		// there.
		arrow.addPoint(0, 0);
		arrow.addPoint(5, 20);
		arrow.addPoint(6, 10);
		arrow.addPoint(16, 11);
	}

	/**
	 * Builds the rendering interface from the first ISRenderingInterface extension,
	 * or falls back to the JAI rendering interface.
	 */
	public ISRenderingInterface checkForInterface() {
		try {
			ISRenderingInterface ri = null;
			List<Extension> ext = ExtensionManager.getExtension("lorratec.om.image.ISRenderingInterface");
			// The first extension that implements the interface is used; later ones are ignored.
			for (Extension anExt : ext) {
				if (anExt instanceof ISRenderingInterface) {
					ri = (ISRenderingInterface) anExt;
					break;
				}
			}
			if (ri != null) {
				return ri.buildInterface(this);
			}

		} catch (Exception e) {
			LOGGER.error("impossible to start the Rendering interface ", e);
		}
		// Also reached when no extension is found or when building one throws.
		return new JAIRenderingInterface().buildInterface(this);
	}

	public ISRenderingInterface getRenderingInterface() {
		return myRenderingInterface;
	}

	/**
	 * Compute the ratio of the ImageSlice for the printer.
	 */
	public float getImageRatioToPrint() {
		if (getSliceParam() != null) {
			final int state = getDicomImage().getState();
			final dicomImage image = getDicomImage();
			// A printer ratio is given only for a zoomed-in image that is not in state 2; -1
			// otherwise.
			if (state != 2 && getSliceParam().getZoomInside() > 100) {
				return (float) getWidth() / getHeight();
			}
		}
		return -1;
	}

	/**
	 * Put a background color different from the standard.
	 */
	public void setBackgroundColor(Color c) {
		backgroundColor = c;
	}

	public float getZoomFactorX() {
		if (getSliceParam() != null) {
			return getSliceParam().getCurrentZoomX(this);
		}
		return 0;
	}

	public float getZoomFactorY() {
		if (getSliceParam() != null) {
			return getSliceParam().getCurrentZoomY(this);
		}
		return 0;
	}

	/**
	 * Check if the specialPaintMode is on.
	 */
	public boolean isSpecialPaintMode() {
		return specialPaintMode;
	}

	protected boolean isImageSliceValid() {
		return getCurrentDisplayedImage() != null && getCurrentDisplayedImage().getDicomImage() != null && getCurrentDisplayedImage().getDicomImage()
				.getState() != 2;
	}

	/**
	 * Tells the tooltip manager to show a tooltip over the objects in the layer.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		String text = getActorsList().getToolTipText(event);
		if (text == null) {
			text = super.getToolTipText(event);
		}
		return text;
	}

	/**
	 * Tells the tooltip manager to set the tooltip at the correct position.
	 */
	@Override
	public Point getToolTipLocation(MouseEvent event) {
		Point pt = getActorsList().getToolTipPosition(event);
		if (pt == null) {
			pt = super.getToolTipLocation(event);
		}
		return pt;
	}

	/**
	 * Display the present image in real size
	 */
	public void displayInRealSize() {
		int pixInARealMeter = 0;
		try {
			// got the property
			pixInARealMeter = thisLorratecApplication.getProperties()
					.getIntProperty("pixelsInAXMeter");
			// -1 marks the missing property and leads to the calibration dialog in the catch
			// block.
			if (pixInARealMeter == -1) // property does not exist
			{
				throw new Exception();
			}
		} catch (Throwable t) {
			// The dialog is expected to store the property; if the user cancels, the previous
			// tools are restored.
			RealSizeDialog rsd = new RealSizeDialog(this, (ImageWindow) getImageSliceViewer());
			rsd.pack();
			rsd.setVisible(true);
			if (!rsd.getResult()) {
				getImageSliceViewer().getMouseToolsManager()
						.recoverLastTools();
				return;
			}
			try {
				pixInARealMeter = thisLorratecApplication.getProperties()
						.getIntProperty("pixelsInAXMeter");

			} catch (Throwable t2) {
				LOGGER.error("ImageSlice.startATool.REAL_SIZE: unable to get property pixInAXMeter", t2);
				getImageSliceViewer().getMouseToolsManager()
						.recoverLastTools();
				return;
			}

		}
		// Pixels per meter at the image spacing. Example: 0.5 mm gives 1000/0.5 = 2000.
		final int pixInADicomMeter = (int) (1000 / getDicomImage().getPixelSpacingX());
		// Example: 4000 screen px per meter, 2000 image px per meter and lastRatio 100 give 2*100
		// = 200.
		final int zi = (int) ((float) pixInARealMeter / (float) pixInADicomMeter * (10000f / getSliceParam().getLastRatio()));

		getSliceParam().setZoomInside(zi);

		final sliceParam myNew = getDicomImage().getSliceParam();
		// The new zoom is copied to the image's own slice parameters as well, then the precomputed
		// values are reset.
		getSliceParam().copyTo(myNew);

		getRenderingInterface().resetPrecomputedValue();
	}

	/**
	 * Return the ImageSliceViewer (the associated ImageWindow)
	 *
	 * @return the ImageSliceViewer (the associated ImageWindow)
	 */
	public ImageSliceViewer getImageSliceViewer() {
		return myViewer;
	}

	/**
	 * Return the corresponding slice to be used for navigation or for any changing of position of the image.
	 */
	public ImageSlice getImageSliceForNavigation() {
		return this;
	}

	public void selectImage() {
	}

	/**
	 * Get the x coordinate on the screen corresponding to the
	 * given image offset.
	 */
	public float transformImageOffsetXToScreenLeftBorder(float oldOffset) {

		final float imWidth = getCurrentlyDisplayedDicomImage() != null ? getDisplayedImageDimension().width : 1;

		// oldOffset from imageRater 1000 to imageRater imWidth, then scaling and translation
		final float res = (float) ((oldOffset * imWidth / 1000.0 - imWidth / 2.0) * getSliceParam().getCurrentZoomX(this)
				+ getWidth() / 2.0);
		return res;

	}

	public int transformScreenLeftBorderToImageOffsetX(float newOffset) {
		final float imWidth = getCurrentlyDisplayedDicomImage() != null ? getDisplayedImageDimension().width : 1;
		// Inverse of transformImageOffsetXToScreenLeftBorder. Example: border 144, panel 800, zoom
		// 2 and width 512 give ((144-400)/2+256)*1000/512 = 0.
		return (int) (((newOffset - getWidth() / 2) / getSliceParam().getCurrentZoomX(this) + imWidth / 2) * 1000 / imWidth);
	}

	public float transformImageOffsetYToScreenTopBorder(float oldOffset) {
		final float imHeight = getCurrentlyDisplayedDicomImage() != null ? getDisplayedImageDimension().height : 1;
		// scaling and translation
		final float res = (float) ((oldOffset * imHeight / 1000.0 - imHeight / 2.0) * getSliceParam().getCurrentZoomY(this)
				+ getHeight() / 2.0);
		return res;
	}

	public int transformScreenTopBorderToImageOffsetY(float newOffset) {
		final float imHeight = getCurrentlyDisplayedDicomImage() != null ? getDisplayedImageDimension().height : 1;
		// Inverse of transformImageOffsetYToScreenTopBorder. This uses getCurrentZoomY() without
		// the slice.
		return (int) (((newOffset - getHeight() / 2.0) / getSliceParam().getCurrentZoomY() + imHeight / 2.0) * 1000.0 / imHeight);

	}

	/**
	 * Builds a popup menu to display under the mouse
	 */
	public final void buildPopupMenu(JPopupMenu menu, MouseEvent me) {

		// Order: actor and left-tool items, then user actions, then layout actions.
		buildSystemPopupMenu(menu, me);
		buildUserPopupMenu(menu, me);
		buildDisplayLayoutPopupMenu(menu, me);
	}

	protected void buildUserPopupMenu(JPopupMenu menu, MouseEvent me) {
		final String actions = thisLorratecApplication.getProperties("viewerPopupActions", "CbPresetActionGroup;FilteringPresetActionGroup");
		getImageSliceViewer().getActions()
				.addActionsToMenu(menu, actions);
	}

	/**
	 * Adds the actor and the left tool items to the popup menu
	 */
	protected void buildSystemPopupMenu(JPopupMenu menu, MouseEvent me) {
		getActorsList().buildPopupMenu(menu, me);
		getImageSliceViewer().getMouseToolsManager()
				.buildPopupMenu(menu, MouseToolsManager.ToolSides.LEFT, true);
	}

	protected void buildDisplayLayoutPopupMenu(JPopupMenu menu, MouseEvent me) {
		final String actions = getImageSliceViewer().getImageWindowParam()
				.getContextMenuActions();
		if (actions != null && !actions.isEmpty()) {
			getImageSliceViewer().getActions()
					.addActionsToMenu(menu, actions);
		}
	}

	/**
	 * to clean all memory the viewer
	 */
	public void cleanMemory() {
		// The viewer is dropped first, so late callbacks see a null viewer and return early.
		myViewer = null;
		if (myRenderingInterface != null) {
			myRenderingInterface.removeInterface();
			myRenderingInterface = null;
		}
		if (eventProducer != null) {
			eventProducer.cleanMemory();
		}

		if (sliceActorList != null) {
			sliceActorList.cleanMemory();
			sliceActorList = null;
		}

		// Images stay in the list, but their event producers are cleaned.
		for (DisplayedImage di : displayedImages) {
			di.getEventProducer()
					.cleanMemory();
		}

		displayedTextList = null;
	}

	public dicomImage getDicomImage() {
		if (displayedImages == null || displayedImages.isEmpty()) {
			return null;
		}
		return displayedImages.get(0)
				.getDicomImage();
	}

	public dicomImage getCurrentlyDisplayedDicomImage() {
		// Falls back to the first image when no current image is found.
		return getCurrentDisplayedImage() == null ? getDicomImage() : getCurrentDisplayedImage().getDicomImage();
	}

	public DisplayedImageParam getSliceParam() {
		if (displayedImages == null || displayedImages.isEmpty()) {
			return null;
		}
		return displayedImages.get(0)
				.getParameters();
	}

	public SliceColor getColors() {
		if (displayedImages == null || displayedImages.isEmpty()) {
			return null;
		}
		return displayedImages.get(0)
				.getColors();
	}

	/**
	 * Returns the list of displayedImage on the slice.
	 */
	public List<DisplayedImage> getDisplayedImages() {
		return displayedImages.getList();
	}

	/**
	 * Returns the displayedImage linked to the ImageLayer.<br>
	 * To extract the displayedImage displayed on the slice for other purposes,
	 * please use getCurrentDisplayedImage()
	 * @link getCurrentDisplayedImage()
	 */
	public DisplayedImage getDisplayedImage(StudyLayerPlane slp) {
		if (displayedImages == null) {
			return null;
		}
		for (DisplayedImage image : displayedImages) {
			if (image.getStudyLayer() == slp) {
				return image;
			}
		}
		return null;
	}

	/**
	 * Returns the displayedImage whose study has the id of the given study.<br>
	 * To extract the displayedImage displayed on the slice for other purposes,
	 * please use getCurrentDisplayedImage()
	 * @link getCurrentDisplayedImage()
	 */
	public DisplayedImage getDisplayedImage(dicomStudy ds) {
		if (ds == null) {
			return null;
		}
		for (DisplayedImage image : displayedImages) {
			if (image.getDicomImage() != null && image.getDicomImage()
					.getDicomStudy() != null
					&& image.getDicomImage()
						.getDicomStudy()
						.getId() != null && image.getDicomImage()
								.getDicomStudy()
								.getId()
						.equals(ds.getId())) {
				return image;
			}
		}
		return null;
	}

	/**
	 * Returns the DisplayedImage corresponding to the current study set in the displayedViewer.
	 */
	public DisplayedImage getCurrentDisplayedImage() {

		if (currentDisplayedImageStrategy != null) {
			// A strategy, when set, replaces the study-based lookup entirely.
			return currentDisplayedImageStrategy.getCurrentlyDisplayedImage(this);

		}

		if (myViewer == null) {
			return null;
		}
		final DisplayedStudy ds = myViewer.getCurrentDisplayedStudy();
		if (ds != null) {
			for (DisplayedImage image : displayedImages) {
				if (image.getDicomImage() != null && image.getDicomImage()
						.getDicomStudy() != null) {
					// Matches by identity first, then by study id. A current study with no slices
					// matches the first image that has a study.
					if (image.getDicomImage()
							.getDicomStudy() == ds.getDicomStudy()) {
						return image;
					} else if (image.getDicomImage()
							.getDicomStudy()
							.getId() != null && image.getDicomImage()
									.getDicomStudy()
									.getId()
							.equals(ds.getDicomStudy()
									.getId())) {
						return image;
					} else // Get the main series in case of empty serie added in the displayed studies.
					 if (ds.getDicomStudy() != null && ds.getDicomStudy()
								.getNbSlices() == 0) {
							return image;
						}
				}
			}
		}
		if (!displayedImages.isEmpty()) {
			return displayedImages.get(0);
		}
		return null;
	}

	public DisplayedStudy getCurrentDisplayedStudy() {
		if (myViewer == null) {
			return null;
		}

		final Operation<DisplayedImage, DisplayedStudy> findViewerStudyOperation = new Operation<DisplayedImage, DisplayedStudy>() {
			@Override
			public DisplayedStudy perform(DisplayedImage image) {
				for (DisplayedStudy ds : myViewer.getDisplayedStudies()) {
					// The identity test runs before the null checks on the image's study.
					if (image.getDicomImage()
							.getDicomStudy() == ds.getDicomStudy()) {
						return ds;
					} else if (image.getDicomImage() != null && image.getDicomImage()
							.getDicomStudy() != null) {
						if (image.getDicomImage()
								.getDicomStudy()
								.getId() != null && image.getDicomImage()
										.getDicomStudy()
										.getId()
								.equals(ds.getDicomStudy()
										.getId())) {
							return ds;
						}
					}
				}
				return null;
			}
		};

		final DisplayedStudy currentDisplayedStudy = myViewer.getCurrentDisplayedStudy();
		if (currentDisplayedStudy != null) {
			for (DisplayedImage image : displayedImages) {
				final DisplayedStudy study = findViewerStudyOperation.perform(image);
				// The viewer's current study is preferred when one of the images belongs to it.
				if (study == currentDisplayedStudy) {
					return currentDisplayedStudy;
				}
			}
		}

		for (DisplayedImage image : displayedImages) {
			final DisplayedStudy study = findViewerStudyOperation.perform(image);
			if (study != null) {
				return study;
			}
		}

		// if none of the images correspond to a DisplayedStudy, return the current
		// DisplayedStudy of the viewer when its study has no slices.
		if (currentDisplayedStudy != null && currentDisplayedStudy.getDicomStudy() != null && currentDisplayedStudy.getDicomStudy()
				.getNbSlices() == 0) {
			return currentDisplayedStudy;
		}

		return null;
	}

	/**
	 * Return the sliceActorList, the SliceActors manage the interaction with the slice
	 * and paint what they are concerned with.
	 */
	public SliceActorList getActorsList() {
		return sliceActorList;
	}

	/**
	 * Computes the cursor for the ImageWindowSlice according to the different tools.
	 *
	 * @param mouseEvent the mouseEvent that cause the cursor update.
	 */
	public Cursor getImageWindowSliceCursor(MouseEvent mouseEvent) {
		Cursor cursor = null;
		// The current actor's cursor wins over the left tool's cursor.
		if (sliceActorList.getCurrentActor() != null && mouseEvent != null && sliceActorList.getCurrentActor()
				.getActorCursor(mouseEvent) != null) {
			cursor = sliceActorList.getCurrentActor()
					.getActorCursor(mouseEvent);
		}
		if (cursor == null && getImageSliceViewer() != null && getImageSliceViewer().getMouseToolsManager() != null) {
			final MouseToolsManager.Tool tool = getImageSliceViewer().getMouseToolsManager()
					.getTool(MouseToolsManager.ToolSides.LEFT);
			if (tool != null) {
				cursor = tool.getCursor();
			}
		}
		return cursor;
	}

	/**
	 * Sets the cursor for the ImageWindowSlice according to the different tools and the
	 * current slices.
	 *
	 * @param mouseEvent the mouseEvent that causes the update of the cursor.
	 */
	private void setImageWindowSliceCursor(MouseEvent mouseEvent) {

		final Cursor cursor = getImageWindowSliceCursor(mouseEvent);
		setCursor(cursor);
	}

	/**
	 * Return the DisplayedTextList Object.
	 */
	public DisplayedTextList getDisplayedTextList() {
		return displayedTextList;
	}

	/**
	 * Creates a multi-line tool tip.
	 */
	@Override
	public JToolTip createToolTip() {
		return new JMultiLineToolTip();
	}

	/**
	 * To adapt the pointer of the moveAction to the case of the mammography displaying.
	 */
	public boolean isOffsetXFlipped() {
		if (getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam() != null
				&& getImageSliceViewer().getImageWindowParam()
						.getMode() == ViewerMode.MAMMO) {
			return isImageHorizontalFlipped();
		}
		return false;
	}

	/**
	 * Returns true if the image has been flipped horizontally manually.
	 */
	public boolean isImageHorizontalFlipped() {
		return getCurrentDisplayedImage().getParameters()
				.isHorizontalFlippedManually();
	}

	public boolean isInterpolationAllowed() {
		return isInterpolationAllowed;
	}

	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	public boolean isNavigating() {
		// for usual slices, the navigating operation is not important,
		// it is used mostly for MPR.

		return false;
	}

	public void setNavigating(boolean navigating) {
		// see comment in isNavigating
	}

    @Override
	public ObjectReferences getObjectReferences() {
		if (getDicomImage() != null) {
			return new ObjectReferences(getCurrentDisplayedImage().getDicomImage());
		}
		return new ObjectReferences();
	}

	public Rectangle computeDisplayRectangle(Rectangle rect) {
		final Rectangle newRect = new Rectangle(computeDisplayX((int) rect.getMinX()), computeDisplayY((int) rect.getMinY()), computeDisplayX((int) rect.getMaxX()) - computeDisplayX((int) rect
				.getMinX()), computeDisplayY((int) rect.getMaxY()) - computeDisplayY((int) rect.getMinY()));
		return newRect;
	}

	public Rect2D<ImagePoint> computeRealRectangle(Rect2D<ScreenPoint> rect) {
		final Rect2D<ImagePoint> newRect = new Rect2D<ImagePoint>(
				computeImagePoint(rect.getBottomLeft()), computeImagePoint(rect.getTopRight()));
		return newRect;
	}

	public Rect2D<ScreenPoint> computeDisplayRectangle(Rect2D<ImagePoint> rect) {
		final Rect2D<ScreenPoint> newRect = new Rect2D<ScreenPoint>(
				computeScreenPoint(rect.getBottomLeft()), computeScreenPoint(rect.getTopRight()));
		return newRect;
	}

	public abstract class AbstractImageSliceObjectsProvider implements ImageLayerList.SliceObjectsProvider {
		@Override
		public void addObject(ObjectOverlay obj) {
			obj.addMe();
		}

		@Override
		public Frame getParentFrame() {
			return ImageSlice.this.getImageSliceViewer();
		}

		@Override
		public void removeObject(ObjectOverlay obj, ImageSlice is) {
			obj.removeMe();
		}
	}

	public class ImageSliceObjectsProvider extends AbstractImageSliceObjectsProvider implements IEventListener {
		private boolean lastVisibleCheckResult;
		private WeakReference<ObjectOverlay> lastVisibleCheckObjectOverlay;
		private WeakReference<ImageLayerList> lastVisibleCheckImageLayerList;

		public ImageSliceObjectsProvider() {
			// Registered weakly, so this provider does not stay alive through the slice's
			// producer. Any event clears the visibility cache.
			getEventProducer().addEventListener(new WeakEventListener(this));
		}

		@Override
		public List<ObjectOverlay> getObjectsToPaint(ImageSlice is) {
			return getCurrentlyDisplayedDicomImage().getImageLayers()
					.getVisibleObjects();
		}

		@Override
		public boolean isObjectPainted(ObjectOverlay objectOverlay) {

			// re-use the last result of this query if it was done with the same ImageLayerList
			if (lastVisibleCheckObjectOverlay != null && lastVisibleCheckObjectOverlay.get() == objectOverlay && lastVisibleCheckImageLayerList != null && lastVisibleCheckImageLayerList.get() == getCurrentlyDisplayedDicomImage().getImageLayers()) {
				return lastVisibleCheckResult;
			} else {
				final boolean visible = getCurrentlyDisplayedDicomImage().getImageLayers()
						.isObjectVisible(objectOverlay);

				if (thisLorratecApplication.isDevModeEnabled()) {
					// In dev mode the fast check is compared with the full visible list, and a
					// mismatch throws.
					if (visible != getObjectsToPaint(ImageSlice.this).contains(objectOverlay)) {
						throw new IllegalStateException("Error in the computation of visible objects: check the algorithm!");
					}
				}

				lastVisibleCheckResult = visible;
				lastVisibleCheckObjectOverlay = new WeakReference<ObjectOverlay>(objectOverlay);
				lastVisibleCheckImageLayerList = new WeakReference<ImageLayerList>(getCurrentlyDisplayedDicomImage().getImageLayers());
				return visible;
			}

		}

		@Override
		public void eventReceived(Event event) {
			lastVisibleCheckObjectOverlay = null;
		}
	}

	public ImageLayerList.SliceObjectsProvider getObjectsProvider() {
		return imageSliceObjectProvider;
	}

	/**
	 * Returns the width and height of the image displayed, taking
	 * into account whether rotation is enabled.
	 */
	public Dimension getDisplayedImageDimension() {
		final dicomImage displayedDicomImage = getCurrentlyDisplayedDicomImage();
		// When dimensions are rotated, width and height are swapped.
		if (getSliceParam().isDimensionRotated()) {
			return new Dimension(displayedDicomImage.getHeight(), displayedDicomImage.getWidth());
		} else {
			return new Dimension(displayedDicomImage.getWidth(), displayedDicomImage.getHeight());
		}
	}

	/**
	 * Returns the image number of the DicomImage currently displayed on the slice.
	 *
	 * @return the current image number
	 */
	public int getCurrentImageNumber() {

		if (getDicomImage() == null) {
			return 0;
		}

		return getDicomImage().number;
	}

	/**
	 * Converts a ScreenPoint to a ImagePoint.
	 * @param screenPoint the screen point.
	 * @return an image point that corresponds to the ScreenPoint.
	 */
	public ImagePoint computeImagePoint(ScreenPoint screenPoint) {
		return new ImagePoint(computeRealFloatX((float) screenPoint.getX()), computeRealFloatY((float) screenPoint.getY()));
	}

	/**
	 * Converts an ImagePoint to a ScreenPoint.
	 * Uses doubles for precision in methods that use several times the same point.
	 * @param imagePoint the image point.
	 * @return a screen point that corresponds to the ImagePoint.
	 */
	public ScreenPoint computeScreenPoint(ImagePoint imagePoint) {
		return new ScreenPoint(computeDisplayXDouble(imagePoint.getX()), computeDisplayYDouble(imagePoint.getY()));
	}

	/**
	 * Converts a SpacePosition3D to a ScreenPoint. Not implemented by default, must be overloaded in sub-classes.
	 * @param position3D the 3D position in space.
	 * @return a screen point that corresponds to the SpacePosition3D.
	 */
	public ScreenPoint computeScreenPoint(SpacePosition3D position3D) {
		throw new RuntimeException("computeScreenPosition must be implemeted in sub-classes");
	}

	/**
	 * Crop the displayed image to a rectangle and display it in the slice.
	 * The image will be magnified to fill the slice, no pixels will be displayed outside the image.
	 * @param partOfTheImageToDisplay the part of the image to be displayed.
	 */
	public void displayPartOfTheImage(Rect2D<ImagePoint> partOfTheImageToDisplay) {
		final float imageWidth = getDicomImage().getWidth();
		final float imageHeight = getDicomImage().getHeight();

		partOfTheImageToDisplay = partOfTheImageToDisplay.computeIntersection(new Rect2D<ImagePoint>(
				new ImagePoint(0, 0), new ImagePoint(imageWidth, imageHeight)));
		final Rect2D<ScreenPoint> sliceSize = new Rect2D<ScreenPoint>(new ScreenPoint(0, 0), new ScreenPoint(getWidth(), getHeight()));
		final Rect2D<ImagePoint> currentDisplayedRectanle = computeRealRectangle(sliceSize);
		// The zoom factor that fits the requested part in the slice; the smaller one keeps the
		// whole part visible.
		final double zoomXInc = currentDisplayedRectanle.getWidth() / partOfTheImageToDisplay.getWidth();
		final double zoomYInc = currentDisplayedRectanle.getHeight() / partOfTheImageToDisplay.getHeight();
		final double zoom = Math.min(zoomXInc, zoomYInc);
		
				
		getSliceParam().setZoomInside((float) (getSliceParam().getZoomInside() * zoom));

		final ImagePoint center = partOfTheImageToDisplay.getCenter();
		final ScreenPoint currentDisplayedCenter = new ScreenPoint(getWidth() / 2, getHeight() / 2);
		setOffsetFromPoints(currentDisplayedCenter, center);

		// move the center so that no area outside the image is displayed
		final float newCenterX;
		final Rect2D<ImagePoint> currentDisplayedRectangle = computeRealRectangle(sliceSize);
		// When the view is wider than the image, the image is centered instead.
		if (currentDisplayedRectangle.getWidth() > imageWidth) {
			newCenterX = imageWidth / 2;
		} else {
			final double leftMargin = Math.max(0, (0 - currentDisplayedRectangle.getBottomLeft()
					.getX()));
			final double rightMargin = Math.max(0, (currentDisplayedRectangle.getTopRight()
					.getX() - imageWidth));
			// Shifts the center by the overflow on each side, so no area beyond the image is shown
			// when possible.
			final double moveX = leftMargin - rightMargin;
			newCenterX = (float) (partOfTheImageToDisplay.getCenter()
					.getX() + moveX);
		}
		final float newCenterY;
		if (currentDisplayedRectangle.getHeight() > imageHeight) {
			newCenterY = imageHeight / 2;
		} else {
			final double topMarin = Math.max(0, (0 - currentDisplayedRectangle.getBottomLeft()
					.getY()));
			final double bottomMargin = Math.max(0, (currentDisplayedRectangle.getTopRight()
					.getY() - imageHeight));
			final double moveY = topMarin - bottomMargin;
			newCenterY = (float) (partOfTheImageToDisplay.getCenter()
					.getY() + moveY);
		}

		final ImagePoint newCenter = new ImagePoint(newCenterX, newCenterY);
		final ScreenPoint currentDisplayedCenter1 = new ScreenPoint(getWidth() / 2, getHeight() / 2);
		setOffsetFromPoints(currentDisplayedCenter1, newCenter);

		getRenderingInterface().updateZoom();
	}

	/**
	 * Set an offset (for a displaying) in order to have a given image point at the corresponding screen point.
	 * @param displayPoint the screen coordinates of the given image point.
	 * @param imagePoint the image coordinates of the given screen point.
	 */
	public void setOffsetFromPoints(ScreenPoint displayPoint, ImagePoint imagePoint) {

		// Screen position of the image origin that puts imagePoint at displayPoint.
		final double newOffsetX = displayPoint.getX() - imagePoint.getX() * getSliceParam().getCurrentZoomX(this);
		final double newOffsetY = displayPoint.getY() - imagePoint.getY() * getSliceParam().getCurrentZoomY(this);

		getSliceParam().setOffset(transformScreenLeftBorderToImageOffsetX((float) newOffsetX), transformScreenTopBorderToImageOffsetY((float) newOffsetY));

		getRenderingInterface().updateZoom();
	}

	/**
	 * Returns the VoxelPosition3D corresponding the image point. Returns null by default.
	 * @param imagePoint A 2D position on the slice to be converted in voxel coordinates.
	 * @return the voxel corresponding the image point.
	 */
	public PixelPosition3D computePixelPosition3D(ImagePoint imagePoint) {
		return null;
	}

	/**
	 * Return the image point of a given voxel position.
	 * @param voxelPosition3D the given voxel in 3D.
	 * @return the image point of the given voxel position.
	 */
	public ImagePoint computeImagePoint(PixelPosition3D voxelPosition3D) {
		return null;
	}

	/**
	 * Return the image point of a given 3D position in the patient space.
	 * @param position3D the 3D position in the patient space.
	 * @return the image point of the given 3D position.
	 */
	public ImagePoint computeImagePosition(SpacePosition3D position3D) {
		throw new UnsupportedOperationException("computeImagePosition(SapcePosition3D) must be implemented by sub-classes, currently only MPR slices support it");
	}

	/**
	 * Fills the pixel of the given coordinates with the current color
	 *
	 * @param imagePoint the image point of the pixel
	 */
	public void paintPixel(Graphics g, ImagePoint imagePoint) {
		final ScreenPoint screenPoint = computeScreenPoint(imagePoint);
		final Rect2D<ScreenPoint> pixelSize = computeDisplayRectangle(new Rect2D<ImagePoint>(new ImagePoint(0.0, 0.0), new ImagePoint(1.0, 1.0)));
		// One pixel is added so neighbouring pixels leave no gap after truncation.
		g.fillRect((int) screenPoint.getX(), (int) screenPoint.getY(), (int) pixelSize.getWidth() + 1, (int) pixelSize.getHeight() + 1);
	}

	@Override
	public void repaint() {
		super.repaint();
	}

	/**
	 * repaints the image slice when the current study has changed
	 */
    @Override
	public void onCurrentStudyChanged(DisplayedStudy previousStudy, DisplayedStudy newStudy) {
		// the viewer may now display a different "main image" so repaint
		repaint();
	}

	public boolean isFastRedraw() {
		return fastRedraw;
	}

    public boolean shouldDisplayZoomOverview() {
        return true;
    }

	public dicomImage getDicomImageForExport() {
		final List<DisplayedImage> displayedImages = getDisplayedImages();
		return getDicomImageForExport(displayedImages);
	}
	
	protected dicomImage getDicomImageForExport(List<DisplayedImage> displayedImages) {
		// With more than one image, the export is a rendered snapshot of the first two images;
		// with exactly one image, a clone with its parameters.
		if (displayedImages.size() > 1) {
			// export the fusion as a snapshot
			try {
				final DisplayedImage originalDisplayedImage = displayedImages.get(0);
				dicomImage di1 = originalDisplayedImage.getDicomImage().clone();
				DisplayedImageParam sp = originalDisplayedImage.getParameters()
						.clone();
				final DisplayedImage copyDisplayedImage = new DisplayedImage(di1, sp);
				// The copies are shown unzoomed and centered, so the snapshot covers the whole
				// image.
				sp.setOffset(0, 0);
				sp.setZoomInside(100);

				final DisplayedImage originalFusionDisplayedImage = displayedImages.get(1);
				dicomImage di2 = originalFusionDisplayedImage.getDicomImage().clone();
				DisplayedImageParam sp2 = originalFusionDisplayedImage.getParameters()
						.clone();
				final DisplayedImage copyFusionDisplayedImage = new DisplayedImage(di2, sp2);
				sp2.setOffset(0, 0);
				sp2.setZoomInside(100);

				FilmerObjectsProvider filmerObjectsProvider;
				ICurrentDisplayedImageStrategy currentDisplayedImageStrategy;

				// The overlay objects come from whichever of the two images is current, and the
				// strategy pins that index on the export slice.
				if (getCurrentDisplayedImage() == originalDisplayedImage) {

					List<ObjectOverlay> objects = di1.getImageLayers()
							.createCopyOfVisibleObjectsFrom(originalDisplayedImage.getDicomImage()
									.getImageLayers(), null, this);

					// keep only the objects whose axes match the ones of this slice
					for (ObjectOverlay object : objects) {
						// Only objects whose axes match this slice are kept.
						if (object.getObjectOverlayParams()
								.getObjectReferences()
								.getAxes()
								.equalsApprox(getObjectReferences().getAxes())) {
							di1.getImageLayers()
									.getCurrentLayerObjects()
									.addObject(object);
						}
					}

					filmerObjectsProvider = new FilmerObjectsProvider(copyDisplayedImage.getDicomImage(), di1);
					currentDisplayedImageStrategy = new ICurrentDisplayedImageStrategy() {
						@Override
						public DisplayedImage getCurrentlyDisplayedImage(ImageSlice slice) {
							return slice.getDisplayedImages().get(0);
						}
					};

				} else {
					List<ObjectOverlay> objects = di2.getImageLayers()
							.createCopyOfVisibleObjectsFrom(originalFusionDisplayedImage.getDicomImage()
									.getImageLayers(), null, this);

					// keep only the objects whose axes match the ones of this slice
					for (ObjectOverlay object : objects) {
						if (object.getObjectOverlayParams()
								.getObjectReferences()
								.getAxes()
								.equalsApprox(getObjectReferences().getAxes())) {
							di2.getImageLayers()
									.getCurrentLayerObjects()
									.addObject(object);
						}
					}
					filmerObjectsProvider = new FilmerObjectsProvider(copyFusionDisplayedImage.getDicomImage(), di2);
					currentDisplayedImageStrategy = new ICurrentDisplayedImageStrategy() {
						@Override
						public DisplayedImage getCurrentlyDisplayedImage(ImageSlice slice) {
							return slice.getDisplayedImages().get(1);
						}
					};

				}

				// The snapshot slice is sized to the first image.
				final ImageSlice slice = ImageUtilities.createImageSlice(getImageSliceViewer(), getImageSliceViewer().getImageWindowParam(), new Dimension(di1.getWidth(), di1.getHeight()), copyDisplayedImage, PrintedImageSize.DEFAULT, false, -1, filmerObjectsProvider, null);
				slice.setCurrentDisplayedImageStrategy(currentDisplayedImageStrategy);

				// create the clut for the fusion image
				copyFusionDisplayedImage.getColors()
						.createClut(slice);

				// Sets the fusion image after the main image, which rebuilds the list to two
				// entries.
				slice.setDisplayedImageFusion(copyFusionDisplayedImage);

				// The list is set on the interface directly, bypassing setDisplayedImages.
				slice.getRenderingInterface()
						.setDisplayedImages(slice.getDisplayedImages());

				final ImageUtilities.SnapshotTarget target = ImageUtilities.SnapshotTarget.DICOM_IMAGE;
				final BufferedImage colorImage = ImageUtilities.createSnapshot(slice, null, target.getImageType());

				final dicomImage result = ImageUtilities.createDicomImage(colorImage, di1.getDicomHeader(), target, false);

				// Dimensions are cast to short, so the final dimension is limited to the short
				// range.
				final short height = (short) result.getPixelRaster()
						.getHeight();
				final short width = (short) result.getPixelRaster()
						.getWidth();
				result.setFinalDimension(width, height);

				// set the pixel spacing to indicate the size in real world.
				final Point2D.Float originalPixelSpacing = copyDisplayedImage.getDicomImage()
						.getDicomHeader()
						.getPixelSpacing(0);
				if (originalPixelSpacing != null) {
					// world coordinates of Image top left
					final ImagePoint imagePoint1 = slice.computeImagePoint(new ScreenPoint(0, 0));
					// world coordinates of Image bottom right
					final ImagePoint imagePoint2 = slice.computeImagePoint(new ScreenPoint(result.getWidth(), result.getHeight()));
					final PatientPosition3D patientPosition1 = copyDisplayedImage.getDicomImage()
							.computePatientPosition(imagePoint1);
					final PatientPosition3D patientPosition2 = copyDisplayedImage.getDicomImage()
							.computePatientPosition(imagePoint2);
					final PatientPosition3D patientPositionDiff = patientPosition2.minus(patientPosition1);
					// size of Image in mm.
					result.setPixelSpacing((float) Math.abs(patientPositionDiff.getX() / result.getWidth()), (float) Math.abs(patientPositionDiff.getY() / result.getHeight()), "mm");
				}
				// remove the patient position and orientation elements.
				result.getDicomHeader()
						.removeTLV(1593600);
				result.getDicomHeader()
						.removeTLV(2097184);
				result.getDicomHeader()
						.removeTLV(2097207);
				result.getDicomHeader()
						.removeTLV(2097202);
				result.getDicomHeader()
						.removeTLV(2101313);
				return result;
			} catch (CloneNotSupportedException e) {
				LOGGER.error(e.getMessage(), e);
			}
			// Reached only when cloning fails.
			return null;
		} else {
			final DisplayedImage displayedImage = displayedImages.get(0);
			// export like a screenshot : with the clut and the paramaters !!!
			final dicomImage newDi = displayedImage.getDicomImage()
					.clone();

			// Contrast and luminance are truncated to int.
			newDi.contrast = (int) displayedImage.getParameters()
					.getContrasteAndLuminance()
					.getContraste();
			newDi.luminance = (int) displayedImage.getParameters()
					.getContrasteAndLuminance()
					.getLuminance();
			displayedImage.getParameters()
					.copyTo(newDi.slicepar);

			// add all the visible object to the image.
			List<ObjectOverlay> objects = newDi.getImageLayers()
					.createCopyOfVisibleObjectsFrom(displayedImage.getDicomImage()
							.getImageLayers(), null, this);

			// keep only the objects whose axes match the ones of this slice
			for (ObjectOverlay object : objects) {
				if (object.getObjectOverlayParams()
						.getObjectReferences()
						.getAxes()
						.equalsApprox(getObjectReferences().getAxes())) {
					newDi.getImageLayers()
							.getCurrentLayerObjects()
							.addObject(object);
				}
			}

			return newDi;
		}
	}

	public void setCurrentDisplayedImageStrategy(ICurrentDisplayedImageStrategy currentDisplayedImageStrategy) {
		this.currentDisplayedImageStrategy = currentDisplayedImageStrategy;
	}

	/**
	 * Can be overriden, the way to have dicomImage prepared to be displayed on a slice.
	 * @param image
	 */
	public void prepareImageForDisplayOnSlice(dicomImage image) {
	}

	public void bookmarkCurrentPosition() {
		// do nothing.
	}

	/**
	 * @return true if more details about the current status of the slice should be displayed in textual information
	 */
	public boolean isDetailedTextDisplayed() {
		return true;
	}

	/**
	 * @return the list of DisplayedImages given to the rendering interface, by default the same list as getDisplayedImages()
	 */
	public List<DisplayedImage> getDisplayedImagesForRenderingInterface() {
		return getDisplayedImages();
	}

	public boolean isOverviewSlice() {
		return false;
	}

	public boolean isEraserDisplayMode() {
		return erasersDisplayMode;
	}

	public void setEraserDisplayMode(boolean erasersDisplayMode) {
		this.erasersDisplayMode = erasersDisplayMode;
	}

	/**
	 * @return the axes associated to this slice, or null if this slice does not have any
	 */
	public VoxelResliceAxes getVoxelResliceAxes() {
		return null;
	}
	
	/**
	 * @return the axes built from the given data, null by default
	 */
	public VoxelResliceAxes buildResliceAxes(double [] data) {
		return null;
	}

    @Override
	public String toString() {
        return "ImageSlice 0x"+Integer.toHexString(hashCode()).toUpperCase();
    }

	/**
	 * @return true, if an error in the dimension of the pixels spacing is detected; false by default.
	 */
	public boolean isPixelSpacingErrorDetected() {
		return false;
	}

	/**
	 * Return the error message of the pixel spacing error.
	 */
	public String getPixelSpacingErrorMessage() {
		return "";
	}

	/**
	 * Returns the mpr id if this is an MPR slice.
	 */
	public String getMprId() {
		return "";
	}

	/**
	 * Hides anything that should not appear when the slice is exported as an image (eg screenshot)
	 */
	public void hideComponentBeforeExport() {
	}

	/**
	 * After export as an image (eg screenshot) is done, shows back things that should appear during use
	 */
	public void showComponentAfterExport() {
	}

	public USRegionSpatialActor getUsRegionSpatialActor() {
		return usRegionSpatialActor;
	}

	public void setOriginalNavPosition(Point originalNavPosition) {
		this.originalNavPosition = originalNavPosition;
	}

	public boolean isDragInProgress() {
		return dragInProgress;
	}

	public void setDragInProgress(boolean dragInProgress) {
		this.dragInProgress = dragInProgress;
	}
	
	/**
	 * Returns the thickness in mm of the currently displayed image, 1 if unknown.
	 *  
	 * @return the thickness in mm of the currently displayed image.
	 */
	public Float getMinThickness() {

		float thickness = 1.0f;
		// Assumes a current displayed image exists; a missing thickness counts as 1.
		dicomImage di = getCurrentDisplayedImage().getDicomImage();

		if (di != null) {
			if (di.getThickness() != null) {
				thickness = di.getThickness();
			}
		}
		return thickness;
	}

	public boolean isReferenceForRefLine() {
		return isReferenceForRefLine;
	}

	public void setReferenceForRefLine(boolean referenceForRefLine) {
		isReferenceForRefLine = referenceForRefLine;
	}

}
