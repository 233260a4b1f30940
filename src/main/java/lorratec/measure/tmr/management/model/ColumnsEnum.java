/*
 * Names nine kinds of column, from visibility and colour through to info.
 */
package lorratec.measure.tmr.management.model;

public enum ColumnsEnum {
	VISIBLE,
	COLOR,
	NAME,
	TYPE,
	DESCRIPTION,
	MEASURE,
	EXAM_ID,
	VALUE,
	INFO
}
