/*
 * Decides whether a client may connect by matching its jar version against a per-entity regular
 * expression. The rules come from one application property, parsed once when the lazily created
 * singleton is built. checkAuthorizedClientVersion then takes the entity from the part of the
 * client version before the first dot and looks up its rule. Whenever no rule applies, the client
 * is allowed.
 */
package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;

/**
 * Determine if the Lorratec client is authorized to connect to current
 * Lorratec server.
 */
public final class ClientConnectionAuthorizationChecker {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Property value syntax: entity,regex entries separated by semicolons.
	 */
	static final String CONFIG_PROPERTY = "connections.clients.AuthorizationChecker";

	private static ClientConnectionAuthorizationChecker instance;

	private Map<String, Pattern> checks;

	/**
	 * The method is synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized ClientConnectionAuthorizationChecker getInstance() {
		if (instance == null) {
			instance = new ClientConnectionAuthorizationChecker();
		}
		return instance;
	}

	/**
	 * Should be called only from getInstance() to create the singleton instance.
	 */
	private ClientConnectionAuthorizationChecker() {
		super();
		// Filled in a local map and assigned at the end, so the field is only set once parsing is
		// over.
		Map<String, Pattern> checks = new HashMap<String, Pattern>();

		String property = thisLorratecApplication.getProperties(CONFIG_PROPERTY);
		try {
			if (!StringUtils.isEmpty(property)) {
				String[] perEntities = property.split(";");
				for (String perEntity : perEntities) {
					String[] split = perEntity.split(",");
					if (split.length != 2) {
						LOGGER.error("Property {} ({}) is not correctly written. Syntax = entity,regex restriction;entity,regex restriction ...", CONFIG_PROPERTY, property);
						// A malformed entry is skipped; the other entries still apply.
						continue;
					}
					// Keys are stored lowercased and trimmed, the same way the lookup builds
					// the entity.
					checks.put(split[0].toLowerCase().trim(), Pattern.compile(split[1]));
				}
			}
		} catch (Exception e) {
			// An exception here, such as from an invalid regex, stops parsing, but the entries
			// added before it are still kept at the end.
			LOGGER.error("Impossible to create connections restrictions", e);
		}
		this.checks = checks;
	}

	/**
	 * Returns true when there are no rules, when no entity can be extracted, when the entity has
	 * no rule or when jarVersion is empty. Only a present rule that fails to match yields false.
	 */
	boolean checkAuthorizedClientVersion(String clientVersion, String jarVersion) {
		if (checks == null || checks.isEmpty()) {
			return true;
		}

		// get the client entity
		String entity = null;
		if (clientVersion != null) {
			// Splits on a literal dot, so "ABC.5" gives the entity "abc".
			String[] split = clientVersion.split("\\.");
			if (split.length > 0 && split[0] != null) {
				entity = split[0].toLowerCase().trim();
			}
		}
		if (entity == null) {
			LOGGER.error("Impossible to extract the client entity from {} / jar {}", clientVersion, jarVersion);
			return true;
		}

		Pattern check = checks.get(entity);
		boolean ok = true;
		if (check != null && !StringUtils.isEmpty(jarVersion)) {
			// matches() must cover the whole jar version, not just a part of it.
			ok = check.matcher(jarVersion).matches();
		}

		if (LOGGER.isDebugEnabled()) {
			if (ok) {
				LOGGER.debug("No restriction or restriction OK for {} / jar {} ==> OK to connect", clientVersion, jarVersion);
			} else {
				LOGGER.debug(CONFIG_PROPERTY + " prevents entity {} / jar {} from connecting", clientVersion, jarVersion);
			}
		}
		return ok;
	}
}
