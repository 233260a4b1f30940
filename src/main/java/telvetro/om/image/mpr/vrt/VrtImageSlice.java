package telvetro.om.image.mpr.vrt;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.runtime.SystemTools;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import org.slf4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;

import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.events.NewMeasureEvent;
import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.dicomImage;
import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEvent;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.layer.VrtObjectOverlay;
import lorratec.om.image.sliceParam;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceParam;
import telvetro.om.image.mpr.OverlayVoxelData;
import telvetro.om.image.mpr.VoxelData;
import telvetro.om.image.mpr.enums.MprLoggerSubCategory;
import telvetro.om.image.mpr.events.AxesEvent;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithMaximizableSlices;
import telvetro.vtk.VtkConstants;

import vtk.vtkAbstractVolumeMapper;
import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkColorTransferFunction;
import vtk.vtkContourFilter;
import vtk.vtkCornerAnnotation;
import vtk.vtkCutter;
import vtk.vtkFixedPointVolumeRayCastMapper;
import vtk.vtkGPUVolumeRayCastMapper;
import vtk.vtkImageData;
import vtk.vtkImagePlaneWidget;
import vtk.vtkPNGWriter;
import vtk.vtkPiecewiseFunction;
import vtk.vtkPlane;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkPropCollection;
import vtk.vtkRegularPolygonSource;
import vtk.vtkRenderWindow;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderWindowPanel;
import vtk.vtkRenderer;
import vtk.vtkSmartVolumeMapper;
import vtk.vtkSmoothPolyDataFilter;
import vtk.vtkTransform;
import vtk.vtkUnsignedCharArray;
import vtk.vtkVolume;
import vtk.vtkVolumeMapper;
import vtk.vtkVolumeProperty;
import vtk.vtkWindowToImageFilter;

/**
 *
 * Class {@code VrtImageSlice} is a {@code MprImageWindowSlice} extension (VRT
 * view or slice of the mono MPR image) and also implements
 * {@code IEventListener} in order to communicate between objects (or slices)
 * of a MPR image.
 * 
 * <p>This class is used to create a space where the VRT slice will be
 * (3D view) in the MPR image window.
 * The methods {@code #init() }, {@code #initInteractors(vtkRenderWindowInteractor, java.util.List) }
 * and {@code #initRenderingPipeline() } prepares the 3D view slice in the MPR 
 * image window with its {@code vtkRenderer}, {@code vtkCamera},  {@code vtkColorTransferFunction},
 * {@code vtkPiecewiseFunction} and {@code vtkVolumeProperty} objects.
 *
 * <p>Class {@code VrtImageSlice.RenderingMode} gives the rendering modes
 * of the VRT slices. In {@code AUTO} mode the choice depends on the hardware
 * GPU memory capabilities {@code (#renderingInfo)}: the GPU one ({@code GPU})
 * is chosen unless the GPU is excluded or its memory does not reach a
 * threshold value, in which case the CPU one ({@code RAYCAST}) is taken.
 *
 * <p>Does the following:
 *
 * <ul>
 *     <li>Defines the Transfer Function that is to be applied</li>
 *     <li>Applies ray casting method (GPU or CPU)</li>
 *     <li>Applies additional crop and visualization protocols of interest</li>
 *     <li>Allows for an interaction panel in the slice where the CLUT tables can be accessed.</li>
 * </ul>
 *
 * @see telvetro.om.image.mpr.MprImageWindowSlice
 * @see lorratec.util.event.IEventListener
 * 
 */
