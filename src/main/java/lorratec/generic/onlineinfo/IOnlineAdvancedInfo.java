package lorratec.generic.onlineinfo;

import java.awt.Component;

/**
 * Online information that also supplies a header component.
 */
public interface IOnlineAdvancedInfo extends IOnlineInfo {
   /**
    * Returns the header component. 
    * @return the header component.
    */
   public Component getHeaderComponent();
}
