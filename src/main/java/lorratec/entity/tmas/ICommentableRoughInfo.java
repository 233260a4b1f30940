/*
 * Lets a rough info carry a free-text comment through a setter and getter.
 */
package lorratec.entity.tmas;

public interface ICommentableRoughInfo {
	void setComment(String comment);
	String getComment();
}
