/*
 * Makes the measure tracker features reachable over the server's message dispatch by exposing a
 * handler for each message type it supports. Every call to getMessageHandlers builds a new map
 * keyed by message class, with fresh handler instances. This covers saving, loading (last,
 * summary, specific and multiple-summary), deleting trackers, and saving measure evolution.
 */
package com.lorratec.server;

import com.lorratec.handler.DeleteMeasureTrackersMessageHandler;
import com.lorratec.handler.LoadMeasureTrackerMessageHandler;
import com.lorratec.handler.LoadMultipleSumUpMeasureTrackerMessageHandler;
import com.lorratec.handler.LoadSpecificMeasureTrackerMessageHandler;
import com.lorratec.handler.LoadSumUpMeasureTrackerMessageHandler;
import com.lorratec.handler.SaveMeasureEvolutionMessageHandler;
import com.lorratec.handler.SaveMeasureTrackerMessageHandler;
import com.lorratec.message.DeleteMeasureTrackersMessage;
import com.lorratec.message.LoadMeasureTrackerMessage;
import com.lorratec.message.LoadMultipleSumUpMeasureTrackerMessage;
import com.lorratec.message.LoadSpecificMeasureTrackerMessage;
import com.lorratec.message.LoadSumUpMeasureTrackerMessage;
import com.lorratec.message.SaveMeasureEvolutionMessage;
import com.lorratec.message.SaveMeasureTrackerMessage;

import java.util.HashMap;
import java.util.Map;

import lorratec.extention.MessageHandlerExtensionPoint;
import lorratec.net.Message;
import lorratec.service.messageHandlers.MessageHandler;

public class MeasureTrackerServerExtensionPoint implements MessageHandlerExtensionPoint {

    @Override
    public Map<Class, MessageHandler<? extends Message>> getMessageHandlers() {
        // A new map is built on each call, so callers never share handler instances between two
        // calls.
        Map<Class, MessageHandler<? extends Message>> handlers = new HashMap<Class, MessageHandler<? extends Message>>();

        // Each key is the concrete message class that the paired handler processes, so one message
        // class maps to exactly one handler.
        handlers.put(SaveMeasureTrackerMessage.class, new SaveMeasureTrackerMessageHandler());
        handlers.put(LoadMeasureTrackerMessage.class, new LoadMeasureTrackerMessageHandler());
        handlers.put(LoadSumUpMeasureTrackerMessage.class, new LoadSumUpMeasureTrackerMessageHandler());
        handlers.put(LoadSpecificMeasureTrackerMessage.class, new LoadSpecificMeasureTrackerMessageHandler());
        handlers.put(LoadMultipleSumUpMeasureTrackerMessage.class, new LoadMultipleSumUpMeasureTrackerMessageHandler());
        handlers.put(DeleteMeasureTrackersMessage.class, new DeleteMeasureTrackersMessageHandler());
        handlers.put(SaveMeasureEvolutionMessage.class, new SaveMeasureEvolutionMessageHandler());

        return handlers;
    }
}
