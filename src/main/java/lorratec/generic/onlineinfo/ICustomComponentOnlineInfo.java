package lorratec.generic.onlineinfo;

import java.awt.Component;

/**
 * Online information shown through its own component instead of a plain table.
 */
public interface ICustomComponentOnlineInfo extends IOnlineInfo {
   /**
    * Returns the custom component used to display the online information.
    * @return the custom component
    */
   public Component getComponent();
}
