/*
 * Element-level context for Sunraster header files: it matches rough infos by key/allowed-value
 * lists, clones itself for each element with a reset touch counter, and derives receivers from
 * header values.
 */
package telvetro.entity.tmas.sunraster;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.ElementCtx;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

public class SunrasterElementCtx extends ElementCtx implements Cloneable,Serializable {


public SunrasterElementCtx(){
 super();

}
 

@Override
public boolean isMatching(RoughInfo df){
  Vector val = null;
  boolean res = false;
  String type = null,value = null;

  try {

  for (int i= 0;i < matching.size();i++){
    type = (String)((couple)matching.elementAt(i)).getFirst();
    value = df.getValue(type);
    val = (Vector)((couple)matching.elementAt(i)).getSecond();
    res = false;
    for (int j = 0;j < val.size();j++){
      if (((String)val.elementAt(j)).compareTo(value) == 0){
	res = true;
	break;
      }
    }
    if (res == false)
      return false;
    }
    return true;
  }
  catch (Exception e){
    return true;
  }
}


@Override
public ElementCtx createElementCtx(RoughInfo df){
  SunrasterElementCtx newddc = null ;

 try { 

 // Each clone starts its own touch count; if cloning fails the error is logged and null is
 // returned.
 newddc = (SunrasterElementCtx)clone();
  if (newddc != null)
    newddc.resetTouchCounter();
 }
 catch (Exception e){
   System_Out_Display.addSaveError("SunRasterElementCtx.createElementCtxddc:exception e" + e.toString());
 }
 return newddc;
 
}

/**
 * For each (key, converter) pair, the header value is split on spaces, and each lowercased token
 * goes through the converter before being appended. "Ab Cd" thus adds converted "ab" and "cd". An
 * empty value adds nothing, and a failing pair is logged while the loop moves on. Receivers build
 * up, so a second call adds them again.
 */
public boolean setReceivers(SunrasterRoughInfo df){
  String value = null;
  String type = null;
  String converter = null;
  StringTokenizer st = null;
  String svalue = null;
  for (int i = 0;i < toParseReceiver.size();i++){
    try {

    Vector r = (Vector)toParseReceiver.elementAt(i);
    type = (String)r.elementAt(0);
    converter = (String)r.elementAt(1);

  value = df.getValue(type);
  if (!value.isEmpty()) {
    st = new StringTokenizer(value," ");
    svalue = null;
  while (st.hasMoreTokens()){
    svalue = st.nextToken();
    receiver.addElement(postProcessingName(svalue.toLowerCase(),converter));
   }
  }
  }
  catch (Exception e)
	{
		System_Out_Display.addSaveError("SunrasterElementCtx.setReceivers: exception in set receivers ctidocctx " + e.toString());
	}
}
 return true;
}

}
