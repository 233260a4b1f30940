/*
 * Multi-choice field of modality codes that keeps in step with the application properties. The
 * codes come from the "selectionModalities" property as a semicolon-separated list. When that
 * property is empty, they come from a built-in list outside TMD, or from the TMD modality table.
 * Property events reload the choices only when the computed list differs from the one last loaded.
 */
package lorratec.awt;

import java.util.Vector;

import lorratec.entity.tmd.TmdModality;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ModalityInputField extends AbstractMultiChoiceInputField implements IEventListener
{
  private String modalities;

  public ModalityInputField()
  {
    setValues();
    // Registered through a WeakEventListener wrapper, so eventReceived runs on every properties
    // event.
    thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(this));
  }

  // IEventListener
  public void eventReceived( Event event )
  {
    // Other event types, and property changes that leave the modality list the same, cause no
    // reload.
    if(    (event instanceof LorratecProperties.LorratecPropertiesEvent)
        && ((modalities == null) || !modalities.equals(getModalitiesFromProperty())) )
    {
      setValues();
    }
  }

  protected void setValues()
  {
    String valuesString = getModalitiesFromProperty();
    // Kept so eventReceived can compare against it.
    modalities = valuesString;
    setValues(valuesString);
  }

  private String getModalitiesFromProperty()
  {
    String valuesString = thisLorratecApplication.getProperties("selectionModalities");
    if( "".equals(valuesString) )
    {
      if( !thisLorratecApplication.isCurrentInstanceTMD() )
      {
        valuesString = "CR;CT;DX;MG;MR;NM;OPT;OT;PT;RG;SC;US;XA";
      }
      else
      {
        // Joins the TMD modalities with ";" only between entries: two modalities CT and MR give
        // "CT;MR", and none give "".
        valuesString = "";
        Vector mods = TmdModality.getTmdModalities();
        for( Object mod : mods )
        {
          if( !valuesString.isEmpty() )
            valuesString += ";";
          valuesString += ((TmdModality)mod).getModality();
        }
      }
    }
    return valuesString;
  }
}
