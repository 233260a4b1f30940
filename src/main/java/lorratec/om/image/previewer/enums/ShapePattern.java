/*
 * Enumerates five shape kinds, EMPTY among them, with no attached data.
 */
package lorratec.om.image.previewer.enums;

public enum ShapePattern {
	OVAL, RECT, CROSS, TRIANGLE, EMPTY;
}
