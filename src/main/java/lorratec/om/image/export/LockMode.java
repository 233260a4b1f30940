/*
 * Lists two lock modes, by slice spacing or by slice number.
 */
package lorratec.om.image.export;

public enum LockMode {
	LOCK_SPACE_BETWEEN_SLICES, LOCK_SLICE_NUMBER
}
