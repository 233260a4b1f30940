package lorratec.awt.property;

/**
 * This class is an exception thrown when a property field value is not valid.
 *
 */
public class PropertyFieldValidationException extends RuntimeException {

    /**
     * Void constructor.
     */
    public PropertyFieldValidationException() {}

    /**
     * Text error constructor.
     * @param str the error description.
     */
    public PropertyFieldValidationException(String str)
    {
        // Unchecked, so callers of validate need not declare it.
        super(str);
    }

}
