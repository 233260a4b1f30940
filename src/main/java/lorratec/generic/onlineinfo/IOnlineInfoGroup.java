/*
 * Exposes one vector of IOnlineInfo entries gathered under a group.
 */
package lorratec.generic.onlineinfo;

import java.util.Vector;

public interface IOnlineInfoGroup {

    public Vector<IOnlineInfo> getOnlineinfos();
}
