package lorratec.om.image;

import java.util.List;

import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DeleteUserPresetDataCommand;
import lorratec.entity.tmr.commands.GetUserPresetDataCommand;
import lorratec.entity.tmr.commands.SaveUserPresetDataCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * Preset Manager Source that loads presets from the Server.
 */
public class PresetManagerSourceServer extends PresetManagerSource {

	/**
	 * The list is supplied by the caller and returned as is, without a copy.
	 */
	private List<Info> presets = null;
	
	/**
	 * Constructor
	 * @param manager the preset manager
	 * @param presets a list of presets defined on the server
	 */
    public PresetManagerSourceServer(PresetManager manager, List<Info>presets) {
		super(manager);
		this.presets = presets;
	}	
	
	@Override
	protected List<Info> getPresets() {
		return presets;
	}
	 /**
	  * Save this preset to the server
	  * @return true if the preset could be saved
	  */
	@Override
    protected boolean savePreset(Info preset)
    {	
    	// A null preset counts as success. When no browser DMManager exists, nothing is sent and
    	// true is still returned.
    	if(preset == null) {
    		return true;
    	}
    	
    	DMManager dmm = DMManager.getBrowserDMManager();
        if(dmm != null) {
        	try {
	    		PresetData.PresetDataList list = new PresetData.PresetDataList(manager.getCategory());
	            list.addPresets(VectorUtilities.newSet(ClientPresetDataManager.getInstance().createPresetDataFromPreset(preset, manager)));
	            dmm.setCommand(new SaveUserPresetDataCommand(list), CommandPriority.PRIORITY_NORMAL);
            } finally {
            	dmm.setCommand(new GetUserPresetDataCommand(manager), CommandPriority.PRIORITY_NORMAL);
            }
        }
        return true;
    }
    
	/**
	 * Delete this preset on the server
	 * @return true if the preset could be deleted
	 */
    @Override
    protected boolean deletePreset(Info preset)
    {
    	if(preset == null) {
    		return true;
    	}
    	
    	DMManager dmm = DMManager.getBrowserDMManager();
        if(dmm != null) {
        	try { 
	        	// Only USER-owned presets can be deleted. Others show an error dialog, although
	        	// the reload request in finally still runs.
	        	if(preset == null || preset.getOwner() != UserProperty.UserPropertyOwner.USER) {
	        		System_Out_Display.addSaveError("PresetManagerSourceServer.deletePreset: can not delete preset "+preset.getName()+" on server: not a USER preset");
	        		LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),"Deleting presets", "The preset you are trying to delete is not your personal preset.\nThe preset will not be deleted");
	            
	        		return false; 
	        	}
	        	dmm.setCommand(new DeleteUserPresetDataCommand(ClientPresetDataManager.getInstance().createPresetDataFromPreset(preset, manager)), CommandPriority.PRIORITY_NORMAL);
            } finally {
            	dmm.setCommand(new GetUserPresetDataCommand(manager), CommandPriority.PRIORITY_NORMAL);
            }
        }
        return true;
    }
    
	/**
	 * save all presets to the server
	 * @return true is preset could be saved
	 */
    @Override
    protected boolean saveAllPresets()
    {
    	DMManager dmm = DMManager.getBrowserDMManager();
        if(dmm != null) {
        	try {
        		ClientPresetDataManager mgr = ClientPresetDataManager.getInstance();
        		PresetData.PresetDataList list = mgr.saveInPresetDataList(manager);
        		
        		dmm.setCommand(new SaveUserPresetDataCommand(list), CommandPriority.PRIORITY_NORMAL);
        		// Reports failure when fewer presets were converted than the manager holds. The
        		// save command has already been queued at this point.
        		if(list.getPresets().size() != manager.getNumberOfPreset()) {
        			return false;
        		}
            } finally {
            	dmm.setCommand(new GetUserPresetDataCommand(manager), CommandPriority.PRIORITY_NORMAL);
            }
        }
        return true;    	
    }

	/**
	 * Modify this preset on the server
	 * @return true is the preset could be modified
	 */
	@Override
	protected boolean modifyPreset(Info preset) {
		// The server treats a save as an overwrite, so a modification is simply a save.
		return savePreset(preset);
	}

	@Override
	protected String getPredefinedGroup() {
		return null;
	}
}
