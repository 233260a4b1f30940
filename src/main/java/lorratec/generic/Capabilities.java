package lorratec.generic;

import lorratec.entity.tmr.tmr;

/** Business layer - methods gathered togheter to determine some software capabilities and presentation of some functionalities according to contexte */
public final class Capabilities {
	
	private Capabilities() {}
	
	/** Test if Mammo is running
	 * @return true if Mammo running*/
	public static boolean isMammo() {
		// With no xTmrMode property the default "tmrhe" applies, which is not Mammo.
		return ("tmrhe_mammo".equalsIgnoreCase(thisLorratecApplication.getProperties("xTmrMode", "tmrhe")));
	}
	
	/** Test if RT is running
	 * @return true if RT running*/
	public static boolean isRT() {
		// False when RTPermission is not set.
		return (thisLorratecApplication.getBooleanProperty("RTPermission", false));
	}
	
	/** Search Presets Management Allowed: allow Presets Management in quick search panel, concerns only TMR or TMRHE.
	 * Edit tool is hidden when presets are encoded in a readonly filesystem
	 * @return true if search presets management is allowed in current software version and running mode*/
	public static boolean isSearchPresetsManagementAllowed() {
		// Requires both a TMR or TMRHE mode and a writable file system.
		return ((tmr.isTmr() || tmr.isTmrHE())  && (!thisLorratecApplication.isReadOnlyFileSystem()));		
	}
	
}
