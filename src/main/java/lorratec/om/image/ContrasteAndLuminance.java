/*
 * Immutable pair of contrast and luminance floats with value equality and a matching hash, so
 * instances can be compared or used as map keys.
 */
package lorratec.om.image;

/**
 * Contraste et Luminance d'un image.
 */
public class ContrasteAndLuminance implements Cloneable{

    private final float contraste;
    private final float luminance;

    public ContrasteAndLuminance(float contraste, float luminance) {
        this.contraste = contraste;
        this.luminance = luminance;
    }

    public float getContraste() {
        return contraste;
    }
    public float getLuminance() {
        return luminance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContrasteAndLuminance that = (ContrasteAndLuminance) o;

        // Float.compare treats NaN as equal to itself and tells 0.0f apart from -0.0f, unlike ==.
        if (Float.compare(that.contraste, contraste) != 0) return false;
        return Float.compare(that.luminance, luminance) == 0;
    }

    @Override
    public int hashCode() {
        // Both +0.0f and -0.0f hash to 0, because != treats them as equal. Objects that are equal
        // under Float.compare still get equal hashes.
        int result = (contraste != +0.0f ? Float.floatToIntBits(contraste) : 0);
        result = 31 * result + (luminance != +0.0f ? Float.floatToIntBits(luminance) : 0);
        return result;
    }

    @Override
    protected ContrasteAndLuminance clone() throws CloneNotSupportedException {
        // A shallow copy is enough, since both fields are final primitives.
        return (ContrasteAndLuminance)super.clone();
    }

    @Override
    public String toString() {
        return "#<"+hashCode()+" Contrast="+getContraste()+" Luminance="+luminance+">";
    }
}
