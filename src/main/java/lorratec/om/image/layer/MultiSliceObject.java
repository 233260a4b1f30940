/*
 * Groups the overlay shapes drawn on several image slices into one named, coloured object that
 * registers itself with its StudyLayerObjects. Reading from a header runs in stages:
 * initStructFromHeader sets number, name and description, initStructObjectsFromHeader sets the
 * colour and builds overlays through DicomObjectSerializer, and addStructObservationsFromHeader
 * sets the interpreted type. The build methods write the same fields back as dicomTLV vectors,
 * with getNumber linking the ROI, contour and observation items. The property methods expose the
 * fields to a table by integer index. computeVolume and computeRtStructVolume sort the distinct
 * images of the overlays and add up a per-slice polygon area, with contained polylines taken as
 * holes.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientAxes;

public class MultiSliceObject {
   private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);


   private StudyLayerObjects myStudyLayer = null;
   private Vector<ObjectOverlay> myObjects = new Vector<>();
   private boolean displayed = true;
   /**
    * Stays -1 until setNumber or a header read assigns it, so an object built in code and
    * serialised before that writes "-1".
    */
   private int number = -1;
   private String name = "";
   private String description = "";
   /**
    * Evaluated once, when the class loads, so changing the property later does not affect objects
    * created afterwards.
    */
   public static final Color DEFAULT_COLOR = thisLorratecApplication.getBooleanProperty("isBlackWhiteScreen", false) ? new Color(204, 204, 204) : Color.yellow;
   private Color color = DEFAULT_COLOR;
   /**
    * Begins with the empty string, which matches the default of interpretedType.
    */
   public static final String[] interpretationTypes = {"", "EXTERNAL", "PTV", "CTV", "GTV", "TREATED_VOLUME", "IRRAD_VOLUME", "BOLUS", "AVOIDANCE", "ORGAN", "MARKER", "REGISTRATION",
         "ISOCENTER", "CONTRAST_AGENT", "CAVITY", "BRACHY_CHANNEL", "BRACHY_ACCESSORY", "BRACHY_SRC_APP", "BRACHY_CHNL_SHLD"};
   private String interpretedType = "";
   private boolean volumic = false;

   /**
    * The index constants follow the order of propertyNames, so each value doubles as the index of
    * its translated label.
    */
   public static final int CURRENT = 0;
   public static final int NAME = 1;
   public static final int TYPE = 2;
   public static final int COLOR = 3;
   public static final int MODIFIABLE = 4;
   public static final int VISIBLE = 5;
   public static final int DESCRIPTION = 6;
   public static final int INTERPRETED_TYPE = 7;

   /**
    * The object is handed to the layer before volumic is assigned, so any code run inside
    * addObject sees volumic as false.
    */
   public MultiSliceObject(final StudyLayerObjects sl, final String name, final boolean volumic) {
      super();
      this.myStudyLayer = sl;
      this.setName(name);
      if (this.myStudyLayer != null) {
         this.myStudyLayer.addObject(this);
      }
      this.volumic = volumic;
   }

   public StudyLayerObjects getStudyLayer() {
      return this.myStudyLayer;
   }

   public Vector<ObjectOverlay> getObjects() {
      return this.myObjects;
   }

   public int getNumberOfObjects() {
      if (this.myObjects == null) {
         return 0;
      }
      return this.myObjects.size();
   }

   int getNumber() {
      return this.number;
   }

   public void setNumber(final int number) {
      this.number = number;
   }

   public String getName() {
      return this.name;
   }

   void setName(final String name) {
      this.name = name;
   }

   String getDescription() {
      return this.description;
   }

   void setDescription(final String description) {
      this.description = description;
   }

   public Color getColor() {
      return this.color;
   }

   Color getRealColor() {
      return this.color;
   }

   public void setColor(final Color color) {
      if (color == null) {
         return;
      }

      this.color = color;
   }

   public String getInterpretedType() {
      return this.interpretedType;
   }

   public void setInterpretedType(final String interpretedType) {
      this.interpretedType = interpretedType;
   }

   boolean isDisplayed() {
      return this.displayed;
   }

   /**
    * The current state is read from the study layer at call time, so a later change of current
    * object does not restore this flag.
    */
   void setDisplayed(final boolean displayed) {
      // the current object always stays displayed
      this.displayed = this.isCurrent() || displayed;
   }

   boolean isCurrent() {
      // Compares by identity, so an equal-looking copy registered in another layer is never
      // current here.
      return this.myStudyLayer != null && this.myStudyLayer.getCurrentObject() == this;
   }

   boolean isEmpty() {
      return this.myObjects == null || this.myObjects.isEmpty();
   }

   /**
    * The copy registers with sl through the constructor, and each overlay is copied onto it and
    * then added with addMe. Description and displayed keep their defaults.
    */
   MultiSliceObject copy(final StudyLayerObjects sl) {
      final MultiSliceObject msobj = new MultiSliceObject(sl, this.getName(), this.volumic);
      this.copyData(msobj);
      return msobj;
   }

   private void copyData(final MultiSliceObject msobj) {
      // With no source overlay list, nothing is copied, not even number or colour.
      if (msobj == null || this.myObjects == null) {
         return;
      }

      msobj.setNumber(this.getNumber());
      msobj.setColor(this.getRealColor());
      msobj.setInterpretedType(this.getInterpretedType());

      for (int i = 0; i < this.myObjects.size(); i++) {
         final ObjectOverlay from = this.myObjects.elementAt(i);
         if (from != null) {
            final ObjectOverlay ol = from.copy(msobj);
            if (ol != null) {
               ol.addMe();
            }
         }
      }
   }

   public void setEnabled(final boolean enabled) {
      if (this.myObjects == null) {
         return;
      }

      for (int i = 0; i < this.myObjects.size(); i++) {
         final ObjectOverlay oo = this.myObjects.elementAt(i);
         // Elements are not checked for null here, unlike in copyData.
         oo.setEnabled(enabled);
      }
   }

   /**
    * Overlays are removed before the layer drops its reference to this object, so removeAllObjects
    * still finds myStudyLayer set.
    */
   public void removeMe() {
      this.removeAllObjects();
      if (this.myStudyLayer != null) {
         this.myStudyLayer.removeObjectRefs(this);
      }
   }

   public void addObject(final ObjectOverlay oo) {
      // Duplicates are not checked, so the same overlay can be held twice. A non-volumic object
      // accepts every non-null overlay.
      if (this.myObjects == null || oo == null) {
         return;
      }

      // a volumic object only accepts volumic overlays or multi-slice measures
      if (this.volumic && !oo.isVolumic() && this.volumic && !oo.inMultiSliceMeasure()) {
         return;
      }

      this.myObjects.addElement(oo);
   }

   void removeObjectRefs(final ObjectOverlay oo) {
      // Without a study layer the overlay is not removed at all, not even from myObjects.
      if (this.myObjects == null || this.getStudyLayer() == null) {
         return;
      }

      // The on-all-slices flag is cleared before removal so that the layer holds no flag for an
      // overlay this object no longer owns.
      if (this.getStudyLayer().isObjectOnAllSlices(oo)) {
         this.getStudyLayer().setObjectOnAllSlices(oo, false);
      }

      this.myObjects.removeElement(oo);
   }

   public void removeAllObjects() {
      // Requires a study layer. Without one, the overlays stay in place.
      if (this.myObjects == null || this.myStudyLayer == null) {
         return;
      }

      // Each pass relies on oo.removeMe taking the overlay out of myObjects. The lock on the layer
      // keeps other code that locks the same layer from seeing a half-emptied list.
      synchronized (this.myStudyLayer) {
         while (!this.myObjects.isEmpty()) {
            final ObjectOverlay oo = this.myObjects.elementAt(0);
            oo.removeMe();
            // make sure the loop ends even if the overlay did not unregister itself
            if (!this.myObjects.isEmpty() && this.myObjects.elementAt(0) == oo) {
               MultiSliceObject.LOGGER.error("Failed to remove the object overlay :" + oo);
               this.myObjects.removeElementAt(0);
            }
         }
      }
   }

   @Override
   public String toString() {
      final StringBuilder res = new StringBuilder();

      res.append("MultiSliceObject " + this.getNumber() + "\n");
      res.append("   Name: " + this.getName() + "\n");
      res.append("   InterpretedType: " + this.getInterpretedType() + "\n");
      res.append("   Number of components: " + this.getNumberOfObjects() + "\n");

      return res.toString();
   }

   /**
    * Only entries in group 0x3006 are matched, by subgroup against three tags. If a tag repeats,
    * the last value wins. Every element must be a dicomTLV, or the cast fails.
    */
   void initStructFromHeader(final Vector msobjData) {
      dicomTLV tlv = null;

      for (int j = 0; j < msobjData.size(); j++) {
         tlv = (dicomTLV) msobjData.elementAt(j);
         if (tlv.getGroup() == 0x3006) {
            if (tlv.getSubGroup() == dicomTLV.getTagSubGroup(805699618)) {
               this.setNumber(tlv.getInt());
            } else if (tlv.getSubGroup() == dicomTLV.getTagSubGroup(805699622)) {
               this.setName(tlv.getString());
            } else if (tlv.getSubGroup() == dicomTLV.getTagSubGroup(805699624)) {
               this.setDescription(tlv.getString());
            }
         }
      }
   }

   /**
    * A colour tag sets the colour; setColor ignores a null result from decodeColor. Either of the
    * two sequence tags starts reading the contour items.
    */
   void initStructObjectsFromHeader(final Vector msobjData) {
      dicomTLV tlv = null;

      for (int j = 0; j < msobjData.size(); j++) {
         tlv = (dicomTLV) msobjData.elementAt(j);
         if (tlv.getTag() == 805699626) {
            this.setColor(LayerUtilities.decodeColor(tlv.getString()));
         } else if (tlv.getTag() == 805699648 || tlv.getTag() == 805765120) {
            this.initStructObjectsFromItem(tlv);
         }
      }
   }

   private void initStructObjectsFromItem(final dicomTLV contourSequence) {
      int nbImageMissing;
      boolean imagePresent;
      DicomObjectSerializer serializer;
      // Early stopping is on by default and is switched off only by setting the property to true.
      final boolean stopEarly = !(thisLorratecApplication.getBooleanProperty("rt.doNotStopEarlyIfImagesNotFound", false));
      final Vector<Vector<dicomTLV>> related = contourSequence.getRelatedTLV();
      nbImageMissing = 0;

      for (final List<dicomTLV> item : related) {

         final String type;
         // Items that lack the geometric type tag are skipped without being counted as missing.
         dicomTLV tlv = dicomHeader.findTLVInVector(805699650, (Vector) item);
         if (tlv != null) {
            type = tlv.getString().trim();
         } else {
            continue;
         }
         ObjectOverlay obj;
         serializer = new DicomObjectSerializer();
         imagePresent = serializer.initStructFromHeader(type, item, this);
         obj = serializer.getComplexObject();
         // An unknown geometric type gives no object. It is logged and does not count toward the
         // missing-image limit.
         if (obj == null) {
            MultiSliceObject.LOGGER.info("MultiSliceObject.initFromHeader: contour geometric type is " + type);
            continue;
         }

         if (imagePresent) {
            continue;
         }

         // the contour refers to an image that is not loaded: drop it
         obj.removeMe();

         nbImageMissing++;

         // For example, with the default setting the tenth item whose image is absent ends the
         // loop, so items after it are never read, even if their images are loaded.
         if (stopEarly && nbImageMissing >= 10) {
            MultiSliceObject.LOGGER.error("More than {} images could not be found => giving up, RTSTRUCT won't be displayed", nbImageMissing);
            break;
         }
      }
   }

   void addStructObservationsFromHeader(final Vector msobjData) {
      dicomTLV tlv = null;

      for (int j = 0; j < msobjData.size(); j++) {
         tlv = (dicomTLV) msobjData.elementAt(j);
         // Copies the interpreted type when the subgroup matches; the last match wins.
         if (tlv.getGroup() == 0x3006 && tlv.getSubGroup() == dicomTLV.getTagSubGroup(805699748))
         {
            this.setInterpretedType(tlv.getString());
         }
      }
   }

   /**
    * Emits five elements in a fixed order: the number, a string copied from tag 2097234 of
    * imageHeader, the name, the description and an empty string. The header must hold that tag, or
    * getTLV's result is dereferenced as null.
    */
   Vector<dicomTLV> buildStructROIItem(final dicomHeader imageHeader) {
      final Vector<dicomTLV> elem = new Vector<>();
      dicomTLV t = null;

      t = new dicomTLV();
      t.createFromString(805699618, String.valueOf(this.getNumber()));
      // Each value is padded to even length by makeItEven, except the copied header string, which
      // is padded with a null byte instead.
      t.makeItEven();
      elem.addElement(t);

      final String temp = imageHeader.getTLV(2097234).getString();
      t = new dicomTLV();
      t.createFromString(805699620, temp);
      t.trailWithNull();
      elem.addElement(t);

      t = new dicomTLV();
      t.createFromString(805699622, this.getName());
      t.makeItEven();
      elem.addElement(t);

      t = new dicomTLV();
      t.createFromString(805699624, this.getDescription());
      t.makeItEven();
      elem.addElement(t);

      t = new dicomTLV();
      t.createFromString(805699638, "");
      t.makeItEven();
      elem.addElement(t);

      return elem;
   }

   public boolean isVolumic() {
      return this.volumic;
   }

   /**
    * The number is written under a different tag than in buildStructROIItem but with the same
    * value, which lets readers pair the two items.
    */
   Vector<dicomTLV> buildStructROIContourItem() {
      final Vector<dicomTLV> elem = new Vector<>();
      dicomTLV t = null;

      t = new dicomTLV();
      t.createFromString(805699716, String.valueOf(this.getNumber()));
      t.makeItEven();
      elem.addElement(t);

      t = new dicomTLV();
      t.createFromString(805699626, LayerUtilities.codeColor(this.getRealColor()));
      t.makeItEven();
      elem.addElement(t);


      final dicomTLV tlv = this.buildStructContourSequenceTLV();
      // The contour sequence is added only when at least one overlay was serialised, so an object
      // with no complete volumic overlay writes just number and colour.
      if (tlv != null && !tlv.getRelatedTLV().isEmpty()) {
         dicomHeader.addATLV(tlv, elem);
      }
      return elem;
   }

   private dicomTLV buildStructContourSequenceTLV() {
      Vector elem;
      // Returns null for an empty list, which the caller checks before reading relatedTLV.
      if (this.myObjects.isEmpty()) {
         return null;
      }

      final dicomTLV contourSeq = new dicomTLV(805699648, null);
      contourSeq.relatedTLV = new Vector<>();

      for (int i = 0; i < this.myObjects.size(); i++) {
         final ObjectOverlay oo = this.myObjects.elementAt(i);
         // Overlays are renumbered 1..n by position before filtering, so the written contours can
         // have gaps, for example 1 and 3 when overlay 2 is not volumic.
         oo.setNumber(i + 1);
         if (!oo.isVolumic()) {
            continue;
         }
         if (!(oo.isComplete())) {
            continue;
         }
         // Volumic, complete overlays that are not SerializableComplexObject are numbered but not
         // written.
         if (oo instanceof SerializableComplexObject) {
            elem = new DicomObjectSerializer((SerializableComplexObject) oo).buildStructContourItem();

            contourSeq.relatedTLV.add(elem);
         }
      }

      return contourSeq;
   }

   /**
    * The caller supplies i as the observation number; the number, interpreted type and an empty
    * value follow it.
    */
   Vector<dicomTLV> buildStructROIObservationsItem(final int i) {
      final Vector<dicomTLV> elem = new Vector<>();
      dicomTLV t = null;

      t = new dicomTLV();
      t.createFromString(805699714, String.valueOf(i));
      t.makeItEven();
      elem.addElement(t);

      t = new dicomTLV();
      t.createFromString(805699716, String.valueOf(this.getNumber()));
      t.makeItEven();
      elem.addElement(t);

      t = new dicomTLV();
      t.createFromString(805699748, this.getInterpretedType());
      t.makeItEven();
      elem.addElement(t);

      t = new dicomTLV();
      t.createFromString(805699750, "");
      t.makeItEven();
      elem.addElement(t);

      return elem;
   }

   /**
    * The z range covers volumic overlays only. A non-volumic first element leaves minZ at
    * MAX_VALUE and maxZ at -MAX_VALUE, so later mins and maxes still work.
    */
   protected Vector getConcernedDicomImagesOfROI() {
      float minZ = Float.MAX_VALUE;
      float maxZ = -Float.MAX_VALUE;
      for (int i = 0; i < this.myObjects.size(); i++) {
         final ObjectOverlay oo = this.myObjects.elementAt(i);
         if (!oo.isVolumic()) {
            continue;
         }
         final float z = oo.getDicomImage().getImagePositionZ();
         if (i == 0) {
            minZ = z;
            maxZ = z;
         } else {
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
         }
      }
      // With no volumic overlay, the bounds passed stay at Float.MAX_VALUE and -Float.MAX_VALUE.
      final Vector images = this.getStudyLayer().getStudyLayerList().getDicomStudy().getBoundedImages(minZ, maxZ);
      return images;
   }


   /**
    * Labels are translated once, at class load, in the order of the index constants.
    */
   private static final String[] propertyNames = {Language.translate("Current"), Language.translate("Name"), Language.translate("Type"), Language.translate("Color"),
         Language.translate("Modifiable"), Language.translate("Visible"), Language.translate("Description"), Language.translate("Interpreted type")};

   /**
    * Any index outside 0..7 throws ArrayIndexOutOfBoundsException.
    */
   public static String getPropertyName(final int property) {
      return propertyNames[property];
   }

   public Object getPropertyValue(final int property) {
      switch (property) {
         // TYPE and INTERPRETED_TYPE both return the interpreted type. MODIFIABLE needs a study
         // layer, as it is read without a null check.
         case CURRENT:
            return this.isCurrent();
         case NAME:
            return this.getName();
         case TYPE:
            return this.getInterpretedType();
         case COLOR:
            return this.getRealColor();
         case MODIFIABLE:
            return this.myStudyLayer.isModifiable();
         case VISIBLE:
            return this.isDisplayed();
         case DESCRIPTION:
            return this.getDescription();
         case INTERPRETED_TYPE:
            return this.getInterpretedType();
         default:
            return null;
      }
   }

   /**
    * MODIFIABLE is never editable. Name, type and colour are locked when the layer is not
    * modifiable, while the other fields, INTERPRETED_TYPE included, stay editable.
    */
   public boolean isPropertyEditable(final int property) {
      if (property == MODIFIABLE) {
         return false;
      }
      if (!this.myStudyLayer.isModifiable() && (property == NAME || property == TYPE || property == COLOR)) {
         return false;
      }
      return true;
   }


   public void setPropertyValue(final Object value, final int property) {
      switch (property) {
         case CURRENT:
            // Setting CURRENT to false does nothing; an object stops being current only when
            // another is made current.
            if ((Boolean) value) {
               this.myStudyLayer.setCurrentObject(this);
               this.getStudyLayer().getStudyLayerList().getReferenceImageWindow().repaintMyDicomStudySlices();
            }
            break;

         case NAME:
            this.setName(value.toString());
            break;

         case TYPE:
            this.setInterpretedType(value.toString());
            break;

         case COLOR:
            // A null value leaves the colour unchanged, yet a displayed object is still repainted.
            this.setColor((Color) value);
            if (this.isDisplayed()) {
               this.getStudyLayer().getStudyLayerList().getReferenceImageWindow().repaintMyDicomStudySlices();
            }
            break;

         case VISIBLE:
            // Always repaints, even when setDisplayed kept the current object visible against the
            // request.
            this.setDisplayed((Boolean) value);
            this.getStudyLayer().getStudyLayerList().getReferenceImageWindow().repaintMyDicomStudySlices();
            break;
         case DESCRIPTION:
            this.setDescription(value.toString());
            break;
         case INTERPRETED_TYPE:
            this.setInterpretedType(value.toString());
            break;

      }
   }

   /**
    * Sums surface times half the gap between a slice's neighbours. The first and last slices use
    * themselves as one neighbour, so each covers half a gap. Example: three slices 2 apart with
    * areas 10, 20 and 10 give 10*2/2 + 20*4/2 + 10*2/2 = 60.
    */
   public float computeVolume() {
      if (!this.isVolumic() || this.isEmpty()) {
         return 0f;
      }

      final ArrayList<DicomUtilities.DicomSortElementProvider> images = new ArrayList<>();
      for (final ObjectOverlay obj : this.myObjects) {
         // Special overlays are left out, and addElementUnique keeps each image once, however many
         // contours it carries.
         if (!obj.getObjectOverlayParams().isSpecialObject()) {
            VectorUtilities.addElementUnique(images, obj.getDicomImage());
         }
      }

      final List<DicomUtilities.DicomSortElementProvider> sortedImages = DicomUtilities.sortByImagePosition(images);

      if (sortedImages.isEmpty()) {
         return 0f;
      }

      float volume = 0f;
      // The axes of the first sorted image are used to measure every gap.
      final PatientAxes patientAxes = DicomUtilities.getPatientAxes(sortedImages.get(0));
      for (int i = 0; i < sortedImages.size(); i++) {
         final dicomImage image = (dicomImage) sortedImages.get(i);

         final float surface = this.getSurfaceOfCurvesOnImage(image);

         // each slice contributes half the distance between its neighbours
         DicomUtilities.DicomSortElementProvider imagePrev = image;
         DicomUtilities.DicomSortElementProvider imageNext = image;
         if (i < sortedImages.size() - 1) {
            imageNext = sortedImages.get(i + 1);
         }
         if (i > 0) {
            imagePrev = sortedImages.get(i - 1);
         }

         final double distance = DicomUtilities.computeDistance(imagePrev, imageNext, patientAxes);
         volume = (float) (volume + surface * Math.abs(distance) / 2);
      }

      return volume;
   }

   /**
    * Sums surface times slice spacing per image. A NaN surface, or a positive surface on an image
    * with unknown spacing, resets the result to 0 and stops. Images with zero surface are skipped,
    * even if their spacing is unknown.
    */
   public float computeRtStructVolume() {
      if (!this.isVolumic() || this.isEmpty()) {
         return 0f;
      }

      final ArrayList<DicomUtilities.DicomSortElementProvider> images = new ArrayList<>();
      for (final ObjectOverlay obj : this.myObjects) {
         if (!obj.getObjectOverlayParams().isSpecialObject()) {
            VectorUtilities.addElementUnique(images, obj.getDicomImage());
         }
      }

      final List<DicomUtilities.DicomSortElementProvider> sortedImages = DicomUtilities.sortByImagePosition(images);

      float volume = 0f;
      for (int i = 0; i < sortedImages.size(); i++) {
         final dicomImage image = (dicomImage) sortedImages.get(i);

         final float surface = this.getSurfaceOfCurvesOnImage(image);
         final Float thickness = image.getSliceSpacing();
         if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Volume computation: (struct: '%s' img: %d): surface=%6.1f thickness=%4.2f slice vol = %6.1f", this.getName(), image.getInstanceNumber(),
                  surface, thickness, (surface * image.getThickness())));
         }
         if (Float.isNaN(surface)) {
            MultiSliceObject.LOGGER.error("At least one of the RT struct surfaces cannot be caluclated, volume cannot be computed");
            volume = 0f;
            break;
         }
         if (surface > 0f) {
            if (thickness == null) {
               MultiSliceObject.LOGGER.error("Found a surface on an image with thickness that cannot be determined, volume computation will be wrong");
               volume = 0f;
               break;
            }
            volume = volume + surface * (thickness);
         }
      }
      if (MultiSliceObject.LOGGER.isDebugEnabled()) {
         MultiSliceObject.LOGGER.debug(String.format("Volume computation: (struct: '%s' nb structs: %d): volume = %6.1f", this.getName(), sortedImages.size(), volume));
      }
      return volume;
   }

   /**
    * Any overlay on the image that is not a ComplexObjectPolyline makes the whole slice count as
    * 0. Example: outer polyline 100 containing one of 30, plus a separate 20, gives 100 - 30 + 20
    * = 90.
    */
   private float getSurfaceOfCurvesOnImage(final dicomImage image) {
      float surface = 0;
      final List<ObjectOverlay> objects = this.getObjectsOnImage(image);

      for (final ObjectOverlay object : objects) {
         if (!(object instanceof ComplexObjectPolyline)) {
            return surface;
         }
      }

      if (objects.isEmpty()) {
         return surface;
      }

      // A single non-special polyline is counted directly and marked treated so that the final
      // loop does not add it again.
      if (objects.size() == 1 && !objects.get(0).getObjectOverlayParams().isSpecialObject()) {
         surface = (float) (surface + objects.get(0).getSurfaceMeasure());
         ((ComplexObjectPolyline) objects.get(0)).setTreated(true);
      } else {
         // polylines contained in another one are holes: subtract them from the outer surface
         for (int i = 0; i < objects.size(); i++) {
            boolean containingObject = false;
            final ComplexObjectPolyline firstPolyline = (ComplexObjectPolyline) objects.get(i);
            for (int j = 0; j < objects.size(); j++) {
               if (i == j) {
                  continue;
               }
               final ComplexObjectPolyline secondPolyline = (ComplexObjectPolyline) objects.get(j);
               // Containment is tested only between non-special polylines. Each contained one is
               // subtracted and marked treated, and the container is added once if it held any.
               if (!firstPolyline.getObjectOverlayParams().isSpecialObject() && !secondPolyline.getObjectOverlayParams().isSpecialObject() && firstPolyline.getBasicPolyline().contains(
                     secondPolyline.getBasicPolyline())) {
                  surface = (float) (surface - secondPolyline.getSurfaceMeasure());
                  secondPolyline.setTreated(true);
                  containingObject = true;
               }
            }

            if (containingObject) {
               surface = (float) (surface + firstPolyline.getSurfaceMeasure());
               firstPolyline.setTreated(true);
            }
         }
      }

      // Adds the non-special polylines that no containment test counted, meaning those that
      // neither contain nor are contained.
      for (final ObjectOverlay obj : objects) {
         if ((obj.getObjectOverlayParams().isSpecialObject()) || ((ComplexObjectPolyline) obj).isTreated()) {
            continue;
         }
         surface = (float) (surface + obj.getSurfaceMeasure());
      }

      return surface;
   }

   private List<ObjectOverlay> getObjectsOnImage(final dicomImage image) {
      final List<ObjectOverlay> result = new ArrayList<>();
      for (final ObjectOverlay obj : this.myObjects) {
         // Matches by image identity, not by position.
         if (obj.getDicomImage() == image) {
            result.add(obj);
         }
      }
      return result;
   }

   /**
    * Returns a new list, so callers may change it without touching myObjects. Special overlays are
    * excluded, and duplicates appear once.
    */
   public List<ObjectOverlay> getVolumeCurves() {
      final List<ObjectOverlay> volumeCurves = new ArrayList<>();
      if (!this.isVolumic() || this.isEmpty()) {
         return volumeCurves;
      }
      for (final ObjectOverlay obj : this.myObjects) {
         if (!(obj.getObjectOverlayParams()).isSpecialObject()) {
            VectorUtilities.addElementUnique(volumeCurves, obj);
         }
      }
      return volumeCurves;
   }
}
