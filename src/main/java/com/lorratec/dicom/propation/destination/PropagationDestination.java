/*
 * Generic holder that exposes a channel-specific target value through getDestination.
 */
package com.lorratec.dicom.propation.destination;

public interface PropagationDestination <DestinationType>{

	public DestinationType getDestination();
	
}
