package lorratec.entity.tmas;

/**
 * Rough infos with a rotation angle in whatever unit the implementation uses.
 */
public interface IRotatableRoughInfo {
	/** the sum of the angle is done */
	void rotate(int angleToAdd);

	/** this is an affectation of angle */
	void setRotateAngle(int newAngle);

	int getRotateAngle();
}
