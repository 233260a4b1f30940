package lorratec.entity.tmpTool;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import lorratec.db.Correspondancies;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmp.TMPFilter;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/**
 * A layout displays all or a part of a study and has an upper limit to its size
 * 
 */
public class LayoutLight implements Serializable
{
  static final long  serialVersionUID = 19690325L;
  /** the name of the layout */
  protected String   name;

  /**
   * the type among different possibilities m_RAW, m_CD etc.. this is considered to be
   * the id of the layout
   */
  private int        mediaType        = 0;
  /**
   * flag indicating that this layout can be only used for automatic publication not
   * for manual publication
   */
  private boolean    isAutomaticOnly  = false;

  /** the name of the media type as it appears in files */
  protected String   mediaTypeName;
  /**
   * The nick name of this layout. i.e. This will be the value of 'name' attribute of
   * the layout tag within the layout.xml file This is used in deferent places like
   * the the layout editor
   */
  protected String   nickname;
  /** the description of this layout */
  protected String   description;

  /** the maximum allowed size of blobs (in bytes) */
  protected int      maxBlobSize      = -1;
  /** the maximum size in bytes */
  protected long     maxMediumSize    = -1;

  private Vector     criteria         = new Vector();

  /** flag to indicate if this layout should be the default when user selects MM */
  private boolean    isDefault        = false;

  /** maintains the Criteria Object */
  protected transient Criteria criteriaC       = new Criteria();

  LayoutSizeEstimation layoutSizeEstimationObject = null;

  private File                  layoutFile;

  public void setLayoutSizeEstimationObject(
      LayoutSizeEstimation layoutSizeEstimationObject)
  {
    this.layoutSizeEstimationObject = layoutSizeEstimationObject;
  }

  public LayoutSizeEstimation getLayoutSizeEstimationObject()
  {
    return layoutSizeEstimationObject;
  }

  /**
   * Constructor a dummy Layout holder. This is used for creating a dummy Layout object
   * for later use to call the makeMedium function.
   * @param name the name of the layout
   * @param type the type among different possibilities m_RAW, m_CD etc..
   * @param layoutFile the file this layout was defined in
   */
  public LayoutLight(String name, String type, File layoutFile)
  {
    this.layoutFile=layoutFile;
    // An empty name leaves name, mediaType and mediaTypeName unset, so such a layout keeps
    // mediaType 0 and a null name; a null name throws here.
    if (!name.isEmpty())
    {
      this.name = name;
      addMediaType(type);
    }
  }

  /**
   * adds a media type of this layout
   * @param param one of the caracters
   */
  private void addMediaType(String param)
  {
    int    fieldI = -1;
    String field  = param.trim();

    try
      {
        // If the lookup throws, the exception is swallowed and fieldI stays -1, which is then
        // stored as the media type without any error being logged.
        fieldI = Correspondancies.getIFromExportMedia(field);
        // Only an explicit -1 result is reported; on that path the previous mediaType and
        // mediaTypeName are kept.
        if (fieldI == -1)
        {
          System_Out_Display.addSaveError("LayoutLight.addMediaType("+name+"): bad parameter ["
              + param + "]");
          return;
        }
      }
    catch (LorratecDBException e)
      {
      }

    mediaType = fieldI;
    // The untrimmed parameter is kept as the name, while the trimmed one was used for the lookup.
    mediaTypeName = param;
  }

  public File buildLayoutAbsolutePath(String relPathname)
  {
    return new File(layoutFile.getParentFile(),relPathname);
  }

  public static File getLayoutDefaultPath(String relPathname)
  {
    List<String> layoutPaths = thisLorratecApplication.getListProperty("layoutsPath", ";");
    if (layoutPaths.isEmpty()) {
      System_Out_Display.addSaveError("Property 'layoutsPaths' is empty");
      return null;
    }
    return new File(layoutPaths.get(0), relPathname);
  }

