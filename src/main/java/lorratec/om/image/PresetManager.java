package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.TmPlugin.TmPluginPresetManager;
import lorratec.awt.AbstractDialogOld;
import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.community.preset.CommunityPermissionPresetManager;
import lorratec.entity.tmr.ServerPresetManager;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.fullReport.templates.FullReportTemplatePresetManager;
import lorratec.generic.SearchPresetManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.om.FilmerDestinationPresetManager;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceManager;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolType;
import lorratec.om.image.dicomprint.DicomPrinterPresetManager;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutPresetManager;
import lorratec.om.image.layer.quicktext.CustomSequenceGeneratorPresetManager;
import lorratec.om.image.oneclickcompare.DescriptionCorrespondencesPresetManager;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetManager;
import lorratec.util.Condition;
import lorratec.util.FileActions;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

public abstract class PresetManager
{
   private final static Logger LOGGER=LoggerFactory.getInstance().getDefaultLogger();

   private static final String DIFFERENTIATOR_STRING="_";

   public class PresetDataListChangedEvent extends Event
   {

      public PresetDataListChangedEvent()
      {
         super(PresetManager.this);
      }
   }

   /**
    * all presets 
    */
   protected final Vector<Info> allPreset = new Vector<Info>();

   /**
    * when is set, we can't modify the dispaly
    * do not set it true externally
    */
   private boolean buildingTheGui;

   private static List<PresetManager> allPresetManagers = new Vector<>();

   private PresetManagerSource source;
   private IOnlineInfoGroup onlineInfo;

   protected void registerPresetManager(PresetManager mgr)
   {
      allPresetManagers.add(mgr);
      onlineInfo = new PresetManagerOnlineInfoGroup(mgr);
      OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(onlineInfo);
      
  }

   public void clean()
   {
      allPresetManagers.clear();
      if (onlineInfo != null)
      {
         OnlineInfoManager.getOnlineInfoManager().unregisterOnlineInfoGroup(onlineInfo);
      }
   }

   public static void reloadPresetManagersFromFiles()
   {
      // Managers whose source is not file based get a new file source, so every listed manager
      // reloads from files.
      List<PresetManager> list = initializePresetManagerList();
      for (PresetManager manager : list)
      {
         if(!(manager.source instanceof PresetManagerSourceFile))
         {
            manager.source=new PresetManagerSourceFile(manager);
         }
         manager.refresh(manager.source);
      }
   }

   private static List<PresetManager> initializePresetManagerList()
   {
      
      List<PresetManager> list = new ArrayList<>();
      list.add(ColorInfoPresetManager.getInstance());
      list.add(ClutManager.getInstance());
      list.add(DicomPrintLayoutPresetManager.getPresetManager());
      list.add(FilmerDestinationPresetManager.getPresetManager());
      list.add(DicomPrinterPresetManager.getPresetManager());
      list.add(DicomSendPresetManager.getPresetManager());
      list.add(FilteringKernelManager.getPresetManager());
      list.add(DisplayLayoutManager.getInstance());
      list.add(UserDisplayPresetManager.getInstance());
      list.add(HangingProtocolManager.getInstance());
      list.add(HangingProtocolSequenceManager.getInstance());
      list.add(qrPresetManager.getPresetManager());
      list.add(SearchPresetManager.getPresetManager());
      list.add(ServerPresetManager.getPresetManager());
      list.add(InstanceDisplayLayoutManager.getInstance());
      list.add(FullReportTemplatePresetManager.getInstance());
      list.add(DescriptionCorrespondencesPresetManager.getPresetManager());
      list.add(CustomSequenceGeneratorPresetManager.getPresetManager());
      list.add(CommunityPermissionPresetManager.getInstance());
      list.add(TmPluginPresetManager.getInstance());
      
      return list;
   }

