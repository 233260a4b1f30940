/*
 * Holds one process-wide flag telling whether a volume is being drawn; getDrawingVolumeManager
 * creates the single instance, with the flag false, on first call and returns that same instance
 * afterwards.
 */
package lorratec.om.image;

public class DrawingVolumeManager {

	private static DrawingVolumeManager drawingVolumeManager;

	private boolean drawingVolume;

	private DrawingVolumeManager() {
		this.drawingVolume = false;
	}

	public static DrawingVolumeManager getDrawingVolumeManager() {
		if (drawingVolumeManager == null)
			drawingVolumeManager = new DrawingVolumeManager();
		return drawingVolumeManager;
	}

	public void setDrawingVolume(final boolean drawingVolume) {
		this.drawingVolume = drawingVolume;
	}

	public boolean isDrawingVolume() {
		return this.drawingVolume;
	}

}