public class VrtImageSlice extends MprImageWindowSlice implements IEventListener, IWorkspaceWithMaximizableSlices.WorkspaceMaximizableComponent
{

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR,MprLoggerSubCategory.VRT);
	
	// Properties names and defaults
    static final String MINIMUM_SAMPLING_DISTANCE_PROPERTY = "mpr.vrt.minimumSamplingDistance";
    static final String MAXIMUM_SAMPLING_DISTANCE_PROPERTY = "mpr.vrt.maximumSamplingDistance";
    static final String MINIMUM_INTERACTIVE_SAMPLING_DISTANCE_PROPERTY = "mpr.vrt.minimumInteractiveSamplingDistance";
    static final String MAXIMUM_INTERACTIVE_SAMPLING_DISTANCE_PROPERTY = "mpr.vrt.maximumInteractiveSamplingDistance";
    static final String INTERACTIVE_UPDATE_RATE_PROPERTY = "mpr.vrt.interactiveUpdateRate";
    static final String RENDERING_MODE_PROPERTY = "mpr.vrt.renderingMode";
    static final String RENDERING_MODE_DEFAULT_PROPERTY = "mpr.vrt.renderingMode.default";
    static final String WAIT_FOR_DECOMPRESSION_FINISHED_PROPERTY = "mpr.vrt.waitForDecompression";
    static final String EXCLUDED_GPU_PROPERTY = "mpr.vrt.excludedGPU";
    
    // Defaults
    static final double DEFAULT_MINIMUM_SAMPLING_DISTANCE = 1.0;
    static final double DEFAULT_MAXIMUM_SAMPLING_DISTANCE = 4.0;
    static final double DEFAULT_MINIMUM_INTERACTIVE_SAMPLING_DISTANCE = 2.0;
    static final double DEFAULT_MAXIMUM_INTERACTIVE_SAMPLING_DISTANCE = 4.0;
    static final double DEFAULT_INTERACTIVE_UPDATE_RATE = 2.0;
    
    /**
     * Three-dimensional rendering modes
     */
    public enum RenderingMode { 
    	 
    	/** Automatic selection */ 
    	AUTO, 
       /**CPU RAYCAST mode*/
       RAYCAST, 
       
       /**and video card GPU mode*/
       GPU,
       
       /**SMART mode*/
       SMART;

       /**
        * Should check if formatted mode is one of the ones defined earlier,
        * otherwise returns the predefined defaultRenderingMode
        * 
        * @param mode string by default for the configuration file
        * @param defaultRenderingMode Enum mode by default in case an error occurs
        * @return Enum mode, correct one
        */
       public static RenderingMode parse(String mode,RenderingMode defaultRenderingMode) {
           // Names are distinct ignoring case, so at most one value matches. Null or empty input
           // returns the default without a warning. Unknown text warns and returns the default.
           RenderingMode renderingMode = null;
           if(mode!=null && !mode.isEmpty()) {
               for(RenderingMode rmode: RenderingMode.values()) {
                   if(rmode.toString().equalsIgnoreCase(mode)) {
                       renderingMode = rmode;
                   }
               }
               if(renderingMode==null) {
                   LOGGER.warn("Unknown rendering mode '"+mode+"', supported values are: "+ Arrays.toString(RenderingMode.values())+" defaulting to "+defaultRenderingMode);
               }
           }
           if(renderingMode==null) {
               renderingMode = defaultRenderingMode;
           }
           return renderingMode;
       }
    }
    
    /**
     * Modes to interact with mouse in the VRT slice
     */
    private enum ViewerMode {
    	/** mouse for movement (DEFAULT)*/
    	NAVIGATION,
    	/** with the mouse to adjust the CLUT*/
    	CLUT_ADJUSTMENT
    }
    
    /**
     * When to wait for the end of the images decompression before adding the volume to the renderer
     */
    private enum WaitForDecompression {
    	/**never*/
    	NEVER, 
    	/**only when the selected rendering mode is RAYCAST*/
    	RAYCAST,
    	/**always*/
    	ALWAYS;
    	
        /**
         * Should check if formatted mode is one of the ones defined earlier,
         * otherwise returns the predefined defaultRenderingMode
         * 
         * @param mode string by default for the configuration file
         * @param defaultMode Enum mode by default in case an error occurs
         * @return Enum mode, correct one
         */
    	public static WaitForDecompression parse(String mode,WaitForDecompression defaultMode) {
            // Same rules as RenderingMode.parse: null or empty gives the default silently, unknown
            // text warns.
            WaitForDecompression waitForDecompression = null;
            if(mode != null && !mode.isEmpty()) {
                for(WaitForDecompression waitMode: values()) {
                    if(waitMode.toString().equalsIgnoreCase(mode)) {
                        waitForDecompression = waitMode;
                    }
                }
                if (waitForDecompression==null) {
                        LOGGER.warn("Unknown wait for decompression mode '"+mode+"', supported values are: "
                                    + Arrays.toString(values())+" defaulting to "+defaultMode);
                }
            }
            if(waitForDecompression==null) {
                waitForDecompression = defaultMode;
            }
            return waitForDecompression;
    	}
    }
    
    /** Default "wait for decompression" mode */
    static final WaitForDecompression DEFAULT_WAIT_FOR_DECOMPRESSION = WaitForDecompression.RAYCAST;
    
    /** Default viewer mode for the slice */
    static final ViewerMode DEFAULT_VIEWER_MODE = ViewerMode.NAVIGATION;
    
    /** Default rendering mode for VRT slices, read from the configuration*/
    static final RenderingMode DEFAULT_RENDERING_MODE = RenderingMode.parse(thisLorratecApplication.getProperties(RENDERING_MODE_DEFAULT_PROPERTY),RenderingMode.GPU);
    
    // Components
    
    /**{@code MprImageWindow} workspace where this slice is contained */
    transient IWorkspaceWithMaximizableSlices workspace;
    /** boolean flag to know if the slice was initialized or not */
    boolean initialized = false;
    /** boolean flag to know if the slice has added its volume to the VTK Render for 3D display or not */ 
    boolean volumeAddedToRenderer = false;
    /** boolean flag to know if the slice is maximized or minimized */
    boolean maximized = false;
	/** boolean flag to know if only the overlays are displayed */
    boolean displayOnlyOverlays = false;
    /** data model that holds the series 3D data ({@code #DataVolumeObject} class) */
	DataVolumeObject dataVolume;
    /** data model for an overlay volume ({@code #DataVolumeObject} class)*/
    DataVolumeObject overlayDataVolume;
    /** map of overlay data features ready to be used by VTK library for 3D or 2D representations ({@code #VrtObjectOverlayData} class)*/
	Map<ObjectOverlay,VrtObjectOverlayData> overlayMap = new LinkedHashMap<ObjectOverlay,VrtObjectOverlayData>();
	/** index of the overlay the camera is currently focused on (-1 if none) */
    int currentOverlay = -1;
    // The VTK entry point component of the Slice 
    /** VTK panel where the scene is rendered ({@code #vtkCanvas} class) */
    vtkCanvas renderWindowPanel = null;
    /** the interactor ({@code #vtkRenderWindowInteractor} class) which gives the slice interactivity */
    vtkRenderWindowInteractor interactor;
    /** style of the interactor in the slice ({@code #VrtInteractorStyle} class) */
    VrtInteractorStyle interactorStyle;
    /** map that stores the plane widget of each 2D MPR slice in the 3D view ({@code #vtkImagePlaneWidget} class) */
    Map<MprImageWindowSlice,vtkImagePlaneWidget> slicePlaneWidgetMap;
    /** object that sets up the 3D virtual space and provide elements for 3D rendering ({@code #vtkRenderer} class) */
    vtkRenderer renderer = null;
	/** VRT CLUT (lists of colors) manager */
    VrtClutManager clutManager = VrtClutManager.getInstance();
    /** VTK 3D view camera ({@code #vtkCamera } class)*/
    vtkCamera camera;
    /** id of the slice */
    String id;
    /** VTK selected rendering mode */
    RenderingMode renderingMode;
    /** selected "wait for decompression" mode */
    WaitForDecompression waitForDecompression;

    /** list of GPU models excluded from GPU rendering in AUTO mode */
	List<String> excludedGpuList = Arrays.asList("Xenia","GDI Generic");
    // interactive (low quality) rendering flag
	boolean interactiveMode = false;
    // VRT parameters of the slice
    VrtImageSliceParam vrtParams;
    /** VTK navigation and visualization mode in the VRT slice (NAVIGATION or CLUT_ADJUSTMENT) */
    ViewerMode viewerMode;
    // mouse drag start position
    Point dragStartPosition = null;
    
    // Voxel data related parameters
    /** Rendering capabilities of the system (GPU and memory) */
    static RenderingCapabilities renderingInfo = null;
    
    /**
     * Index into the patient-ordered cropping table (left, right, ante, post, foot, head) for each
     * VTK slot xmin..zmax. Identity until initCroppingParameters recomputes it from the axial
     * reslice axes. Dividing an index by 2 gives the voxel axis (0 x, 1 y, 2 z).
     */
    int leftCroppingIndex = 0;
    int rightCroppingIndex = 1;
    int anteCroppingIndex = 2;
    int postCroppingIndex = 3;
    int footCroppingIndex = 4;
    int headCroppingIndex = 5;


    // Off screen capture (NOT USED)
    vtkRenderWindow offscreenRenderingWindow;
    vtkRenderer offscreenRenderer;
    vtkWindowToImageFilter windowToImageFilter;
    vtkPNGWriter fileWriter;
    
    /**
     * Class <code>VrtImageSlice#RenderingCapabilities</code> is a private class that has
     * attributes of vendor, model, driver  OpenGl version, <br>GPU memory,  video memory
     *  dedicated shared and system or processing memory
     */
    private static class RenderingCapabilities {
        
        String vendor = "Unknown";
        String model = "Unknown";
        String openGlVersion = "Unknown";
        String driver = "Unknown";
        long  gpuMemory = -1;
        long dedicatedSystemMemory = -1;
        long sharedSystemMemory = -1;
        long systemMemory = -1;
        /**
         * Displays all parameters about performance in the system , GPU and memory.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Vendor                        : ");
            sb.append(vendor);
            sb.append("\n");
            sb.append("Model                         : ");
            sb.append(model);
            sb.append("\n");
            sb.append("Driver                        : ");
            sb.append(driver);
            sb.append("\n");
            sb.append("OpenGl version                : ");
            sb.append(openGlVersion);
            sb.append("\n");
            sb.append("GPU memory                    : ");
            if(gpuMemory >= 0) {
                // Bytes to MiB. For example, 2,147,483,648 bytes prints as "2048.0". Negative
                // values mean unknown.
                sb.append(String.format("%6.1f",gpuMemory/1024f/1024f));
                
                sb.append(" MiB");
            } else {
                sb.append("<unknown>");
            }
            sb.append("\n");
            sb.append("Dedicated system video memory : ");
            if(dedicatedSystemMemory >= 0) {
                sb.append(String.format("%6.1f",dedicatedSystemMemory/1024f/1024f));
                sb.append(" MiB");
            } else {
                sb.append("<unknown>");
            }
            sb.append("\n");
            sb.append("Shared system video memory    : ");
            if(sharedSystemMemory >= 0) {
                sb.append(String.format("%6.1f",sharedSystemMemory/1024f/1024f));
                sb.append(" MiB");
            } else {
                sb.append("<unknown>");
            }
            sb.append("\n");
            sb.append("System memory                 : ");
            if(systemMemory >= 0) {
                sb.append(String.format("%6.1f",systemMemory/1024f/1024f));
                sb.append(" MiB");
            } else {
                sb.append("<unknown>");
            }
            return sb.toString();
        }
    }
    
    /**
     * Class <code>VrtImageSlice#DoubleClickAdapter</code> is a private class, a double-click
     *  produces an event this event will be used to maximize the slice in the MPR.
     * 
     */
    private class DoubleClickAdapter extends MouseAdapter {
        
        static final long DEFAULT_DOUBLE_CLICK_TIMEOUT = 300;
        static final float DEFAULT_MAX_DISTANCE = 5;
        long lastClickTime;
        int lastX;
        int lastY;
        long doubleClickTimeout = DEFAULT_DOUBLE_CLICK_TIMEOUT;
        float maxDistance = DEFAULT_MAX_DISTANCE;
        DefaultEventProducer eventProducer = new DefaultEventProducer();
        // double-click event
        public class DoubleClickEvent extends Event<DoubleClickAdapter> {

			private static final long serialVersionUID = 1L;

			public DoubleClickEvent() {
				super(DoubleClickAdapter.this);
			}
        	
        }
        
        /**
         * Detects double-clicks (close in time and position) and fires a {@code DoubleClickEvent}
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            long now = System.currentTimeMillis();
            boolean detected = false;
            // A second click counts only within 300 ms and less than 5 px on both axes. The
            // initial lastClickTime of 0 makes the first click a single click.
            if(((now-lastClickTime)<doubleClickTimeout) && 
                    (Math.abs(e.getX()-lastX)<maxDistance) && 
                    (Math.abs(e.getY()-lastY)<maxDistance)) {
                detected = true;
            }
            if(detected) {
                // Double-click detected
                DoubleClickEvent event = new DoubleClickEvent();
                eventProducer.fireEvent(event);
                // Reset after a double-click so a third quick click starts a new pair instead of
                // firing again.
                lastClickTime = 0;
            } else {
                // single mouse click behaves as usual
                lastClickTime = now;
                lastX = e.getX();
                lastY = e.getY();
                super.mouseClicked(e);
            }
            // Runs for both single and double clicks.
            getImageSliceViewer().setLastClickedImageSlice(VrtImageSlice.this);
        }
        /**
         * Adds listener to the {@code eventProducer}
         * @param listener the object on which the events occurs
         */
        public void addListener(IEventListener listener) {
            this.eventProducer.addEventListener(listener);
        }
    }

    /**
     * Constructor of {@code VrtImageSlice}.
     * 
     * @param imageWindow the window ({@code #MprImageWindow}) containing this slice
     * @param workspace the interface  ({@code #IWorkspaceWithMaximizableSlices}) giving the possibility that slice can be maximized in the window
     * @param id of the slice on the window
     */
    public VrtImageSlice(MprImageWindow imageWindow,IWorkspaceWithMaximizableSlices workspace,String id) {
        
        super(imageWindow,id);
        this.workspace = workspace;
        
        this.id = id;
        
        // Load configuration
        waitForDecompression = WaitForDecompression.parse(thisLorratecApplication.getProperties(WAIT_FOR_DECOMPRESSION_FINISHED_PROPERTY),DEFAULT_WAIT_FOR_DECOMPRESSION);
        // Params must exist before init() and before the rendering pipeline, which reads the CLUT
        // from them.
        vrtParams = getDefaultParams();
        init();
    }
    
    /**
     * Method of change the view (update-redraw the window)
     */
    public void refreshDisplay() {
        if(this.initialized) {
            // Repaints only after the pipeline exists. Before that the panel has no renderer
            // content.
            this.renderWindowPanel.repaint();
        } 
    }
    
    /**
     * Converts a rectangle ({@code Rect2D<ScreenPoint>}) into a rectangle ({@code Rect2D<ImagePoint>}) with the same coordinates
     * 
     * @param rect ({@code #Rect2D<ScreenPoint>}) screen space rectangle
     * @return {@code Rect2D<ImagePoint>}) image space rectangle
     */
    @Override
    public Rect2D<ImagePoint> computeRealRectangle(Rect2D<ScreenPoint> rect) {
    	// lower left point : x and y recuperation
        Rect2D<ImagePoint> newRect = new Rect2D<ImagePoint>(new ImagePoint(rect.getBottomLeft().getX(),rect.getBottomLeft().getY()),
        	// upper right point : x and y recuperation
                new ImagePoint(rect.getTopRight().getX(),rect.getTopRight().getY()));
        return newRect;
    }
    
    /**Method to gets the first DICOM image of the viewer (in case there is one) ({@code #dicomImage})
    * @return DICOM image from an images list in case there is one, null otherwise
    */
    @Override
    public dicomImage getDicomImage() {
        dicomImage di = null;
        // Returns null when the viewer holds no images.
        if(this.getImageSliceViewer().getDicomImages().size()>0) {
            di = this.getImageSliceViewer().getDicomImages().get(0);
        }
        return di;
    }
    
    /**
     * Initializes the slice components (VTK panel, interactors and listeners)
     */
    private final void init() {
        
        // Rendering mode for VRT slices
        renderingMode = RenderingMode.parse(thisLorratecApplication.getProperties(RENDERING_MODE_PROPERTY),DEFAULT_RENDERING_MODE);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Configured rendering mode: "+renderingMode);
        }
        
        
        {
        	String excludedGpuStr = thisLorratecApplication.getProperties(EXCLUDED_GPU_PROPERTY);
        	if(excludedGpuStr != null && !excludedGpuStr.trim().isEmpty()) {
                // Splits on commas and drops spaces around them. A non-blank value replaces the
                // built-in list entirely instead of adding to it.
                String[] excludedGpus = excludedGpuStr.split("\\s*,\\s*");
                excludedGpuList = Arrays.asList(excludedGpus);
                
        	}
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Excluded GPU models: "+excludedGpuList);
            }
        }
        
        setLayout(new BorderLayout());
        
        //creates the entire display of the 3D view of the MPR image window
        renderWindowPanel = new vtkRenderWindowPanel();
        // Not focusable, so keyboard focus stays with the surrounding components.
        renderWindowPanel.setFocusable(false);
        // Adds the mouse listeners
        DoubleClickAdapter adapter = new DoubleClickAdapter();
        adapter.addListener(this);
        renderWindowPanel.addMouseListener(adapter);

        // The style, it controls the interaction
        interactorStyle = new VrtInteractorStyle();
        // Interactor style events come back through eventReceived.
        interactorStyle.addListener(this);
        
        // The interactor of the render window
        interactor = renderWindowPanel.getRenderWindowInteractor();
        // Plane widgets are created here for the slices present at construction. Slices added
        // later get no widget.
        initInteractors(interactor,getMprImageWindow().getWorkspace().getMprImageWindowSlices());
        renderWindowPanel.setInteractorStyle(interactorStyle);

        // Set the panel's sizes
        renderWindowPanel.setPreferredSize(new Dimension(1,1));
        
        //listener of mouse clicks
        renderWindowPanel.addMouseListener(new MouseListener() {
			/**
			 * When the mouse is released, logs the last rendering time and ends the drag
			 */
            @Override
            public void mouseReleased(MouseEvent e) {
                // When the mouse is released, and if not null print the time that took to render
                if(renderer != null) {
                    if(LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Last rendering time: %5.3f sec", renderer.GetLastRenderTimeInSeconds()));
                    }
                }
                //end of dragging
                dragStartPosition = null;
            }
			/**
			 * Stores the drag start position and sets this slice as the last clicked one
			 */
            @Override
            public void mousePressed(MouseEvent e) {
                // write down the drag start position
                dragStartPosition = e.getPoint();
                getImageSliceViewer().setLastClickedImageSlice(VrtImageSlice.this);
                
            }
			/**
             * Unused methods
             */
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseClicked(MouseEvent e) {}
        });
        // The canvas is to carry all displays
        this.add(renderWindowPanel,BorderLayout.CENTER);
        //sets the slice background
        this.setBackground(backgroundColor);

        // adds the listeners for further communication between objects
        MeasureManager.getInstance().getEventProducer().addEventListener(this);
        getMprImageWindow().getEventProducer().addEventListener(this);
    }
    
    /**
     * Initialization helper method of mouse interactor
     * 
     * @param interactor ({@code #vtkRenderWindowInteractor }VTK Render Window Interactor controller)
     * @param mprSliceList the list of the 2D Slices below the 3D view slice ({@code #MprImageWindowSlice} class list)
     */
    private void initInteractors(vtkRenderWindowInteractor interactor, final List<MprImageWindowSlice> mprSliceList) {
        
        /**
         * Listener of focus point and axes changes, it listens to {@code #FocusPointEvent} and
         * {@code #AxesEvent} events, it allows to draw the corresponding planes into 3D.
         */
        IEventListener eventListener = new IEventListener() {
            /**
             * Updates the plane widgets ({@code #vtkImagePlaneWidget}) according to the
             * focus point or axes of the MPR slices
             */
            @Override
            public void eventReceived(Event<?> event) {
                // If the focus point has been changed (i.e crosshair moves) take the new focus point
                if(event instanceof FocusPointEvent) {
                    // false: a focus change from another slice is treated as final, not as an
                    // ongoing adjustment.
                    VrtImageSlice.this.setFocusPoint(((FocusPointEvent)event).getFocusPoint(),false);
                    
                } else if(event instanceof AxesEvent) {
                    // The axes have been changed e.g movement along N axis (normal axis)
                    AxesEvent axesEvent = (AxesEvent)event;
                    VoxelResliceAxes resliceAxes = axesEvent.getAxes();
                    // plane widget of the slice that fired the event
                    vtkImagePlaneWidget planeWidget = slicePlaneWidgetMap.get(axesEvent.getSource());
                    if(planeWidget != null) {
                        VoxelPosition3D planeOrigin = resliceAxes.getOrigin();
                        //2D intersection changes for new 3D position
                        planeWidget.SetPoint1(resliceAxes.getXAxe().getArray());
                        planeWidget.SetPoint2(resliceAxes.getYAxe().getArray());
                        planeWidget.SetOrigin(planeOrigin.getArray());
                    }
                }
            }
        };
        getMprImageWindow().getFocusPointManager().addEventListener(eventListener);
        
        //Create plane Widgets to act as slices into 3D for each 2D slice in the MPR
        this.slicePlaneWidgetMap = new HashMap<MprImageWindowSlice,vtkImagePlaneWidget>();
        for(MprImageWindowSlice mprSlice:mprSliceList) {
            // VTK plane widget for further use
            vtkImagePlaneWidget planeWidget = new vtkImagePlaneWidget();
            mprSlice.getEventProducer().addEventListener(eventListener);
            // Adds plane widget for a 3D axe projection
            this.slicePlaneWidgetMap.put(mprSlice, planeWidget);
            planeWidget.SetInteractor(interactor);
            planeWidget.TextureVisibilityOff();
            planeWidget.UpdatePlacement();
        }
    }

    /**
     * Method to initialize the entire VRT rendering block complex
     */
    public void initRenderingPipeline() {
        if(!this.initialized) {
            if(LOGGER.isTraceEnabled()){
                LOGGER.trace("Initializing rendering pipeline...");
            }
            // Hardware detection is static and runs once per process for all VRT slices.
            if(renderingInfo == null) {
                // rendering information (video cards, memories...)
                checkConfiguration();
            }
            try {
                
                // Must run before the camera setup, which reads the cropping indices to choose
                // displayed dimensions.
                initCroppingParameters();
                
                // The renderer
                this.renderer = renderWindowPanel.GetRenderer();
                //depth peeling
                renderer.SetUseDepthPeeling(1);
                renderer.SetUseDepthPeelingForVolumes(true);
                renderer.SetOcclusionRatio(0.1);
                renderer.SetMaximumNumberOfPeels(100);
                // Sets the background color
                Color backColor = this.backgroundColor;
                if(backColor == null) {
                    LOGGER.warn("Background color is null, defaulting to BLACK");
                    backColor = Color.BLACK;
                }
                float[] backgroundColorComp = backColor.getRGBColorComponents(null);
                renderer.SetBackground(backgroundColorComp[0],backgroundColorComp[1],backgroundColorComp[2]);
                renderer.ResetCamera();
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Rendere allocated time: %5.3f sec", renderer.GetAllocatedRenderTime()));
                }
                
                // Build the volume which holds the original data
                initVolume(getMprImageWindow().getCurrentVoxelData());
              
                // Initialize the camera 
                initCamera(this.renderer, getMainVolume().getVtkImageData().GetBounds());
                // Sets the raw input data (and then assigns the input data to a mapper)
                // and associates the data to the mapper
                this.setInput(this.getMprImageWindow().getCurrentVoxelData());
                
                // Prepare the mapper/volume/renderingParameters according to the clut
                applyClut(dataVolume);
 
                // Add the Volume to the renderer | could take a while for image decompression
               if((waitForDecompression==WaitForDecompression.NEVER) || 
                       ((waitForDecompression==WaitForDecompression.RAYCAST) && (getBestRenderingMode()!=RenderingMode.RAYCAST)) || 
                       (getMprImageWindow().getCurrentVoxelData().areAllImagesTransfered())) {
                    completeInitialization();
                } else {
                    // If there are still images to be decompressed, wait for the last one to be done
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Delaying initialization of volume until end of decompression.");
                    }
                }
               // Set even when the volume add is delayed. The pipeline exists, and
               // completeInitialization only adds the volume.
               initialized = true;
                if(LOGGER.isTraceEnabled()){
                    LOGGER.trace("Rendering pipeline initialized");
                }
            } catch (Exception e) {
                // On failure initialized stays false, so the next call rebuilds the whole
                // pipeline.
                LOGGER.error("Could not initialize VTK VRT pipeline",e);
            }
        } else {
            // Already initialized: only the voxel data binding is refreshed.
            this.setInput(this.getMprImageWindow().getCurrentVoxelData());
        }
    }
    
    /**
     * If the 3D volume (mainVolume) was not yet added into the renderer, it 
     * is added now and the display is refreshed
     */
    private void completeInitialization() {
        
        // Guarded so that the direct path and the decompression listener together add the volume
        // exactly once.
        if(!volumeAddedToRenderer) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initializing volume for rendering");
            }
            vtkVolume vtkVolume = dataVolume.getVtkVolume();
            renderer.AddVolume(vtkVolume);
            this.refreshDisplay();
            volumeAddedToRenderer = true;
        }
    }

    /**
     * Method that checks the configuration capabilities (GPU, video, memory...) of the device where it runs,
     * it gets the graphics card with the most memory and stores its data in a
     * {@code RenderingCapabilities} object.
     */
    private static void checkConfiguration() {
        
        // Assigned before probing, so renderingInfo is never null after this call even if probing
        // throws.
        renderingInfo = new RenderingCapabilities();
        
        // Get video card
        try {
            // Hardware query through OSHI. Any Throwable leaves the defaults ("Unknown", -1) so
            // rendering falls back to RAYCAST in AUTO mode.
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            List<GraphicsCard> cgs = hal.getGraphicsCards();
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found {} video card(s)",cgs.size());
            }
            GraphicsCard bestCard = null;
            long maxMemorySize = -1; // in bytes
            for(GraphicsCard card: cgs) {
                long memorySize = card.getVRam();
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Video card {} {} {} - memory: {} MB",card.getVendor(),card.getName(),card.getVersionInfo(),memorySize/1024L/1024L);
                }
                // Keeps the card with the most VRAM. On equal VRAM the first listed card wins
                // because of the strict comparison.
                if(card.getVRam()>maxMemorySize) {
                    maxMemorySize = card.getVRam();
                    bestCard = card;
                }
            }
            if(bestCard!=null) {
                LOGGER.info("Selected video card {} {} {} - memory: {} MB",bestCard.getVendor(),bestCard.getName(),bestCard.getVersionInfo(),bestCard.getVRam()/1024L/1024L);
                // Return data about best card
                renderingInfo.vendor = bestCard.getVendor();
                renderingInfo.model = bestCard.getName();
                renderingInfo.gpuMemory = bestCard.getVRam();
                renderingInfo.driver = bestCard.getVersionInfo();
            } else {
                LOGGER.warn("Could not find any graphic card");
            }
        } catch (Throwable ex) {
            LOGGER.error("Could not get hardware information (video card)",ex);
        }
        
        // Recorded even when card detection failed. It feeds the low-memory warning for CPU
        // rendering.
        renderingInfo.systemMemory = SystemTools.getUsableMemorySize();
        
        // Log the rendering capabilities
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Rendering capabilities:\n" + renderingInfo.toString());
        }
    }
    
    /**
     * Private method called from {@link #initRenderingPipeline()}
     * <br>Instantiates a {@code vtkVolume} object from voxelData of the  {@code MprImageWindow}
     * 
     *  @param voxelData voxel data {@code VoxelData} of a MPR image
     */
    private void initVolume(VoxelData voxelData) {
        
        // The volume takes its CLUT and rendering parameters from the slice params, so params must
        // be set before this call.
        this.dataVolume = new DataVolumeObject(voxelData);
        this.dataVolume.setVrtClut(vrtParams.getVrtClut(),vrtParams.getClutRenderingParemeters());
        this.dataVolume.getVtkVolume();

        // Complete the initialization once the decompression is finished
        voxelData.getEventProducer().addEventListener(new IEventListener() {
            
            @Override
            public void eventReceived(Event<?> event) {
                // Intermediate decompressions are ignored. Only the last one completes
                // initialization.
                if(event instanceof PartialDecompressionFinishedEvent) {
                    if(((PartialDecompressionFinishedEvent) event).isLastDecompression()) {
                        // Very last decompression done !
                        voxelData.getEventProducer().removeEventListener(this);
                        completeInitialization();
                    }
                }
            }
        });
    }
    
    /**
     * Example on how to extract a contour for example to draw it under VTK
     * 
     * @param volume ({@code #DataVolumeObject} 3D volume)
     * @return cActor {@code #vtkProp3D} the created actor that can be drawn by VTK
     */
    public vtkProp3D extractCountour(DataVolumeObject volume) {
        
        // Compute the contour filter to the volume and root filter
        vtkContourFilter cfilter = new vtkContourFilter();
        cfilter.SetInputData(volume.getVtkImageData());
        // Specifies the iso-value for the contours
        cfilter.SetValue(0,this.convertValueFromClutToDicom(200f,volume.getVoxelData()));

        // Compute the normals of the contours
        vtkPolyDataNormals normals = new vtkPolyDataNormals();
        normals.SetInputConnection(cfilter.GetOutputPort());
        normals.SetFeatureAngle(60.0);
        
        // Applies smoothing to the surface
        vtkSmoothPolyDataFilter smoothFilter = new vtkSmoothPolyDataFilter();
        smoothFilter.SetInputConnection(cfilter.GetOutputPort());
        smoothFilter.SetNumberOfIterations(50); //Specifies the number of iterations for Laplacian smoothing,
        smoothFilter.SetRelaxationFactor(0.1); //Specifies the relaxation factor for Laplacian smoothing.

        // Get the resulting surface
        vtkPolyDataMapper mapper = new vtkPolyDataMapper();
        mapper.SetInputConnection(smoothFilter.GetOutputPort());
        mapper.SetScalarRange(0,1.2);
        
        vtkActor cActor = new vtkActor();
        cActor.SetMapper(mapper);
        // white contour
        cActor.GetProperty().SetColor(1,1,1);
        // sets the opacity in between 1 (complete opaque) to 0 (total transparent)
        cActor.GetProperty().SetOpacity(1);
        return cActor;
    }
    
    /**
     * Another example on how to extract a contour for example to draw it under VTK
     * 
     * @param volume ({@code #DataVolumeObject} 3D volume)
     * @return cActor {@code #vtkProp3D} the created actor that can be drawn by VTK
     */
    public vtkProp3D extractCountourSlice(DataVolumeObject volume) {
    	//create an iso-surface of the volume
        vtkContourFilter cfilter = new vtkContourFilter();
        //raw data in vtk format
        cfilter.SetInputData(volume.getVtkImageData());
        // Specifies the iso-value
        cfilter.SetValue(0,this.convertValueFromClutToDicom(200f,volume.getVoxelData()));

        // Generates the normals of the contour
        vtkPolyDataNormals normals = new vtkPolyDataNormals();
        //set input as the contour
        normals.SetInputConnection(cfilter.GetOutputPort());
        //used to alias hard edges between polygons
        normals.SetFeatureAngle(60.0);
        
        vtkSmoothPolyDataFilter smoothFilter = new vtkSmoothPolyDataFilter();
        smoothFilter.SetInputConnection(cfilter.GetOutputPort());
        smoothFilter.SetNumberOfIterations(50); //Specifies the number of iterations for Laplacian smoothing,
        smoothFilter.SetRelaxationFactor(0.1); //Specifies the relaxation factor for Laplacian smoothing.

        // surface is cut with an axial plane through the center of the mesh
        vtkPlane slicePlane = new vtkPlane();
        slicePlane.SetNormal(0,0,1);
        // The pipeline must be executed before GetBounds, otherwise the mesh has no points and no
        // bounds.
        smoothFilter.UpdateWholeExtent();
        vtkPolyData mesh = smoothFilter.GetOutput();
        double[] bounds = mesh.GetBounds();
        double centerX = (bounds[1] + bounds[0]) / 2;
        double centerY = (bounds[3] + bounds[2]) / 2;
        double centerZ = (bounds[5] + bounds[4]) / 2;
        // Cuts at the mesh's own center, which may differ from the volume center.
        slicePlane.SetOrigin(centerX,centerY,centerZ);
        vtkCutter sliceCutter = new vtkCutter();
        //Cutting with a function consists of obtaining the actual valid cut points of a plane/ function.
        sliceCutter.SetInputConnection(smoothFilter.GetOutputPort());
        sliceCutter.SetCutFunction(slicePlane);
        sliceCutter.UpdateWholeExtent();

        //mapper to set coordinates
        vtkPolyDataMapper mapper = new vtkPolyDataMapper();
        mapper.SetInputConnection(sliceCutter.GetOutputPort());
        vtkActor cActor = new vtkActor();
        //updating new mapper
        cActor.SetMapper(mapper);
        //color white
        cActor.GetProperty().SetColor(1,1,1);
        //sets the opacity in between 1 (complete opaque) to 0 (total transparent)
        cActor.GetProperty().SetOpacity(1);
        return cActor;
    }
    
    /**
     * Sets the default {@code #VrtImageSlice} parameters, the color table
     * @return params a new class instance of the parameters ({@code #VrtImageSliceParam}) of the 3D slice
     */
    public VrtImageSliceParam getDefaultParams() {
        VrtImageSliceParam params = new VrtImageSliceParam();
        params.setVrtClut(clutManager.getDefaultClut());
        return params;
    }
    
    /**
     * Method modifies a volume's property
     * 
     * @param volume a 3D volume to modify ({@code #vtkVolume} VTK class)
     * @param clut the color tables ({@code #VrtClut} list of defined color tables)
     * @param dataVolume 3D volume ({@code #DataVolumeObject} 3D volume class)
     */
    public void updateVolumeProperty(vtkVolume volume, VrtClut clut, DataVolumeObject dataVolume) {
        
        // the volumetric visual properties
        vtkVolumeProperty volumeProperty = new vtkVolumeProperty();
        
        // Set opacity transfer function related to the volume property
        vtkPiecewiseFunction opacityTransferFunction = createOpacityTransferFunction(dataVolume.getVoxelData(), clut,dataVolume.getRenderingParameters());
        volumeProperty.SetScalarOpacity(opacityTransferFunction);
        // reference to {@code createColorTransferFunction(VoxelData, VrtClut, VrtClutRenderingParameters)}
        vtkColorTransferFunction colorTransferFunction = createColorTransferFunction(dataVolume.getVoxelData(), clut,dataVolume.getRenderingParameters());
        volumeProperty.SetColor(colorTransferFunction);
        
        // Additional light parameters
        if(clut.isShadingActive()) {
            volumeProperty.ShadeOn();
        } else {
            volumeProperty.ShadeOff();
        }
        // Ambient light coefficient
        volumeProperty.SetAmbient(clut.getAmbientLight());
        // Diffuse light coefficient
        volumeProperty.SetDiffuse(clut.getDiffuseLigth());
        // Specular perception of light
        volumeProperty.SetSpecular(clut.getSpecularLight());
        // Specular power factor (Specularity is the visual appearance of specular reflections)
        volumeProperty.SetSpecularPower(clut.getSpecularPowerFactor());
        
        // Gradient opacity on/off
        if(clut.isDisableGradientOpactiySet()) {
            // A set flag means gradient opacity is not used.
            volumeProperty.DisableGradientOpacityOn();
        } else {
            volumeProperty.DisableGradientOpacityOff();
        }
        
        // Defines the distance used for opacity computation
        volumeProperty.SetScalarOpacityUnitDistance(clut.getScalarOpacityUnitDistance());
        
        // Linear interpolation between voxels, as opposed to nearest neighbor.
        volumeProperty.SetInterpolationTypeToLinear();
        
        // Sets the visual properties associated with a vtk volume to the created volumeProperty
        volume.SetProperty(volumeProperty);
    }
   
    /**
     * Method creates or reuses the volume mapper matching the rendering mode and sets
     * its sampling distances, blend mode and input data.
     * 
     * @param volume 3D volume ({@code DataVolumeObject} class)
     * @param clut color tables ({@code VrtClut} class)
     * @param interactiveMode interactive (lower quality) rendering
     */
    @SuppressWarnings("deprecation")
	public void updateVolumeMapper(DataVolumeObject volume, VrtClut clut, boolean interactiveMode) {
        
        // create a proper volume mapper according to rendering data
        vtkVolumeMapper volumeMapper = (vtkVolumeMapper)volume.getVtkVolume().GetMapper();
        RenderingMode activeRenderingMode = getBestRenderingMode();
        double minimumSamplingDistance = thisLorratecApplication.getFloatProperty(MINIMUM_SAMPLING_DISTANCE_PROPERTY,(float)DEFAULT_MINIMUM_SAMPLING_DISTANCE);
        double maximumSamplingDistance = thisLorratecApplication.getFloatProperty(MAXIMUM_SAMPLING_DISTANCE_PROPERTY,(float)DEFAULT_MAXIMUM_SAMPLING_DISTANCE);
        // During interaction SMART and GPU both switch to the GPU mapper. RAYCAST stays on the CPU
        // mapper. Interaction also uses the coarser interactive sampling distances.
        if(interactiveMode) {
        	switch(getBestRenderingMode()) {
        	case RAYCAST:
        		// Keep same rendering mode for interaction
        		activeRenderingMode = RenderingMode.RAYCAST;
        		break;
        		default:
        			// Force GPU rendering mode for interactive mode
        			activeRenderingMode = RenderingMode.GPU;
        			break;
        	}
        	minimumSamplingDistance = thisLorratecApplication.getFloatProperty(MINIMUM_INTERACTIVE_SAMPLING_DISTANCE_PROPERTY,(float)DEFAULT_MINIMUM_INTERACTIVE_SAMPLING_DISTANCE);
        	maximumSamplingDistance = thisLorratecApplication.getFloatProperty(MAXIMUM_INTERACTIVE_SAMPLING_DISTANCE_PROPERTY,(float)DEFAULT_MAXIMUM_INTERACTIVE_SAMPLING_DISTANCE);
        }
        
        vtkVolumeMapper newVolumeMapper;
        switch(activeRenderingMode) {
        case  RAYCAST:
            
        	// We need a fixed point mapper
        	vtkFixedPointVolumeRayCastMapper cpuVolumeMapper;
        	// Reuses the current mapper when it already has the required class. Only a change of
        	// class allocates a new mapper.
        	if(volumeMapper instanceof vtkFixedPointVolumeRayCastMapper) {
        		cpuVolumeMapper = (vtkFixedPointVolumeRayCastMapper)volumeMapper;
        	} else {
        		cpuVolumeMapper = new vtkFixedPointVolumeRayCastMapper();
        		if(LOGGER.isDebugEnabled()) {
        			LOGGER.debug(String.format("Creating new CPU volume mapper"));
        		}
        	}
        	cpuVolumeMapper.SetMinimumImageSampleDistance((float)minimumSamplingDistance); 
        	cpuVolumeMapper.SetMaximumImageSampleDistance((float)maximumSamplingDistance);
        	if(LOGGER.isDebugEnabled()) {
        		LOGGER.debug(String.format("Setting sampling distance to %.2f-%.2f",
        				cpuVolumeMapper.GetMinimumImageSampleDistance(),
        				cpuVolumeMapper.GetMaximumImageSampleDistance()));
        	}
		
        	if(clut.getRenderingType() == VrtClut.RENDERING.MIP) {
        		// Set blend mode to maximum intensity projection, the opacity of the currently defined scalar opacity transfer function is ignored
        		cpuVolumeMapper.SetBlendModeToMaximumIntensity();
        	} else {
        		cpuVolumeMapper.SetBlendModeToComposite();
        	}
        	newVolumeMapper = cpuVolumeMapper;
        	break;
        case GPU:

        	// We need a GPU ray cast mapper
        	vtkGPUVolumeRayCastMapper gpuVolumeMapper;
        	if(volumeMapper instanceof vtkGPUVolumeRayCastMapper) {
        		gpuVolumeMapper = (vtkGPUVolumeRayCastMapper)volumeMapper;
        	} else {
        		gpuVolumeMapper = new vtkGPUVolumeRayCastMapper();
        		if(LOGGER.isDebugEnabled()) {
        			LOGGER.debug(String.format("Creating new GPU volume mapper"));
        		}
        	}
        	//Set sampling law for rendered slices
        	gpuVolumeMapper.SetMinimumImageSampleDistance((float)minimumSamplingDistance);
        	gpuVolumeMapper.SetMaximumImageSampleDistance((float)maximumSamplingDistance);
        	if(LOGGER.isDebugEnabled()) {
        		LOGGER.debug(String.format("Setting sampling distance to %.2f-%.2f",
        				gpuVolumeMapper.GetMinimumImageSampleDistance(),
        				gpuVolumeMapper.GetMaximumImageSampleDistance()));
        	}
        	
        	newVolumeMapper = gpuVolumeMapper;
        	break;
        default:
        	vtkSmartVolumeMapper smartVolumeMapper;
        	if(volumeMapper instanceof vtkSmartVolumeMapper) {
        		smartVolumeMapper = (vtkSmartVolumeMapper)volumeMapper;
        	} else {
        		smartVolumeMapper = new vtkSmartVolumeMapper();
        		if(LOGGER.isDebugEnabled()) {
        			LOGGER.debug(String.format("Creating SMART mapper, interpolation mode %d",smartVolumeMapper.GetInterpolationMode()));
        		}
        	}
        	// Only the SMART mapper receives the interactive update rate. It is read from
        	// configuration, default 2.0.
        	double interactiveUpdateRate = thisLorratecApplication.getFloatProperty(INTERACTIVE_UPDATE_RATE_PROPERTY,(float)DEFAULT_INTERACTIVE_UPDATE_RATE);
        	smartVolumeMapper.SetInteractiveUpdateRate(interactiveUpdateRate);
        	if(LOGGER.isTraceEnabled()) {
        		LOGGER.trace(String.format("Setting interactive rate to %.2f",interactiveUpdateRate));
        	}
        	newVolumeMapper = smartVolumeMapper;
        }
        // blend mode according to the CLUT rendering type
        if(clut.getRenderingType() == VrtClut.RENDERING.MIP) {
	        switch(clut.getMipMethod()) {
	        case MIP_MINIMUM:
	        	
	        	// Set blend mode to minimum intensity projection, the opacity of the currently defined scalar opacity transfer function is ignored
	        	newVolumeMapper.SetBlendModeToMinimumIntensity();
	        	break;
	        case MIP_MAXIMUM:
	        	
	        	// Set blend mode to maximum intensity projection, the opacity of the currently defined scalar opacity transfer function is ignored
	        	newVolumeMapper.SetBlendModeToMaximumIntensity();
	        	break;
	        default:
	        	newVolumeMapper.SetBlendModeToComposite();
	        	break;
	        }
        } else {
        	newVolumeMapper.SetBlendModeToComposite();
        }

        //set filter data as defined earlier
        newVolumeMapper.SetInputDataObject(volume.getVtkImageData());
        vtkAbstractVolumeMapper oldMapper = volume.getVtkVolume().GetMapper();
        volume.getVtkVolume().SetMapper(newVolumeMapper);
       
        // The old mapper is deleted only after the volume points to the new one. It is never
        // deleted when it was reused.
        if(oldMapper!=null && oldMapper!=newVolumeMapper) {
            oldMapper.Delete();
        }
    }
    
    /**
     * Method that help to get the best Rendering Mode possible for the volumetric rendering
     */
    public RenderingMode getBestRenderingMode() {
        RenderingMode selectedRenderingMode = RenderingMode.RAYCAST;
        // Very rough estimation but reasonable
        // Available GPU memory
    	
        switch(this.renderingMode) {
    	case AUTO:
            // AUTO falls back to RAYCAST when capabilities are unknown or VRAM is reported as 0 or
            // -1.
            if(renderingInfo!=null && renderingInfo.gpuMemory>0 ) {
                // 450 × 1024 × 1024 = 471,859,200 bytes. This still fits in an int, so the product
                // does not overflow.
                if(renderingInfo.gpuMemory>= 450*1024*1024 /*threshold*/) {
                    // Check if GPU support
                    boolean excluded = false;
                    for(String excludedModel: excludedGpuList) {
                        // Exclusion is a case-insensitive substring match. For example, the entry
                        // "GDI Generic" also excludes any model name containing it.
                        String model = renderingInfo.model.toLowerCase();
						if(model.contains(excludedModel.toLowerCase())) {
                            excluded = true;
                            if(LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("GPU model '%s' matches exclusion criteria '%s'",renderingInfo.model,excludedModel));
                            }
                            break;
                        } else {
                            if(LOGGER.isTraceEnabled()) {
                                LOGGER.trace(String.format("GPU model '%s' does not matches exclusion criteria '%s'",renderingInfo.model,excludedModel));
                            }
                        }
                    }
                    if(!excluded) {
                        selectedRenderingMode = RenderingMode.GPU;
                        if(LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Available GPU memory (%.1f MB) >= 512 MB, will use GPU",renderingInfo.gpuMemory/1024f/1024f));
                        }
                    } else {
                        // Excluded GPU found
                        selectedRenderingMode = RenderingMode.RAYCAST;
                        if(LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("GPU model '%s' excluded by configuration ('%s' property)",renderingInfo.model,EXCLUDED_GPU_PROPERTY));
                        }
                    }
                } else {
                    // Not enough GPU memory, use CPU ray casting
                    selectedRenderingMode = RenderingMode.RAYCAST;
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Available GPU memory (%.1f MB) < 512 MB, will use CPU for better performances",renderingInfo.gpuMemory/1024f/1024f));
                    }
                }
            } else {
                LOGGER.warn("Rendering capabilities no available, defaulting to '"+selectedRenderingMode+"'");
            }
        	break;
    	default:
    		// Take the forced rendering mode, use it as is
    		selectedRenderingMode = renderingMode;
    		break;
    	}
        
        LOGGER.info("Selected 3D rendering mode: '"+selectedRenderingMode+"'");

        if((selectedRenderingMode == RenderingMode.RAYCAST)) {
            // 3584 × 1024 × 1024 = 3,758,096,384 exceeds Integer.MAX_VALUE. The trailing l makes
            // the multiplication long.
            if(renderingInfo.systemMemory < 3584*1024*1024l) {
                // Warn when the memory is too low for CPU rendering
                LOGGER.warn(String.format("Not engouh java memory for good 3D cpu rendering detected "+
                		"(%.1f MB available, configure Xmx for at least 4GB)",
                		renderingInfo.systemMemory/1024f/1024f));
                
            }
        }
        return selectedRenderingMode;
    }

    /** 
     * Definition of the opacity function to apply over the volume to represent it
     * 
     * @param voxelData
     * @param clut
     * @param vrtClutRenderingParameters
     * @return vtkPiecewiseFunction a function used to map input values to opacity values
     */
    public vtkPiecewiseFunction createOpacityTransferFunction(VoxelData voxelData, VrtClut clut,VrtClutRenderingParameters vrtClutRenderingParameters) {
    	// The opacity points are summed over every active CLUT element, and each entry's alpha is
    	// multiplied by the element's global alpha. For example, an entry alpha of 0.5 with an
    	// element alpha of 0.4 gives 0.2.
    	for(int i = 0;i<clut.getNbComponents();i++) {
        }
        // transparency value assigned at certain levels
        vtkPiecewiseFunction opacityTransferFunction = new vtkPiecewiseFunction();        
        
        for(VrtClut.VrtClutElement cltElt : vrtClutRenderingParameters.getClutElements()) {
            
            VrtClutElementRenderingParameters param = vrtClutRenderingParameters.get(cltElt);
            if(param.isActive()) {
                // param of certain color element
                float scale = param.getVrtClutScale();
                float shift = param.getVrtClutShift();
                float alpha = param.getAlpha();
                
                // for each opacity values of an element of the CLUT table
                for(VrtClut.OpacityMapEntry opacityEntry: cltElt.getOpacityEntries()) {
                    // Each position is scaled and shifted in CLUT units first, then converted to
                    // stored values. This makes the function match the raw voxel scalars.
                    float convertedPostion = this.convertValueFromClutToDicom(cltElt.getScaledAndShiftedPosition(opacityEntry.getPosition(), scale, shift),voxelData);
                    opacityTransferFunction.AddPoint(convertedPostion, opacityEntry.getAlpha()*alpha);
                }
            }
        }
        
        return opacityTransferFunction;
    }
    
    /**
     * Method initializes the VTK camera of the slice with the coronal orientation
     * 
     * @param renderer the renderer of the VTK ({@code #vtkRenderer} class)
     * @param bounds the 6 bounds (min/max on x, y and z) of the provided geometry
     */
    private void initCamera(vtkRenderer renderer, double[] bounds) {
    	
    	// Coronal by default
        initCamera(renderer, bounds, MprConstants.MprViewOrientation.CORONAL);
    }
    
    /**
     * Method that is used to set the current position and orientation of the camera
     * 
     * @param renderer the renderer of the VTK ({@code #vtkRenderer} class)
     * @param bounds are the minimum and maximum bounds ({@code #double[]}) of the provided geometry
     * @param orientation ({@code #MprConstants.MprViewOrientation}) of the view
     */
    private void initCamera(vtkRenderer renderer, double[] bounds, MprConstants.MprViewOrientation orientation) {
        
        // bounds is (xmin, xmax, ymin, ymax, zmin, zmax), so each array has bounds.length/2 = 3
        // entries, one per axis.
        double cameraPosition[] = new double[bounds.length/2];
        double center[] = new double[bounds.length/2];
        double width[] = new double[bounds.length/2];
        for(int i=0;i<bounds.length;i+=2) {
            // center of the bounding box
            center[i/2] = (bounds[i]+bounds[i+1])/2.0d;
            // width of the box along x-y-z
            width[i/2] = bounds[i+1]-bounds[i];
        }
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Volume bounds: %5.1f-%5.1f %5.1f-%5.1f %5.1f-%5.1f ",
                    bounds[0],bounds[1],bounds[2],bounds[3],bounds[4],bounds[5]));
        } 

        // cameraPosition is central to the box
        for(int i=0;i<center.length;i++) {
            cameraPosition[i] = center[i];
        }

        VoxelResliceAxes resliceAxes;
        // voxel dimensions displayed horizontally and vertically
        int horizontalDimension;
        int verticalDimension ; 
        switch(orientation) {
        case AXIAL: 
            resliceAxes = MprImageWindowSliceParam.buildAxialResliceAxes(this.getMprImageWindow());
            // index/2 turns a cropping slot into a voxel axis. For example, slot 1 (xmax) gives
            // axis 0, so width[0] is the horizontal extent.
            horizontalDimension = this.leftCroppingIndex/2;
            verticalDimension = this.anteCroppingIndex/2;
            break;
        case SAGITTAL:
            resliceAxes = MprImageWindowSliceParam.buildSagittalResliceAxes(this.getMprImageWindow());
            horizontalDimension = this.anteCroppingIndex/2;
            verticalDimension = this.footCroppingIndex/2;
            break;
        case NATIVE:
        	resliceAxes = MprImageWindowSliceParam.buildNativeResliceAxes(this.getMprImageWindow());
            horizontalDimension = this.leftCroppingIndex/2;
            verticalDimension = this.anteCroppingIndex/2;
        	break;
        default:
            resliceAxes = MprImageWindowSliceParam.buildCoronalResliceAxes(this.getMprImageWindow());
            horizontalDimension = this.leftCroppingIndex/2;
            verticalDimension = this.footCroppingIndex/2;
        }
        // Camera looks along the normal of the reslice axes
        SpacePosition3D cameraBaseDirection = new SpacePosition3D(0,0,1);
        SpacePosition3D cameraUpBaseDirection = new SpacePosition3D(0,-1,0);
        VoxelPosition3D cameraDirection = resliceAxes.computeVoxelPosition(cameraBaseDirection);
        VoxelPosition3D cameraUpDirection = resliceAxes.computeVoxelPosition(cameraUpBaseDirection);
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Camera direction vector: "+cameraDirection);
            LOGGER.trace("Camera Up vector: "+cameraUpDirection);
        }
        
        // View angle in degrees
        float angle = 45f;
        //Max 120% of maximum dimensions
        float maxWidth = (float)Math.max(width[horizontalDimension], width[verticalDimension])*1.2f;
        // Distance that makes the padded extent fill a 45 degree view: d = (maxWidth/2) / tan(22.5
        // deg). For a 300 mm wide volume, maxWidth = 360 and d = 180 / 0.4142 ≈ 434.6 mm from the
        // center, backing off along the view direction.
        float d = (float)(maxWidth/2.0f/Math.tan(angle/180.0f*Math.PI/2.0));
        //Camera 3D position-> point in coordinates of the scene space
        cameraPosition[0] -= d*cameraDirection.getX();
        cameraPosition[1] -= d*cameraDirection.getY();
        cameraPosition[2] -= d*cameraDirection.getZ();
        
        //Returns the currently active camera and then controls its properties 
        camera = renderer.GetActiveCamera();
        //Position of the camera
        camera.SetPosition(cameraPosition);
        //center of the body (the direction in which the camera is pointed)
        camera.SetFocalPoint(center);
        //Up vector position
        camera.SetViewUp(cameraUpDirection.getArray()); 
        
        camera.SetEyeAngle(angle);
        // Orthogonal projection
        camera.ParallelProjectionOn();
        //It sets the view width of the camera when it is in parallel projection mode (ParallelProjectionOn).
        camera.SetParallelScale(Math.max(width[horizontalDimension], width[verticalDimension])*0.6f);
        // Notice that the scale or semi-width is 60% of the actual image width.
        double clippingFront = 10.0;
        // The far plane sits at the camera distance plus half the largest box extent, so the whole
        // volume lies inside the clipping range. The near plane is a fixed 10 mm.
        double clippingBack = d + Math.max(Math.max(width[0], width[1]), width[2])/2;
        camera.SetClippingRange(clippingFront, clippingBack );
        if(LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(); 
            LOGGER.debug(String.format("Camera: %5.1f %5.1f %5.1f",cameraPosition[0],cameraPosition[1],cameraPosition[2]));
            LOGGER.debug(String.format("Camera focal point: %5.1f %5.1f %5.1f",center[0],center[1],center[2]));
            sb.append("Camera clipping planes: ");
            sb.append(String.format("%5.1f - %5.1f",clippingFront,clippingBack));
            LOGGER.debug(sb.toString());
        }
    }

    /**
     * Method assigns camera position according to a new orientation
     * @param orientation ({@code #MprConstants.MprViewOrientation}) the new view orientation
     */
    public void resetOrientation(MprConstants.MprViewOrientation orientation) {
        initCamera(this.renderer, getMainVolume().getVtkImageData().GetBounds(),orientation);
        refresh();
    }
    
    
    /**
     * Method associates a color to the data values according to the CLUT
     * 
     * @param voxelData
     * @param clut
     * @param vrtClutRenderingParameters
     * @return a {@code #vtkColorTransferFunction} used to define or modify the relationship
     */
    public vtkColorTransferFunction createColorTransferFunction(VoxelData voxelData,VrtClut clut, VrtClutRenderingParameters vrtClutRenderingParameters) {
        //Drawn color function
        vtkColorTransferFunction colorTransferFunction = new vtkColorTransferFunction();
        //clamping of values outside the range
        if(clut.isColorClampingSet()) {
            colorTransferFunction.ClampingOn();
        } else {
            colorTransferFunction.ClampingOff();
        }
        for(VrtClut.VrtClutElement clutElt : vrtClutRenderingParameters.getClutElements()) {
            // rendering parameters of the CLUT element
            VrtClutElementRenderingParameters param = vrtClutRenderingParameters.get(clutElt);
            if(param.isActive()) {
                float scale = param.getVrtClutScale();
                float shift = param.getVrtClutShift();
                float colorBlendFactor = param.getColorBlendFactor();
                Color blendColor = param.getBlendColor();
                for(VrtClut.ColorMapEntry colorEntry: clutElt.getColorEntries()) {
                    //colour associated at position 
                    Color color = clutElt.getBlendedColor(colorEntry.getColor(),blendColor,colorBlendFactor);
                    // position i.e. level of the colour to determine its situation in the map
                    float position = this.convertValueFromClutToDicom(
                            clutElt.getScaledAndShiftedPosition(colorEntry.getPosition(), scale, shift),
                            voxelData
                    );
                    // basic colours in flat numbers (float)
                    float r = color.getRed()/255f;
                    float g = color.getGreen()/255f;
                    float b = color.getBlue()/255f;
                    
                    // here color function can be drawn with colour and position
                    colorTransferFunction.AddRGBPoint(position, r, g, b);

                }
            }
        }
        return colorTransferFunction;
    }
    
    /**
     * Method converts a CLUT value into a stored DICOM value (inverse rescale)
     * 
     * @param i clut value to convert
     * @param voxelData  ({@code #VoxelData} class) provides information about image data and its rescale
     * @return DICOM value after applying intercept and slope
     */
    private float convertValueFromClutToDicom(float i, VoxelData voxelData) {
        float shift = voxelData.getRescaleIntercept();
        float slope = voxelData.getRescaleSlope();
        // Inverse of the DICOM rescale (value = stored × slope + intercept). For example, 200 with
        // intercept -1024 and slope 1 gives stored value 1224. A slope of zero yields an infinite
        // or NaN float.
        return (i-shift)/slope;
    }
    
    /**
     * Invokes a repaint action, but with some additional VTK information
     */
    @Override
    public void repaint() {
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("repaint now VRT: size (min, pref, max) = "+getMinimumSize()+", "+this.getPreferredSize()+", "+this.getMaximumSize());
            if(camera!=null) {
                double[] pos = camera.GetPosition();
                LOGGER.trace(String.format("camera postion: %5.1f %5.1f %5.1f",pos[0],pos[1],pos[2]));
                double[] or = camera.GetOrientation();
                LOGGER.trace(String.format("camera orientation: %5.1f %5.1f %5.1f",or[0],or[1],or[2]));
                double[] foc = camera.GetFocalPoint();
                LOGGER.trace(String.format("camera focal point: %5.1f %5.1f %5.1f",foc[0],foc[1],foc[2]));
                LOGGER.trace(String.format("camera distance/eye angle %5.1f %3.0f",camera.GetDistance(),camera.GetEyeAngle()));
            }
        }
        super.repaint();
        if(renderer!=null) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Last rendering time: %5.3f sec", renderer.GetLastRenderTimeInSeconds()));
            }
        }
    }
    
    /**
     * Method that answers to a request of {@code String} slice ID
     * 
     * @return this slice id in a {@code String} format
     */
    public String getId() {
        return id;
    }
    
    /**
     * Sets a new rendering mode and applies it to all volumes
     * 
     * @param renderingMode
     */
    public void setRenderingMode(RenderingMode renderingMode) {
    	this.renderingMode = renderingMode;
    	// Rebuilds the mapper for the new mode. Cropping is reapplied because a new mapper does
    	// not carry over the old cropping planes.
    	for(DataVolumeObject volume : getAllDataVolumes()) {
    		applyClut(volume);
    		applyCurrentCropping(volume);
    	}
    }
    
    /**
     * Off-screen rendering, not implemented.
     */
    public void offscreenRender() {
    }
    
    /**
     * Method to apply new VRT clut for a volume
     * 
     * @param dataVolume handler ({@code #DataVolumeObject class}) of a volume, will find the "vtkVolume" to work with
     */
    public void applyClut(DataVolumeObject dataVolume) {
        
        VrtClut clut = dataVolume.getVrtClut();
        vtkVolume vtkVolume = dataVolume.getVtkVolume();
        
        // Mapper first, then property, because the property is attached to the volume that holds
        // the current mapper.
        this.updateVolumeMapper(dataVolume,clut,this.interactiveMode);
        this.updateVolumeProperty(vtkVolume,clut, dataVolume);
        // Before initialization the panel is not yet rendering, so no repaint is requested.
        if(this.initialized) {
            this.refreshDisplay();
        }
    }
    
    /**
     * Three colored circles (one per axis) around the camera focal point
     * @return the assembly of the circles
     */
    public vtkProp createRotationSphere() {

        vtkAssembly group = new vtkAssembly();

        int resolution = 50;
        int radius=100;

        //geometric figure
        vtkRegularPolygonSource circle1 = new vtkRegularPolygonSource();
        // Each polygon lies in the XY plane. The X and Y rotations of the other two circles place
        // them in the YZ and XZ planes, all centered on the focal point.
        circle1.SetNumberOfSides(resolution);//circle
        circle1.SetRadius(radius);

        // transformations (translation, rotation...)
        vtkTransform tr1 = new vtkTransform();
        tr1.Translate(camera.GetFocalPoint());

        // create a mapper for the circle
        vtkPolyDataMapper circle1Mapper = new vtkPolyDataMapper();
        circle1Mapper.SetInputConnection(circle1.GetOutputPort());

        //creates an actor
        vtkActor circle1Actor = new vtkActor();
        circle1Actor.SetUserTransform(tr1);
        // associates de mapper to de actor like bridge
        circle1Actor.SetMapper(circle1Mapper);
        circle1Actor.GetProperty().SetRepresentationToWireframe();

        // assign attributes to actor properties before changing visual properties
        circle1Actor.GetProperty().SetAmbient(10);//ambient light

           //color
        circle1Actor.GetProperty().SetColor(1, 0, 0);//rgb 0->1

        //adds a new actor into hte assembly ->
        group.AddPart(circle1Actor);

        //geometric figure 2
        vtkRegularPolygonSource circle2 = new vtkRegularPolygonSource();
        circle2.SetNumberOfSides(resolution);//circle
        circle2.SetRadius(radius);


        // transformations (translation, rotation...)
        vtkTransform tr2 = new vtkTransform();
        tr2.Translate(camera.GetFocalPoint());
        tr2.RotateX(90);//degrees


        vtkPolyDataMapper circle2Mapper = new vtkPolyDataMapper();
        circle2Mapper.SetInputConnection(circle2.GetOutputPort());

        vtkActor circle2Actor = new vtkActor();
        circle2Actor.SetUserTransform(tr2);
        circle2Actor.SetMapper(circle2Mapper);
        circle2Actor.GetProperty().SetRepresentationToWireframe();

        // assign attributes to actor properties before changing visual properties
        circle2Actor.GetProperty().SetAmbient(10);//ambient light

        //color
        circle2Actor.GetProperty().SetColor(0, 1, 0);//rgb 0->1


        //adds a new actor into hte assembly
        group.AddPart(circle2Actor);

        //geometric figure 3
        vtkRegularPolygonSource circle3 = new vtkRegularPolygonSource();
        circle3.SetNumberOfSides(resolution);//circle
        circle3.SetRadius(radius);


        // transformations (translation, rotation...)
        vtkTransform tr3 = new vtkTransform();
        tr3.Translate(camera.GetFocalPoint());

        tr3.RotateY(90);//degrees


        vtkPolyDataMapper circle3Mapper = new vtkPolyDataMapper();
        circle3Mapper.SetInputConnection(circle3.GetOutputPort());

        vtkActor circle3Actor = new vtkActor();
        circle3Actor.SetUserTransform(tr3);
        circle3Actor.SetMapper(circle3Mapper);
        circle3Actor.GetProperty().SetRepresentationToWireframe();

        // assign attributes to actor properties before changing visual properties
        circle3Actor.GetProperty().SetAmbient(10);//ambient light

        //color
        circle3Actor.GetProperty().SetColor(0, 0, 1);//rgb 0->1


        //adds a new actor into hte assembly
        group.AddPart(circle3Actor);



        return group;

    }
    
    /**
     * 
     * This method is used to fill the corner annotations of the 3D view of the slice with the
     * displayed texts of each corner
     */
    public void fillCornerInformation(vtkCornerAnnotation displayedTexts) {
        
        displayedTextList.fillCommentsIfNeeded();
        Map<DisplayedTextList.Corner,SortedSet<DisplayedText>> classifiedDisplayedTexts =  displayedTextList.getClassifiedTextList();
        Map<DisplayedTextList.Corner,List<SortedSet<DisplayedText>>> textOfAllSlices = displayedTextList.getDisplayedTextForAllSlices();
        
        // Corners with nothing to display keep any text they already had.
        for(DisplayedTextList.Corner corner: classifiedDisplayedTexts.keySet()) {
            
            SortedSet<DisplayedText> list = classifiedDisplayedTexts.get(corner);
            List<DisplayedText> textsToDisplay = displayedTextList.getListOfTextsToDisplay(corner, list, textOfAllSlices.get(corner), false);
            
            if(!textsToDisplay.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // one text per line
                for(DisplayedText text: textsToDisplay) {
                    Object t = text.getText();
                    if(t!=null) {
                        // Null texts are skipped and lines are joined with newlines, without a
                        // trailing separator.
                        if(sb.length()!=0) {
                            sb.append("\n");
                        }
                        sb.append(t.toString());
                    }
                }
                displayedTexts.SetText(VtkConstants.convertCornerToVtk(corner), sb.toString());
            }
        }
    }
    
    /**
     * Controls certain events produced given an event
     * 
     * eventReceived is part of the Observer Pattern
     * When an event occurs, like the one from a mouse click this method react and do something 
     */
    @Override
    public void eventReceived(Event<?> event) {
        if(event instanceof DoubleClickAdapter.DoubleClickEvent) {
            // If the event received belong to double click the slice become maximized or minimized
            if(maximized) {
                maximized=false;
                workspace.maximizeSlice(null);
            } else {
                maximized=true;
                workspace.maximizeSlice(this);
            }
        } else if((event instanceof NewMeasureEvent) || (event instanceof RemoveMeasureEvent)) {
        	// Measures have been added or removed: update the overlays
            updateObjectOverlays();
        } else if(event instanceof ComplexObjectEvent.ComplexObjectEventColorChange) {
            // event dedicated to change one color to another
            ComplexObjectEvent.ComplexObjectEventColorChange colorChangeEvent = (ComplexObjectEvent.ComplexObjectEventColorChange)event;
            ComplexObject overlay = colorChangeEvent.getComplexObjectSource();
            // maps them to an overlay
            VrtObjectOverlayData overlayData = this.overlayMap.get(overlay);
            // Only overlays with a mesh actor are recolored. Mask-based volumes use the overlay
            // CLUT instead.
            if(overlayData!=null) {
                if(overlayData.getVtkActor()!=null) {
                    this.changeOverlayColor(overlay, overlayData.getVtkActor());    
                }
            }            
        }
    }
    
    /**
     * Sets a new CLUT on the current volume
     * @param clut
     */
    public void setClut(VrtClut clut) {

        DataVolumeObject currentVolume = getCurrentVolume();
        // Identity comparison: setting the same CLUT instance again does nothing and fires no
        // event.
        if(getVrtImageSliceParam().getVrtClut()!=clut) {
            
            getVrtImageSliceParam().setVrtClut(clut);
            currentVolume.setVrtClut(clut);
            // uses the rendering parameters of the slice params
            currentVolume.setRenderingParameters(getVrtImageSliceParam().getClutRenderingParemeters());
            applyClut(currentVolume);
            // Reapplied because applyClut may replace the mapper, losing cropping.
            applyCurrentCropping(currentVolume);
            getEventProducer().fireEvent(new VrtImageSliceParamChangedEvent(getVrtImageSliceParam()));
        }
    }
    
    /**
     * Applies a crop region to all volumes (values in per mille of each dimension)
     */
    public void setCropping(boolean active, int left, int right, int ante, int post, int foot, int head) {
      
        // Stored in patient order (left, right, ante, post, foot, head). The index fields reorder
        // it into VTK slot order when applying.
        double[] croppingTable = new double[6];
        //Parameterization as an AABB box for the cropping of the volume if required
        croppingTable[0] = left;
        croppingTable[1] = right;
        croppingTable[2] = ante;
        croppingTable[3] = post;
        croppingTable[4] = foot;
        croppingTable[5] = head;
        
        getVrtImageSliceParam().setCroppingActive(active);
        getVrtImageSliceParam().setCroppingParams(croppingTable);
        
        for(DataVolumeObject volume : getAllDataVolumes()) {
            applyCropping(volume,active,croppingTable[this.leftCroppingIndex], croppingTable[this.rightCroppingIndex],
                    croppingTable[this.anteCroppingIndex], croppingTable[this.postCroppingIndex],
                    croppingTable[this.footCroppingIndex], croppingTable[this.headCroppingIndex]);
        }
        getEventProducer().fireEvent(new VrtImageSliceParamChangedEvent(vrtParams));
    }
    
    /**
     * Captures the current rendering as a DICOM image
     */
    @Override
    public dicomImage getDicomImageForExport() {
        // Make the context current
        renderWindowPanel.GetRenderWindow().MakeCurrent();
        // Get size
        int[] renderSize = renderWindowPanel.GetRenderWindow().GetSize();
        int width = renderSize[0];
        int height = renderSize[1];
        // Get screen capture
        vtkUnsignedCharArray vtkPixelData = new vtkUnsignedCharArray();
        renderWindowPanel.GetRenderWindow().GetPixelData(0, 0, width, height, 1, vtkPixelData, 0);
        // Translate
        BufferedImage bufImage = new BufferedImage(width+1,height+1,BufferedImage.TYPE_INT_RGB);
        int[] rgbArray = new int[(width+1)*(height+1)];
        for(int y=0; y<=height;y++){
            for (int x=0; x<=width; x++) {
                int index = y*(width+1)+x;
                double[] rgbFloat = vtkPixelData.GetTuple3(index);
                int r = (int)(rgbFloat[0]);
                int g = (int)(rgbFloat[1]);
                int b = (int)(rgbFloat[2]);
                rgbArray[(height-y)*(width+1)+x] = (r<<16)+(g<<8)+b;
            }
        }
        bufImage.setRGB(0, 0, width+1, height+1, rgbArray, 0, width+1);
        dicomImage result = ImageUtilities.extractDicomImage(bufImage);
        // Copy the header of the displayed image
        result.setDicomHeader(getDicomImage().getDicomHeader());
        // Return result
        return result;
    }
    
    /**
     * Update the cropping in the 3D view
     * 
     * <br> Moves the camera in order to center the cropped region
     * 
     * @param volume
     * @param active
     * @param left
     * @param right
     * @param front
     * @param back
     * @param bottom
     * @param top
     */
    public  void applyCropping(DataVolumeObject volume,boolean active,double left, double right, double front, double back, double bottom, double top) {
        // cropping values are in per mille of each dimension
        
        // updates parameters/properties of the 3D view
        vtkVolume vtkVolume = volume.getVtkVolume();
        //casting from vtkAbstractVolumeMapper to vtkVolumeMapper
        vtkVolumeMapper volumeMapper = (vtkVolumeMapper)vtkVolume.GetMapper();

        // depth, height and width
        double width = vtkVolume.GetBounds()[1]-vtkVolume.GetBounds()[0];
        double depth = vtkVolume.GetBounds()[3]-vtkVolume.GetBounds()[2];
        double height = vtkVolume.GetBounds()[5]-vtkVolume.GetBounds()[4];
        
        // Cropping values are per mille of the volume extent, measured inward from each face. For
        // bounds x 0..500 with left=100 and right=200, the planes are at 50 and 500 - 100 = 400.
        double leftCropping = left/1000.0*width + vtkVolume.GetBounds()[0];
        double rightCropping= vtkVolume.GetBounds()[1] - right/1000.0*width;
        double frontCropping= front/1000.0*depth + vtkVolume.GetBounds()[2];
        double backCropping = vtkVolume.GetBounds()[3] - back/1000.0*depth;
        double bottomCropping = bottom/1000.0*height + vtkVolume.GetBounds()[4];
        double topCropping = vtkVolume.GetBounds()[5] - top/1000.0*height;
        //enabling cropping in the mapper
        if (active) {
            volumeMapper.CroppingOn();
        } else {
            volumeMapper.CroppingOff();
        }
        
        // Planes are set even when cropping is off, so switching it on later needs no
        // recomputation.
        volumeMapper.SetCroppingRegionPlanes(leftCropping, rightCropping, frontCropping, backCropping, bottomCropping, topCropping );
        if(LOGGER.isTraceEnabled()) {
            double[] planes = volumeMapper.GetCroppingRegionPlanes();
            if(active) {
                LOGGER.trace(String.format("Cropping: %s %5.1f-%5.1f %5.1f-%5.1f %5.1f-%5.1f", active?"on":"off",planes[0],planes[1],planes[2],planes[3],planes[4],planes[5]));
            } else {
                LOGGER.trace(String.format("Cropping: %s",active?"on":"off"));
            }
        }
        
        // Adjust camera (in case of oblique cropping)
        double[] oldCenter = camera.GetFocalPoint();
        double[] oldCameraPosition = camera.GetPosition();
        
        double[] bounds = volume.getVtkImageData().GetBounds();

        double[] newCenter = new double[bounds.length/2];
        newCenter[0] = (leftCropping + rightCropping)/2;
        newCenter[1] = (frontCropping+ backCropping)/2;
        newCenter[2] = (bottomCropping + topCropping)/2;
        
        double[] newCameraPosition = new double[bounds.length/2];
        for(int i=0;i<3;i++) {
            newCameraPosition[i] = oldCameraPosition[i]+(newCenter[i]-oldCenter[i]);
        }
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Adjusted camera focal point: %5.1f %5.1f %5.1f", newCenter[0],newCenter[1],newCenter[2]));
            LOGGER.trace(String.format("Adjusted camera position: %5.1f %5.1f %5.1f", newCameraPosition[0],newCameraPosition[1],newCameraPosition[2]));
        }
        camera.SetPosition(newCameraPosition);
        camera.SetFocalPoint(newCenter);
        
        this.renderWindowPanel.repaint();
    }
    
    /**
     * Resets the camera and the cropping of the view
     */
    public void restoreThisViewer() {
    	
    	initCamera(this.renderer, getMainVolume().getVtkImageData().GetBounds());
        
        //re-initializing the cropping
        this.setCropping(false, 0, 0, 0, 0, 0, 0);
    	this.refresh();
    }
    
    /**
     * Sets the VRT parameters and applies their CLUT to all volumes
     */
    public void setParam(VrtImageSliceParam p) {
    	this.vrtParams = p;
    	for(DataVolumeObject volume : getAllDataVolumes()) {
	    	if(LOGGER.isTraceEnabled()) {
	    		LOGGER.trace("Applying VRT CLUT to Slice '"+this.getMprId()+"': "+vrtParams.getVrtClut().getName()+" "+vrtParams.getClutRenderingParemeters());
	    	}
	    	volume.setVrtClut(vrtParams.getVrtClut(),vrtParams.getClutRenderingParemeters());
	    	applyClut(volume);
    	}
    	getEventProducer().fireEvent(new VrtImageSliceParamChangedEvent(vrtParams));
    }
    
    /**
     * 
     * @return the list of the data volumes of the slice
     */
    private List<DataVolumeObject> getAllDataVolumes() {
    	List<DataVolumeObject> ret = new ArrayList<DataVolumeObject>();
        if(dataVolume!=null) {
            ret.add(dataVolume);
        }
        return ret;
    }
    
    /**
     * Sets the scale and shift of the current CLUT element
     * @param clutScale
     * @param clutShift
     * @param isAdjusting
     */
    public void setVrtClutScaleShift(float clutScale, float clutShift, boolean isAdjusting) {
        DataVolumeObject currentVolume = getCurrentVolume();
        // Called before the null check, so it runs even when there is no current volume.
        setInteractiveMode(isAdjusting);
        if(currentVolume != null) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("Adjusting CLUT scale and shift to: "+clutScale+" "+clutShift);
            }
            VrtClut.VrtClutElement currentClutElement = getCurrentClutElement();
            if(currentClutElement!=null) {
                VrtClutElementRenderingParameters params = currentVolume.getClutRenderingParameters(currentClutElement);
                params.setVrtClutScale(clutScale);
                params.setVrtClutShift(clutShift);
                // The mapper may change when interaction starts or ends, so cropping is reapplied
                // after the CLUT.
                applyClut(currentVolume);
                applyCurrentCropping(currentVolume);
            }
        }
    }
    
    /**
     * Applies the cropping of the slice params to a volume
     * @param currentVolume volume handler
     */
    public void applyCurrentCropping(DataVolumeObject currentVolume) {
        VrtImageSliceParam sliceParams = getVrtImageSliceParam();
        double[] croppingParams = sliceParams.getCroppingParams();

        applyCropping(currentVolume,sliceParams.isCroppingActive(),croppingParams[leftCroppingIndex],
               croppingParams[rightCroppingIndex],croppingParams[anteCroppingIndex],
               croppingParams[postCroppingIndex],croppingParams[footCroppingIndex],
               croppingParams[headCroppingIndex]);
    }

    /**
     * Sets the voxel data of the main volume
     * @param currentVoxelData
     */
    public void setInput(VoxelData currentVoxelData) {

        if(dataVolume!=null) {
            
            if(dataVolume.getVoxelData() != currentVoxelData) {
                dataVolume.setVoxelData(currentVoxelData);

                if(this.dataVolume.getVtkVolume()!=null && 
                        this.dataVolume.getVtkVolume().GetMapper() != null) {
                    this.dataVolume.getVtkVolume().GetMapper().SetInputDataObject(this.dataVolume.getVtkImageData());
                    this.refreshDisplay();
                }
            }
        }
    }
    
    /**
     * @return the configured rendering mode
     */
    RenderingMode getRenderingMode() {
    	return renderingMode;
    }

    /**
     * Returns the volume that has the focus
     * @return the current volume
     */
    private DataVolumeObject getCurrentVolume() {
        return dataVolume;
    }
	
    /**
     * Gets the main volume
     * @return the main volume 
     */
    private DataVolumeObject getMainVolume() {
    	return dataVolume;
    }
    
    
    /**
     * @return the first CLUT element of the current volume, null if none
     */
    private VrtClut.VrtClutElement getCurrentClutElement() {

        VrtClut.VrtClutElement elt = null;
        DataVolumeObject currentVolume = getCurrentVolume();
        if(currentVolume != null) {
            Set<VrtClut.VrtClutElement> clutElements = currentVolume.getClutElements();
            if(!clutElements.isEmpty()) {
                elt = clutElements.iterator().next();
            }
        }
        return elt;
    }
    
    /**
     * Refresh display
     */
    @Override
    public void refresh() {
    	renderWindowPanel.repaint();
        super.refresh();
    }

    /**
     * @return the VRT parameters of the slice
     */
    public VrtImageSliceParam getVrtImageSliceParam() {
        return vrtParams;
    }
    
    /**
     * Removes the listeners of the {@code MeasureManager} and the {@code MprImageWindow}, clears the
     * props of the renderer, detaches the interactors, deletes the VTK objects of the volume
     * and releases all references.
     */
	@Override
	public void cleanMemory() {
		// Listeners are detached first so no event reaches fields that are about to be nulled.
		MeasureManager.getInstance().getEventProducer().removeEventListener(this);
		getMprImageWindow().getEventProducer().removeEventListener(this);
		// removes all the items of the renderer
		if(renderer!=null) {
	        renderer.GetViewProps().RemoveAllItems();
	        vtkPropCollection props = renderer.GetViewProps();
	        props.InitTraversal();
	        for (int i=0;i<props.GetNumberOfItems();i++) {
	            props.GetNextItemAsObject().Delete();
	        }
		}
        
        // removes the interactors
		if(interactorStyle!=null) {
			interactorStyle.Off();
			interactorStyle.SetInteractor(null);
		}
		if(interactor!=null) {
			interactor.SetInteractorStyle(null);
			interactor.SetRenderWindow(null);
		}

		// removes data Volume
		if(dataVolume!=null && dataVolume.getVtkVolume()!=null) {
			if(dataVolume.getVtkVolume().GetMapper()!=null) {
				dataVolume.getVtkVolume().GetMapper().Delete();
			}
			dataVolume.getVtkVolume().GetProperty().Delete();
			dataVolume.getVtkVolume().Delete();
			// Clears the handles on the volume object as well, so nothing else can reuse the
			// deleted VTK objects through it.
			dataVolume.setVtkVolume(null);
			dataVolume.setVoxelData(null);
		}
		
		// detaches the renderer from its window
		if(renderer!=null) {
			if(renderer.GetRenderWindow()!=null) {
				// Detaches the renderer only when it is still attached to a window.
				renderer.SetRenderWindow(null);
			}
		}

		// Free memory
		renderer = null;
		renderWindowPanel = null;
		interactor = null;
		interactorStyle = null;
		dataVolume = null;
		vrtParams = null;
		camera = null;
		// Superclass cleanup runs last, after this class's VTK objects are released.
		super.cleanMemory();
	}

	/**
	 * Sets the sampling distances of the mappers of all volumes
	 */
	public void setSamplingDistances(double minimumSamplingDistance,double maximumSamplingDistance) {
		for(DataVolumeObject volume : getAllDataVolumes()) {
			vtkAbstractVolumeMapper mapper = volume.getVtkVolume().GetMapper();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Setting sampling distance to %.2f-%.2f",minimumSamplingDistance,maximumSamplingDistance));
			}
			if(mapper instanceof vtkFixedPointVolumeRayCastMapper) {
				((vtkFixedPointVolumeRayCastMapper)mapper).SetMinimumImageSampleDistance((float)minimumSamplingDistance);
				((vtkFixedPointVolumeRayCastMapper)mapper).SetMaximumImageSampleDistance((float)maximumSamplingDistance);
			} else if(mapper instanceof vtkGPUVolumeRayCastMapper) {
				((vtkGPUVolumeRayCastMapper)mapper).SetImageSampleDistance((float)minimumSamplingDistance);
				((vtkGPUVolumeRayCastMapper)mapper).SetMinimumImageSampleDistance((float)minimumSamplingDistance);
				((vtkGPUVolumeRayCastMapper)mapper).SetMaximumImageSampleDistance((float)maximumSamplingDistance);
				if(LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Sampling distance to %.2f %.2f-%.2f (auto adjust: %b)",
							((vtkGPUVolumeRayCastMapper)mapper).GetImageSampleDistance(),
							((vtkGPUVolumeRayCastMapper)mapper).GetMinimumImageSampleDistance(),
							((vtkGPUVolumeRayCastMapper)mapper).GetMaximumImageSampleDistance(),
							((vtkGPUVolumeRayCastMapper)mapper).GetAutoAdjustSampleDistances()));
				}
			} else if(mapper instanceof vtkSmartVolumeMapper) {
				((vtkSmartVolumeMapper)mapper).SetInteractiveUpdateRate(0.1);
			}
		}
	}
	
	/**
	 * Sets the final color window and level of the mappers
	 * @param colorWindow
	 * @param colorLevel
	 */
	public void setColorWindowLevel(double colorWindow,double colorLevel) {
		for(DataVolumeObject volume : getAllDataVolumes()) {
			vtkAbstractVolumeMapper mapper = volume.getVtkVolume().GetMapper();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Setting color window/level to %.2f-%.2f",colorWindow,colorLevel));
			}
			if(mapper instanceof vtkFixedPointVolumeRayCastMapper) {
				((vtkFixedPointVolumeRayCastMapper)mapper).SetFinalColorLevel((float)colorLevel);
				((vtkFixedPointVolumeRayCastMapper)mapper).SetFinalColorWindow((float)colorWindow);
			} else if(mapper instanceof vtkGPUVolumeRayCastMapper) {
            	((vtkGPUVolumeRayCastMapper)mapper).SetFinalColorLevel((float)colorLevel);
            	((vtkGPUVolumeRayCastMapper)mapper).SetFinalColorWindow((float)colorWindow);
			} else if(mapper instanceof vtkSmartVolumeMapper) {
            	((vtkSmartVolumeMapper)mapper).SetFinalColorLevel((float)colorLevel);
            	((vtkSmartVolumeMapper)mapper).SetFinalColorWindow((float)colorWindow);
			}
		}
		this.refreshDisplay();
	}

	/**
	 * Method to copy information of one slice to another slice ({@code sliceParamOrigin} to {@code sliceParamDestination})
	 */
	@Override
	public void copySliceParamInfo(sliceParam sliceParamOrigin, DisplayedImageParam sliceParamDestination) {
		super.copySliceParamInfo(sliceParamOrigin,sliceParamDestination);
		if(sliceParamDestination instanceof VrtImageSliceParam) {
			VrtImageSliceParam params = (VrtImageSliceParam)sliceParamDestination;
			VrtClut vrtClut = clutManager.getClut(sliceParamOrigin.getVrtClutName());
			// An unknown CLUT name falls back to the default CLUT. The origin's CLUT parameters
			// are then not copied, since they belong to another table.
			if(vrtClut==null) {
				vrtClut = clutManager.getDefaultClut();
				params.setVrtClut(vrtClut);
				LOGGER.warn("Cannot find VRT CLUT '"+sliceParamOrigin.getVrtClutName()+"' (using default: '"+
							vrtClut.getName()+"')");
			} else {
				params.setVrtClut(vrtClut);
				VrtClutRenderingParameters clutRenderingParemeters = 
						new VrtClutRenderingParameters(vrtClut,sliceParamOrigin.getVrtClutParameters());
				params.setClutRenderingParemeters(clutRenderingParemeters);
			}
		}
	}
	
	/**
	 * Switches the interactive (lower quality) rendering on or off
	 * @param interactiveMode
	 */
	public void setInteractiveMode(boolean interactiveMode) {
		// No-op when unchanged, avoiding a mapper rebuild on every drag event.
		if(interactiveMode!=this.interactiveMode) {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Setting interactive mode to "+interactiveMode);
			}
			this.interactiveMode = interactiveMode;
			DataVolumeObject currentVolume = this.getCurrentVolume();
			// Without a volume yet, the flag is applied when the pipeline builds its mapper.
			if(currentVolume != null) {
	            VrtClut clut = currentVolume.getVrtClut();
	            updateVolumeMapper(currentVolume,clut,this.interactiveMode);
	    		refreshDisplay();
			}
		}
	}
	
	
	/**
	 * Method set the mode from clicks to adjust CLUT
	 * @param clutAdjustmentMode
	 */
	public void setClutAdjustmentMode(boolean clutAdjustmentMode) {
		if(clutAdjustmentMode) {
			viewerMode = ViewerMode.CLUT_ADJUSTMENT;
			// CLUT dragging renders in interactive quality until the mode is left.
			setInteractiveMode(true);
		} else {
			viewerMode = DEFAULT_VIEWER_MODE;
			setInteractiveMode(false);
		}
	}
	
	/**
	 * Initializes the cropping parameters
	 */
	private void initCroppingParameters() {
		VoxelResliceAxes resliceAxes = MprImageWindowSliceParam.buildAxialResliceAxes(getMprImageWindow());
		SpacePosition3D leftVector = new SpacePosition3D(1,0,0);
		SpacePosition3D postVector = new SpacePosition3D(0,1,0);
		SpacePosition3D headVector = new SpacePosition3D(0,0,1);
		SpacePosition3D origin = new SpacePosition3D(0,0,0);
		VoxelPosition3D voxelLeftVector = resliceAxes.computeVoxelPosition(leftVector).minus(resliceAxes.computeVoxelPosition(origin));
		VoxelPosition3D voxelPostVector = resliceAxes.computeVoxelPosition(postVector).minus(resliceAxes.computeVoxelPosition(origin));
		VoxelPosition3D voxelHeadVector = resliceAxes.computeVoxelPosition(headVector).minus(resliceAxes.computeVoxelPosition(origin));
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("Cropping info:\n"+
						 " - Voxel left vector: "+voxelLeftVector+"\n"+
						 " - Voxel post vector: "+voxelPostVector+"\n"+
						 " - Voxel head vector: "+voxelHeadVector);
		}
		// Starts below any absolute value, so the first axis always fills pos[0]/pos[1]. Ties
		// between axes keep the lower axis because the comparison is strict.
		double max = -1;
		Integer[] pos = new Integer[6];
		double[] coords = voxelLeftVector.getArray();
		for(int i=0;i<3;i++) {
			if(Math.abs(coords[i])>max) {
				// Maps each patient direction to a VTK cropping plane slot (0 xmin, 1 xmax, 2
				// ymin, 3 ymax, 4 zmin, 5 zmax). The slot is picked from the voxel axis the
				// direction vector projects on most strongly. The sign decides whether that
				// direction is the min or the max side. For example, a left vector of (-0.1, 0,
				// -0.99) selects axis z with a negative sign, so pos[0]=4 and pos[1]=5.
				pos[0] = coords[i]<0 ? 2*i : 2*i+1;
				pos[1] = coords[i]<0 ? 2*i+1 : 2*i;
				max = Math.abs(coords[i]);
			}
		}
		max=-1;
		coords = voxelPostVector.getArray();
		for(int i=0;i<3;i++) {
			if(Math.abs(coords[i])>max) {
				pos[2] = coords[i]<0 ? 2*i+1 : 2*i;
				pos[3] = coords[i]<0 ? 2*i : 2*i+1;
				max = Math.abs(coords[i]);
			}
		}
		max=-1;
		coords = voxelHeadVector.getArray();
		for(int i=0;i<3;i++) {
			if(Math.abs(coords[i])>max) {
				pos[4] = coords[i]<0 ? 2*i+1 : 2*i;
				pos[5] = coords[i]<0 ? 2*i : 2*i+1;
				max = Math.abs(coords[i]);
			}
		}
		// Inverts the mapping. leftCroppingIndex becomes the patient-order index (0 left .. 5
		// head) whose value goes to VTK slot 0 (xmin), and so on for the other slots. If two
		// directions resolve to the same voxel axis, some slots are absent and indexOf returns -1.
		List<Integer> indexList = Arrays.asList(pos);
		leftCroppingIndex = indexList.indexOf(0);
		rightCroppingIndex = indexList.indexOf(1);
		anteCroppingIndex = indexList.indexOf(2);
		postCroppingIndex = indexList.indexOf(3);
		footCroppingIndex = indexList.indexOf(4);
		headCroppingIndex = indexList.indexOf(5);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Voxel cropping index L/R: "+leftCroppingIndex+"/"+rightCroppingIndex);
			LOGGER.debug("Voxel cropping index A/P: "+anteCroppingIndex+"/"+postCroppingIndex);
			LOGGER.debug("Voxel cropping index F/H: "+footCroppingIndex+"/"+headCroppingIndex);
		}
	}

	/**
     * Image navigation, not used in the VRT slice
     * @param diffInPixel
     * @param absolute
     * @param quality
     * @param isAdjusting
     */
    @Override
    public void navigate(int diffInPixel, boolean absolute, boolean quality, boolean isAdjusting) {
      
    }

	@Override
	public void setFocusPoint(VoxelPosition3D focusPoint, boolean isAdjusting) {
		super.setFocusPoint(focusPoint, isAdjusting);
        // Update plane widgets to the new focus point
        for(MprImageWindowSlice slice: slicePlaneWidgetMap.keySet()) {
        	vtkImagePlaneWidget planeWidget = slicePlaneWidgetMap.get(slice);
        	if(planeWidget!=null) {
        		// Only the origin moves. Orientation stays as set by the last AxesEvent.
        		planeWidget.SetOrigin(focusPoint.getArray());
        	}
        }
	}

	@Override
	protected void onMouseWheelMoved(MouseWheelEvent e) {
		// Mouse wheel not used in the VRT slice
		
	}
	
	/**
     * Updates the displayed overlays according to the VRT overlays
     * of the images of the MPR window
     */
    private void updateObjectOverlays() {
    	MprImageWindow mprImageWindow = getMprImageWindow();

    	// Too early to handle overlays
    	if(renderer==null) {
    		return;
    	}
    	
    	Set<VrtObjectOverlay> newOverlaySet = getVrtOverlays(mprImageWindow);
        
    	// Delete overlays that have been removed
    	this.removeDeletedOverlays(newOverlaySet);
        
        // Create new overlays if any
        this.createNewOverlays(newOverlaySet);
        
        refreshDisplay();
    }

    /**
     * Method create new overlays if needed 
     * @param overlaySet
     */
    public void createNewOverlays(Set<VrtObjectOverlay> overlaySet) {
    	
    	for(VrtObjectOverlay vrtObjectOverlay : overlaySet) {
    		boolean actorCreated = false;
    		ObjectOverlay objectOverlay = vrtObjectOverlay.getObjectOverlay();
    		if(!overlayMap.containsKey(objectOverlay)) {
    			VrtObjectOverlayData overlayData = new VrtObjectOverlayData(objectOverlay);
    			 // Mesh case  (first in case the object has mesh AND mask)
    			vtkPolyData objectMesh = vrtObjectOverlay.getObjectMesh();
    			vtkImageData objectMask = vrtObjectOverlay.getObjectMask();
    			// A mesh takes precedence. When present it becomes the actor, and a mask is kept
    			// only as data.
    			if(objectMesh!=null) {
    				vtkPolyDataMapper mapper = new vtkPolyDataMapper();
    				mapper.SetInputData(objectMesh);
    				mapper.ScalarVisibilityOff();
    				vtkActor vtkActor = new vtkActor();
    				vtkActor.SetMapper(mapper);
    				this.changeOverlayColor(objectOverlay, vtkActor);
    				overlayData.setVtkObjectMesh(objectMesh);
    				overlayData.setVtkActor(vtkActor);
    				renderer.AddActor(vtkActor);
    				// Registers for color changes of this overlay, handled in eventReceived.
    				vrtObjectOverlay.getEventProducer().addEventListener(this);
    				actorCreated = true;
    			} 
				if(objectMask!=null) {
					//done only when there is a mask to display and no mesh
					if(overlayData.getVtkActor()==null) {
						VoxelData overlayVoxelData = new OverlayVoxelData(getMainVolume().getVoxelData(),objectMask);
						DataVolumeObject overlayDataVolume = new DataVolumeObject(overlayVoxelData);
						overlayDataVolume.setVrtClut(DefaultVrtCluts.OVERLAY_CLUT,new VrtClutRenderingParameters(DefaultVrtCluts.OVERLAY_CLUT));
						applyClut(overlayDataVolume);
						vtkVolume vtkVolume = overlayDataVolume.getVtkVolume();
						overlayData.setVtkVolume(vtkVolume);
						renderer.AddVolume(vtkVolume);
						actorCreated = true;
					}
					overlayData.setVtkObjectVolume(objectMask);
				}
				// Overlays with neither a mesh nor a mask are not stored, so they are tried again
				// on every update.
				if(actorCreated) {
					overlayMap.put(objectOverlay, overlayData);
				}
    		}
    	}
    }
	
    /**
     * Applies the color of the object overlay ({@code objectOverlay}) to its mesh actor
     * @param objectOverlay
     * @param vtkActor
     */
	public void changeOverlayColor(ObjectOverlay objectOverlay, vtkActor vtkActor) {
		Color color = objectOverlay.getColor();
		// java.awt.Color components 0..255 become VTK's 0..1, for example 255 gives 1.0. Opacity
		// is fixed at 0.8.
		vtkActor.GetProperty().SetColor(color.getRed()/255.0, color.getGreen()/255.0, color.getBlue()/255.0);
		//sets the opacity in between 1 (complete opaque) to 0 (total transparent)
		vtkActor.GetProperty().SetOpacity(0.8f);
	}

	/**
	 * Remove overlays objects that have been removed by the user
	 * @param activeOverlays
	 */
	public void removeDeletedOverlays(Set<VrtObjectOverlay> activeOverlays) {
		// Iterator removal avoids ConcurrentModificationException while pruning the map.
		Iterator<ObjectOverlay> overlayIterator = overlayMap.keySet().iterator();
		while(overlayIterator.hasNext()) {
			ObjectOverlay objectOverlay = overlayIterator.next();
			VrtObjectOverlayData vrtObjectOverlayData = overlayMap.get(objectOverlay);
			if(!activeOverlays.contains(vrtObjectOverlayData.getVrtObjectOverlay())) {
				// remove actor if any
				vtkProp3D vtkActor = vrtObjectOverlayData.getVtkActor();
				vtkVolume vtkVolume = vrtObjectOverlayData.getVtkVolume();
				// Checks presence in the renderer first, so overlays never added, or already
				// removed, are skipped.
				if(vtkActor!=null && renderer.GetActors().IsItemPresent(vtkActor)!=0) {
					renderer.RemoveActor(vtkActor);
				}
				// remove volume if any
				if(vtkVolume!=null && renderer.GetVolumes().IsItemPresent(vtkVolume)!=0) {
					renderer.RemoveVolume(vtkVolume);
				}
				overlayIterator.remove();
			}
		}
	}

	/**
	 * Collects the VRT overlays (not deleted) stored in the study layer of the
	 * images displayed in the slices of the MPR window
	 * 
	 * @param mprImageWindow
	 * @return the set of VRT overlays
	 */
	public Set<VrtObjectOverlay> getVrtOverlays(MprImageWindow mprImageWindow){
        // A set, so an overlay visible in several slices is collected once.
        Set<VrtObjectOverlay> newOverlaySet = new HashSet<VrtObjectOverlay>();
        for(ImageSlice slice:mprImageWindow.getImageSlices()) {
            DisplayedImage currentDisplayedImage = slice.getCurrentDisplayedImage();
            
            if(currentDisplayedImage!=null) {
                // Only the study layer of the first layer object of each displayed image is read.
                ImageLayerList imageLayers = currentDisplayedImage.getDicomImage().getImageLayers();
                List<ImageLayerObjects> layerObjectsList = imageLayers.getLayerObjects();
                if(layerObjectsList.size()>0) {
                    StudyLayer studyLayer = (layerObjectsList.get(0)).getStudyLayer();
                    if((studyLayer != null) && (studyLayer instanceof StudyLayerObjects)) {
                        
                        Vector<ObjectOverlay> objectsOnAllSlices = ((StudyLayerObjects)studyLayer).getObjectsOnAllSlices();
        				
                        for (ObjectOverlay overlay : objectsOnAllSlices) {
                        	// An overlay must be both a VrtObjectOverlay and a ComplexObject. A
                        	// null data model counts as not deleted.
                        	if(overlay instanceof VrtObjectOverlay) {
	                        	if(overlay instanceof ComplexObject) {
	                                VrtObjectOverlay vrtOverlay = (VrtObjectOverlay)overlay;
	                                MeasureDataModel dataModel = ((ComplexObject)overlay).getDataModel();
	                                if((dataModel == null) || !dataModel.isDeleted()) {
	                                    newOverlaySet.add(vrtOverlay);
	                                }
	                        	}
                        	}
                        }
                   }
                }
            }
        }
        return newOverlaySet;
	}

	/**
	 * Method to select what to display,
	 *  if it is only the overlays it takes out the volume from the renderer and focuses on the overlays
	 */
	public void displayOnlyOverlays(boolean displayOnlyOverlays) {
		// Only if the option changes and the rendering is initialized
		if(this.displayOnlyOverlays != displayOnlyOverlays && renderer!=null && this.initialized) {
			
			// Hiding the volume also fits the camera to all overlays unless a specific overlay is
			// focused.
			if(displayOnlyOverlays) {
				// removes the main volume
				renderer.RemoveVolume(this.dataVolume.getVtkVolume());                       
				// re-orientation of the camera
				if(currentOverlay<0) {
					focusOnAll();
				}
			} else {
				renderer.AddVolume(this.dataVolume.getVtkVolume());
			}
			refreshDisplay();
		}
		
		// Stored even when the renderer is not ready. The renderer is then left unchanged, because
		// the volume add and removal only happen in the guarded block.
		this.displayOnlyOverlays = displayOnlyOverlays;
	}
	
	/**
	 * Method is to focus on the next overlay
	 */
	public void focusOnNextOverlay() {
		if(overlayMap.size()>0) {
			// Cycles through overlays in insertion order and wraps from the last back to index 0.
			currentOverlay++;
			if(currentOverlay>=overlayMap.size()) {
				currentOverlay=0;
			}
			VrtObjectOverlayData overlayData = getCurrentOverlayData();
			double[] bounds = overlayData.getBounds();
			initCamera(this.renderer,bounds);
			refreshDisplay();
			double[] focusPoint = new double[3];
            focusPoint[0] = (bounds[1] + bounds[0]) / 2;
            focusPoint[1] = (bounds[3] + bounds[2]) / 2;
            focusPoint[2] = (bounds[5] + bounds[4]) / 2;
			// Also moves the shared MPR focus point to the overlay center so the 2D slices follow.
			getMprImageWindow().getFocusPointManager().setFocusPoint(new VoxelPosition3D(focusPoint));
		}
	}
	
	/**
	 * @return the data of the overlay at index {@code currentOverlay}, null if none
	 */
	public VrtObjectOverlayData getCurrentOverlayData() {
		ObjectOverlay objectOVerlay = null;
		Set<ObjectOverlay> overlaySet = overlayMap.keySet();
		int i = 0;
		// Walks the LinkedHashMap in insertion order to the currentOverlay-th key. When
		// currentOverlay is -1 no key matches, get(null) is made, and the result is null.
		for (ObjectOverlay overlay : overlaySet) {
			if(i == currentOverlay) {
				objectOVerlay = overlay;
				break;
			}
			i++;
		}
		return overlayMap.get(objectOVerlay);
	}
	
	/**
	 * back to a previous overlay
	 */
	public void focusOnPreviousOverlay() {
		if(overlayMap.size()>0) {
			currentOverlay--;
			// Wraps from index 0, or from -1, to the last overlay.
			if(currentOverlay<0) {
				currentOverlay=overlayMap.size()-1;
			}
			VrtObjectOverlayData overlayData = getCurrentOverlayData();
			double[] bounds = overlayData.getBounds();
			initCamera(this.renderer,bounds);
			refreshDisplay();
		}
	}
	
	/**
	 * camera convergence to a region of interest, will focus on all overlays
	 */
	public void focusOnAll() {
		if(overlayMap.size()>0) {
			// min/max for x, y and z
			double[] globalBounds = new double[] {
					Double.MAX_VALUE,-Double.MAX_VALUE,Double.MAX_VALUE,
					-Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE
			};
			for (ObjectOverlay overlay : overlayMap.keySet()) {
				VrtObjectOverlayData overlayData = overlayMap.get(overlay);
				double[] bounds = overlayData.getBounds();
				for(int i = 0;i<3;i++) {
					if(globalBounds[2*i]>bounds[2*i]) {
						globalBounds[2*i]=bounds[2*i];
					}
					if(globalBounds[2*i+1]<bounds[2*i+1]) {
						globalBounds[2*i+1]=bounds[2*i+1];
					}
				}
			}
			initCamera(this.renderer,globalBounds);
			refreshDisplay();
		}
		// Reset even when there are no overlays. It means "no single overlay focused".
		currentOverlay = -1;
		
	}
	
	

}
