package com.lorratec.dicom.propagation;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

/**
 * Gère l’ensemble des accès pour chaque type de chemin de propagation définis dans l’énumeration
 * {@link PropagationChannelType}
 */
public class PropagationChannelManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM);

	private static PropagationChannelManager instance;

	private PropagationChannelManager() {

	}

	/**
	 * Lazily creates the single instance. Nothing here synchronizes, so concurrent first calls
	 * could each create one.
	 */
	public static PropagationChannelManager getInstance() {
		if (instance == null) {
			instance = new PropagationChannelManager();
		}
		return instance;
	}

	/**
	 * Renvoie le chemin de propagation correspondant au type.
	 * 
	 * @param channelType
	 * @return
	 */
	public PropagationChannel getPropagationChannel(PropagationChannelType channelType) {
		if (channelType != null) {
			return channelType.getChannel();
		} else {
			LOGGER.error("The PropagationChannelType passed to the manager is null.");
			return null;
		}

	}

}
