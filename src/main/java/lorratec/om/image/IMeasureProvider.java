/*
 * A single-method contract that returns a measure value as a double.
 */
package lorratec.om.image;

public interface IMeasureProvider {

    public double getMeasureValue();

}
