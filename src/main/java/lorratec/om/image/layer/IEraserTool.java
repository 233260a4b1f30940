package lorratec.om.image.layer;

public interface IEraserTool {
    /**
     * return the basic object managing the eraser of this complex object.
     */
    public BasicEraserTool getBasicEraserTool();

    /**
     * Whether the content inside the erased area is hidden.
     */
    public boolean isHiddenInside();

    public boolean isHiddenOutside();

    public void setHiddenInside(boolean hiddenInside);

    public void setHiddenOutside(boolean hiddenOutside);

    public BasicHideOutsideTool getBasicHideOutsideTool();
}
