package lorratec.om.image.layer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.LinkedElementList;
import lorratec.generic.Capabilities;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecObservable;

/**
 * This class is used to group all study layers of a study.
 * 
 * The layers are grouped by category and are loaded by several loaders (internal, files and elements).
 * 
 */
public class StudyLayerList extends LinkedElementList
{
	private dicomStudy myDicomStudy = null;

  private Observable observable = new LorratecObservable();

  /**
   * This enum defines all categories of layers. All categories defined here will have a list model.
   * 
   */
  public static enum LayerCategory
  {
    OBJECTS(Capabilities.isRT() ? "RT ROI / Curves" : "Curves", //$NON-NLS-1$
        "displayCurves", "InitCurveLayers"), //$NON-NLS-1$//$NON-NLS-2$
    PLANES(Capabilities.isRT() ? "RT Dose / Overlays" : "Overlays", //$NON-NLS-1$ //$NON-NLS-2$
        "displayBinaryOverlays", "InitBinaryOverlays"), //$NON-NLS-1$//$NON-NLS-2$
    TEXTS(Capabilities.isRT() ? "RT Plans" : "",  //$NON-NLS-1$//$NON-NLS-2$
        "displayTexts", "InitPlanLayers"); //$NON-NLS-1$//$NON-NLS-2$

    private LayerCategory(String name, String propertyName, String actionName)
    {
      this.name = name;
      this.propertyName = propertyName;
      this.actionName = actionName;
    }

    /**
     * The name of the property that governs the display of the layer.
     * 
     */
    private String propertyName;

    /**
     * The name of the action that should be triggered if all layers for this category are not loaded.
     * 
     */
    private String actionName;

    /**
     * The name of the category. This name can be get via getName() with translation.
     * 
     */
    private String name;

    /**
     * Return the name of the property that governs the display of the layer.
     * 
     * @return name of the display property.
     */
    public String getPropertyName()
    {
      return propertyName;
    }
    
    public String getActionName()
    {
      return actionName;
    }

    /**
     * Return the name of the layer. This name is after translation.
     * 
     * @return name of the layer, translated.
     */
    public String getName()
    {
      return Language.translate(name);
    }
  }

  /**
   * This hashtable contains default properties for each category of layers. This is to support the AbstractListModel on
   * each category, while keeping properties that are shared between list and selection. 
   * 
   */
  private Map<LayerCategory, LayerCategoryProperties> layerCategoryProperties = 
		new Hashtable<LayerCategory, LayerCategoryProperties>();

  private int layersCounter = 0;

	private InternalLayersLoader myInternalLoader = new InternalLayersLoader(this);
	private FileLayersLoader myFilesLoader = new FileLayersLoader(this);
	private ElementLayersLoader myElementsLoader = new ElementLayersLoader(this);
	private StudyLayersLoader[] myLoader = { myInternalLoader, myFilesLoader, myElementsLoader };

  public StudyLayerList(dicomStudy ds)
  {
    super();
		myDicomStudy = ds;
    for (LayerCategory lc : LayerCategory.values())
      layerCategoryProperties.put(lc, new LayerCategoryProperties(this));
  }

  public StudyLayerList(dicomStudy ds, LinkedElementList list)
  {
    super(list);
		myDicomStudy = ds;
    for (LayerCategory lc : LayerCategory.values())
      layerCategoryProperties.put(lc, new LayerCategoryProperties(this));
  }

	/**
	 * Returns the dicom study this layerlist belongs to.
	 * 
	 */
	public dicomStudy getDicomStudy()
	{
		return myDicomStudy;
	}

  /**
   * This method is the main access to list layers of a given category.
   * 
   * @param cat
   * 
   * @return a thing that is both a list and a selection.
   */
  public LayerCategoryProperties getLayerList(LayerCategory cat)
  {
    return layerCategoryProperties.get(cat);
  }

  /**
   * This method is the main access to the data layers of a given category.
   * 
   * @param cat
   *          category of the layers we want to retrieve.
   * @return a list of data layers. All layers are of same category.
   */
  public DefaultListModel getStudyLayers(LayerCategory cat)
  {
    return layerCategoryProperties.get(cat).studyLayers;
  }

