/*
 * Holds one volume slice filter per volume data source of the slice filter's voxel data and
 * forwards each image update to all of them.
 */
package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.dicomImage;

public class MprImageWindowSliceVolumeFiltersList
{
  private MprImageWindowSliceFilter sliceFilter;
  private List<MprImageWindowSliceVolumeFilter> volumeFilters = new ArrayList<>();
  private List<VolumeDataSource> volumeDataSources = new ArrayList<>();
  
  public MprImageWindowSliceVolumeFiltersList(final MprImageWindowSliceFilter mprImageWindowSliceFilter)
  {
    sliceFilter = mprImageWindowSliceFilter;
  }

  /**
   * Maintain volumes
   * 
   * @throws RemoteException 
   * @param di
   */
  public synchronized void updateVolumes(final dicomImage di)
    throws RemoteException
  {
    // Without voxel data the current filters are kept and not updated.
    if (sliceFilter.getVoxelData() == null)
      return;
    List<VolumeDataSource> volumeDataSourceList = sliceFilter.getVoxelData().getVolumeDataSourceList();
    if (volumeDataSourceList != null)
    {
      // Filters are rebuilt when the sources change, in number or in kind (new voxel data).
      if (!volumeDataSourceList.equals(volumeDataSources))
      {
        volumeFilters.clear();
        for (VolumeDataSource volumeDataSource : volumeDataSourceList)
          volumeFilters.add(new MprImageWindowSliceVolumeFilter(sliceFilter, volumeDataSource));
        // Stores a copy, so later changes to the source list show up as a difference on the next
        // call.
        volumeDataSources = new ArrayList<>(volumeDataSourceList);
      }
    }
    else
    {
      volumeDataSources.clear();
      volumeFilters.clear();
    }
    // Runs under this object's monitor; a RemoteException from one filter stops the filters after
    // it.
    for (MprImageWindowSliceVolumeFilter sliceVolumeFilter : volumeFilters)
      sliceVolumeFilter.updateVolumes(di);
  }
}