  /**
   * sets the description of this layout
   * @param description a friendly description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * hard set of this layout criteria
   * @param theCriteria the critera
   */
  public void setCriteria(Criteria theCriteria)
  {
    String     field, value;
    int        fieldI[] = null;
    // criteriaC keeps every criterion for verifyCriteria, but only those with a recognised field
    // reach the criteria vector used by isInScope.
    criteriaC = theCriteria;

  loop_i: for (int i = 0; i < theCriteria.getCriteria().size(); i++)
    {
      fieldI = null;
      // Attributes are trimmed and lower-cased before matching, so TMPFilter.TYPES entries must be
      // lower case to match.
      field = ((Criterion) theCriteria.getCriteria().elementAt(i)).getAttribute()
          .trim().toLowerCase();
      value = ((Criterion) theCriteria.getCriteria().elementAt(i)).getValue()
          .trim();

    loop_j: for (int j = 0; j < TMPFilter.TYPES.length; j++)
      {
        // A field matches either as listed or with a "study." prefix, e.g. "modality" matches
        // "study.modality"; the id is still looked up with the bare field name.
        if (TMPFilter.TYPES[j].equals(field)
            || TMPFilter.TYPES[j].equals("study." + field))
          {
            fieldI = Correspondancies.getCompleteIDFromProperty(field, 1);
            break loop_j;
          }
      }

      if (fieldI == null)
        {
          System_Out_Display.addSaveError("LayoutLight.setCriteria: bad parameter : field ["
              + field + "] not valid");
          continue loop_i;
        }
      // Criteria are appended without clearing, so calling this twice accumulates both sets in the
      // criteria vector.
      criteria.addElement(new couple(fieldI, value));
    }
  }

  /**
   * gets the criteria of this layout
   * @return a Criteria object
   */
  public Criteria getCriteria()
  {
    return criteriaC;
  }

  /**
   * returns the description of this layout
   * @return a description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * gets the layout name
   * @return the name of this layout
   */
  public String getName()
  {
    return name;
  }

  /**
   * gets the original name of the media type which comes from the xml
   * @return the name of the media Type
   */
  public String getMediaTypeName()
  {
    return mediaTypeName;
  }

  /**
   * gets the media type of this layout (int format)
   * @return a int coding the media type of this layout
   */
  public int getMediaType()
  {
    return mediaType;
  }

  /**
   * verifies if the given object matches the criteria defined for this layout
   * @param element is a <MODEL> des PropertiesBeans object
   * @return true if the criteria are corresponding
   * @throws PropertiesException
   */
  public boolean verifyCriteria(IProperties element) throws PropertiesException
  {
    return criteriaC.verify(element);
  }

  /**
   * Checks whether an element is within the scope of this layout
   * @param bel element to check
   * @return true if element is within scope (belongs to this layout)
   */
  public boolean isInScope(basicElHeader bel)
  {
    boolean flag = true;
    // in_ is never reset inside the loop, so once a study-level id is met every later criterion
    // with two entries also reads its second entry.
    int     in_=0;
    int     type_[] = null;

  loop_i: for (int i = 0; i < criteria.size(); i++)
    {
      flag = true;
      type_ = (int[]) ((couple) criteria.elementAt(i)).getFirst();
      // once a study-level id has been seen, the second entry of each id is used
      if (type_[0] == 1 &&type_.length>1)
        in_=1;

      String value = (String) ((couple) criteria.elementAt(i)).getSecond();

      // Ids not handled below leave flag true, so unknown criteria never exclude an element.
      switch (type_[Math.min(in_, type_.length - 1)])
      {
        case 103: // description
          // Description and the physician, exam type and orientation tests are case-sensitive
          // substring matches; element type and modality compare whole strings ignoring case.
          flag = (bel.getDescription().contains(value));
          break;
        case 104: // element type
          flag = (bel.getElementType().toLowerCase().compareTo(value.toLowerCase()) == 0);
          break;
        case 108: // ordering physician
			// Fields that exist only on ElMM or El2D make any other element fail the criterion.
			flag = ((bel instanceof ElMM) && ((ElMM)bel).getOrderingPhysician()!=null && ((ElMM)bel).getOrderingPhysician().getName().contains(value));
			break;
		case 109: // performing physician
			flag = ((bel instanceof ElMM) && ((ElMM)bel).getPerformingPhysician()!=null && ((ElMM)bel).getPerformingPhysician().getName().contains(value));
			break;
        case 111: // modality
			flag = ((bel instanceof El2D) && ((El2D)bel).getModality()!=null && ((El2D)bel).getModality().toLowerCase().compareTo(value.toLowerCase()) == 0);
			break;   
		case 112: // exam type
			flag = ((bel instanceof ElMM) && ((ElMM)bel).getExamType()!=null && ((ElMM)bel).getExamType().contains(value));
			break;
		case 113: // exam orientation
			flag = ((bel instanceof ElMM) && ((ElMM)bel).getExamOrientation()!=null && ((ElMM)bel).getExamOrientation().contains(value));
			break;
   }
      // All criteria must hold; the first failure ends the check, and an empty criteria list
      // accepts every element.
      if (!flag)
        return false;
    }
    return true;
  }

