package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.jai.PlanarImage;
import javax.swing.DefaultListModel;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.JAIUtilities;
import lorratec.om.image.Millimetric3DPosition;
import lorratec.om.image.Pixel3DPosition;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

//==========================================================================
// Class ImageLayerList
//==========================================================================
/** A list of all the layers on the images
 */
public class ImageLayerList
{
  // ===========================================================================
  // Fields
  // ===========================================================================
  private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * DicomImage that owns this ImageLayerList
   */
  private dicomImage myDicomImage = null;
  /**
   * List of all the  ImageLayerObjects of this DicomImage
   */
  private List<ImageLayerObjects> myLayerObjects = new Vector<>();
  /**
   * List of all the  ImageLayerPlane of this DicomImage
   */
  private List<ImageLayerPlane> myLayerPlanes = new Vector<>();

  // ===========================================================================
  // Method for public access to ImageSlice.java
  // ===========================================================================
  /**
   * ImageLayerList public constructor
   *
   * @param di DicomImage that owns this ImageLayerList
   */
  public ImageLayerList(dicomImage di)
  {
    myDicomImage = di;
  }

  /**
   * Getter for myDicomImage
   *
   * @return the DicomImage associated with this ImageLayerList
   */
  dicomImage getDicomImage()
  {
    return myDicomImage;
  }

  /**
   * Getter for the List of ImageLayerObjects
   *
   * @return List of ImageLayerObjects
   */
  public List<ImageLayerObjects> getLayerObjects()
  {
    return myLayerObjects;
  }

  /**
   * Getter for the List of ImageLayerPlane
   *
   * @return List of ImageLayerPlane
   */
  public List<ImageLayerPlane> getLayerPlanes()
  {
    return myLayerPlanes;
  }

  // ===========================================================================
  // Private method to edit all fields
  // ===========================================================================
  /**
   * Creates a new ImageLayerObjects; getImageLayer should be used to get an existing one
   *
   * @param sl StudyLayerObjects used to construct the ImageLayerObjects
   * @return Returns the newly created layer
   */
  ImageLayerObjects createLayerObjects(StudyLayerObjects sl)
  {
    return new ImageLayerObjects(this, sl);
  }

  // ===========================================================================
  // Protected method to edit layer planes and objects
  // ===========================================================================
  /**
   * Add a new layer in the appropriate list (objects or image)
   *
   * @param il the layer to add. It can be of any type
   */
  public void addLayer(ImageLayer il)
  {
    if (il == null)
    {
      return;
    }
    if (il instanceof ImageLayerObjects)
    {
      if (myLayerObjects == null)
      {
        return;
      }
      myLayerObjects.add((ImageLayerObjects) il);
    }
    else
    if (il instanceof ImageLayerPlane)
    {
      if (myLayerPlanes == null)
      {
        return;
      }
      myLayerPlanes.add((ImageLayerPlane) il);
    }
  }

  /**
   * Removes a layer from the ImageLayerList
   *
   * @param il the layer to remove. It can be of any type
   */
  void removeLayer(ImageLayer il)
  {
    if (il == null)
    {
      return;
    }
    // removeMe runs before the layer leaves its list, and for any ImageLayer type, even one that
    // is in neither list.
    il.removeMe();
    if (il instanceof ImageLayerObjects)
    {
      if (myLayerObjects == null)
      {
        return;
      }
      myLayerObjects.remove(il);
    }
    else
    if (il instanceof ImageLayerPlane)
    {
      if (myLayerPlanes == null)
      {
        return;
      }
      myLayerPlanes.remove(il);
    }
  }

  /**
   * Removes all layers in ImageLayerListObjects and ImageLayerListPlane from the ImageLayerList
   */
  void removeAllLayers()
  {
    if (myLayerObjects != null)
    {
      // remove the last layer first, so the list can shrink without disturbing the loop
      int nbl = myLayerObjects.size();
      // Iterate from the end because removeLayer deletes from this same list; a forward loop would
      // skip every second layer.
      for (int i = nbl - 1; i >= 0; i--)
      {
        // Each call shrinks myLayerObjects by one, so get(i) is always the current last element.
        removeLayer(myLayerObjects.get(i));
      }
    }
    if (myLayerPlanes != null)
    {
      int nbp = myLayerPlanes.size();
      // Same reverse order for planes, for the same reason as the object loop.
      for (int i = nbp - 1; i >= 0; i--)
      {
        removeLayer(myLayerPlanes.get(i));
      }
    }
  }