  /**
   * Create a new layer of 'type'. This will do all work for creating a layer of the given type. if the layer cannot be
   * created, null is returned.
   * 
   * @param type
   *          type of layer we want to create.
   * 
   * @return the layer if created. null otherwise.
   */
  public StudyLayer createLayer(StudyLayer.LayerType type)
  {
    StudyLayer sl = null;

    // With no matching case, sl stays null, addLayer ignores it, null is returned, and
    // layersCounter still advances, so default names need not be consecutive.
    switch (type)
    {
      case CURVE :
      case RTSTRUCT :
      case TMSTRUCT : 
      case KEY_IMAGE_NOTE:
        // The name takes the counter value before the increment below, so the first layer is
        // "Layer 0", the next "Layer 1", and so on.
        sl = new StudyLayerObjects(this, "Layer " + layersCounter); //$NON-NLS-1$
        break;
      case OVERLAY :
      case FUSION :
        sl = new StudyLayerPlane(this, "Layer " + layersCounter); //$NON-NLS-1$
        break;
      case RTDOSE :
        sl = new StudyLayerDosePlane(this, "Layer " + layersCounter); //$NON-NLS-1$
        break;
      case RTPLAN:
        sl = new RTPlan(this, "Layer " + layersCounter); //$NON-NLS-1$
        break;
      default :
        break;
    }

    addLayer(sl);
    layersCounter++;
    return sl;
  }

  /**
   * This method is for internal only. This is a simple way to add layers to a layer list, without changing the
   * current layer. It is used by other layer loaders.
   * 
   * @param sl
   *          the layer to be added
   */
  void addLayerSimple(StudyLayer sl)
  {
    if (sl == null)
      return;
    // The target model depends on the layer's own category, so every layer type must map to a
    // category that has an entry in layerCategoryProperties.
    getStudyLayers(sl.getType().getCategory()).addElement(sl);
  }

  /**
   * Add a layer to the list.
   * 
   * @param sl
   *          layer to be added
   */
  public void addLayer(StudyLayer sl)
  {
    if (sl == null)
      return;

    // Adding also makes the layer current and displayed, which is the difference from
    // addLayerSimple that loaders use.
    addLayerSimple(sl);
    setCurrentLayer(sl);
    sl.setDisplayed(true);
  }

  /**
   * Add a copy of the given layer to the current list.
   * 
   * @param sl
   *          layer to be copied
   * 
   * @return The newly created layer
   */
  StudyLayer createCopyOfLayer(StudyLayer sl)
  {
    if (sl == null)
      return null;
    // The copy gets a trailing "*" and no header, so it is written out as a new object instead of
    // sharing the source's header.
    StudyLayer slcurr = sl.copy(this);
    slcurr.setName(sl.getName() + "*"); //$NON-NLS-1$
    slcurr.setDicomHeader(null);
    addLayer(slcurr);
    // The counter advances even though the copy keeps its source-derived name, which keeps later
    // default names from clashing with earlier ones.
    layersCounter++;
    return slcurr;
  }

  /**
   * This method is for internal only. This is a simple way to remove layers from a layer list, without changing the
   * current layer. It is used by other methods.
   * 
   * @param sl
   *          layer that should be removed from the list.
   */
  private void removeLayerSimple(StudyLayer sl)
  {
    if (sl == null)
      return;
    
    // The layer is told to detach first, then it leaves the category model, and last the base list
    // drops it as an initialised element.
    sl.removeMe();
    getStudyLayers(sl.getType().getCategory()).removeElement(sl);
    super.removeInitialisedElement(sl);
  }

  /**
   * removes the given layer from the layer list.
   * 
   * After this method has been called, the current layer may not be defined.
   * 
   * @param sl
   *          layer that should be removed from the list.
   */
  public void removeLayer(StudyLayer sl)
  {
    if (sl == null)
      return;

    LayerCategory cat = sl.getType().getCategory();
    // Checked before removal, because afterwards the layer is gone from the list while the
    // selection may still point to it.
    boolean wasCurrent = (getCurrentLayer(cat) == sl);

    removeLayerSimple(sl);

    // Only a removed current layer is replaced, and then by the first remaining layer of the same
    // category; otherwise the selection is left as it was.
    if (wasCurrent && !getStudyLayers(cat).isEmpty() )
    {
      // Reached only when the removed layer was not current or the category is now empty; an empty
      // OBJECTS category gets a fresh TMSTRUCT layer, which also becomes current through
      // createLayer.
      setCurrentLayer(cat, (StudyLayer)getStudyLayers(cat).firstElement());
    }
    else if (cat == LayerCategory.OBJECTS && getStudyLayers(cat).isEmpty()  )
    {
      // there should always be at least one object layer.
      createLayer(StudyLayer.LayerType.TMSTRUCT);
    }
  }

