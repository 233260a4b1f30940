/*
 * Holds the values of one active participant of an audit message. Its fluent with* setters are
 * package-private, so only code in this package, such as AuditorBuilder, fills them, while the
 * public getters let other code read them. Each setter returns the same instance, so calls chain
 * after create().
 */
package com.lorratec.audit.api.builder;

import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.audit.model.atna.NetworkAccessPointTypeEnum;
import com.lorratec.audit.model.atna.RoleIdEnum;

/**
 * Active participant builder
 */
public class ActiveParticipantBuilder {

    private String participantId;
    /**
     * AuditorBuilder stores the process id here for HL7 sources and the user name for user
     * destinations.
     */
    private String participantSecondId;
    private String userName;
    private String ipAddress;
    /**
     * Defaults to false when withSource is never called, as in withAetDestination.
     */
    private boolean source;
    private NetworkAccessPointTypeEnum networkAccessPointTypeEnum;
    private RoleIdEnum roleIdEnum;
    /**
     * Set only for media participants; every other participant leaves it null.
     */
    private MediaTypeEnum mediaType;

    public String getParticipantId() {
        return participantId;
    }

    public NetworkAccessPointTypeEnum getNetworkAccessPointTypeEnum() {
        return networkAccessPointTypeEnum;
    }

    ActiveParticipantBuilder withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum networkAccessPointTypeEnum) {
        this.networkAccessPointTypeEnum = networkAccessPointTypeEnum;
        return this;
    }

    ActiveParticipantBuilder withParticipantId(String participantId) {
        this.participantId = participantId;
        return this;
    }

    public String getParticipantSecondId() {
        return participantSecondId;
    }

    ActiveParticipantBuilder withParticipantSecondId(String participantSecondId) {
        this.participantSecondId = participantSecondId;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    ActiveParticipantBuilder withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public boolean isSource() {
        return source;
    }

    ActiveParticipantBuilder withSource(boolean source) {
        this.source = source;
        return this;
    }

    public RoleIdEnum getRoleIdEnum() {
        return roleIdEnum;
    }

    ActiveParticipantBuilder withRoleIdEnum(RoleIdEnum roleIdEnum) {
        this.roleIdEnum = roleIdEnum;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    ActiveParticipantBuilder withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public MediaTypeEnum getMediaType() {
        return mediaType;
    }

    ActiveParticipantBuilder withMediaTypeEnum(MediaTypeEnum mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * Every call returns a fresh builder whose fields are null or false until the setters fill
     * them.
     */
    public static ActiveParticipantBuilder create() {
        return new ActiveParticipantBuilder();
    }
}
