/*
 * Exposes an MprBookmarkHistory to any caller that needs it.
 */
package telvetro.om.image.mpr;

public interface IBookmarkHistoryProvider {
    public MprBookmarkHistory getBookmarkHistory();
}
