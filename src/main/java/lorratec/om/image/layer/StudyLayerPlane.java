/*
 * Groups the per-image plane layers that together form one overlay, fusion or dose layer of the
 * study owned by a StudyLayerList. initPlaneLayers maps each image of that study onto an external
 * study, records the pixel range and gathers the mapped slices into a new study.
 * initBinaryOverlays instead reads the overlays stored in each image's own header. getImageLayers
 * rebuilds the per-slice plane list on each call, and isEmpty and getDicomHeader rely on it.
 * createDisplayedStudy turns the layer's element into a displayed study with a colour table.
 */
package lorratec.om.image.layer;

import java.util.List;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import lorratec.om.dm;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;

/**
 * This class is managing several ImageLayerPlane. The aim is to group all layers of binary overlays.
 * 
 */
public class StudyLayerPlane extends StudyLayer
{
  /**
   * minPixel starts at the largest int and maxPixel at the smallest, so the first
   * Math.min/Math.max replaces them; if no plane has an origin they stay this way and getMinPixel
   * exceeds getMaxPixel.
   */
  protected int minPixel = Integer.MAX_VALUE;
  protected int maxPixel = Integer.MIN_VALUE;

  public StudyLayerPlane(StudyLayerList ll, String name)
  {
    super(ll, name);
    setType(StudyLayer.LayerType.OVERLAY);
  }

  @Override
  StudyLayer copy(StudyLayerList ll)
  {
    return null;
  }

  /**
   * 
   * @param dsdose source of the external data
   * @param isv window informations: to know image to be initialised and check for user pressing 'cancel' during
   *          initialisation phase.
   * @param type type of the layer.
   * 
   * @return the study built from the mapped slices, or null if there is no study to initialise.
   */
  public dicomStudy initPlaneLayers(dicomStudy dsdose, ImageSliceViewer isv, StudyLayer.LayerType type)
  {
    // Leaves type and status untouched when there is no list or study to map onto.
    if (getStudyLayerList() == null)
      return null;

    dicomStudy ds = getStudyLayerList().getDicomStudy();
    if (ds == null)
      return null;

    setType(type);
    setStatus(2);
    // Taken once so the finally block stops the same model it started.
    ProgressModel progressModel = isv != null ? isv.getProgressGlassPane().getProgressModel() : null;
    try
    {
      if (isv != null)
      {
      	String formatMessage = StringUtilities.formatMessage(Language.translate("Initialising {0}"),  //$NON-NLS-1$
      			new Object[]{Language.translate(type.getName())});
        isv.setInfoLine(formatMessage , 2);
        if (progressModel != null)
        {
        	progressModel.setMessage(formatMessage);
        	progressModel.setMinimum(0);
        	progressModel.setMaximum(100);
        }
      }

      boolean basicInfo = false;
      Vector images = ds.getImages();

      // Reset so a repeated call does not keep the range of an earlier run.
      minPixel = Integer.MAX_VALUE;
      maxPixel = Integer.MIN_VALUE;
      // The copied document is emptied so that it holds only the mapped study added below.
      dm mappedDm = new dm();
      mappedDm.copyFrom(dsdose.getDmRef());
      mappedDm.removeAllElements();
      
      dicomStudy mappedStudy = new dicomStudy();
      
      mappedStudy.copyFrom(dsdose);
      mappedDm.addElement(mappedStudy);
      mappedStudy.setOriginalStudy(dsdose);

      for (int i = 0; i < images.size(); i++)
      {
        if (isv != null)
        {
          // Percentage of images already handled: with 40 images, i = 10 gives 100 * 10 / 40 = 25;
          // the last image shows 97.5, truncated to 97, never 100.
          float progress = 100f * ((float) i / (float) images.size());
          isv.setProgressState((int) progress, 2);
          if (progressModel != null)
          	progressModel.setValue((int)progress);
        }

        dicomImage di = (dicomImage) images.elementAt(i);
        ImageLayerPlane po = di.getImageLayers().initPlaneLayer(dsdose, this, type, isv);

        // extract information on the first element of the overlay
        if (!basicInfo && po != null && po.getOrigin() != null)
        {
          extractInfoFromHeader(po.getOrigin().getDicomHeader());
          if (initPrivateStudyLayerCommentsFromHeader(po.getOrigin().getDicomHeader()) == true)
            basicInfo = true;
        }

        // Only planes with an origin widen the pixel range and add a slice; slices are added in
        // image order.
        if (po != null && po.getOrigin() != null)
        {
          minPixel = Math.min(minPixel, po.getOrigin().getMin());
          maxPixel = Math.max(maxPixel, po.getOrigin().getMax());
          mappedStudy.addThisSliceToStudy(po.getOrigin());
        }
      }
      // Renumbering comes after all slices are added, so the numbers follow the final slice order.
      mappedStudy.renumberImages();
      return mappedStudy;
    }
    finally
    {
      // Runs on both return and exception, clearing the info line and progress bar.
      if (isv != null)
      {
        isv.setInfoLine(""); //$NON-NLS-1$
        isv.setProgressState(0, 2);
        if (progressModel != null)
        	progressModel.stop();
      }
    }

  }

