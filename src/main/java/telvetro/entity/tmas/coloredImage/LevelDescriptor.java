/*
 * Colored image level descriptor that adds nothing to the inherited fields beyond labelling them
 * in toString.
 */
package telvetro.entity.tmas.coloredImage;

import telvetro.entity.tmas.AbstractLevelDescriptor;

public class LevelDescriptor extends AbstractLevelDescriptor{

  public LevelDescriptor(){
    super();
  }


  public String toString(){
    return "ColoredImage Level Descriptor "+type+" "+level+" "+pre+" "+post+" "+convert;
  }

}
