/*
 * Holds the main header values of a CTI file in public fields that other code fills in, and
 * renders them as text. toStringVersion returns 60 strings: a title, then one line per field in
 * declaration order. Each line is a tab, the name, a space, a tab, a space and the value. dump
 * sends every line in order to System_Out_Display.addMsg. This class does not extend SubHeader,
 * and its fields are public, whereas the image sub-header's fields are package-private.
 */
package lorratec.om.cti;

import lorratec.util.System_Out_Display;

public class MainHeader 
{
	/**
	 * String fields stay null until set, and they then print as the text null.
	 */
	public String magic_number;
	public String original_file_name; 
	public short sw_version;
	public short system_type;
	public short file_type;
	public String serial_number;
	/**
	 * This int prints as a raw number with no date formatting, as do patient_birth_date and
	 * dose_start_time.
	 */
	public int scan_start_time;
	public String isotope_code;
	public float isotope_halflife;
	public String radiopharmaceutical;
	public float gantry_tilt;
	public float gantry_rotation;
	public float bed_elevation;
	public float intrinsic_tilt;
	public short wobble_speed;
	public short transm_source_type;
	public float distance_scanned;
	public float transaxial_fov;
	public short angular_compression;
	public short coin_samp_mode;
	public short axial_samp_mode;
	public float calibration_factor;
	public short calibration_units;
	public short calibration_units_label;
	public short compression_code;
	public String study_name;
	public String patient_id;
	public String patient_name;
	public String patient_sex;
	public String patient_dexterity;
	/**
	 * patient_age, patient_height and patient_weight are floats that print in Float.toString form,
	 * for example 0.0 when unset.
	 */
	public float patient_age;
	public float patient_height;
	public float patient_weight;
	public int patient_birth_date;
	public String physician_name; 
	public String operator_name;
	public String study_description; 
	public short acquisition_type;
	public short patient_orientation;
	public String facility_name; 
	public short num_planes;
	public short num_frames;
	public short num_gates;
	public short num_bed_pos;
	public float init_bed_position;
	/**
	 * This is the only array field. It is allocated with 15 elements, all 0.0, when the object is
	 * built, so it is non-null unless a caller reassigns it, which the public field allows.
	 */
	public float[] bed_offset = new float[15];
	public float plane_separation;
	public short lwr_sctr_thres;
	public short lwr_true_thres;
	public short upr_true_thres;
	public String user_process_code; 
	public short acquisition_mode;
	public float bin_size;
	public float branching_fraction;
	public int dose_start_time;
	public float dosage;
	public float well_counter_factor;
	public String data_units; 
	public short septa_state;
	