  /** details to save */
  private void writeObject(ObjectOutputStream oos) throws IOException,
      ClassNotFoundException
  {
    // readObject reads these values back in exactly this order and with these boxed types, so any
    // change here must be mirrored there.
    oos.writeObject(name);
    // The int, long and boolean values are autoboxed, which is why readObject casts to Integer,
    // Long and Boolean.
    oos.writeObject(mediaType);
    oos.writeObject(mediaTypeName);
    oos.writeObject(nickname);
    oos.writeObject(description);
    oos.writeObject(maxBlobSize);
    oos.writeObject(layoutSizeEstimationObject);
    oos.writeObject(isDefault);
    oos.writeObject(isAutomaticOnly);
    oos.writeObject(maxMediumSize);
    oos.writeObject(criteria);
    oos.writeObject(criteriaC);
    oos.writeObject(layoutFile);
  }

  /** casts the read object */
  private void readObject(ObjectInputStream ois) throws IOException,
      ClassNotFoundException
  {
    name = (String) ois.readObject();
    mediaType = ((Integer) ois.readObject()).intValue();
    mediaTypeName = (String) ois.readObject();
    nickname = (String) ois.readObject();
    description = (String) ois.readObject();
    maxBlobSize = ((Integer) ois.readObject()).intValue();
    layoutSizeEstimationObject = (LayoutSizeEstimation) ois.readObject();
    isDefault = ((Boolean) ois.readObject()).booleanValue();
    isAutomaticOnly = ((Boolean) ois.readObject()).booleanValue();
    maxMediumSize = ((Long) ois.readObject()).longValue();
    criteria = (Vector) ois.readObject();
    criteriaC = (Criteria) ois.readObject();
    layoutFile = (File) ois.readObject();
  }

  /**
   * @return Returns the nickname.
   */
  public String getNickname()
  {
    return nickname;
  }

  /**
   * @param nickname The nickname to set.
   */
  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }

  /**
   * debug info display
   */
  public String toString()
  {
    return "LAYOUT = [ name=[" + name + "], mediaType = " + mediaType
        + ", mediaTypeName=[" + mediaTypeName + "]"
        + ", nickName=[" + nickname + "]"
        + ", description=[" + description + "]"
        +(isDefaultLayout()?", Default layout":"")
        + "]";
  }

  /**
   * gets the maximum allowed size for blobs in this layout
   * @return an int coding the maximum size of the blobs with respect to the fact that
   *         this layout permits to attach files or not
   */
  public int getMaxBlobSize()
  {
    return maxBlobSize;
  }

  /**
   * sets the maximum allowed size for blobs in this layout
   * @param i an int coding the maximum size of the blobs with respect to the fact that
   *         this layout permits to attach files or not
   */
  public void setMaxBlobSize(int i)
  {
    maxBlobSize = i;
  }

  /**
   * sets the maximum size of the medium (in bytes) from a size given in megabytes
   */
  public void setMediumMaxSize(long i)
  {
    maxMediumSize = (i) * 1024l * 1024l;
  }

  public long getMediumMaxSize()
  {
    return maxMediumSize;
  }

  public boolean isDefaultLayout()
  {
    return isDefault;
  }

  public void setAsDefaultLayout(boolean isDefault)
  {
    this.isDefault = isDefault;
  }

public boolean isAutomaticOnly() {
	return isAutomaticOnly;
}

public void setAutomaticOnly(boolean isAutomaticOnly) {
	this.isAutomaticOnly = isAutomaticOnly;
}

  public File getLayoutFile() {
    return layoutFile;
  }
}
