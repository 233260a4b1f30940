/*
 * Plugs the annotation query handlers into the host's message dispatch. loadExtension registers a
 * new handler for each of four message types with the shared MessageHandlerManager and reports
 * success. The other lifecycle methods only return success, execute returns null, and the index
 * stays the class name until setIndex replaces it.
 */
package com.lorratec.server;

import com.lorratec.handler.LoadAnnotationQueryModelMessageHandler;
import com.lorratec.handler.LoadAnnotationQueryResultModelMessageHandler;
import com.lorratec.handler.RetrieveMeasureDataModelMessageHandler;
import com.lorratec.handler.RetrieveMeasuresJsonMessageHandler;
import com.lorratec.message.LoadAnnotationQueryModelMessage;
import com.lorratec.message.LoadAnnotationQueryResultModelMessage;
import com.lorratec.message.RetrieveMeasureDataModelMessage;
import com.lorratec.message.RetrieveMeasuresJsonMessage;

import java.util.Map;

import lorratec.extension.Extension;
import lorratec.service.MessageHandlerManager;

public class AnnotationQueryServerExtension implements Extension {

    /**
     * setIndex always accepts the new value and returns true.
     */
    private String index = "AnnotationQueryServerExtension";

    @Override
    public boolean setIndex(String index) {
        this.index = index;
        return true;
    }

    @Override
    public boolean loadExtension(Map<String, String> props) {
        // Each call creates its own handler instance, so calling loadExtension again registers a
        // second set of handlers.
        MessageHandlerManager.getInstance().registerMessageHandler(
                LoadAnnotationQueryModelMessage.class,
                new LoadAnnotationQueryModelMessageHandler()
        );
        MessageHandlerManager.getInstance().registerMessageHandler(
                LoadAnnotationQueryResultModelMessage.class,
                new LoadAnnotationQueryResultModelMessageHandler()
        );
        MessageHandlerManager.getInstance().registerMessageHandler(
                RetrieveMeasureDataModelMessage.class,
                new RetrieveMeasureDataModelMessageHandler()
        );
        MessageHandlerManager.getInstance().registerMessageHandler(
                RetrieveMeasuresJsonMessage.class,
                new RetrieveMeasuresJsonMessageHandler()
        );
        return true;
    }

    @Override
    public boolean init(String[] args) {
        return true;
    }

    @Override
    public boolean finish() {
        return true;
    }

    @Override
    public Object execute(Object obj) {
        return null;
    }

    @Override
    public String getIndex() {
        return this.index;
    }
}
