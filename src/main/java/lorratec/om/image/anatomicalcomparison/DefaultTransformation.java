/*
 * An identity transformation that inherits every default method and returns each input unchanged.
 */
package lorratec.om.image.anatomicalcomparison;

public class DefaultTransformation implements Transformation {
}