  /**
   * ImageLayerList destructor.
   */
  public void finish()
  {
    removeAllLayers();
  }

  // ===========================================================================
  // Public method to ImageSlice editing layer objects
  // ===========================================================================
  /**
   * Get the ImageLayer that for the given StudyLayer
   *
   * @param sl The study layer
   * @return The image layer; for object layers it is created if it does not exist
   */
  public ImageLayer getImageLayer(StudyLayer sl)
  {
    if (sl == null)
    {
      return null;
    }
    if (sl instanceof StudyLayerObjects)
    {
      if (myLayerObjects == null)
      {
        return null;
      }
      for (ImageLayer il : myLayerObjects)
      {
        if (il != null && il.getStudyLayer() != null && il.getStudyLayer().equals(sl))
        {
          return il;
        }
      }
      // Only object layers are created on demand; a missing plane layer gives null. This method
      // does not add the new layer to myLayerObjects itself.
      return createLayerObjects((StudyLayerObjects) sl);
    }
    else
    if (sl instanceof StudyLayerPlane)
    {
      // sl cannot be null here, so only a missing plane list returns null.
      if (myLayerPlanes == null || sl == null)
      {
        return null;
      }
      for (ImageLayerPlane il : myLayerPlanes)
      {
        if (il != null && il.getStudyLayer() != null && il.getStudyLayer().equals(sl))
        {
          return il;
        }
      }
    }
    return null;
  }

  /**
   * Set the ImageLayer which will be displayed on top for the whole dicomStudy
   *
   * @param ds the dicomStudy
   */
  public void setImageLayers(dicomStudy ds)
  {
    if (ds == null || ds.getStudyLayers() == null)
    {
      return;
    }
    // Existing layers are dropped first, so calling this again rebuilds the layers instead of
    // adding to them.
    removeAllLayers();
    // we need to do this before creating the layers
    if (getDicomImage().getDicomStudy() == null)
    {
      getDicomImage().setDicomStudy(ds);
    }
    if (ds.getStudyLayers() == null)
    {
      return;
    }
    // now get the study object layers
    DefaultListModel model = ds.getStudyLayers().getStudyLayers(StudyLayerList.LayerCategory.OBJECTS);
    if (model == null) return;
    for (int i = 0; i < model.getSize(); i++)
    {
      // The cast assumes the OBJECTS category model holds only StudyLayerObjects; any other
      // element throws ClassCastException.
      StudyLayerObjects sl = (StudyLayerObjects) model.getElementAt(i);
      createLayerObjects(sl);
    }
  }

  /**
   * Returns a list of all the visible objects
   *
   * @return list of all the visible objects
   */
  public List<ObjectOverlay> getVisibleObjects()
  {
    List<ObjectOverlay> res = new Vector<>();
    if (myLayerObjects == null)
    {
      return res;
    }
    for (ImageLayerObjects il : myLayerObjects)
    {
      if (il != null)
      {
        List<ObjectOverlay> temp = il.getVisibleObjects();
        for (ObjectOverlay aTemp : temp)
        {
          res.add(aTemp);
        }
      }
    }
    return res;
  }

