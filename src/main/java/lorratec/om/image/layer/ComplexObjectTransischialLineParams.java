/*
 * Parameter type of the transischial line; it declares no instance fields, so its state is only
 * what it inherits from ComplexObjectParams, and ComplexObjectTransischialLine.initialiseParams
 * creates it.
 */
package lorratec.om.image.layer;

/**
 * Contains the parameters of the transischial line.
 */
public class ComplexObjectTransischialLineParams extends ComplexObjectParams
{
   private static final long serialVersionUID = 20100401143406L;

   static final String SERIAL_TAG_NAME = "ComplexObjectTransischialLineParams";


   /**
    * Returns a new instance of this same params type.
    */
   public ComplexObjectParams createNewComplexObjectParams()
   {
      return new ComplexObjectTransischialLineParams();
   }


   public ComplexObject generateNewComplexObject()
   {
      return null;
   }


   public ComplexObject getMyComplexObjectFromOIS()
   {
      return null;
   }


   public ComplexObjectParamsFactory.ComplexObjectParamsType getType()
   {
      return null;
   }


   public void copySubParams(ComplexObjectParams params)
   {
   }

}
