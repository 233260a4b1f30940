/*
 * Callback that receives the ComplexObjectLine concerned when a complete-line event arrives.
 */
package lorratec.om.image.layer;

public interface IComplexObjectCompleteLineListener {
    public void toDoWhenCompleteLineEventReceived(ComplexObjectLine lineConcerned);
}
