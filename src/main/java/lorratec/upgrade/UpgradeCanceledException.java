/*
 * A checked exception whose message is the translated text "Upgrade has been canceled.".
 */
package lorratec.upgrade;

import lorratec.util.LanguageCommon;

public class UpgradeCanceledException extends Exception {
	
	public UpgradeCanceledException() {
		super(LanguageCommon.translate("Upgrade has been canceled."));
	}
	
}
