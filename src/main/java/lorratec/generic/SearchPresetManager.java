/*
 * Manages search presets stored as ".search" files in a "search" directory. createPreset supplies
 * SearchPreset instances, and the lookup methods cast entries of the inherited allPreset to that
 * type. getPresetManager lazily creates one shared instance.
 */
package lorratec.generic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class SearchPresetManager extends PresetManager {
   
   /** The default maximum number of search presets. */
   public static final int DEFAULT_MAX_NB_SEARCH_PRESETS = 4;
   
	
   /**
    * Created on the first getPresetManager call and reused afterwards.
    */
   private static SearchPresetManager theInstance = null;
   
   public static SearchPresetManager getPresetManager()
   {
      if(theInstance==null)
         theInstance = new SearchPresetManager();
      
      return theInstance;
   }
   
   private SearchPresetManager(){
      super();
      registerPresetManager(this);
   }
   
   /**
    * Each constructor registers the new instance with the base class. An instance built here is
    * separate from the shared one.
    */
   public SearchPresetManager(File directory)
   {
      super(directory);
      registerPresetManager(this);
   }

   @Override
   public List<String> getExtension() {
      return Collections.singletonList(".search");
   }

   @Override
   public String getDirectory() {
      return "search"; 
   }

   public boolean mayCreateNewPreset() {
      return true;
   }

   @Override
   protected Info createPreset() {
      return new SearchPreset();
   }
   
   /**
    * Every entry of allPreset is cast to SearchPreset, so any other Info type would throw
    * ClassCastException.
    */
   public Collection<SearchPreset> getHistoryPresets(){
      Collection<SearchPreset> result = new ArrayList<>();
      for (Info info : allPreset){
         SearchPreset searchPreset = (SearchPreset)info;
         if (searchPreset.isPatientHistoryPreset()) result.add(searchPreset);
      }
      return result;
   }

   /**
    * Keeps presets that match either message recipient or author, or community incoming.
    */
   public Collection<SearchPreset> getMessagesPresets(){
      Collection<SearchPreset> result = new ArrayList<>();
      for (Info info : allPreset){
         SearchPreset searchPreset = (SearchPreset)info;
         if (searchPreset.isMessageRecipientOrAuthorPreset() || searchPreset.isCommunityIncomingPreset()){
            result.add(searchPreset);
         }
      }
      return result;
   }
      
}