  public int getNumberOfLayers(LayerCategory cat)
  {
    return getStudyLayers(cat).size();
  }

  public StudyLayer getCurrentLayer(LayerCategory cat)
  {
    if (getLayerList(cat) == null)
      return null;
    return getLayerList(cat).getSelectedValue();
  }

  /**
	 * returns the StudyLayerObjects that can be drawn, i.e. the first object layer,
	 * or null if there is no object layer.
	 * @see getRefStruct()
	 */
	public StudyLayerObjects getDrawableLayer()
	{
		if (getStudyLayers(LayerCategory.OBJECTS) == null ||
				getStudyLayers(LayerCategory.OBJECTS).isEmpty())
			return null;

		return (StudyLayerObjects)getStudyLayers(LayerCategory.OBJECTS).firstElement();
	}

  public void setCurrentLayer(StudyLayer sl)
  {
  	// sl must not be null here, since its category is read before anything else; use the
  	// two-argument form to clear a selection.
  	LayerCategory cat = sl.getType().getCategory();

    setCurrentLayer(cat, sl);
    
    // Observers are notified only through this overload; setCurrentLayer(cat, sl), as used by
    // removeLayer and setFirstLayerCurrent, changes the selection silently.
    observable.notifyObservers();
  }

  public void setCurrentLayer(LayerCategory cat, StudyLayer sl)
  {
    if (sl == null)
      getLayerList(cat).clearSelection();
    else
      getLayerList(cat).setSelectedValue(sl);

    // Making an object layer current also forces it to be displayed; current layers of other
    // categories keep their display state.
    if (cat == LayerCategory.OBJECTS && sl != null)
      sl.setDisplayed(true);
  }
  
  /**
   * Most image functions require to know the main image window on which this layer will be applied. This method finds
   * the (first) image window on which the layer can be initialised. The layer then takes care of the initialisation of
   * all images using this image window.
   * 
   * @return the image window with the study, the direction and 
   * the slice of object we want to initialise
   */
  protected ImageSliceViewer getReferenceImageWindow()
  {
    // Returns the first viewer of the study that is an ImageSliceViewer, or null when there is
    // none.
    Vector<Viewer> viewers = myDicomStudy.getInstance();
    ImageSliceViewer isv  = null;
    
    for (int i = 0; i < viewers.size(); i++)
    {
      Viewer v = viewers.elementAt(i);
      // Instance is not necessary an ImageWindow.
      if (v instanceof ImageSliceViewer)
      {
        isv = (ImageSliceViewer)v;
        break;
      }
    }

		// it may be null
    return isv;
  }

	/**
	 * returns the structure layer of this study that is linked to an RT-Struct
	 * null if none exist.
	 */
	public StudyLayerObjects getRefStruct()
	{
		DefaultListModel layers = getStudyLayers(LayerCategory.OBJECTS);

		for (int i=0; i<layers.size(); i++)
		{
			// The cast holds because only StudyLayerObjects instances are put into the OBJECTS
			// model, since CURVE, RTSTRUCT, TMSTRUCT and KEY_IMAGE_NOTE all create them.
			StudyLayerObjects sl = (StudyLayerObjects)layers.elementAt(i);
			if (sl.getType() == StudyLayer.LayerType.RTSTRUCT)
				return sl;
		}

		// there is none
		return null;
	}

  /**
   * This method is used to call the initialisation of all layers for all categories, through all the layer loaders.
   * 
   * @param layerPath
   *          path passed to the loaders, may be null.
   */
  public void initLayers(ImageSliceViewer myImageSliceViewer, String layerPath)
  {
		// Loaders run in array order: internal, then files, then elements.
		if (doInitLayers(myImageSliceViewer))
		{
			for (int i=0; i<myLoader.length; i++)
				myLoader[i].initLayers(myImageSliceViewer, layerPath);
		}
  }
  
  /**
   * Adds the layers found by the files loader for the given image window.
   */
  public void addLayersFromDir(ImageSliceViewer iw)
  {
    if (doInitLayers(iw))
			myFilesLoader.addLayersFromDir(iw);
  }

  public void loadLayerCat(LayerCategory cat)
  {
    for (int i=0; i<myLoader.length; i++)
      myLoader[i].loadLayerCat(cat);
  }
  
