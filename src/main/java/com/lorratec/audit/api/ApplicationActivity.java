/*
 * Pairs the application start and stop activities with their event-type codes, which getValue
 * returns.
 */
package com.lorratec.audit.api;

import com.lorratec.audit.model.atna.EventTypeEnum;

public enum ApplicationActivity {
    APP_START(EventTypeEnum.DCM_APP_START),
    APP_STOP(EventTypeEnum.DCM_APP_STOP);

    EventTypeEnum eventType;

    ApplicationActivity(EventTypeEnum eventType){
        this.eventType = eventType;
    }

    public EventTypeEnum getValue(){
        return eventType;
    }
}