  /**
   * Returns true when at least one image yields an overlay plane; progressStart is added to the
   * percentage, so progressStart 100 with image 5 of 10 reports 150.
   */
  boolean initBinaryOverlays(ImageSliceViewer isv, int groupOffset, ProgressMonitor progressMonitor,
      int progressStart)
  {
    if (getStudyLayerList() == null)
      return false;

    dicomStudy ds = getStudyLayerList().getDicomStudy();
    if (ds == null)
      return false;

    setType(StudyLayer.LayerType.OVERLAY);
    setStatus(2);
    boolean refresh = false;

    try
    {
      if (isv != null)
        isv.setInfoLine(
            Language.translate("Initialising overlays"), 2); //$NON-NLS-1$

      boolean basicInfo = false;
      Vector images = ds.getImages();

      for (int i = 0; i < images.size(); i++)
      {
        if (isv != null)
        {
          isv.setProgressState((int) (100f * ((float) i / (float) images.size())),
              2);
        }

        if (progressMonitor != null)
        {
          progressMonitor.setProgress(progressStart + ((int) (100f * ((float) i / (float) images.size()))));
        }

        dicomImage di = (dicomImage) images.elementAt(i);

        // extract information on the overlay
        ImageLayerPlane po = di.getImageLayers().initBinaryOverlays(this, groupOffset);

        // Name and header details are taken from each image in turn until the private comments are
        // read successfully.
        if (!basicInfo)
        {
          extractInfoFromHeader(di.getDicomHeader());
          // Overlay Description
          setName(di.getDicomHeader().getTLV(0x60000022).getString());
          if (initPrivateStudyLayerCommentsFromHeader(di.getDicomHeader()) == true)
            basicInfo = true;
        }

        if (po != null)
        {
          refresh = true;
        }
      }
    }
    finally
    {
      if (isv != null)
      {
        isv.setInfoLine(""); //$NON-NLS-1$
        isv.setProgressState(0, 2);
      }
    }

    return refresh;
  }

  /**
   * Walks slices 0 to getNbSlices() - 1 and returns a new list each call, so isEmpty rebuilds it
   * every time.
   */
  public List<ImageLayerPlane> getImageLayers()
  {
    Vector<ImageLayerPlane> planes = new Vector<ImageLayerPlane>();

    dicomStudy ds = getStudyLayerList().getDicomStudy();

    for (int i = 0; i < ds.getNbSlices(); i++)
    {
      dicomImage di = ds.data.get(i);
      ImageLayer ilp = di.getImageLayers().getImageLayer(this);

      if (ilp != null && ilp instanceof ImageLayerPlane)
      {
        planes.addElement((ImageLayerPlane) ilp);
      }
    }

    return planes;
  }

  /**
   * Returns true if there is no element in this layer.
   * 
   */
  @Override
  public boolean isEmpty()
  {
    return getImageLayers().isEmpty();
  }

  @Override
  protected void saveAsDicom(SaveStudyLayerInformation ssli)
  {
  }

  /**
   * @see lorratec.om.image.layer.StudyLayer#getDicomHeader()
   */
  @Override
  public dicomHeader getDicomHeader()
  {
    // A header set on the layer wins; otherwise the first plane's origin header is used, else the
    // header of the image carrying that plane.
    dicomHeader dh = super.getDicomHeader();
    if (dh != null)
      return dh;

    List<ImageLayerPlane> planes = getImageLayers();
    if (planes != null && !planes.isEmpty())
    {
      ImageLayerPlane ilp = planes.get(0);
      if (ilp.getOrigin() != null)
        return ilp.getOrigin().getDicomHeader();
      else
        return ilp.getImageLayerList().getDicomImage().getDicomHeader();
    }

    return null;
  }

  /**
   * returns the maximum voxel value of this overlay layer
   */
  public int getMaxPixel()
  {
    return maxPixel;
  }

  /**
   * returns the minimum voxel value of this overlay layer
   */
  public int getMinPixel()
  {
    return minPixel;
  }

  // by default it is a plane layer. so fill the full study with planes
  protected DisplayedStudy createDisplayedStudy()
  {
    // The layer's element must be a dicomStudy for this cast to succeed.
    dicomStudy ds = (dicomStudy) getElement();

    ImageWindowParam param = DisplayLayoutManager.getInstance().findAndApplyDisplay(ds);

    // Only RTDOSE layers get a default colour table, and only when the layout supplies none.
    if (getType() == StudyLayer.LayerType.RTDOSE &&
          (param.getClutName() == null || param.getClutName().isEmpty()))
    {
      param.setClutName("Scale91"); //$NON-NLS-1$
    }

    // apply the clut name to all images of the study displayed by this layer
    List<dicomImage> images = ds.getImages();
    // Every image gets the same colour table, including a null one for non-dose layers without a
    // layout setting.
    for (dicomImage image : images)
      image.getSliceParam().setClutName(param.getClutName());

    DisplayedStudy disp = new DisplayedStudy(ds, param);
    disp.setStudyLayer(this);
    return disp;
  }

  /* (non-Javadoc)
   * @see lorratec.om.image.layer.StudyLayer#isFusionLayer()
   */
  @Override
  public boolean isFusionLayer()
  {
    // Any type but OVERLAY, such as FUSION or RTDOSE, counts as a fusion layer.
    return (getType() != StudyLayer.LayerType.OVERLAY);
  }
}