  /**
   * This method is used to check if layers should be initialised or not.
   * 
   * Layers are not initialised for a study whose modality is RTDOSE.
   * 
   * @return true if layers should be initialised
   */
  private boolean doInitLayers(ImageSliceViewer isv)
  {
    // Layers are skipped with no viewer, with no study or slices, or when the first slice's
    // modality (tag 0008,0060) starts with "RTDOSE"; only the first slice is checked.
    if (isv == null)
      return false;

		if (myDicomStudy == null || myDicomStudy.data == null || myDicomStudy.data.isEmpty())
      return false;

    dicomHeader origdh = myDicomStudy.data.get(0).getDicomHeader();
    // Modality
    return !origdh.getTLV(0x00080060).getString().startsWith("RTDOSE");
  }

  @Override
  protected void onHeaderLoaded(ElMM owner, ElMM elem, Object synchroLoad)
  {
		myElementsLoader.onHeaderLoaded(elem);
  }

  @Override
  protected void onElementLoaded(ElMM owner, ElMM elem, Object synchroLoad)
  {
		myElementsLoader.onElementLoaded(elem);
  }
 
  /**
   * This method is used by the whole list.  That means that if overlay is displayable, this
   * method returns the same value for any instance of StudyLayerPlane that belongs to this layer
   * list.
   * 
   * This method is used by several Loaders in order to check if layers of a given category should
   * be initialised or not. At first, this will check if the user 
   * wants to initialise layers. From the 2nd call this should return the same value as previously,
   * there is not need to ask again.
   * 
   * @param type type of the layers to be check if to be initialised.
   * @param myImageSliceViewer image window on which layers may be initialised.
   * 
   * @return true if such layers are to be initialised.
   */
  protected boolean doInitLayerType(StudyLayer.LayerType type, ImageSliceViewer myImageSliceViewer)
  {
  	if (myLoader == null || type == null)
  		return false;

    if (!StudyLayer.isTypeInitAllowed(type))
      return false;

    // FUSION layers bypass the cached per-category answer, so they never cause the user to be
    // asked.
    if (type == StudyLayer.LayerType.FUSION)
      return true;

    LayerCategory cat = type.getCategory();
    // The first answer per category is cached for the life of this list, so the user is asked at
    // most once per category even if the answer was "no".
    if (layerCategoryProperties.get(cat).askedIfToBeInitialized)
      return layerCategoryProperties.get(cat).toBeInitialized;

    boolean answer = StudyLayersLoader.isLayerCategoryToBeInitialised(cat, myImageSliceViewer);
    
    // remember the answer.
    layerCategoryProperties.get(cat).askedIfToBeInitialized = true;
    layerCategoryProperties.get(cat).toBeInitialized = answer;

    return answer;
  }
  
  /**
   * After layers have been loaded it is important to set the first or most important layer as
   * current layer. This method can be used to make this easier: given a certain 
   * layer.
   * 
   */
  protected void setFirstLayerCurrent(StudyLayer.LayerType type)
  {
    // set one as current layer? if none set yet...
    LayerCategory cat = type.getCategory();
    if (!getStudyLayers(cat).isEmpty())
    {
      // For PLANES the last RTDOSE layer found wins over the first layer; other categories always
      // take the first layer.
      StudyLayer newCurrentLayer = (StudyLayer)getStudyLayers(cat).firstElement();
      // among the plane layers, prefer an RT dose layer as current layer
      if (cat == LayerCategory.PLANES && 
          newCurrentLayer.getType() != StudyLayer.LayerType.RTDOSE)
      {
      	DefaultListModel<StudyLayer> studyLayers = getStudyLayers(cat);
        for (int i=0; i < studyLayers.size(); i++)
        {
          StudyLayer layer = studyLayers.elementAt(i);
          if (layer.getType() == StudyLayer.LayerType.RTDOSE)
            newCurrentLayer = layer;
        }
      }
      setCurrentLayer(cat, newCurrentLayer);
    }
  }

  /**
   * Check if a layer with the given instance uid has been initialised.
   * 
   */
  protected boolean isInitialised(String instanceUid)
  {
    for (LayerCategory lc: LayerCategory.values())
    {
    	DefaultListModel layers = getStudyLayers(lc);
    	for (int i=0; i<layers.size(); i++)
    	{
    		StudyLayer sl = (StudyLayer)layers.getElementAt(i);

    		String  uid = sl.getInstanceUID();
    		// Null uids never match, so a null instanceUid always gives false.
    		if (uid != null && uid.equals(instanceUid))
    			return true;
    	}
    }
    return false;
  }
  
