/*
 * Hooks into the servlet container's lifecycle so that, when the web application shuts down, every
 * cached EntityManagerFactory is closed; startup only logs a message.
 */
package com.lorratec.dao;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;

@WebListener
public class EntityManagerCleaner implements ServletContextListener {
    protected static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_CORE);

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        LOGGER.info("EntityManagerCleaner : initialized");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // If closing any factory throws, the exception propagates and the confirmation message
        // below is not logged.
        CachedEntityManagerFactories.cleanup();
        LOGGER.info("EntityManagerCleaner : CachedEntityManagerFactory cleaned");
    }
}
