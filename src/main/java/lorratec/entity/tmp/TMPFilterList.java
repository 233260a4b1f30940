/*
 * Holds, as one shared instance, the TMPFilter objects loaded from the .filter files in the
 * directory named by the localFilterPath property, ordered by analysis order. Construction builds
 * the layout light list and uses it to load the filters. It then registers the instance with
 * OnlineInfoManager, which can read the list through getOnlineinfos; elementAt and size index the
 * same list.
 */
package lorratec.entity.tmp;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class TMPFilterList implements IOnlineInfoGroup{

  private static TMPFilterList instance = null;
  public static TMPFilterList getInstance()
  {
      // The instance is created on the first request. Later calls return the same object and do
      // not rescan the directory.
      if (instance == null)
          instance = new TMPFilterList();
      return instance;
  }
  
  /**
   * Starts empty, so if loading throws in the constructor, the instance still works with no
   * filters.
   */
  Vector theList = new Vector();
  
  private TMPFilterList() {
        Vector layoutLights= null;
        
        try
        {    
            layoutLights=  LayoutFactory.generateLayoutLightList();
             theList = generateFilterList(layoutLights);
        }
        catch(Throwable t)
        { 
        		// Any failure, Errors included, is only logged, and the registration below still
        		// happens.
        		System_Out_Display.addSaveError(t);
        }    
        
    OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(this);
    	
  }

  public Vector generateFilterList(Vector layoutLights)
    {
        Vector listFilter = new Vector();
        String where = thisLorratecApplication.getProperties("localFilterPath") + File.separator;
        File f = new File(where); 
        // File.list returns null when the path is not a readable directory, which leads to an
        // empty result.
        String listFile[] = f.list();
        TMPFilter theFilter = null;
        if (listFile != null)
        {
            for (int i =0; i< listFile.length;i++)
                if (listFile[i].endsWith(".filter"))
                {
                    try
                    {
                              theFilter =  new TMPFilter(where + listFile[i], layoutLights);
                              // keep the list sorted by analysis order
                              boolean inserted = false;
                              for (int j =0 ; j < listFilter.size();j++)
                                  if (((TMPFilter)listFilter.elementAt(j)).getAnalysisOrder()> theFilter.getAnalysisOrder())
                                  {
                                      listFilter.insertElementAt(theFilter,j);
                                      inserted = true;
                                      break;
                                  }
                              if (!inserted)
                                  listFilter.addElement(theFilter);
                     }
                     catch(FileNotFoundException fnfe)
                     {
                         
                     }
                     catch(TMPFilter.InvalidTmpFilterException itfe)
                     {
                     
                     }
                    
                }
        }
        theFilter = null;
        return listFilter;
    } 
  

  /* (non-Javadoc)
 * @see lorratec.generic.onlineinfo.IOnlineInfoGroup#getOnlineinfos()
 */
@Override
public Vector getOnlineinfos() {
    // Returns the held Vector itself, so changes made through it show in elementAt and size.
    return theList;
  }

/**
 * Throws ArrayIndexOutOfBoundsException when i is outside 0 to size() - 1.
 */
public TMPFilter elementAt(int i) {
    return (TMPFilter)theList.elementAt(i);
}

public int size() {
    return theList.size();
}
  
  
  
}
