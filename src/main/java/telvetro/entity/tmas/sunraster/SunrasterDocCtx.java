/*
 * Document context for Sunraster header files. It reads receiver definition lines, tests whether a
 * rough info matches by extension and key/value lists, and on a match clones itself with a name
 * and receivers taken from that rough info, attaching the clone to the folder. It also judges
 * whether a folder has gathered numberOfEm subfolders, marking the folder with status 7 when it
 * has.
 */
package telvetro.entity.tmas.sunraster;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Ctx;
import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

public class SunrasterDocCtx extends DocCtx implements Cloneable,Serializable {

public SunrasterDocCtx(){
 super();
}


@Override
public boolean setReceiver(String name){
  String t = null;
  Vector v = null;
  String typ = null;
  StringTokenizer st = 
    new StringTokenizer(name,"\t");
  if (st.nextToken().compareTo("RECEIVER") != 0){
    System_Out_Display.addSaveError("SunrasterDocCtx : set receiver Error in receiver coding " + name);
    return false;
  }
  try {
 typ = st.nextToken();
  if (typ.compareTo("PARSE") == 0){
    v = new Vector();
    v.addElement(st.nextToken());
    v.addElement(st.nextToken());
    toParseReceiver.addElement(v);
  }
  else if (typ.compareTo("NAME") == 0){
  t = st.nextToken();
  receiver.addElement(t);
  }
  return true;
  }
  catch (Exception e){
    System_Out_Display.addSaveError("SunrasterDocCtx : set receiver end Error in receiver coding " + name);
    return false;
  }
}

@Override
public Ctx associateAFolder(Folder f,RoughInfo ri){
  try {

    // check wether they correspond or not 

    ((SunrasterRoughInfo)ri).dump();
    if (!isMatching((SunrasterRoughInfo)ri))
      return null;


    // find the element context ad clone it....

    System_Out_Display.addMsg("    Matched ");
    // set a link to the clone... !!!



    DocCtx dc = createDocCtx((SunrasterRoughInfo)ri);
    f.addContext(dc);
  
    return dc;
  }
  catch (Exception e){
    return null;
  }
}

/**
 * The real name must end with the extension if one is set, and then every (key, allowed values)
 * couple must hold. A missing key reads as "", so it matches only if "" is allowed. With ("k",
 * ["a","b"]) and header k:=b, the test passes. An empty matching list accepts every name with the
 * right extension, and any exception is taken as a match.
 */
public boolean isMatching(SunrasterRoughInfo df){
  // use vectoriel information : to be made having a structure allowing
  // easily to test the matching...store the element with similar 

  // keys etc....
  // classify them by context types...

  Vector val = null;
  boolean res = false;
  String type = null,value = null;

  try {
  if (extension != null && !df.getRealName().trim().endsWith(extension.trim()))
    return false;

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

  /**
   * The clone, not this template, gets the name and receivers from the header. A failed clone is
   * logged and null is returned.
   */
  public SunrasterDocCtx createDocCtx(SunrasterRoughInfo df){
    SunrasterDocCtx newddc = null;

    try { 
    newddc = (SunrasterDocCtx)clone();
    newddc.setName(df);
    newddc.setReceivers(df);
    System_Out_Display.addMsg("create doc ctx " + newddc.toString());
    }
    catch (Exception e){
      System_Out_Display.addSaveError("ddc : cloning error " + e.toString());
    }
    return newddc;
  
  }

  
/**
 * For each key in nameData at index k, the trimmed value is post-processed with
 * postProcessingFile[k], wrapped in beforeName[k] and afterName[k], and followed by a space, so
 * the vectors must line up by index. Two keys with values "A" and "B" and empty wrappers give "A B
 * ". An empty nameData leaves the name unchanged.
 */
public boolean setName(SunrasterRoughInfo dfi){
    String type = null,insideName = null;
    String specificFoundName = "";


   if (!nameData.isEmpty()){

    for (int k = 0;k < nameData.size();k++){
      type = (String)nameData.elementAt(k);
      insideName = dfi.getValue(type).trim();
      insideName = postProcessingName(insideName,(String)postProcessingFile.elementAt(k));
      specificFoundName = specificFoundName +
		          (String)beforeName.elementAt(k)
			  +
			  insideName
			  +
			  (String)afterName.elementAt(k);
      
      specificFoundName = specificFoundName + " ";
    }
    name = specificFoundName;

  }
 return true;
}

/**
 * Always returns true; when numberOfEm is not negative and is reached, the folder is also marked
 * with status 7.
 */
@Override
public boolean isReadyToGo(Folder f){
  if (numberOfEm < 0)
    return true;
  if (f.getRefFolder().size() >= numberOfEm)
    f.getFolderInfo().setStatus(7);
  return true;
  
}

@Override
public void setForceName(String n){
  setForceNameForImage(n);
  
}

@Override
public boolean notifyHandling(Folder f){
  return true;
  
}

/**
 * With numberOfEm 3, a folder of three subfolders gets status 7 and returns true; a negative
 * numberOfEm never counts as full.
 */
@Override
public boolean isFull(Folder f){
  if (numberOfEm < 0)
    return false;
  if (f.getRefFolder().size() >= numberOfEm){
    f.getFolderInfo().setStatus(7);
    return true;
    
  }
    return false;
}

@Override
public boolean canANewSubFolderBeAdded(Folder f){
  return true;
 
}

}