  /**
   * Check if a layer built from the given element has been initialised.
   * 
   * This method will try to find the element in all layers and compare the id of
   * the elements.
   * 
   */
  protected boolean isInitialised(ElMM source)
  {
    for (LayerCategory lc: LayerCategory.values())
    {
    	DefaultListModel layers = getStudyLayers(lc);
    	for (int i=0; i<layers.size(); i++)
    	{
    		StudyLayer sl = (StudyLayer)layers.getElementAt(i);

    		ElMM mySource = sl.getElement();
    		if (mySource != null)
					if(mySource.getId().equals(source.getId()))
            return true;
    	}
    }
    return false;
  }

	/**
	 * returns a list of all layers that belong to this list.
	 */
	private List<StudyLayer> getLayers()
	{
		List<StudyLayer> allLayers = new Vector<StudyLayer>();

    for (LayerCategory lc: LayerCategory.values())
    {
    	DefaultListModel layers = getStudyLayers(lc);
    	for (int i=0; i<layers.size(); i++)
    		allLayers.add((StudyLayer)layers.elementAt(i));
    }

		return allLayers;
	}

  /**
   * this method should create/generate all elements from the user created layers.
   * For instance, for RTSTRUCT layers, it will create the element.
   * 
   * If an element has already been created for a layer, force to true will create a new one and
   * replace existing references.
   * 
   * @param force if true new elements will be generated, even if some already exist.
   * 
   */
	public void generateUserCreatedElements(boolean force)
	{
		List<StudyLayer> layers = getLayers();
		Iterator<StudyLayer> iter = layers.iterator();

		while(iter.hasNext())
		{
			StudyLayer sl = iter.next();
      // Only RTSTRUCT layers are generated; those that already have an element are regenerated
      // only when force is true.
      if ( (sl.getElement() != null && force == false) || sl.getType() != StudyLayer.LayerType.RTSTRUCT)
        continue;
      
			sl.generateElement(null, force);
	  }
	}
  
  /**
   * Export the displayed object layers, given a directory name.
   * 
   * The caller should ensure (in case of a dialog is NOT shown) that the user has write access to the directory.
   * 
   * @param dir directory name where to create new files. The directory should exist.
   * @param name prefix for all names.
   * 
   * @return false if the user cancelled the format choice, true otherwise.
   */
	public boolean exportDisplayedObjectLayers(String dir, String name)
      throws IOException
	{
    DocMM doc = myDicomStudy.getDmRef();
    // Links are saved first, only for a dm document that has a non-empty URL.
    if (doc instanceof dm && doc.getUrl() != null && !doc.getUrl().isEmpty())
      ((dm) doc).saveLinks(myDicomStudy.getRecipients());
 
    // removes curves before we export. curves should not be present in the study.
    // one or more slices may have curves that are displayed. we should remove main curve
    // group before any export.
    StudyLayerObjects.removeCurvesFromHeader(getDicomStudy());

    LayerSaveFormatChooser chooser = null;
    DefaultListModel layers = getStudyLayers(LayerCategory.OBJECTS);
    // The format chooser is shown at most once, and only if some displayed, non-empty TMSTRUCT or
    // RTSTRUCT layer exists; cancelling it aborts the whole export with false.
    for (int i = 0; i < layers.size(); i++)
    {
      StudyLayerObjects slo = (StudyLayerObjects) layers.elementAt(i);
      if (!slo.isEmpty() && slo.isDisplayed() && 
            (slo.getType() == StudyLayer.LayerType.TMSTRUCT ||
             slo.getType() == StudyLayer.LayerType.RTSTRUCT))
      {
        chooser = new LayerSaveFormatChooser(getReferenceImageWindow());
        chooser.setVisible(true);
        
        if (!chooser.getResult())
          return false;
        break;
      }
    }

		// save all non empty displayed layers
		for (int layerIndex = 0;layerIndex < layers.size(); layerIndex++)
		{
			StudyLayerObjects slo = (StudyLayerObjects) layers.elementAt(layerIndex);
			
      if (!slo.isEmpty() && slo.isDisplayed() &&
            (slo.getType() == StudyLayer.LayerType.TMSTRUCT ||
              slo.getType() == StudyLayer.LayerType.RTSTRUCT) )
      {
        SaveStudyLayerInformation ssli = new SaveStudyLayerInformation();
        ssli.destinationDirectory = dir;
        // The file name carries the layer's index in the OBJECTS model, for example "scan.LAYER.2"
        // for the third layer.
        ssli.destinationFileName = name + ".LAYER." + layerIndex; //$NON-NLS-1$
        ssli.displayImageWindow = getReferenceImageWindow();

        // chooser is non-null here, because this block is reached only under the same condition
        // that created it in the loop above.
        switch (chooser.getSaveFormat())
        {
          // SAVE_NOTHING leaves at the first qualifying layer without saving anything.
          case LayerSaveFormatChooser.SAVE_NOTHING:
          {
            return true;
          }
          case LayerSaveFormatChooser.SAVE_BURN:
          {
            slo.burnInImages(ssli.displayImageWindow);
            // Each saved layer gets a new series instance UID for the study, derived from the
            // study instance UID, so the output does not reuse the existing series UID.
            myDicomStudy.setSeriesInstanceUID(DicomUtilities
                    .getNewSeriesInstanceUID(myDicomStudy.getStudyInstanceUID()));
            break;
          }
          case LayerSaveFormatChooser.SAVE_CURVE:
          {
            slo.saveAsCurvesInImages(ssli.displayImageWindow);
            myDicomStudy.setSeriesInstanceUID(DicomUtilities
                    .getNewSeriesInstanceUID(myDicomStudy.getStudyInstanceUID()));
            break;
          }
          case LayerSaveFormatChooser.SAVE_RT_STRUCT:
          {
            ssli.layerSaveType = StudyLayer.LayerType.RTSTRUCT;
            slo.saveAsDicomStruct(ssli);
            myDicomStudy.setSeriesInstanceUID(DicomUtilities
                    .getNewSeriesInstanceUID(myDicomStudy.getStudyInstanceUID()));
            break;
          }
          default:
            break;
        }
      }
    }
    
    return true;
	}

