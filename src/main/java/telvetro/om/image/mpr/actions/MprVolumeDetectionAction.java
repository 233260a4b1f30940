/*
 * Subclass of VolumeDetectionAction that adds no members, so all of its behaviour is inherited.
 */
package telvetro.om.image.mpr.actions;

import lorratec.om.image.volume.action.VolumeDetectionAction;

public class MprVolumeDetectionAction extends VolumeDetectionAction
{

}
