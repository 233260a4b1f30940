/*
 * Checked exception with no message, cause or members of its own.
 */
package telvetro.entity.tmp;

public class RemotelySearchedDocNotFoundButAtLeastOneServerUnreachable  extends Exception{


}
