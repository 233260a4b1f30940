// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.ImageLayout: the tile size that
// operations created with this layout hint use.
package javax.media.jai;

/**
 * Tile size requested for the images of an operation; 0 means not set.
 */
public class ImageLayout {

	private int tileWidth;
	private int tileHeight;

	/**
	 * Unset sizes read 0; JAI's getters take a fallback image instead.
	 */
	public ImageLayout() {
	}

	public ImageLayout setTileWidth(int tileWidth) {
		this.tileWidth = tileWidth;
		return this;
	}

	public ImageLayout setTileHeight(int tileHeight) {
		this.tileHeight = tileHeight;
		return this;
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}
}