   /**
    * loads the preset managers from the files of the given base directory
    * @return the loaded preset managers
    */
   public static List<PresetManager> loadPresetManagersFromFiles(File baseDir)
   {
      List<PresetManager> list = new ArrayList<>();
      // Singletons are refreshed in place from baseDir. The other managers are built new on
      // baseDir. Then every manager reloads once more from the source it currently holds.
      ColorInfoPresetManager.getInstance().refresh(baseDir);
      list.add(ColorInfoPresetManager.getInstance());
      list.add(new ClutManager(baseDir));
      list.add(new DicomPrintLayoutPresetManager(baseDir));
      list.add(new DicomPrinterPresetManager(baseDir));
      list.add(new DicomSendPresetManager(baseDir));
      list.add(new FilteringKernelManager(baseDir));
      DisplayLayoutManager.getInstance().refresh(baseDir);
      list.add(DisplayLayoutManager.getInstance());
      list.add(new UserDisplayPresetManager(baseDir));
      HangingProtocolManager.getInstance().refresh(baseDir);
      list.add(HangingProtocolManager.getInstance());
      HangingProtocolSequenceManager.getInstance().refresh(baseDir);
      list.add(HangingProtocolSequenceManager.getInstance());
      list.add(new qrPresetManager(baseDir));
      list.add(new SearchPresetManager(baseDir));
      list.add(new ServerPresetManager(baseDir));
      list.add(new InstanceDisplayLayoutManager(baseDir));
      list.add(new FullReportTemplatePresetManager(baseDir));
      list.add(new DescriptionCorrespondencesPresetManager(baseDir));
      list.add(new CustomSequenceGeneratorPresetManager(baseDir));
      list.add(TmPluginPresetManager.getInstance());
      CommunityPermissionPresetManager.getInstance().refresh(baseDir);
      list.add(CommunityPermissionPresetManager.getInstance());
      for (PresetManager manager : list)
      {
         manager.refresh(manager.source);
      }
      return list;
   }

   public PresetManager()
   {
      // The source is set before refresh because loading reads it.
      source = new PresetManagerSourceFile(this);
      refresh(source);
   }
   
   /**
    * will use the predefinedPresetsDir as main source for reading predefined elements.
    * @param prededfinedPresetsDir
    */
   public PresetManager(File prededfinedPresetsDir)
   {
      source = new PresetManagerSourceFile(this,prededfinedPresetsDir);
      refresh(source);
   }

   /**
    * returns the names of the available serie preset
    * @return list of names or null
    */
   public String[] getPresetNamesList()
   {
      Info []presetList=getPresetList();
      if(presetList==null)
      {
         return null;
      }
      String []result=new String [presetList.length];
      for(int i=0;i<presetList.length;i++)
      {
         result[i]=presetList[i].getName();
      }
      return result;
   }
   
   /**
    * This returns a copy, so changes to the array do not affect allPreset.
    */
   public Info []getPresetList()
   {
      final Info []temp=new Info[allPreset.size()];
      for(int i=0;i<temp.length;i++)
      {
         temp[i]=allPreset.get(i);
      }
      return temp;
   }
   
   /**
    * returns the info 
    * @param name name of preset
    * @return the preset info or null if does not exits
    */
   public Info getPreset(final String name)
   {
      // A null name returns null. Both sides are trimmed and compared ignoring case, so " Chest"
      // finds "chest". The first match in sorted order wins.
      if(name==null)
      {
         return null;
      }
     for(Info info:allPreset)
     {
        if(StringUtils.equalsIgnoreCase(info.getName().trim(), name.trim()))
        {
           return info;
       }
     }
      return null;
   }
   
   /**
    * verifies that a preset with a given name is defined
    * @param name
    * @return true if the preset is defined
    */
   public boolean isPresetDefined(String name)
   {
      return getPreset(name)!=null;
   }
   
   /**
    * returns the info 
    * @param id id of preset
    * @return the preset info or null if does not exits
    */
   public Info getPresetFromId(final String id)
   {
      if(id==null)
      {
         return null;
      }
      // Ids are compared ignoring case and without trimming.
      for (Info info : allPreset)
      {
         if (StringUtils.equalsIgnoreCase(info.getId(),id))
         {
            return info;
         }
      }
      return null;
   }

   /**
    * Load all info element in this source. Called to refresh the preset.
    */
   protected List<Info> loadPresets()
   {
      return source.getPresets();
   }
   
   /**
    * use this method to get the preset in high priority directories.
    * @return a list of directories. never null
    */
   protected List<File> getPrioritaryPresetPaths()
   {
      return new ArrayList<>();
   }

   /**
    * Call this method if you have changed a value in a preset
    */
   public void updateGui()
   {
      // While the flag is set, the extended combo model ignores a selection of the "Manage" entry.
      // Change events fired here must not open the manage dialog. The finally block resets the
      // flag even if a listener throws.
      try
      {
         buildingTheGui = true;
          listModel.modelChanged();
      }
      finally
      {
         buildingTheGui = false;
      }
   }
   
