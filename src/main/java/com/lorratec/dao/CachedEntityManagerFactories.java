/*
 * Keeps one EntityManagerFactory per persistence-unit name for the whole JVM, creating each on
 * first request and closing them all together in cleanup. Both methods synchronize on the class,
 * so between cleanups a name gets at most one factory, and cleanup cannot interleave with a
 * lookup.
 */
package com.lorratec.dao;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.lang3.StringUtils;

public final class CachedEntityManagerFactories {
    private static final Map<String, EntityManagerFactory> factories = new HashMap<>();

    private CachedEntityManagerFactories() {
        super();
    }

    public static synchronized EntityManagerFactory getEntityManagerFactory(String datasourceId) {
        if (StringUtils.isEmpty(datasourceId)) {
            throw new IllegalArgumentException("The datasource ID cannot be empty");
        }
        // After cleanup the map is empty, so the next request builds a fresh factory for that
        // name.
        if (!factories.containsKey(datasourceId)) {
            factories.put(datasourceId, Persistence.createEntityManagerFactory(datasourceId));
        }
        return factories.get(datasourceId);
    }

    public static synchronized void cleanup() {
        factories.values().forEach(EntityManagerFactory::close);
        factories.clear();
    }
}