  /**
   * This observable is notified when StudyLayerList state changes. Note that this observable is notified only when
   * current layer is changed.
   * 
   * @return observable which encapsulates StudyLayerLIst state change.
   */
  public Observable getObservable()
  {
    return observable;
  }

  public static class AbstractSelectionObject<T>
  {
    private T selectedValue;
    private List<ListSelectionListener> listeners = new ArrayList<ListSelectionListener>();

    private final Object source;

    public AbstractSelectionObject(Object source)
    {
      this.source = source;
    }

    public T getSelectedValue()
    {
      return selectedValue;
    }

    public void setSelectedValue(T selectedValue)
    {
      // The comparison is by reference, so setting the same object again fires no event;
      // clearSelection on an empty selection fires nothing either.
      if (this.selectedValue != selectedValue)
      {
        this.selectedValue = selectedValue;
        fireSelectedValueChanged();
      }
    }

    private void fireSelectedValueChanged()
    {
      // Indices of -1 mean the event carries no range; listeners must call getSelectedValue to
      // learn the new value.
      ListSelectionEvent event = new ListSelectionEvent(source, -1, -1, false);

      for (ListSelectionListener listener: listeners)
        listener.valueChanged(event);
    }

    public void addListSelectionListener(ListSelectionListener listener)
    {
      listeners.add(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener)
    {
      listeners.remove(listener);
    }

    public void clearSelection()
    {
      setSelectedValue(null);
    }
  };

  /**
   * A class to group default values for each category of layer list: the selection, the list model of the layers and
   * the flags remembering whether the layers of this category are to be initialised.
   * 
   */
  public static class LayerCategoryProperties extends AbstractSelectionObject<StudyLayer>
  {
    /**
     * The source is the owning StudyLayerList, which becomes the source of every selection event.
     */
    public LayerCategoryProperties(Object source)
    {
      super(source);
    }

    /**
     * this flag is useful to avoid asking many times to the user if he wants to load all layers.
     * 
     * When it is requested for the same category of layer, the second time the 'toBeInitialized' flag has the same result.
     */
    private boolean askedIfToBeInitialized = false;
    private boolean toBeInitialized = false;

    /**
     * The list model and the selection live in one object per category, so getModel and
     * getSelectedValue always refer to the same layers.
     */
    @SuppressWarnings("unchecked")
    private DefaultListModel studyLayers = new DefaultListModel();

    public AbstractListModel getModel()
    {
      return studyLayers;
    }
  }
}