    private boolean checkName(final Info preset)
   {
      // A null name is always rejected. When names need not be unique, any non-null name passes.
      // Otherwise a case-insensitive match, without trimming, against the loaded presets rejects
      // it. Any exception is logged and counts as rejection.
      String name=preset.getName();
      try
      {
         if(name==null)
         {
            return false;
         }
         if(!isNameUnique())
         {
            return true;
         }
         return IterableUtils.find(allPreset, new Predicate<Info>(){

            @Override
            public boolean evaluate(Info object)
            {
               return StringUtils.equalsIgnoreCase(name, object.getName());
            }}) == null;
      }
      catch(Throwable e)
      {
         LOGGER.error("PresetManager.addPreset: could not add preset "+name,e);
         return false;
      }
   }

   /**
    * creates an empty preset
    * @return the created preset or null if not created
    */
   protected abstract Info createPreset();

   /**
    * adds a new preset if and only if there is no preset with the same name.
    * @param info the preset to add
    * @return true if the preset was added and false if not
    */
   public boolean addUniquePreset(Info info) throws IllegalArgumentException
   {
      // This throws only when a different object already holds the name (ignoring case and
      // surrounding spaces). Passing a preset that is already in the list goes on to addNewPreset,
      // where checkName then finds it and returns false.
      if(getPreset(info.getName())!=null && getPreset(info.getName())!=info)
      {
         throw new IllegalArgumentException(Language.translate("This name is already used"));
      }
      return addNewPreset(info);
   }

   /**
    * loads the presets from the source and adds them to the already loaded presets
    */
   public boolean addSource(File source)
   {
      return addSource(new PresetManagerSourceFile(this, source), false);
   }
   
   /**
    *  return true on success or false otherwise.
    */
   public boolean refresh(PresetManagerSource source)
   {
      return addSource(source, true);
   }

   public boolean refresh(PresetManagerSource source, boolean clearPresets)
   {
      return addSource(source, clearPresets);
   }

   public boolean refresh(File source)
   {
      return addSource(new PresetManagerSourceFile(this, source), true);
   }

   private boolean addSource(PresetManagerSource source, boolean clearPresets)
   {
      if (clearPresets)
      {
         // With clearPresets false, loaded presets are appended to the current list. Duplicate
         // names are still rejected by checkName.
         allPreset.clear();
         LOGGER.info("All presets of type " + getDirectory() + " cleared");
      }

      // The source must be stored before loadPresets(), because loadPresets() reads this.source.
      // Swapping these two lines would reload from the previous source.
      this.source = source;
      List<Info> list = loadPresets();

      for (Info info : list)
      {
         // Precedence makes this checkName(info) || (isNonMammoHangingProtocol(info) &&
         // !allPreset.contains(info)). A standard or untagged hanging protocol is therefore added
         // even when its name is already taken, as long as that same object is not in the list
         // yet. Any other preset needs a name that checkName accepts.
         if(checkName(info) || isNonMammoHangingProtocol(info) && !allPreset.contains(info))
         {
            allPreset.add(info);
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Preset " + info + " of type " + getDirectory() + " added");
            }
         }
      }

      // The new entries are sorted first, then the GUI is refreshed, then listeners are told. This
      // way list models and listeners only ever see the final ordered list.
      sortPresets();


      updateGui();
      getEventProducer().fireEvent(new PresetDataListChangedEvent());

