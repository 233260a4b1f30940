/*
 * Runs at Hibernate integration time to bring a MySQL database up to the configured Liquibase
 * changelog. integrate looks up a DataSource by JNDI name, wraps a connection for Liquibase and
 * lists the changesets not yet run; if any exist it applies them and checks again, throwing
 * IllegalStateException if some still remain. Other dialects skip the check, the connection is
 * closed on every path that opened it, and disintegrate does nothing.
 */
package com.lorratec.liquibase;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.sql.SQLException;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.boot.Metadata;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.slf4j.Logger;

public class LiquibaseCheckerIntegrator implements Integrator {
	/**
	 * Logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_CENTRAL_CONFIG);

	protected String datasourceName;

	protected String changelogPath;

	/**
	 * Constructor
	 * @param theDatasourceName the name of the datasource to connect on the database used
	 * @param theChangelogPath the path to the master changelog (by default <b>db/changelog/db_changelog.xml</b>)
	 */
	public LiquibaseCheckerIntegrator(String theDatasourceName, String theChangelogPath) {
		// Null or empty datasource names are refused; a null or empty changelog path falls back to
		// db/changelog/db_changelog.xml with a warning.
		if (StringUtils.isEmpty(theDatasourceName)) {
			throw new IllegalArgumentException("The datasource name must be defined");
		}
		this.datasourceName = theDatasourceName;

		if(StringUtils.isNotEmpty(theChangelogPath)) {
			this.changelogPath = theChangelogPath;
		} else {
			LOGGER.warn("No master changelog path provided, using the default one {}", "db/changelog/db_changelog.xml");
			this.changelogPath = "db/changelog/db_changelog.xml";
		}

	}

	@Override
	public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		LOGGER.info("Liquibase : Checking database version to check if it's up to date");

		// The instanceof test also accepts subclasses of MySQLDialect; any other dialect returns
		// before a connection is opened, so no cleanup is needed.
		if(!(metadata.getDatabase().getDialect() instanceof MySQLDialect)) {
			LOGGER.warn("Liquibase : We are not using a MySQL database, the check is not performed");
			return;
		}

		JdbcConnection connection = null;
		try {
		    DataSource dataSource = (DataSource) InitialContext.doLookup(this.datasourceName);
		    connection = new JdbcConnection(dataSource.getConnection());
			Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(connection);

			// The changelog path is resolved through the class loader, so it names a classpath
			// resource rather than a file-system path.
			Liquibase liquibase = new Liquibase(
					this.changelogPath,
					new ClassLoaderResourceAccessor(),
					database
			);

			if(checkDatabaseUpToDate(liquibase)) {
				LOGGER.info("Liquibase : The database is up to date");
			} else {
				LOGGER.info("Liquibase : Performing database update");
				liquibase.update(new Contexts());

				// The second check confirms the update left no pending changesets; a changeset
				// still listed as unrun becomes an IllegalStateException.
				if (!checkDatabaseUpToDate(liquibase)) {
					throw new IllegalStateException("Liquibase : Unable to update the database");
				} else {
					LOGGER.info("Liquibase : The database is now up to date");
				}
			}

		} catch (NamingException | SQLException | LiquibaseException e) {
			LOGGER.error("LiquibaseChecker : A problem occurs with Liquibase", e);
			throw new IllegalStateException("A problem occurs with Liquibase", e);
		} catch (IllegalStateException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			// A close failure is only logged, so it never replaces an exception already leaving
			// the try block.
			try {
				if(connection != null) {
					connection.close();
				}
			} catch (DatabaseException e) {
				LOGGER.error("Unable to close the connection", e);
			}
		}
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		/*
		 * We don't do anything when the application is shutdown
		 */
	}

	/**
	 * Check if the database is up to date
	 * @param liquibase the {@link Liquibase} object to use to check the database integrity
	 * @return true if the database is up to date, false otherwise
	 * @throws LiquibaseException an error is thrown when performing the action
	 */
	private static final boolean checkDatabaseUpToDate(Liquibase liquibase) throws LiquibaseException {
		if(liquibase == null) {
			throw new IllegalArgumentException("The provided liquibase object cannot be null");
		}
		final List<ChangeSet> unRunChangesets = liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression());
		// A null list is treated like an empty one, meaning nothing is pending and the database
		// counts as up to date.
		return unRunChangesets == null || unRunChangesets.isEmpty();
	}
}
