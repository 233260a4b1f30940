package telvetro.entity.tmas.cti;

import telvetro.entity.tmas.AbstractLevelDescriptor;

/**
 * Locates one CTI header field by byte position and length, on top of the shared level, type, pre,
 * post and convert data.
 */
public class LevelDescriptor extends AbstractLevelDescriptor {

    /**
     * The position in bytes for this file
     */
    int pos;
    /**
     * The length in bytes for this file
     */
    int length;

    /**
     * @param v
     *            set the position in bytes
     */
    public void setPos(int v) {
        this.pos = v;
    }

    /**
     * @param v
     *            set the length
     */
    public void setLength(int v) {
        this.length = v;
    }

    /**
     * @return the field position in bytes
     */
    public int getPos() {
        return this.pos;
    }

    /**
     * @return the field length
     */
    public int getLength() {
        return this.length;
    }

    @Override
    public String toString() {
        // Used for logging; fields are separated by single spaces, so empty pre or post show up as
        // doubled spaces.
        String result;
        result = "CTI Level Descriptor " + this.pos + " " + this.length + " "
                + this.type + " " + this.level + " " + this.pre + " "
                + this.post + " " + this.convert;
        return result;
    }
}
