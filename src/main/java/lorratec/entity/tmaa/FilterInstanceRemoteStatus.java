package lorratec.entity.tmaa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.util.Language;
import lorratec.util.StringUtilities;

/**
 * Holds the possible status values for remote filter instances
 * 
 */
public final class FilterInstanceRemoteStatus implements Serializable {
	/** The serial version UUID */
	private static final long serialVersionUID = -769992818536933804L;

	/** To indicate that the treatment is in progress */
	public static final FilterInstanceRemoteStatus TREATMENT = new FilterInstanceRemoteStatus(0, true, "TREATMENT",
			null);

	/** To indicate that the treatment is done, but waiting for the recipients */
	public static final FilterInstanceRemoteStatus WAITING_FOR_RECIPIENTS = new FilterInstanceRemoteStatus(1, true,
			"WAITING FOR RECIPIENTS", null);

	/**
	 * To indicate that all the recipients are known and the filter instance is queued for processing.
	 */
	public static final FilterInstanceRemoteStatus READY = new FilterInstanceRemoteStatus(2, false, "QUEUED", null);

	/**
	 * Changes to a filter instance are refused from this status onward; only TREATMENT and
	 * WAITING_FOR_RECIPIENTS authorize them.
	 */
	public static final FilterInstanceRemoteStatus SENDING = new FilterInstanceRemoteStatus(3, false, "SENDING", null);
	public static final FilterInstanceRemoteStatus SENT = new FilterInstanceRemoteStatus(4, false, "SENT", null);

	/**
	 * Only this status carries an additional message, which getErrorMessage appends on a new line
	 * after translating it.
	 */
	public static final FilterInstanceRemoteStatus ERROR = new FilterInstanceRemoteStatus(5, false, "ERROR",
			"The filter will be resent as soon as possible");

	public static final FilterInstanceRemoteStatus TRANSIENT_ERROR = new FilterInstanceRemoteStatus(6, false,
			"TRANSIENT ERROR", null);

	public static final FilterInstanceRemoteStatus PERMANENT_ERROR = new FilterInstanceRemoteStatus(7, false,
			"PERMANENT ERROR", null);

	/** This status applies when the filter instance is not accessible anymore */
	public static final FilterInstanceRemoteStatus DELETED = new FilterInstanceRemoteStatus(8, false, "DELETED", null);

	/** The internal id used for equals and hashcode */
	private int id;

	/** The friendly name */
	private String friendlyName;

	/** The string message associated to the status */
	private String additionalErrorMessage;

	/** Whether or not the change of a filter instance are authorized at this state */
	private boolean changeAuthorized;

	/** The set of instances for the current session */
	private static Set<FilterInstanceRemoteStatus> registeredInstances;

	/**
	 * Returns the live static set, not a copy, so callers see and can alter the registry; it holds
	 * the nine constants once class initialization is done.
	 */
	public static Set<FilterInstanceRemoteStatus> getRegisteredInstances() {
		return registeredInstances;
	}

	private FilterInstanceRemoteStatus(int id, boolean authorizeChange, String friendlyName,
			String additionalErrorMessage) {
		this.id = id;
		this.additionalErrorMessage = additionalErrorMessage;
		this.friendlyName = friendlyName;
		this.changeAuthorized = authorizeChange;
		// The static set is created lazily here because the constants above are built before a
		// field initializer for this set would run; an initializer would reset it and drop the
		// instances already registered.
		if (registeredInstances == null) {
			registeredInstances = new HashSet<FilterInstanceRemoteStatus>();
		}

		registeredInstances.add(this);
	}

	/**
	 * Builds the message shown when a change is attempted too late, e.g. "Too Late: the filter
	 * state is SENT." with the translated status name substituted for {0}.
	 */
	public String getErrorMessage() {
		String result = Language.translate("Too Late") + ": "
				+ StringUtilities.formatMessage(Language.translate("the filter state is {0}."), new Object[] { this });

		if (additionalErrorMessage != null && !additionalErrorMessage.isEmpty()) {
			result += '\n' + Language.translate(additionalErrorMessage);
		}

		return result;
	}

	public boolean isChangeAuthorized() {
		return changeAuthorized;
	}

	@Override
	public String toString() {
		return Language.translate(friendlyName);
	}

	/**
	 * Only id takes part, so deserialized copies of a constant hash and compare equal to the
	 * constant itself.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(this.id).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Instances are equal when ids match, even if name or message differ; the ids 0 to 8 must
		// therefore stay unique.
		if (obj instanceof FilterInstanceRemoteStatus) {
			return ((FilterInstanceRemoteStatus) obj).id == id;
		}

		return super.equals(obj);
	}
}
