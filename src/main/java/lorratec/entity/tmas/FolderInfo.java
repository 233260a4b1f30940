/*
 * Holds a folder's depth level, structure type, status, name and description; the setters store
 * values without checking them.
 */
package lorratec.entity.tmas;

import java.io.Serializable;

/**
 * Miscelanous informations of a Folder instance.
 *
 */
public class FolderInfo implements Serializable {
  /**
   * Structure-type codes; only a DOCUMENT folder is handed to FolderManager when
   * Folder.isReadyToGo succeeds.
   */
  public static final int DOCUMENT  =0;
  public static final int ELEMENT   =1;
  public static final int NONE      =2;

  /**
   * Status codes start at 3, so no status equals a structure-type code.
   */
  public static final int NORMAL    =3;
  public static final int READY_TO_GO=4;
  public static final int ERROR=5;
  public static final int SENDING=6;
  public static final int FULL=7;

  int level=0;

  String description;
  int structureType=DOCUMENT;
  int status=NORMAL;
  String name=null;

  /**
   * Takes level, structure type and name; status stays NORMAL and description null.
   */
  public FolderInfo(int l,int s,String n){
    setLevel(l);
    setStructureType(s);
    setName(n);
  }

  public void setLevel(int l){
    level=l;
  }

  public int getStructureType(){
      return structureType;
  }

  public void setStructureType(int s){
      structureType=s;
  }

  public void setdescription(String f){
    description=f;
  }

  public void setName(String f) {
    name = f;
  }

    public void setStatus(int i) {
        status = i;
    }
   public int getStatus() {
        return status;
    }

  public String getName() { return name;}

  public String getDescription() { return description;}

  public int getLevel() { return level; }
}