	public String[] toStringVersion()
	{
		// The array holds one title line plus one line for each of the 59 fields. septa_state
		// fills the last index, 59, so any extra line needs a larger array, or it throws
		// ArrayIndexOutOfBoundsException.
		String[] temp = new String[60]; temp[0] = "CTI Main Header";
			{ int i = 0;
			// For example, an unset magic_number gives a tab, magic_number, a space, a tab, a
			// space and then null.
			temp[i+1] = "\tmagic_number \t "+magic_number;
			temp[i+2] = "\toriginal_file_name \t "+original_file_name;
			temp[i+3] = "\tsw_version \t "+sw_version;
			temp[i+4] = "\tsystem_type \t "+system_type;
			temp[i+5] = "\tfile_type \t "+file_type;
			temp[i+6] = "\tserial_number \t "+serial_number;
			temp[i+7] = "\tscan_start_time \t "+scan_start_time;
			temp[i+8] = "\tisotope_code \t "+isotope_code;
			temp[i+9] = "\tisotope_halflife \t "+isotope_halflife;
			temp[i+10] = "\tradiopharmaceutical \t "+radiopharmaceutical;
			temp[i+11] = "\tgantry_tilt \t "+gantry_tilt;
			temp[i+12] = "\tgantry_rotation \t "+gantry_rotation;
			temp[i+13] = "\tbed_elevation \t "+bed_elevation;
			temp[i+14] = "\tintrinsic_tilt \t "+intrinsic_tilt;
			temp[i+15] = "\twobble_speed \t "+wobble_speed;
			temp[i+16] = "\ttransm_source_type \t "+transm_source_type;
			temp[i+17] = "\tdistance_scanned \t "+distance_scanned;
			temp[i+18] = "\ttransaxial_fov \t "+transaxial_fov;
			temp[i+19] = "\tangular_compression \t "+angular_compression;
			temp[i+20] = "\tcoin_samp_mode \t "+coin_samp_mode;
			temp[i+21] = "\taxial_samp_mode \t "+axial_samp_mode;
			temp[i+22] = "\tcalibration_factor \t "+calibration_factor;
			temp[i+23] = "\tcalibration_units \t "+calibration_units;
			temp[i+24] = "\tcalibration_units_label \t "+calibration_units_label;
			temp[i+25] = "\tcompression_code \t "+compression_code;
			temp[i+26] = "\tstudy_name \t "+study_name;
			temp[i+27] = "\tpatient_id \t "+patient_id;
			temp[i+28] = "\tpatient_name \t "+patient_name;
			temp[i+29] = "\tpatient_sex \t "+patient_sex;
			temp[i+30] = "\tpatient_dexterity \t "+patient_dexterity;
			temp[i+31] = "\tpatient_age \t "+patient_age;
			temp[i+32] = "\tpatient_height \t "+patient_height;
			temp[i+33] = "\tpatient_weight \t "+patient_weight;
			temp[i+34] = "\tpatient_birth_date \t "+patient_birth_date;
			temp[i+35] = "\tphysician_name \t "+physician_name;
			temp[i+36] = "\toperator_name \t "+operator_name;
			temp[i+37] = "\tstudy_description \t "+study_description;
			temp[i+38] = "\tacquisition_type \t "+acquisition_type;
			temp[i+39] = "\tpatient_orientation \t "+patient_orientation;
			temp[i+40] = "\tfacility_name \t "+facility_name;
			temp[i+41] = "\tnum_planes \t "+num_planes;
			temp[i+42] = "\tnum_frames \t "+num_frames;
			temp[i+43] = "\tnum_gates \t "+num_gates;
			temp[i+44] = "\tnum_bed_pos \t "+num_bed_pos;
			temp[i+45] = "\tinit_bed_position \t "+init_bed_position;
			temp[i+46] = "\tbed_offset[] \t";
			temp[i+47] = "\tplane_separation \t "+plane_separation;
			temp[i+48] = "\tlwr_sctr_thres \t "+lwr_sctr_thres;
			temp[i+49] = "\tlwr_true_thres \t "+lwr_true_thres;
			temp[i+50] = "\tupr_true_thres \t "+upr_true_thres;
			temp[i+51] = "\tuser_process_code \t "+user_process_code;
			temp[i+52] = "\tacquisition_mode \t "+acquisition_mode;
			temp[i+53] = "\tbin_size \t "+bin_size;
			temp[i+54] = "\tbranching_fraction \t "+branching_fraction;
			temp[i+55] = "\tdose_start_time \t "+dose_start_time;
			temp[i+56] = "\tdosage \t "+dosage;
			temp[i+57] = "\twell_counter_factor \t "+well_counter_factor;
			temp[i+58] = "\tdata_units \t "+data_units;
			temp[i+59] = "\tsepta_state \t "+septa_state;
			}
			return temp;
	}
	public void dump()
	{
		// The lines are regenerated on every call, so the output follows the current field values.
		String temp[] = toStringVersion();
		// Prints all 60 lines in index order, with the title first.
		for (int i = 0; i < temp.length; i++) {
			System_Out_Display.addMsg (temp[i]);
		}
	}
}
