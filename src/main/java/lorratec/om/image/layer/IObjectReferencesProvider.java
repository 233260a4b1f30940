/*
 * Exposes the ObjectReferences held by an implementing object.
 */
package lorratec.om.image.layer;

public interface IObjectReferencesProvider {
    public ObjectReferences getObjectReferences();
}