      return true;
   }

   private boolean isNonMammoHangingProtocol(Info info)
   {
      return info instanceof HangingProtocolData && (((HangingProtocolData)info).getFilterTags()==null || ((HangingProtocolData)info).getFilterTags().getType()== HangingProtocolType.STANDARD);
   }

   void sortPresets()
   {
      // A null result only comes from a null input. In that case allPreset is left untouched.
      List<Info> sortPresets = sortPresets(allPreset);

      if (sortPresets != null)
      {
         // The contents are replaced in place rather than the field reassigned. The Vector
         // returned by getAllPreset() and read by the list model stays the same object.
         allPreset.clear();
         allPreset.addAll(sortPresets);
      }
   }

   /**
    * sorts preset by name or by index for PresetIndezers
    * @param presets list of presets which should be sorted
    */
   protected <T extends Info> List<T> sortPresets(List<T> presets)
   {
      if (presets != null)
      {
         Comparator<Info> comparator = new Comparator<Info>()
         {

            @Override
            public int compare(Info o1, Info o2)
            {
               return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
         };
         // Indexed managers sort by their index, not by name. A negative index sorts after any
         // non-negative one. Among equal indices, when both presets are owned by USER, the one
         // whose name starts with "_" comes first.
         if (this instanceof PresetIndexer)
         {
            final PresetIndexer indexer = (PresetIndexer) this;
            comparator = new Comparator<Info>()
            {

               @Override
               public int compare(Info o1, Info o2)
               {
                  if (o1 != null && o2 != null)
                  {
                     int i1 = indexer.getIndex(o1);
                     int i2 = indexer.getIndex(o2);

                     if (i1 < 0 && i2 >= 0)
                     {
                        return 1;
                     }
                     else if (i2 < 0 && i1 >= 0)
                     {
                        return -1;
                     }

                     if (i1 != i2)
                     {
                        return i1-i2;
                     }
                     else if (o1.getOwner()==UserProperty.UserPropertyOwner.USER && o2.getOwner()==UserProperty.UserPropertyOwner.USER)
                     {
                        if (o1.getName().startsWith(DIFFERENTIATOR_STRING) ^ o2.getName().startsWith(DIFFERENTIATOR_STRING))
                        {
                           if (o1.getName().startsWith(DIFFERENTIATOR_STRING))
                           {
                              return -1;
                           }
                           return 1;
                        }

                     }

                     return 0;
                  }
                  return 0;
               }
            };

         }
         return VectorUtilities.sort(presets, comparator);
      }
      return null;
   }

   /**
    * saves a component in the presetmanager and will save it to the source
    * also the chosen id will be overwritten!
    * 
    * @param ci
    */
   public boolean addNewPreset(Info ci)
   {
      // The id is always replaced with a fresh random UUID before the name check, even if the
      // check then rejects the preset. Adding it to the list is left to the source.
      ci.setId(UUID.randomUUID().toString());
      if (!checkName(ci))
      {
         return false;
      }
      return source.savePreset(ci);
   }

   /**
    * specifies the extensions for the presets
    * @return the extensions as List of strings
    */
   public abstract List<String> getExtension();

   /**
    * returns the directory tag of the preset manager
    * @return the directory as String
    */
   public abstract String getDirectory();

   /**
    * deletes a preset from the source
    * @param c preset info to delete
    */
   public void destroyInfo(Info c)
   {
      source.deletePreset(c);
   }

   /**
    * passes the updated preset to the source
    * @param preset
    */
   public void modifyPreset(Info preset)
   {
      source.modifyPreset(preset);
   }

   public void saveAllPresets()
   {
      source.saveAllPresets();
   }
   
   /**
    * Return all preset as Vector.
    * Use this method only if you really want to get access to all Info
    * 
    * @return a vector of Info
    */
   public Vector<Info> getAllPreset()
   {
      // This is the live list, not a copy. Changes to it bypass sorting and GUI updates.
      return allPreset;
   }

   public int getNumberOfPreset()
   {
      if (allPreset == null)
      {
         return 0;
      }
      return allPreset.size();
   }
   
   /**
    * Sets the default preset. Does nothing unless overridden.
    * 
    * @param presetName
    * @param owner dialog owner, use null if no parent is appropriate
    */
   public void setDefaultPreset(String presetName, Frame owner)
   {
   }
   
   /**
    * opens a dialog to create new presets. Does nothing unless overridden.
    * 
    * @param owner dialog owner, can be null
    */
   public void openNewPresetDialog(Frame owner)
   {
   }
   
   public Info getDefaultPresetAsInfo()
   {
      return getPreset(getDefaultPreset());
   }

   /**
    * This method must be overridden, if you want to store default presets.
    * 
    * @return default preset as String or null if there is no default preset.
    */
   public String getDefaultPreset()
   {
      return null;
   }

   /**
    * Called by the listmodel to get the right selection value
    * @return the default preset, the first element or null
    */
   Object getDefaultSelection()
   {
      // If the default name is empty, null or unknown, the first list element is used. With no
      // presets the result is null.
      Object defaultSelection=null;
      String defaultName=getDefaultPreset();
      if(defaultName!=null && !defaultName.isEmpty())
      {
         defaultSelection=getPreset(defaultName);
      }
      if(defaultSelection==null)
      {
         if(listModel.getSize()>0)
         {
            return listModel.getElementAt(0);
         }
         return null;
      }
      return defaultSelection;
   }

   public ListModel getListModel()
   {
      return listModel;
   }

   /**
    * returns a ComboBoxModel over the presets of this manager.
    * It implements the standard behavior for an ComboBox Selection.
    */
   public ComboBoxModel getComboBoxModel()
   {
      return new PresetComboBoxModelAdapter();
   }
	
   /**
    * returns a ComboBoxModel with an additional "Manage" entry. If selected,
    * a dialog is opened to manage (more or less) the contents of the preset.
    * Use this method in the standard GUIs and normally not the minimalistic
    * {@link #getComboBoxModel()}.
    * @param owner dialog owner, setup gui after dialog closes, continue where you are before
    */
   public ComboBoxModel getExtendedComboBoxModel(Frame owner)
   {
      return new PresetComboBoxExtendedModelAdapter(owner);
   }
	
   public ListCellRenderer getCellRenderer()
   {
      return new PresetCellRenderer();
   }

   /**
    * list model over all presets of this manager
    */
   private class PresetListModelAdapter extends AbstractListModel
   {
      @Override
      public Object getElementAt(int index)
      {
         if (index >= allPreset.size())
            return null;
         return allPreset.get(index);
      }

      @Override
      public int getSize()
      {
         return allPreset.size();
      }

      public void modelChanged()
      {
         // The range passed covers the whole list, so listeners repaint every row.
         fireContentsChanged(this, 0, getSize());
      }
   }
   
   /**
    * automatically updates items when the source PresetManager changes
    */
   private class PresetComboBoxModelAdapter implements ComboBoxModel
   {
      Object selectedItem;
      
      @Override
      public Object getSelectedItem()
      {
         // The selection is filled in lazily from the default when first asked for, and again
         // after being set to null.
         if(selectedItem==null)
         {
            selectedItem=getDefaultSelection();
         }
         return selectedItem;
      }

      @Override
      public void setSelectedItem(Object item)
      {
    	 selectedItem = item;
         listModel.modelChanged();
      }

      /**
       * Listeners are registered on the shared list model, which fires the
       * change events.
       */
      @Override
      public void addListDataListener(ListDataListener l)
      {
    	 // Listeners go to the shared list model. Every combo model from this manager is notified
    	 // by the same updateGui call.
    	 listModel.addListDataListener(l);
      }

      @Override
      public Object getElementAt(int index)
      {
         return listModel.getElementAt(index);
      }

      @Override
      public int getSize()
      {
         return listModel.getSize();
      }

      @Override
      public void removeListDataListener(ListDataListener l)
      {
         listModel.removeListDataListener(l);
      }
   }
   
   private class PresetComboBoxExtendedModelAdapter extends PresetComboBoxModelAdapter
   {
      private class PresetComboBoxExtendedModelManageObject
      {
         @Override
         public String toString()
         {
			return Language.translate("Manage")+"...";
         }
      };
      
      private Object manageModelObject=new PresetComboBoxExtendedModelManageObject();
      
      private Frame owner;

      /**
       * Create a new PresetComboBoxExtendedModelAdapter
       * @param owner 
       */
      private PresetComboBoxExtendedModelAdapter(Frame owner)
      {
    	  super();
    	  this.owner = owner;
      }
      
      /**
       * We need to add an entry in list (=> "Manage" button)
       */
      @Override
      public int getSize()
      {
         // One extra row is added after the presets. For example, 3 presets give a size of 4, and
         // index 3 is the "Manage" entry.
         return super.getSize()+1;
      }
      
      /**
       * If we get the additional (final) value we need to return the
       * manageModelObject. Otherwise simply call same method on base.
       */
      @Override
      public Object getElementAt(int index)
      {
         // Any index at or past the preset count returns the "Manage" entry.
         if (index < super.getSize())
        	return super.getElementAt(index);
         return manageModelObject;
      }
      
      /**
       * if we choose the manage object we do NOT really select it, but show
       * our dialog!
       */
      @Override
      public void setSelectedItem(Object item)
      {
    	  // The "Manage" entry is never stored as the selection, so the previous selection stays.
    	  // The dialog is posted with invokeLater and opens after the current event handling ends.
    	  if (item instanceof PresetComboBoxExtendedModelManageObject)
    	  {
    		  if (!buildingTheGui)
    		  {
    			  SwingUtilities.invokeLater(new Runnable()
    				  {
			               @Override
			               public void run()
			               {
			            	   PresetsDialog dlg = new PresetsDialog(owner, Language.translate("Manage"), PresetManager.this);
					            dlg.setDisplayDefaultButton(false);
					            dlg.setVisible(true);
					        }
    				  });
    		  }
    	  }
    	  else
    		  super.setSelectedItem(item);
      }
   }

   public static class PresetCellRenderer extends DefaultListCellRenderer
   {
	 @Override
	 public Component getListCellRendererComponent(JList list, Object value,
	                                               int index, boolean isSelected, boolean cellHasFocus) {
       String s;
       // Presets are shown by display name, other values by toString, and null stays null.
       if (!(value instanceof Info)) {
           if (value != null) {
               s = value.toString();
           } else {
               s = null;
           }
       } else  {
    	   Info info = (Info) value;
           s =info!=null?info.getDisplayName():"";
       }
       return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
	 }
   }

   private PresetListModelAdapter listModel = new PresetListModelAdapter();

   public static final int PRESET_NEXT=0;
   public static final int PRESET_PREVIOUS=1;

   public static class SelectPresetDialog extends AbstractDialogOld
   {
      private Vector selection=new Vector();
      private PresetManager presetManager;
      private JList presetList;
      public SelectPresetDialog(Frame owner, String name, PresetManager mgr,int selectionMode, Condition condition)
      {
         super(owner, name);

         presetManager=mgr;
         buildMainPane();
         JPanel mainpanel = getMainPanel();
         mainpanel.setLayout(new BorderLayout());

         ListModel model=presetManager.getListModel();

         // With a condition, the list holds a filtered snapshot and does not follow later changes.
         // Without one, it shows the live model.
         if (condition != null)
         {
            int size = model.getSize();
            Vector elts = new Vector();
            for (int i = 0; i < size; ++i)
            {
               Object obj = model.getElementAt(i);
               if (condition.test(obj))
               {
                  elts.addElement(obj);
               }
            }
            presetList = new JList(elts);
         }
         else
         {
            presetList = new JList(model);
         }

         presetList.setSelectionMode(selectionMode);
         presetList.setCellRenderer(presetManager.getCellRenderer());
         JScrollPane scrollingList = new JScrollPane(presetList);
         scrollingList.setPreferredSize(new Dimension(100, 150));

         mainpanel.add(scrollingList, BorderLayout.CENTER);
         pack();
      }

      public SelectPresetDialog(Frame owner, String name, PresetManager mgr,int selectionMode)
      {
         this(owner,name,mgr,selectionMode,null);
      }

      @Override
      protected boolean validateInput() throws Exception
      {
         selection=new Vector();

         List selectedValues = presetList.getSelectedValuesList();

         // An empty selection keeps the dialog open, because validation fails. The cast assumes
         // the list only holds Info objects.
         if (selectedValues.isEmpty())
            return false;

         for (Object selectedValue : selectedValues)
         {
            Info info = (Info) selectedValue;
            selection.add(info);
         }

         return true;
      }

      public Vector getSelection()
      {
         return selection;
      }
   }

   /**
    *
    * find and return the following preset in a list of presets.
    * Will return the first element by default or null if presets is Empty
    * @param order  PRESET_NEXT or PRESET_PREVIOUS
    * @param lastAppliedPresetName previously applied preset name. can be null
    *
    */
   public static Info findNextApplicablePreset(List<? extends Info> presets,int order,String lastAppliedPresetName)
   {
      if(presets==null || presets.isEmpty())
      {
         LOGGER.info("PresetManager.findNextApplicationPreset: no applicable hanging protocol");
         return null;
      }

      // The start is the first element for PRESET_NEXT and the last for PRESET_PREVIOUS. That
      // start is used when no name is given, when the name is not found, or when the found preset
      // is already at the edge in the chosen direction.
      int index=0;
      if (order == PRESET_PREVIOUS)
      {
         index = presets.size() - 1;
      }

      if(lastAppliedPresetName!=null && !lastAppliedPresetName.isEmpty())
      {
         for (int i = 0; i < presets.size(); i++)
         {
            Info preset = presets.get(i);
            // Names are compared ignoring case but not trimmed, unlike getPreset. A preset with a
            // null name would throw here.
            if (preset.getName().equalsIgnoreCase(lastAppliedPresetName))
            {
               // Example with [A, B, C] and last applied "B": NEXT gives C and PREVIOUS gives A.
               // If "C" was last and the order is NEXT, there is no i+1, so the index stays 0 and
               // the result wraps to A.
               if (order == PRESET_NEXT && i + 1 < presets.size())
               {
                  index = i + 1;
                  break;
               }
               if (order == PRESET_PREVIOUS && i - 1 >= 0)
               {
                  index = i - 1;
                  break;
               }
            }
         }
      }

      // The beep fires whenever the result is the first element. That includes a wrap or a first
      // pick with NEXT, and also a regular step back onto the first element with PREVIOUS.
      if (index==0)
      {
         Toolkit.getDefaultToolkit().beep();
      }
      return presets.get(index);
   }

   /**
    * Checks to know if a preset's name must be unique.
    * Default is true. If false the {@link #checkName(Info)} will accept every non-null name
    * @return
    */
   protected boolean isNameUnique()
   {
      return true;
   }

   public static class PresetManagerOnlineInfoGroup implements IOnlineInfoGroup
   {

      private final PresetManager presetManager;

      public PresetManagerOnlineInfoGroup(PresetManager presetManager)
      {
         this.presetManager = presetManager;
      }

      @Override
      public Vector getOnlineinfos()
      {
         Vector<IOnlineInfo> result = new Vector<>();
         result.add(new PresetManagerOnlineInfo(presetManager));
         for(Info info : presetManager.getAllPreset())
         {
            result.add(info.getOnlineInfo());
         }
         return result;
      }    
   }
   
   public static class PresetManagerOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener
   {

      private final PresetManager presetManager;

      public PresetManagerOnlineInfo(PresetManager presetManager)
      {
         this.presetManager = presetManager;
      }

      @Override
      public int[] getColumnWidth()
      {
         return null;
      }

      @Override
      public String getName()
      {
         String name;
         if(presetManager.getAllPreset().isEmpty())
         {
            // With no presets, the short class name of the manager plus the source's predefined
            // group is used. Otherwise the short class name of the first preset plus its group is
            // used.
            name=transformClassNameToInfoName(presetManager.getClass().getCanonicalName());
            String group = presetManager.source.getPredefinedGroup();
            if (group != null)
            {
               name += " - "+ group;
            }
         }
         else
         {
            Info info = presetManager.getAllPreset().get(0);
            name=transformClassNameToInfoName(info.getClass().getCanonicalName());
            if(info.getPresetGroup() != null)
            {
               name+=" - "+info.getPresetGroup();
            }
         }
         
         return name;
      }
      
      public static String transformClassNameToInfoName(String className)
      {
         if(className==null)
         {
            return null;
         }
         // For "a.b.Foo" this gives "Foo". Names with no dot, or whose only dot is at position 0,
         // are returned unchanged.
         int index = className.lastIndexOf(".");
         if(index<=0)
         {
            return className;
         }
         return className.substring(index+1);
      }

      @Override
      public Vector getPath()
      {
         Vector<String> path=new Vector<>();
         path.add("Lorratec");
         path.add("Presets");
         return path;
      }

      @Override
      public TableModel getTableModel()
      {
         // Column order matters: buildPopup reads the name from column 0 and the file from column
         // 2.
         DefaultTableModel model=new DefaultReadOnlyTableModel(new String[]{"Name","Display name","File", "OwnerType"},0);
         for(Info info:presetManager.getAllPreset())
         {
            model.addRow(new Object[]{info.getName(),info.getDisplayName(),info.getRealName(),info.getTypeDescription()});
         }
         return model;
      }

      @Override
      public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol,final Frame parentFrame)
      {
         JPopupMenu popupMenu=new JPopupMenu();
         if(selectedRows.length==1)
         {
            // The popup acts only when exactly one row is selected. The name lookup may find
            // nothing, and then only the file actions are offered.
            final Info thePreset = presetManager.getPreset((String)model.getValueAt(selectedRows[0], 0));
            if (thePreset != null)
            {
               JMenuItem guiMenuItem=new JMenuItem("Show "+thePreset.getName());

               guiMenuItem.addActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     LorratecDialog.okCancelDialog(Language.translate("Full Report")+":"+thePreset.getName(), thePreset.dumpToString(),parentFrame,0);
                  }
               });
               popupMenu.add(guiMenuItem);
            }
            String fileName = (String) model.getValueAt(selectedRows[0], 2);
            // File actions are offered only when the row has a non-empty file name.
            if (fileName != null && !fileName.isEmpty())
            {
               File file =new File(fileName);
               popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
               popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
            }
         }
         return popupMenu;
      }
   }
   
   public interface PresetIndexer 
   {
      /**
       * for a given preset it will return the index. 
       * Used for sorting purposes
       * @param preset
       * @return
       */
      int getIndex(Info preset);
   }
   /**
    * The category is the directory tag in lower case.
    */
   public String getCategory()
   {
      return getDirectory().toLowerCase();
   }
   
   /**
    * returns the list of all available preset managers.
    * @param predefinedDirs is ignored
    * @return never null
    */
   public static List<PresetManager> getServerPresetManagerList(boolean predefinedDirs)
   {
      if (allPresetManagers.isEmpty())
      {
         initializePresetManagerList();
      }
      return allPresetManagers;
   }
   
   /**
    * returns the preset manager for a specific category if it exists
    * @param category Category of the 
    * @return
    */
   public static PresetManager getPresetManager(String category)
   {
      for(PresetManager manager:allPresetManagers)
      {
         // Matching here is exact and case-sensitive against the lowercased directory, so the
         // category must be passed in lower case.
         if(manager.getCategory().equals(category))
         {
            return manager;
         }
      }
      return null;
   }

   
   /**
    * returns a mapping from a preset category to their extensions
    * @return never null
    */
   public static Map<String, List<String>> getExtensionMapping()
   {
      // Keys are matched ignoring case. A later manager with the same category replaces an earlier
      // one.
      CaseInsensitiveMap<String, List<String>> map = new CaseInsensitiveMap<>();
      for (PresetManager pm : allPresetManagers)
      {
         map.put(pm.getCategory().toLowerCase(), pm.getExtension());
      }
      return map;
   }

   public void prepareForUpload()
   {
      for (Info preset : allPreset)
      {
         prepareForUpload(preset);
      }
   }

   /**
    * this method will prepare a preset for upload.
    * The function will try to make the preset name unique if
    * PresetIndexer is applied e.g. for HP
    */
   void prepareForUpload(final Info preset)
   {
      String name = preset.getName();
      // Only personal presets from a file source whose name does not already start with "_" are
      // renamed. Null names and names already marked are left as they are.
      if(!preset.isPersonal() || name==null || name.startsWith(DIFFERENTIATOR_STRING) || !(source instanceof PresetManagerSourceFile))
      {
         return;
      }
      final String presetName = preset.getName();
      // For indexed managers, a personal preset gets a "_" prefix when a non-personal preset has
      // the same name (ignoring case) and the same index. For example, a personal "Chest" becomes
      // "_Chest".
      if (this instanceof PresetIndexer)
      {
         final PresetIndexer indexer = (PresetIndexer) this;
         Info other = IterableUtils.find(allPreset, new Predicate<Info>()
         {
            
            @Override
            public boolean evaluate(Info object)
            {
               return StringUtils.equalsIgnoreCase(presetName, object.getName()) && indexer.getIndex(preset) == indexer.getIndex(object) && !object.isPersonal();
            }
         });
         if (other != null)
         {
            preset.setName(DIFFERENTIATOR_STRING + presetName);            
         }
      }
      // After that, a counter suffix is added until no other preset has the name. For example, if
      // "_Chest" is taken, the loop tries "_Chest_1", then "_Chest_2", and so on. The suffix is
      // always built on the name from before the loop, so suffixes never pile up.
      final String originalName = preset.getName();
      int counter = 1;
      while(IterableUtils.find(allPreset, new Predicate<Info>()
            {

                  @Override
                  public boolean evaluate(Info object)
                  {
                     // The preset itself is excluded so that its own name does not count as a
                     // clash.
                     return object!=preset && StringUtils.equalsIgnoreCase(preset.getName(), object.getName());
                  }
               })!=null)
      {
         preset.setName(originalName+DIFFERENTIATOR_STRING+(counter++));
      }
   }

   public PresetManagerSource getSource()
   {
      return source;
   }

   public Info createPresetFromPresetData(PresetData presetData)
   {
      try
      {
         Info preset = createPreset();
         preset.setOwner(presetData.getOwner());
         preset.setOwnerId(presetData.getOwnerId());
         preset.setTypeDescription(presetData.getTypeDescription());
         preset.setId(presetData.getId());
         preset.setName(presetData.getName());
         preset.setSiteName(presetData.getSite());
         // Owner, id, name and site are set first. Then the stored properties are read into the
         // preset, and they may overwrite those values. Any failure is logged and gives null.
         try (BufferedReader bufferedReader = new BufferedReader(new StringReader(presetData.getProperties())))
         {
            preset.read(bufferedReader);
         }
         return preset;
      }
      catch(Exception e)
      {
         LOGGER.error("Could not load presetData " + presetData.getName(),e);
      }
      return null;
   }

   public DefaultEventProducer getEventProducer()
   {
      return eventProducer;
   }
   
   private DefaultEventProducer eventProducer = new DefaultEventProducer();

}
