/*
 * Maps a fixed set of strategy names to class names and builds a new strategy by reflection on
 * each request, so callers never share an instance. The singleton is created eagerly when the
 * class loads. getStrategies instantiates every registered name; because both maps are TreeMaps,
 * names come back in sorted order.
 */
package lorratec.om.image.layer;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TreeMap;

public final class RenderingStrategyFactory {
    
    /**
     * These six constants are the only keys registered; any other name makes getStrategy return
     * null.
     */
    public final static String RSN_NORMAL_THIN = "normal/thin";
    
    public final static String RSN_NORMAL_HIDE = "normal/hide";
    
    public final static String RSN_NORMAL_DASHED = "normal/thin_dashed";
    
    public final static String RSN_DOTTED = "normal/dotted";
    
    public final static String RSN_DASHED = "dashed/thin_dashed";
    
    public final static String RSN_THIN = "thin/thin";
    
    private static RenderingStrategyFactory instance = new RenderingStrategyFactory();
    
    public static RenderingStrategyFactory getInstance() {
        return instance;
    }
    
    /**
     * Holds class names rather than objects, so a class is loaded only when first requested and
     * each request yields a fresh instance.
     */
    private Map<String, String> strategies;
    
    private RenderingStrategyFactory() {
        strategies = new TreeMap<String, String>();
        
        strategies
                .put(RSN_NORMAL_THIN,
                        "lorratec.om.image.dicomprint.strategy.FilmerDefaultRenderingStrategy");
        strategies
                .put(RSN_NORMAL_HIDE,
                        "lorratec.om.image.dicomprint.strategy.FilmerHideRenderingStrategy");
        strategies
                .put(RSN_NORMAL_DASHED,
                        "lorratec.om.image.dicomprint.strategy.FilmerNormalDashedRenderingStrategy");
        strategies
                .put(RSN_DOTTED,
                        "lorratec.om.image.dicomprint.strategy.FilmerDottedRenderingStrategy");
        strategies
                .put(RSN_DASHED,
                        "lorratec.om.image.dicomprint.strategy.FilmerDashedRenderingStrategy");
        strategies
                .put(RSN_THIN,
                        "lorratec.om.image.dicomprint.strategy.FilmerThinRenderingStrategy");
    }
    
    /**
     * Returns null for an unknown name or when loading, construction or the cast fails, printing
     * the stack trace; the class needs a public no-argument constructor and must implement
     * IRenderingStrategy.
     */
    public IRenderingStrategy getStrategy(String name) {
        String className = strategies.get(name);
        if ((className != null) && (!className.isEmpty())) {
            try {
                final Class<?> clazz = Class.forName(className);
                final Constructor<?> constructor = clazz
                        .getConstructor((Class[]) null);
                final IRenderingStrategy renderingStrategy = (IRenderingStrategy) constructor
                        .newInstance((Object[]) null);
                return renderingStrategy;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * Builds one instance per registered name, six in all; a name whose class fails keeps its key
     * with a null value, which TreeMap permits.
     */
    public Map<String, IRenderingStrategy> getStrategies() {
        Map<String, IRenderingStrategy> strategyInstances = new TreeMap<String, IRenderingStrategy>();
        for (String strategyId : strategies.keySet()) {
            IRenderingStrategy strategyInstance = getStrategy(strategyId);
            strategyInstances.put(strategyId, strategyInstance);
        }
        return strategyInstances;
    }
}
