/*
 * Base for named presets that are backed by a file. read(String) records the path, gives the
 * preset a fresh random id and hands a reader to the subclass parser. write copies the backing
 * file's text, and both saveToDisk and dumpToString build on it. Name is the key for sorting,
 * equality and hashing. getOnlineInfo exposes the preset as a read-only property table. Beyond the
 * four fixed rows, that table lists the subclass's public no-argument getters, found by
 * reflection.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.util.FileActions;

public abstract class Info implements Comparable<Info> {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
	
	public static final String AVAILABLE_ON_ALL_SITES = "ALL SITES";
	
	
	/**
	 * name is the sort, equality and display key, while realName holds the backing file's path.
	 */
	protected String name = "";
	protected String realName;
	private boolean personal = true;
	private String presetGroup;
	private UserProperty.UserPropertyOwner owner = UserProperty.UserPropertyOwner.USER;
	private String ownerId = "";
	private	String typeDescription = "thisLorratecApplication";
	private String siteName;

	  /**
	   * Shows the enclosing preset in the online info module. It reads the outer instance's state
	   * each time it is asked, so it reflects later changes.
	   */
	  private class PresetOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {

	    /* (non-Javadoc)
	     * @see lorratec.generic.onlineinfo.IOnlineInfo#getColumnWidth()
	     */
	    public int[] getColumnWidth() {
	      return null;
	    }

	    /* (non-Javadoc)
	     * @see lorratec.generic.onlineinfo.IOnlineInfo#getPath()
	     */
	    public Vector getPath() {
	      // The tree path is Lorratec / Presets / <name derived from the concrete class's
	      // canonical name>.
	      Vector<String> path = new Vector<String>();
	      path.add("Lorratec");
	      path.add("Presets");
	      path.add(PresetManager.PresetManagerOnlineInfo.transformClassNameToInfoName(Info.this.getClass().getCanonicalName()));
	      return path;
	    }

	    /*
	     *  (non-Javadoc)
	     * @see lorratec.generic.onlineinfo.IOnlineInfo#getTableModel()
	     */
	    public TableModel getTableModel() {
	      // Four fixed rows come first, and updateOnlineInfoTableModel then appends subclass
	      // getters.
	      DefaultTableModel model = new DefaultReadOnlyTableModel(new String [] { "Property", "Value" }, 0);
        model.addRow(new Object[] { "Name", getName() });
        model.addRow(new Object[] { "DisplayName", getDisplayName() });
        model.addRow(new Object[] { "RealName", getRealName() });
        model.addRow(new Object[] { "Group", getPresetGroup() });
        updateOnlineInfoTableModel(model);
	      return model;
	    }

	    /*
	     *  (non-Javadoc)
	     * @see lorratec.generic.onlineinfo.IOnlineInfo#getName()
	     */
	    public String getName() {
	      return Info.this.getDisplayName();
	    }


	    /*
	     * (non-Javadoc)
	     * @see lorratec.generic.onlineinfo.IOnlineInfoPopupListener#buildPopup(javax.swing.table.TableModel,
	     * int[], int, java.awt.Frame)
	     */
	    public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
	      JPopupMenu popupMenu = new JPopupMenu();
	      String fileName = Info.this.getRealName();
	      // With no backing file the popup stays empty. Otherwise it offers to open the file or
	      // the folder that holds it.
	      if (null != fileName) {
	        File file = new File(fileName);
	        popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
	        popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
	      }
	      return popupMenu;
	    }

	  }
	

	private String id;

	/** Default constructor */
	public Info() {
	}

	/**
	 *  Constructor that simply takes in the presetName.
	 *  
	 *
	 */
	public Info(String presetName) {
		setName(presetName);
	}

	/**
	 * Sort presets by names
	 * @param info
	 * @return
	 */
	public int compareTo(Info info) {
		// Orders presets by plain String.compareTo on names, so the order is case-sensitive.
		return getName().compareTo((info.getName()));
	}
	
	public void setRealName( String r ) {
		realName = r;
	}

	/**
	 * 
	 * @return real name
	 */
	public String getRealName() {
		return realName;
	}

	/**
	 *  Read from the file with the given filename.
	 *  
	 *
	 */
	public void read(String filename) {
		// The path is stored even when it is null or empty, in which case nothing is read.
		setRealName(filename);
		if (filename == null || filename.isEmpty())
			return;
		try (BufferedReader inFile = new BufferedReader(new FileReader(filename));) {
		    // A new random id is assigned before parsing, so a preset gets a fresh id even when
		    // its parser then fails. Any failure is logged, not thrown.
		    id = UUID.randomUUID().toString();
		    read(inFile);
		} catch (Exception e) {
			LOGGER.error("Error loading " + filename,e);
		}
	}

	/**
	 *  Read the informations for this item from the buffered reader.
	 *
	 */
	protected abstract void read(BufferedReader inFile) throws Exception;

	/**
	 *  Copies the content of the file given by realName to the writer.
	 *
	 */
	protected void write(BufferedWriter writer) throws Exception {
		// Copies the backing file character by character. With no real name nothing is written,
		// and subclasses may override this to write their own content.
		if (realName != null) {
			try (FileReader r = new FileReader(realName)) {
                int c = 0;
                while ((c = r.read()) != -1) {
                    writer.write(c);
                }
            }
		}
	}

	/**
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 *  Returns the UI displayed name.
	 *  
	 *
	 */
	public String getDisplayName() {
		return getName();
	}

	/**
	 *  Return a string description of this object.
	 *
	 */
	public String toString() 
	{
		return "Color info " + getName() + " " + realName;
	}

	/**
	 * Save info in filename
	 * @param filename
	 * @return true
	 */
	 public boolean saveToDisk(String filename) {
		/* Check path : */
		File outDir = new File(filename).getParentFile();
		// Missing parent folders are created before the file is opened.
		if (outDir != null && !outDir.exists()) {
			outDir.mkdirs();
		}
		BufferedWriter writer = null;
		try {
		    writer = new BufferedWriter(new FileWriter(filename));
		    write(writer);
		    writer.flush();
		} catch (Exception e) {
			LOGGER.error(".saveToDisk: error saving " + filename, e);
		} finally {
		    if (writer != null) {
    		    try {
                    writer.close();
                } catch (IOException e) {
                    LOGGER.error("Problem while saving to disk", e);
                }
		    }
		}
		// Returns true even when writing failed, because errors are only logged.
		return true;
	}

	 
	/**
	 * @param o
	 */
	public void openDialog(Frame o) {};


	public boolean isPersonal() {
		return personal;
	}


	public void setPersonal(boolean isPrivate) {
		this.personal = isPrivate;
	}
	
	
	
	public void setName(String n) {
		this.name = n;
	}
	
	
	/**
	 *  Two infos are equal when their names are equal.
	 *
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Info)) return false;
		return getName().equals(((Info) obj).getName());
	}


	
	public int hashCode() {
		// A null name hashes to 0.
		return name != null ? name.hashCode() : 0;
	}


	public String getPresetGroup() {
		return presetGroup;
	}


	public void setPresetGroup(String type) {
		this.presetGroup = type;
	}
	
	
	/**
	 * Returns an IOnlineInfo so this Info can be integrated into the Online Info Module.
	 */
	public IOnlineInfo getOnlineInfo() {
		return new PresetOnlineInfo();
	}	
	
	
	/**
	 *  Implementations should override this method to add their own specific information.
	 *  
	 */
	protected void updateOnlineInfoTableModel(DefaultTableModel model) {
		// getMethods lists public methods, including inherited ones. Methods declared in Info or
		// Object are skipped, so only subclass getters are added.
		Method methods [] = getClass().getMethods();
		for (Method method : methods) {
			Class declaringClass = method.getDeclaringClass();
			if (declaringClass.equals(Info.class)== false && 
					declaringClass.equals(Object.class) == false && 
					method.getName().startsWith("get")) {
				try {
					// Each row's label is the method name without "get". For example, getIndex on
					// InstanceDisplayLayout becomes the row "Index".
					model.addRow(new Object[] { method.getName().substring(3), method.invoke(this) });
				} catch (InvocationTargetException e) {
					LOGGER.error("Problem while updating OnlineInfo TableModel",e);
				} catch (IllegalAccessException e) {
					LOGGER.error("Problem while updating OnlineInfo TableModel",e);
				} catch (IllegalArgumentException e) {
					// It's OK it means the method needs parameters and
					// that's not the case with Info
				}
			}
		}
	}
	
	
	public UserProperty.UserPropertyOwner getOwner() {
		return owner;
	}


	public String getTypeDescription() {
		return typeDescription;
	}


	public void setOwner(UserProperty.UserPropertyOwner owner) {
		this.owner = owner;
	}


	public void setTypeDescription(String typeDescription) {
		this.typeDescription = typeDescription;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getOwnerId() {
		return ownerId;
	}


	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	
	

	/**
	 * Dumps the preset content to a string.
	 * @return the preset content
	 */
	public String dumpToString() {
		
		// Writes through write() into memory, so the result matches what saveToDisk puts in a
		// file.
		try {
			StringWriter sw = new StringWriter();
			BufferedWriter bw = new BufferedWriter(sw);
			this.write(bw);
			bw.flush();
			bw.close();
			sw.flush();

			return sw.toString();
		} 
		
		catch (Throwable t) {
			// Any Throwable becomes a text message here instead of propagating.
			return "Impossible to extract the content of this preset: " + t;
		}
		
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
}
