/*
 * Holds one shared channel instance per propagation way, created with its enum constant and
 * returned unchanged by getChannel.
 */
package com.lorratec.dicom.propagation;

public enum PropagationChannelType {

	PROPAGATION_ON_DISK(new PropagationOnDisk()), PROPAGATION_THROUGH_DICOMSTORE(new PropagationThroughDicomStore());

	private final PropagationChannel channel;

	private PropagationChannelType(PropagationChannel channel) {
		this.channel = channel;
	}

	public PropagationChannel getChannel() {
		return channel;
	}

	@Override
	public String toString() {
		// Delegates to the channel, so the label follows that channel's toString.
		return channel.toString();		
	}

}
