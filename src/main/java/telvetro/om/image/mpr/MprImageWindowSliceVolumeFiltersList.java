package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.dicomImage;

/**
 * Keeps one volume filter per volume data source of the slice filter's voxel data.
 */
public class MprImageWindowSliceVolumeFiltersList
{
  private MprImageWindowSliceFilter sliceFilter;
  private List<MprImageWindowSliceVolumeFilter> volumeFilters = new ArrayList<>();
  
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
    if (sliceFilter.getVoxelData() == null)
      return;
    List<VolumeDataSource> volumeDataSourceList = sliceFilter.getVoxelData().getVolumeDataSourceList();
    if (volumeDataSourceList != null)
    {
      // Filters are rebuilt only when the count changes; a same-sized list keeps the old filters
      // even if its sources differ.
      if (volumeDataSourceList.size() != volumeFilters.size())
      {
        volumeFilters.clear();
        for (VolumeDataSource volumeDataSource : volumeDataSourceList)
          volumeFilters.add(new MprImageWindowSliceVolumeFilter(sliceFilter, volumeDataSource));
      }
    }
    else
      volumeFilters.clear();
    for (MprImageWindowSliceVolumeFilter sliceVolumeFilter : volumeFilters)
      sliceVolumeFilter.updateVolumes(di);
  }
}
