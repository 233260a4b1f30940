/*
 * Holds two lazily created JAI instances. The first is the JAI default instance, set up with a 64
 * MB tile cache, tile recycling and 256 by 512 tiles. The second is a separate instance with a 1
 * MB cache and 512 by 512 tiles. Both use a zero-filling border extender and a maximum-priority
 * tile scheduler. Every getter calls initJai first, and the static flag only chooses which
 * instance getDefaultInstance returns.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import javax.media.jai.BorderExtender;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;

import org.slf4j.Logger;

import lorratec.util.System_Out_Display;

public final class JAIEngine {

    private static final Logger LOGGER                = LoggerFactory.getInstance().getDefaultLogger();

    private static JAI          JAIWithTileCache      = null;

    private static JAI          JAIWithoutTileCache   = null;

    // By default the cache is enabled
    private static boolean      isTileCacheEnabled = true;

    /**
     * Any Throwable is passed to System_Out_Display.addSaveError and swallowed, leaving the
     * instance configured only up to the step that failed.
     */
    private static void initJAI(JAI jai, boolean enableTileCache) {
        try {
            if (enableTileCache) {
                ImageLayout layout = new ImageLayout();
                int tileSize = 256;
                layout.setTileWidth(tileSize).setTileHeight(512);
                // This instance is JAI.getDefaultInstance(), so these hints also apply to
                // operations created through JAI's static create methods.
                jai.setRenderingHint(JAI.KEY_IMAGE_LAYOUT, layout);
                jai.setRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, Boolean.TRUE);
                // 64 * 1024 * 1024 = 67108864 bytes.
                jai.getTileCache().setMemoryCapacity(64 * 1024 * 1024);
                jai.getTileScheduler().setPriority(Thread.MAX_PRIORITY);
                if (LOGGER.isDebugEnabled()) {
                    System_Out_Display.addMsg("Tile cache recycling: "
                            + jai.getRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED));
                    System_Out_Display.addMsg("Tile cache memory: " + jai.getTileCache().getMemoryCapacity());
                    System_Out_Display.addMsg("Tile cache memory treshold: " + jai.getTileCache().getMemoryThreshold());
                }
            } else {
                // Sets the cache on the field rather than on jai, so initJai must assign
                // JAIWithoutTileCache before calling this method with false.
                JAIWithoutTileCache.setTileCache(JAI.createTileCache(1048576));
                ImageLayout layout = new ImageLayout();
                int tileSize = 512;
                layout.setTileWidth(tileSize).setTileHeight(512);
                jai.setRenderingHint(JAI.KEY_IMAGE_LAYOUT, layout);
                jai.getTileScheduler().setPriority(Thread.MAX_PRIORITY);
            }

            // Type 0 is BorderExtender.BORDER_ZERO, so pixels read from outside an image are zero.
            jai.setRenderingHint(JAI.KEY_BORDER_EXTENDER, javax.media.jai.BorderExtender.createInstance(0));
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t);
        }

    }

    public static JAI getDefaultInstance() {
        initJai();
        if (isTileCacheEnabled) {
            return JAIWithTileCache;
        } else {
            return JAIWithoutTileCache;
        }
    }

    private static void initJai() {
        // If either instance is missing, both are rebuilt and the default instance is configured
        // again.
        if (JAIWithTileCache == null || JAIWithoutTileCache == null) {
            // bind JAI WITH CACHE with the JAI default instance
            // cache is enabled
            JAIWithTileCache = JAI.getDefaultInstance();
            initJAI(JAIWithTileCache, true);
            // bind JAI WITHOUT CACHE
            // do not use default JAI instance
            // create and use JAI new instance
            // cache is disabled
            JAIWithoutTileCache = new JAI();
            initJAI(JAIWithoutTileCache, false);
        }
    }

    public static boolean isTileCacheEnabled() {
        return isTileCacheEnabled;
    }

    /**
     * Changes only which instance later getDefaultInstance calls return; neither instance is
     * reconfigured.
     */
    public static void setTileCacheEnabled(boolean isTileCacheEnabled) {
        JAIEngine.isTileCacheEnabled = isTileCacheEnabled;
    }

    public static JAI getJAIWithoutTileCache() {
        initJai();
        return JAIWithoutTileCache;
    }

    public static JAI getJAIWithTileCache() {
        initJai();
        return JAIWithTileCache;
    }

}
