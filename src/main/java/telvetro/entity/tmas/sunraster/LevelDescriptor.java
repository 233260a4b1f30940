/*
 * Sunraster level descriptor, adding only a toString that prints the inherited type, level, pre,
 * post and convert fields.
 */
package telvetro.entity.tmas.sunraster;

import telvetro.entity.tmas.AbstractLevelDescriptor;

public class LevelDescriptor extends AbstractLevelDescriptor {

public LevelDescriptor(){
 super();
	}

@Override
public String toString(){
 return "Sunraster Level Descriptor " + type + " " + level + 
    " "  + pre + " " + post + " "  + convert;
 }

}
