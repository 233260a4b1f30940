/*
 * Declares one no-argument hook through which an implementer adds a bookmark.
 */
package lorratec.om;

public interface ViewerWithBookmarks {
    public void addBookmark();
}