  /**
   * Accessor method for ImageSlice to check if the object is visible
   *
   * @param objectOverlay ObjectOverlay the ObjectOverlay be checked
   * @return true if this object is visible
   */
  public boolean isObjectVisible(ObjectOverlay objectOverlay)
  {
    if (myLayerObjects == null)
    {
      return false;
    }
    for (ImageLayerObjects il : myLayerObjects)
    {
      if (il != null)
      {
        if (il.isObjectVisible(objectOverlay))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Public accessor returns the currently selected ImageLayerObjects
   *
   * @return the current object layer, or null
   */
  public ImageLayerObjects getCurrentLayerObjects()
  {
    if (myDicomImage != null && myDicomImage.getDicomStudy() != null && myDicomImage.getDicomStudy().getStudyLayers() != null)
    {
      // getImageLayer creates the object layer if it is missing, so a non-null current study layer
      // always gives a layer here.
      return (ImageLayerObjects) getImageLayer(myDicomImage.getDicomStudy().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS));
    }
    else
    {
      return null;
    }
  }

  /**
   * Delete all objects in all the layers
   */
  public void deleteAllObjects()
  {
    if (myLayerObjects == null)
    {
      return;
    }
    for (ImageLayerObjects il : myLayerObjects)
    {
      if (il != null)
      {
        il.deleteAllObjects();
      }
    }
  }

  /**
   * Searches Overlay curves in the dicom header
   *
   * @return true if curves are found
   */
  boolean checkForCurves()
  {
    List curves = getDicomImage().getDicomHeader().getRepeatingGroupTLVs(0x50000005);
    return !curves.isEmpty();
  }

  /**
   * Initialise all curves for a single of prelabeled layer objects
   *
   * @param sl the study layer
   * @return true if the layer needs ui refresh
   */
  boolean initCurves(StudyLayerObjects sl)
  {
    ImageLayerObjects il = (ImageLayerObjects) getImageLayer(sl);
    if (il == null)
    {
      return false;
    }
    return il.initCurves();
  }

  /**
   * Checks if the DicomImage  contains Binary Ovelays in it's DicomHeader
   *
   * @return true if Binary Overlays are found else false
   */
  boolean checkForBinaryOverlays()
  {
    dicomTLV t = getDicomImage().getDicomHeader().getTLV(0x60000010);
    // The tag counts as present only when the returned TLV's subgroup matches the requested tag's
    // subgroup.
    return t.getSubGroup() == dicomTLV.getTagSubGroup(0x60000010);
  }

  /**
   * Gets the size that is needed to store all binary overlay tags
   *
   * @return amount of bytes needed for binary overlay
   */
  public long getBinaryOverlaySize()
  {
    if (!checkForBinaryOverlays())
    {
      return 0;
    }
    long size = 0;
    dicomHeader dh = getDicomImage().getDicomHeader();
    List<dicomTLV> groups = dh.getRepeatingGroupTLVs(0x60000010);
    for (dicomTLV gr : groups)
    {
      // The offset is the distance of this repeating group from the base group, e.g. group 0x6002
      // gives offset 2.
      int offset = gr.getGroup() - 0x6000;
      dicomTLV rowsForThisGroup = dh.getTLVIncrementGroup(0x60000010, offset);
      if (rowsForThisGroup.getSubGroup() == dicomTLV.getTagSubGroup(0x60000010))
      {
        // Each overlay present adds one width * height unit, e.g. two overlays on a 512x512 image
        // give 524288.
        size += getDicomImage().getWidth() * getDicomImage().getHeight();
      }
    }
    if (getDicomImage().getPixelRaster() != null)
    {
      // Units become bytes by sample size: up to 8 bits gives 1 byte, 9 to 16 bits gives 2, more
      // than 16 gives 4. So 524288 at 16 bits gives 1048576 bytes.
      if (getDicomImage().getPixelRaster().getBitsPerPixel() <= 8)
      {
        return size;
      }
      else
        if (getDicomImage().getPixelRaster().getBitsPerPixel() > 16)
      {
        return size * 4;
      }
      else
      {
        return size * 2;
      }
    }
    else
    {
      // Without a pixel raster, 2 bytes per sample is assumed.
      return size * 2;
    }
  }

  /**
   * Initializes Binary Overlays defined in the dicom header if there are any and if they are not loaded yet
   */
  public void initBinaryOverlays()
  {
    //get all binary overlays from the dicom header
    if (myLayerPlanes != null && !myLayerPlanes.isEmpty())
    {
      // If any plane already has an OVERLAY study layer, the overlays were loaded before;
      // returning here stops them being added twice.
      ImageLayerPlane res = IterableUtils.find(myLayerPlanes, new Predicate<ImageLayerPlane>()
      {
        @Override
        public boolean evaluate(ImageLayerPlane object)
        {
          return object.getStudyLayer() != null && object.getStudyLayer().getType() == StudyLayer.LayerType.OVERLAY;
        }
      }); //checks if the binary overlays have been added
      if (res != null) //return if they have
      {
        return;
      }
    }
    List<dicomTLV> groups = getDicomImage().getDicomHeader().getRepeatingGroupTLVs(0x60000010);
    boolean found = false;
    for (int j = 0; j < groups.size(); j++)
    {
      dicomTLV rows = groups.get(j);
      int offset = rows.getGroup() - 0x6000;
      // The name uses the index in the group list, not the group number, so the names run 0, 1, 2
      // whatever the groups are.
      StudyLayerPlane slp = new StudyLayerPlane(null, "Overlay " + j);
      // A null result means that group has no overlay, and the layer is then not marked as
      // displayed.
      ImageLayerPlane po = initBinaryOverlays(slp, offset);
      if (po != null)
      {
        slp.setDisplayed(true);
        found = true;
      }
    }
  }

  /**
   * Initializes a single binary overlay defined in the dicom header
   *
   * @param sl the study layer of the overlay
   * @param groupOffset offset of the group where the overlay is (6000,6050,60C0,etc)
   * @return the created layer, or null if there is no overlay in that group
   */
  ImageLayerPlane initBinaryOverlays(StudyLayerPlane sl, int groupOffset)
  {
    dicomHeader dh = myDicomImage.getDicomHeader();
    dicomTLV rows = dh.getTLVIncrementGroup(0x60000010, groupOffset);
    // Null when the tag is missing from the shifted group, so callers can probe any offset.
    if (rows.getSubGroup() != dicomTLV.getTagSubGroup(0x60000010))
    {
      return null;
    }
    List<dicomTLV> item = dh.getTLVsOfGroup(rows.getGroup());
    // The overlay image matches the owner's width, height and bit depth. This needs a non-null
    // pixel raster.
    dicomImage di = DicomImageFactory.getInstance().getDicomImage(myDicomImage.getWidth(), myDicomImage.getHeight(),
      myDicomImage.getPixelRaster().getBitsPerPixel());
    ImageLayerPlane po = new ImageLayerPlane(this, sl, di);
    po.adaptPixelMatrixForBinaryOverlay(item);
    return po;
  }

  /**
   * Can be added to the ImageSlice for all jai stuff and computation
   *
   * @param dsdose the dicom study to add
   * @param sl the study layer
   * @param type the layer type
   * @param isv the viewer to set the isotropic voxel
   * @return imageLayerplane
   */
  ImageLayerPlane initPlaneLayer(dicomStudy dsdose, StudyLayerPlane sl, StudyLayer.LayerType type, ImageSliceViewer isv)
  {
    dicomImage di = getInterpolatedImageXYZ(getDicomImage(), dsdose, sl, isv);
    if (di == null)
    {
      return null;
    }
    // RTDOSE layers get the dose-specific plane; every other type gets a plain ImageLayerPlane.
    ImageLayerPlane po = type == StudyLayer.LayerType.RTDOSE ? new DosePlaneOverlayShort(this, sl, di) : new ImageLayerPlane(this, sl, di);
    // The layer name is read from the header of the built image, which was cloned from the closest
    // source slice.
    sl.setName(di.getDicomHeader().getTLV(0x0008103E).getString());
    return po;
  }

  /**
   * Gets a dicom image based on the position in space of the baseImage parameter.
   * The dicom image returned will be built from the image(s) of the dsdose study
   * at the z position of the baseImage.
   * If the dicomStudy doesn't have an image at the given position, a linear interpolation of
   * the ImageZPosition will be performed between the two closest slices.
   *
   * @param baseImage the cuurrent dicom image
   * @param dsdose the dicom study to add
   * @param sl the study layer
   * @param isv the viewer to set the isotropic voxel
   * @return dicom image
   */
  private dicomImage getInterpolatedImageXYZ(dicomImage baseImage, dicomStudy dsdose, StudyLayerPlane sl, ImageSliceViewer isv)
  {
    // check if the two images have the same orientation
    boolean areSameOrientation = areSameOrientation(baseImage, dsdose.getDicomImage(dsdose.getNbSlices() / 2));
    // Orientation is compared with the middle slice of dsdose only, so that study is assumed to be
    // uniformly oriented.
    if (!areSameOrientation)
    {
      if (LOGGER.isDebugEnabled()) LOGGER.debug("The images are not the same orientations");
      return null;
    }
    // get z position
    float z = baseImage.getImagePositionZ();
    dicomImage[] closestImages = dsdose.getImagesClosestTo(z);
    // Null means no slice of dsdose covers z, and no layer is built.
    if (closestImages == null)
    {
      if (LOGGER.isDebugEnabled()) LOGGER.debug("No image found at the given zPosition:" + z);
      return null;
    }
    dicomImage di = null;
    Object interpolatedZ = null;
    if (closestImages.length == 1)
    {
      // With one matching slice the result is a clone of it, so the study's own image is not
      // changed.
      di = closestImages[0].clone();
      interpolatedZ = PlanarImage.wrapRenderedImage(di.getPixelRaster().getImage());
      if (sl instanceof StudyLayerDosePlane)
      {
        StudyLayerDosePlane dose = (StudyLayerDosePlane) sl;
        // Dose pixels are rescaled from the slice's own scaling factor to the shared
        // interpretation factor, e.g. 0.002 / 0.001 doubles the values.
        float factor = dose.getDoseScalingFactor(di) / dose.getInterpretationFactor();
        PlanarImage source = PlanarImage.wrapRenderedImage(di.getPixelRaster().getImage());
        interpolatedZ = JAIUtilities.multiply(source, factor);
        di.getDicomHeader().modifyTLV(0x3004000e, "" + dose.getInterpretationFactor()); // redundant
      }
      // The header comes from the source slice. Only the z part of the position is then replaced
      // by the base image's z, so the layer lines up with the base slice.
      di.setDicomHeader((dicomHeader) closestImages[0].getDicomHeader().clone());
      di.getDicomHeader().modifyTLV(0x00200032, di.getImagePositionX() + "\\" +
        di.getImagePositionY() + "\\" + z);
      // Multi-frame tags are stripped because the result is a single frame.
      di.getDicomHeader().removeMultiFrameTags(true);
    }
    else
    {
      di = DicomImageFactory.getInstance().getDicomImage(
        closestImages[0].getWidth(), closestImages[0].getHeight(), closestImages[0].getDepth());
      float[] distances = new float[closestImages.length];
      for (int i = 0; i < closestImages.length; i++)
      {
        distances[i] = Math.abs(closestImages[i].getImagePositionZ() - z);
      }
      // Inverse-distance weights: the nearer slice gets the larger weight. For distances 1 and 3,
      // weight1 = 3/4 and weight2 = 1/4, and the two always sum to 1.
      float weight1 = distances[1] / (distances[0] + distances[1]);
      float weight2 = distances[0] / (distances[0] + distances[1]);
      if (sl instanceof StudyLayerDosePlane)
      {
        StudyLayerDosePlane dose = (StudyLayerDosePlane) sl;
        // Both weights use the scaling factor of the first slice, so both slices are assumed to
        // share one dose scaling.
        weight1 *= (dose.getDoseScalingFactor(closestImages[0])) / dose.getInterpretationFactor();
        weight2 *= (dose.getDoseScalingFactor(closestImages[0])) / dose.getInterpretationFactor();
        di.getDicomHeader().modifyTLV(0x3004000e, "" + dose.getInterpretationFactor()); // redundant
      }
      PlanarImage source1 = PlanarImage.wrapRenderedImage(closestImages[0].getPixelRaster().getImage());
      PlanarImage source2 = PlanarImage.wrapRenderedImage(closestImages[1].getPixelRaster().getImage());
      // The combined image takes over the pixels of the blank image made above; only its size and
      // depth come from the first slice.
      interpolatedZ = JAIUtilities.weightedSum(source1, weight1, source2, weight2);
      di.setDicomHeader((dicomHeader) closestImages[0].getDicomHeader().clone());
      di.getDicomHeader().modifyTLV(0x00200032, di.getImagePositionX() + "\\" +
        di.getImagePositionY() + "\\" + z);
      di.getDicomHeader().removeMultiFrameTags(true);
    }
    boolean stretch = JAIUtilities.stretchToReferenceSize(di, interpolatedZ, baseImage, isv);
    // If stretching to the base image's size fails, no layer is produced.
    return stretch ? di : null;
  }

  /**
   * Checks if the patient orientations of the two images
   * according to their dicom headers are same
   *
   * @param ds1 first dicom
   * @param ds2 second dicom
   * @return boolean value, true for same orientation (approx)
   */
  private boolean areSameOrientation(dicomImage ds1, dicomImage ds2)
  {
    PatientPosition3D[] po1 = getPatientOrientation(ds1);
    PatientPosition3D[] po2 = getPatientOrientation(ds2);
    if (po1 == null || po2 == null)
    {
      return false;
    }
    // Only the row and column direction vectors are compared, within a tolerance.
    return po1[0].equalsApprox(po2[0]) && po1[1].equalsApprox(po2[1]);
  }

  /**
   * Returns the orientation of the dicom image
   *
   * @param ds dicom image
   * @return the X and Y axis orientation in a array of length 2
   */
  private PatientPosition3D[] getPatientOrientation(dicomImage ds)
  {
    float[] floats = ds.getImageOrientation();
    // Exactly six values (two 3D vectors) are needed; anything else makes the images count as not
    // same-oriented.
    if (floats == null || floats.length != 6)
    {
      return null;
    }
    PatientPosition3D[] result = new PatientPosition3D[2];
    result[0] = new PatientPosition3D(floats[0], floats[1], floats[2]);
    result[1] = new PatientPosition3D(floats[3], floats[4], floats[5]);
    return result;
  }

  /**
   * Returns a List of layers that should be rendered on top of this image
   *
   * @return the displayed, ready fusion layers
   */
  @SuppressWarnings("UnusedDeclaration")
  public List<ImageLayerPlane> getLayersForFusion()
  {
    List<ImageLayerPlane> layers = new Vector<>();
    // Only layers that are displayed, marked as fusion and ready are returned, in list order.
    for (ImageLayerPlane ilp : myLayerPlanes)
    {
      StudyLayer studyLayer = ilp.getStudyLayer();
      if (studyLayer != null && studyLayer.isDisplayed() && studyLayer.isFusionLayer() && studyLayer.isReady())
      {
        layers.add(ilp);
      }
    }
    return layers;
  }
  // ===========================================================================
  // Painting objects
  // ===========================================================================
  public interface SliceObjectsProvider
  {
    List<ObjectOverlay> getObjectsToPaint(ImageSlice is);

    boolean isObjectPainted(ObjectOverlay oo);

    void addObject(ObjectOverlay oo);

    Frame getParentFrame();

    void removeObject(ObjectOverlay oo, ImageSlice is);
  }

  /**
   * Paint all visible and painted objects
   *
   * @param g  Graphics to paint on
   * @param is ImageSlice to which this objects are added to
   */
  public void paint(Graphics g, ImageSlice is)
  {
    if (is.getObjectsProvider() == null)
    {
      return;
    }
    List<ObjectOverlay> ob= is.getObjectsProvider().getObjectsToPaint(is);
    if (ob == null)
    {
      return;
    }
    // save default stroke to restore after setting the customized stroke
    Graphics2D graphics2D = (Graphics2D) g;
    // The caller's stroke is saved here and put back after all painting. Errors from single
    // objects are caught in the loop, so the restore is reached.
    Stroke stroke = graphics2D.getStroke();
    graphics2D.setStroke(is.getDefaultStroke());
    if (is.isSpecialPaintMode())
    {
      g.setFont(is.getTextFont(is.getDefaultFontSize()));
    }
    ImageSliceViewer isv = is.getImageSliceViewer();
    for (ObjectOverlay oo : ob) {
      try {
        // Reference lines are always painted without labels, and skip the viewer checks below.
        if (oo instanceof ComplexObjectRefLine) // ref line debug
        {
          oo.paint(g, is, false);
          continue;
        }
        {
          // With no viewer the slice is a magnified view: the object is painted without labels,
          // and isv is not needed below.
          if (isv == null) // paint on magnified image
          {
            oo.paint(g, is, false);
            continue;
          } else if (isv instanceof ImageWindow && oo.isOnAllSlices() && oo.getDicomImage() == this.getDicomImage()) {
            // paint original objects in the other windows (ref lines)
            ImageWindow iw = (ImageWindow) isv;
            // An object on all slices that belongs to this image also shows in the other slices of
            // the window, so those are repainted.
            iw.repaintSlicesExcept(this.getDicomImage());
          }
        }
        oo.paint(g, is, isv.getImageWindowParam().isLabelsDisplayed());
      } catch (RuntimeException e) // this is to prevent buggy paint errors
      {
        LOGGER.error(e.getMessage(), e);
      }
    }
    if (isv != null && isv.getImageWindowParam().getDisplayText())
    {
      Color color = g.getColor();
      g.setColor(Color.YELLOW);
      for (ImageLayerPlane plane : myLayerPlanes)
      {
        if (plane instanceof DosePlaneOverlayShort && isv instanceof ImageWindow)
        {
          DosePlaneOverlayShort plane2 = (DosePlaneOverlayShort) plane;
          if (plane2.isPaintNormalizationPoint())
          {
            VoxelPosition3D normalizationPoint = plane2.getNormalizationPoint();
            Pixel3DPosition pixelPosition = (new Millimetric3DPosition(normalizationPoint)).toPixelPosition(isv);
            // Three concentric circles are drawn around the normalization point, with diameters
            // 18, 30 and 42 display pixels.
            int diam = 6;
            for (int i = 0; i < 3; i++)
            {
              diam += 12;
              int x = is.computeDisplayX(pixelPosition.getX().intValue());
              int y = is.computeDisplayY(pixelPosition.getY().intValue());
              g.drawOval(x - diam / 2, y - diam / 2, diam, diam);
            }
          }
        }
      }
      // The caller's colour is restored after the yellow markers.
      g.setColor(color);
    }
    // reset the default stroke
    graphics2D.setStroke(stroke);
  }

  // ===========================================================================
  // Clone methods
  // ===========================================================================
  /**
   * Create a copy of all visible objects
   *
   * @param viewer the ImageSliceViewer to be used (can be null)
   * @return the new objects
   */
  public List<ObjectOverlay> createCopyOfVisibleObjects(ImageSliceViewer viewer)
  {
    List<ObjectOverlay> objects = new ArrayList<>();
    List<ObjectOverlay> visibleObjects = getVisibleObjects();
    if (visibleObjects != null)
    {
      // All copies share one new MultiSliceObject, so they are grouped together rather than linked
      // to the originals' groups.
      MultiSliceObject msobj = new MultiSliceObject(null, null, false);
      for (ObjectOverlay oo : visibleObjects)
      {
        ObjectOverlay copy = oo.copy(msobj);
        // The colour is set explicitly on each copy so it matches the original.
        copy.setColor(oo.getColor());

        // Reference lines are kept only when a viewer is given and their basic line is painted;
        // all other objects are always kept.
        if (oo instanceof ComplexObjectRefLine)
        {
          if (viewer != null)
          {
            ComplexObjectRefLine refLine = (ComplexObjectRefLine) oo;
            if (refLine.getParams().getBasicLine().getParams().isPainted())
            {
              objects.add(copy);
            }
          }
        }
        else
        {
          objects.add(copy);
        }
      }

    }
    return objects;
  }

  /**
   * Create a copy of all visible objects of another ImageLayerList, attached to this list's image
   *
   * @param originalImageLayerList the list whose visible objects are copied
   * @param viewer the ImageSliceViewer to be used (can be null)
   * @param currentImageSlice the slice set on the original objects before copying (can be null)
   * @return the new objects
   */
  public List<ObjectOverlay> createCopyOfVisibleObjectsFrom(ImageLayerList originalImageLayerList,
                                                            ImageSliceViewer viewer,
                                                            ImageSlice currentImageSlice)
  {
    List<ObjectOverlay> objects = new ArrayList<ObjectOverlay>();
    List<ObjectOverlay> visibleObjects = originalImageLayerList.getVisibleObjects();
    if (visibleObjects != null)
    {
      MultiSliceObject msobj = new MultiSliceObject(null, null, false);
      for (ObjectOverlay oo : visibleObjects)
      {
        if (currentImageSlice != null)
        {
          // This changes the original objects' slice before copying, so the copy is made for that
          // slice.
          oo.setImageSlice(currentImageSlice);
        }

        ObjectOverlay copy = oo.copy(msobj);
        copy.setColor(oo.getColor());

        // reset the object reference as we keep this object only temporarily.
        // It might create confusion later on if it holds a valid imageObjectReference
        copy.getObjectOverlayParams()
          .getObjectReferences().setDicomImage(this.getDicomImage());

        // The same reference-line filter as in createCopyOfVisibleObjects.
        if (oo instanceof ComplexObjectRefLine)
        {
          if (viewer != null)
          {
            ComplexObjectRefLine refLine = (ComplexObjectRefLine) oo;
            if (refLine.getParams().getBasicLine().getParams().isPainted())
            {
              objects.add(copy);
            }
          }
        }
        else
        {
          objects.add(copy);
        }
      }

    }
    return objects;
  }

} // end ImageLayerList
