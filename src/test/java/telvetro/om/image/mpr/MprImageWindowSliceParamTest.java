package telvetro.om.image.mpr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.image.MipMethod;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.VoxelResliceAxes;

/**
 * The sagittal panel of the M.P.R.: its reslice data, read as patient axes and turned into
 * voxel axes as buildResliceAxes does, give the plane x = constant of an axial volume, A-P across
 * and head-feet down.
 */
class MprImageWindowSliceParamTest {

	@Test
	void sagittalPanelCutsAlongX() {
		// Only the reslice data matter here, so no window is given.
		double[] data = MprImageWindowSliceParam.buildSagittalResliceAxes(null).getData();
		VoxelResliceAxes axes = new PatientOrientation(null).computeVoxelResliceAxes(new PatientAxes(data));
		// The slice normal (voxel Z) lies along patient x; only the direction is checked, not its
		// sign.
		assertEquals(1, Math.abs(axes.getZAxe().getX()), 1e-9);
		// Voxel X across the image is A-P (y) and voxel Y down the image is head-feet (z).
		assertEquals(1, Math.abs(axes.getXAxe().getY()), 1e-9);
		assertEquals(1, Math.abs(axes.getYAxe().getZ()), 1e-9);
	}

	/**
	 * A copy of a panel's settings (every change keeps one as the settings before it): a MIP
	 * chosen on the copy leaves the panel's own filter as it was.
	 */
	@Test
	void cloneHasItsOwnFilter() throws Exception {
		MprImageWindowSliceParam param = new MprImageWindowSliceParam(MprImageWindowSliceParam.buildAxialResliceAxes(null));
		// Changing the MIP of the clone must not reach the panel: the filter settings are copied,
		// not shared.
		param.clone().getFilterParam().getMipParams().setMipMethod(MipMethod.MIP_MAXIMUM);
		assertEquals(MipMethod.MIP_NONE, param.getFilterParam().getMipParams().getMipMethod());
	}
}
