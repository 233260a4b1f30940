package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.ScreenPoint;

/**
 * A valuePointer showing a value at a point of the image. Follows the mouse
 * and is placed by a single click on the image.
 */
public abstract class ComplexObjectValuePointer extends ComplexObject
{
   /**
    * Number of mouse clicks required for drawing a valuePointer.
    */
   private static int nbOfClicks = 1;

   /**
    * Basic object pointer value.
    */
   protected BasicObjectPointerValue basicObjectPointerValue;

   /**
    * MoveGroup of the ComplexObjectValuePointer.
    */
   protected MoveGroup houndsfieldGroup = new MoveGroup(this);


   /**
    * Instantiates a new ComplexObjectValuePointer.
    */
   public ComplexObjectValuePointer()
   {
   // only for inheritance
   }


   /**
    * Instantiates a new ComplexObjectValuePointer object, specifying the
    * measureDataModel to attach it to and its sliceImage.
    * 
    * @param hounsfieldDataModel
    *           the measureDataModel to attach to.
    * @param imageSlice
    *           the image slice.
    */
   public ComplexObjectValuePointer(MeasureDataModel hounsfieldDataModel, ImageSlice imageSlice)
   {
      this();
      dataModel = hounsfieldDataModel;
      currentImageSlice = imageSlice;
   }


   /**
    * Loads a ComplexObjectValuePointer from its measureDataModel, in particular
    * from its value point.
    */
   public void loadFromDataModel()
   {
      // The value is read from point index 1 of the data model. The label shows the model's stored
      // main string rather than a recomputed value.
      ImagePoint hounsfieldImagePoint = toImagePoint(dataModel.getPointAt(1));
      basicObjectPointerValue = createPointerValue(hounsfieldImagePoint, this);
      basicObjectPointerValue.getParams().setLabelText(new String[]
      { dataModel.getMainStringValue() });
      basicObjectPointerValue.finishPointerValue();
      addBasicObject(basicObjectPointerValue, false);
      addBasicObject(basicObjectPointerValue.getValuePoint(), true);

      // The value point drags the pointer, while the label stays independent so it can be
      // repositioned separately.
      houndsfieldGroup.addMovedBasicObject(basicObjectPointerValue.getValuePoint());
      houndsfieldGroup.addIndependentBasicObject(basicObjectPointerValue);

      // to load the right color
      ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
      // The stored RGB is reapplied after the objects are added so the loaded pointer matches its
      // saved colour.
      setColor(colorRGB.getColor());
      setBasicObjectsActionsProducer();
   }


   public abstract BasicObjectPointerValue createPointerValue(ImagePoint imagePoint, ComplexObject complexObject);


   public abstract MeasureDataModel createMeasureDataModel();


   @Override
   protected ComplexObjectParams initialiseParams()
   {
      return new ComplexObjectPointerValueParams();
   }


   /**
    * Places the valuePointer inside the image bounds and, if recorded, creates
    * the measureDataModel and completes the measure.
    * 
    * @param me
    *           the mouse event.
    */
   public void actionWhenClick(MouseEvent me)
   {
      if (currentImageSlice != null)
      {
         ImagePoint imageMousePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

         // basicObjectPointerValue is created during the moves that come before the first click. A
         // click with no prior move over an image would find it null.
         if (nbClicks == 1)
         {
            dicomImage displayedDicomImage = currentImageSlice.getCurrentlyDisplayedDicomImage();
            if (displayedDicomImage != null)
            {
               Rectangle3D<ImagePoint> bounds = new Rectangle3D<ImagePoint>(new ImagePoint(0.0, 0.0), new ImagePoint(
                     displayedDicomImage.getWidth(), displayedDicomImage.getHeight()));
               // Clicks outside the displayed image's pixel bounds are ignored. The pointer keeps
               // following the mouse and nothing is recorded.
               if (bounds.contains(imageMousePoint))
               {
                  basicObjectPointerValue.getValuePoint().getParams().setImagePoint(imageMousePoint);
                  basicObjectPointerValue.finishPointerValue();

                  houndsfieldGroup.addMovedBasicObject(basicObjectPointerValue.getValuePoint());
                  houndsfieldGroup.addIndependentBasicObject(basicObjectPointerValue);
                  setBasicObjectsActionsProducer();

                  // For a recorded pointer, an existing model (for example one loaded from a data
                  // model) is reused. A new one is created only when none exists.
                  if (!notRecorded)
                  {
                     if (dataModel == null)
                     {
                        dataModel = createMeasureDataModel();
                        this.initiateMeasureDataModel(dataModel);
                     }

                     measureCompleted(true);
                  }
               }
            }
         }
      }
   }


   public void actionWhenMove(MouseEvent me)
   {
      if (currentImageSlice != null)
      {
         ImagePoint imageMousePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
         // The pointer follows the mouse only before the first click. Afterwards it stays fixed
         // where it was placed.
         if (nbClicks == 0)
         {
            dicomImage dicomImage = currentImageSlice.getCurrentlyDisplayedDicomImage();
            if (dicomImage != null)
            {
               // The pointer is created lazily on the first move over a displayed image, so
               // nothing is drawn until the mouse enters the image.
               if (basicObjectPointerValue == null)
               {
                  basicObjectPointerValue = createPointerValue(imageMousePoint, this);
                  addBasicObject(basicObjectPointerValue, false);
                  addBasicObject(basicObjectPointerValue.getValuePoint(), true);
               }
               basicObjectPointerValue.getValuePoint().getParams().setImagePoint(imageMousePoint);
               // The label is kept at a fixed offset from the value point, given by
               // VALUE_POSITION.
               ImagePoint relativePosition = new ImagePoint(BasicObjectPointerValue.VALUE_POSITION.getX(),
                     BasicObjectPointerValue.VALUE_POSITION.getY());
               basicObjectPointerValue.getParams().setLabelPosition(
                     new BasicObjectPoint(imageMousePoint.plus(relativePosition), this));
            }
         }
      }
   }


   public int getNbOfClicks()
   {
      return nbOfClicks;
   }


   protected void removeMoveGroups()
   {
      houndsfieldGroup.clearAll();
   }


   protected void actionWhenPressed(MouseEvent me)
   {
   // do nothing
   }


   /**
    * Action to treat according to the mouse drag.
    * 
    * @param me
    *           the mouse event.
    */
   protected void actionWhenDragged(MouseEvent me)
   {
      // no drag behavior
   }


   public List<Action> getActions()
   {
      return getCommonActions();
   }


   protected List<MoveGroup> getMoveGroups()
   {
      List<MoveGroup> groups = new ArrayList<MoveGroup>();
      groups.add(houndsfieldGroup);
      return groups;
   }


   // ---------------------------------------------------------------------------
   // Complex object params
   // ---------------------------------------------------------------------------

   @Override
   public ComplexObjectPointerValueParams getParams() {
      return (ComplexObjectPointerValueParams) super.getParams();
   }


   @Override
   public void setParams(ComplexObjectParams complexObjectParams)
   {
      if (complexObjectParams instanceof ComplexObjectPointerValueParams)
         super.setParams(complexObjectParams);
   }

}
