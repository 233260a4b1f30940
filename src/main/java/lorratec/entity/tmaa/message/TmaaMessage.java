/*
 * Marker type for the request and response messages; it declares no methods.
 */
package lorratec.entity.tmaa.message;

public interface TmaaMessage
{

}
