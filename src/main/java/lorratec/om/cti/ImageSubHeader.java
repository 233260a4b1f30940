/*
 * Holds the image sub-header values of a CTI file in package-private fields and turns them into
 * text. toStringVersion builds a fixed array of 60 lines: a title at index 0, then one line per
 * field in declaration order. dump passes those lines in order to System_Out_Display.addMsg. No
 * code here reads a file, so each field keeps its Java default (0, 0.0, or null for annotation)
 * until other code in the package sets it.
 */
package lorratec.om.cti;

import lorratec.util.System_Out_Display;

public class ImageSubHeader extends SubHeader
{
    /**
     * The declaration order matches the line order in toStringVersion, so a new field needs its
     * own line there and room in the array.
     */
    short data_type;
    short num_dimensions;
    short x_dimension;
    short y_dimension;
    short z_dimension;
    float z_offset;
    float x_offset;
    float y_offset;
    float recon_zoom;
    float scale_factor;
    short image_min;
    short image_max;
    float x_pixel_size;
    float y_pixel_size;
    float z_pixel_size;
    int frame_duration;
    int frame_start_time;
    short filter_code;
    float x_resolution;
    float y_resolution;
    float z_resolution;
    float num_r_elements;
    float num_angles;
    float z_rotation_angle;
    float decay_corr_fctr;
    int processing_code;
    int gate_duration;
    int r_wave_offset;
    int num_accepted_beats;
    float filter_cutoff_frequency;
    float filter_resolution;
    float filter_ramp_slope;
    short filter_order;
    float filter_scatter_fraction;
    float filter_scatter_slope;
    /**
     * This is the only object field; when it is unset, concatenation prints it as the text null.
     */
    String annotation;
    /**
     * The mt_ fields print in the order declared here; mt_1_4, mt_2_4 and mt_3_4 come later, after
     * the zfilter fields.
     */
    float mt_1_1;
    float mt_1_2;
    float mt_1_3;
    float mt_2_1;
    float mt_2_2;
    float mt_2_3;
    float mt_3_1;
    float mt_3_2;
    float mt_3_3;
    float rfilter_cutoff;
    float rfilter_resolution;
    short rfilter_code;
    short rfilter_order;
    float zfilter_cutoff;
    float zfilter_resolution;
    short zfilter_code;
    short zfilter_order;
    float mt_1_4;
    float mt_2_4;
    float mt_3_4;
    short scatter_type;
    short recon_type;
    short recon_views;
    
	public String[] toStringVersion()
	{
		// Size 60 is one title line plus 59 field lines, and recon_views fills the last index, 59.
		// Any extra line needs a larger array, or it throws ArrayIndexOutOfBoundsException.
		String[] temp = new String[60]; 
		temp[0] = "CTI Image sub Header";
			{ int i = 0;
			// Each line is a tab, the name, a tab, a space and the value. Shorts and ints print as
			// decimals, and floats print in Float.toString form, such as 0.0 when unset.
			temp[i+1] = "\tdata_type\t "+data_type;
			temp[i+2] = "\tnum_dimensions\t "+num_dimensions;
			temp[i+3] = "\tx_dimension\t "+x_dimension;
			temp[i+4] = "\ty_dimension\t "+y_dimension;
			temp[i+5] = "\tz_dimension\t "+z_dimension;
			temp[i+6] = "\tz_offset\t "+z_offset;
			temp[i+7] = "\tx_offset\t "+x_offset;
			temp[i+8] = "\ty_offset\t "+y_offset;
			temp[i+9] = "\trecon_zoom\t "+recon_zoom;
			temp[i+10] = "\tscale_factor\t "+scale_factor;
			temp[i+11] = "\timage_min\t "+image_min;
			temp[i+12] = "\timage_max\t "+image_max;
			temp[i+13] = "\tx_pixel_size\t "+x_pixel_size;
			temp[i+14] = "\ty_pixel_size\t "+y_pixel_size;
			temp[i+15] = "\tz_pixel_size\t "+z_pixel_size;
			temp[i+16] = "\tframe_duration\t "+frame_duration;
			temp[i+17] = "\tframe_start_time\t "+frame_start_time;
			temp[i+18] = "\tfilter_code\t "+filter_code;
			temp[i+19] = "\tx_resolution\t "+x_resolution;
			temp[i+20] = "\ty_resolution\t "+y_resolution;
			temp[i+21] = "\tz_resolution\t "+z_resolution;
			temp[i+22] = "\tnum_r_elements\t "+num_r_elements;
			temp[i+23] = "\tnum_angles\t "+num_angles;
			temp[i+24] = "\tz_rotation_angle\t "+z_rotation_angle;
			temp[i+25] = "\tdecay_corr_fctr\t "+decay_corr_fctr;
			temp[i+26] = "\tprocessing_code\t "+processing_code;
			temp[i+27] = "\tgate_duration\t "+gate_duration;
			temp[i+28] = "\tr_wave_offset\t "+r_wave_offset;
			temp[i+29] = "\tnum_accepted_beats\t "+num_accepted_beats;
			temp[i+30] = "\tfilter_cutoff_frequency\t "+filter_cutoff_frequency;
			temp[i+31] = "\tfilter_resolution\t "+filter_resolution;
			temp[i+32] = "\tfilter_ramp_slope\t "+filter_ramp_slope;
			temp[i+33] = "\tfilter_order\t "+filter_order;
			temp[i+34] = "\tfilter_scatter_fraction\t "+filter_scatter_fraction;
			temp[i+35] = "\tfilter_scatter_slope\t "+filter_scatter_slope;
			temp[i+36] = "\tannotation\t "+annotation;
			temp[i+37] = "\tmt_1_1\t "+mt_1_1;
			temp[i+38] = "\tmt_1_2\t "+mt_1_2;
			temp[i+39] = "\tmt_1_3\t "+mt_1_3;
			temp[i+40] = "\tmt_2_1\t "+mt_2_1;
			temp[i+41] = "\tmt_2_2\t "+mt_2_2;
			temp[i+42] = "\tmt_2_3\t "+mt_2_3;
			temp[i+43] = "\tmt_3_1\t "+mt_3_1;
			temp[i+44] = "\tmt_3_2\t "+mt_3_2;
			temp[i+45] = "\tmt_3_3\t "+mt_3_3;
			temp[i+46] = "\trfilter_cutoff\t"+rfilter_cutoff;
			temp[i+47] = "\trfilter_resolution\t "+rfilter_resolution;
			temp[i+48] = "\trfilter_code\t "+rfilter_code;
			temp[i+49] = "\trfilter_order\t "+rfilter_order;
			temp[i+50] = "\tzfilter_cutoff\t "+zfilter_cutoff;
			temp[i+51] = "\tzfilter_resolution\t "+zfilter_resolution;
			temp[i+52] = "\tzfilter_code\t "+zfilter_code;
			temp[i+53] = "\tzfilter_order\t "+zfilter_order;
			temp[i+54] = "\tmt_1_4\t "+mt_1_4;
			temp[i+55] = "\tmt_2_4\t "+mt_2_4;
			temp[i+56] = "\tmt_3_4\t "+mt_3_4;
			temp[i+57] = "\tscatter_type\t "+scatter_type;
			temp[i+58] = "\trecon_type\t "+recon_type;
			temp[i+59] = "\trecon_views\t "+recon_views;
			}
			return temp;
	}
	public void dump()
	{
		// The array is rebuilt on every call, so it reflects the current field values.
		String temp[] = toStringVersion();
		for (String aTemp : temp) {
			// Sends one message per line, with the title first.
			System_Out_Display.addMsg (aTemp);
		}
	}
}
