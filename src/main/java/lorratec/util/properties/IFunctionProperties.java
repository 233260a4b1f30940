package lorratec.util.properties;

/**
 * An object whose properties are its public getters: the property "name" is the value of
 * getName() (or isName()), the case of the name being ignored.
 */
public interface IFunctionProperties extends IPropertyObject {
}
