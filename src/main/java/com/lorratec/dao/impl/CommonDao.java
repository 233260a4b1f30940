/*
 * Implements the Dao contract over JPA, giving each call its own EntityManager from the factory
 * and closing it afterwards. Inserts, updates and deletes each run in one resource-local
 * transaction that is flushed before commit and rolled back and rethrown on failure. Inserts and
 * updates are first checked with Bean Validation and rejected before any database work. The entity
 * class used by finds and queries is read from the concrete subclass's generic type arguments.
 */
package com.lorratec.dao.impl;

import com.lorratec.dao.Dao;
import com.lorratec.exception.ValidationObjectException;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.persistence.PersistenceEntity;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.slf4j.Logger;

@SuppressWarnings("unchecked")
public abstract class CommonDao<K extends Serializable, E extends PersistenceEntity<K>> implements Dao<K, E> {

    /**
     * Shared by all DAOs and built once when the class loads, from the default validation
     * provider.
     */
    private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    private enum Operation {
        INSERT, UPDATE
    }

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_SQL);

    /**
     * Must be set before any operation, since both execute methods call it directly; the
     * no-argument constructor leaves it null.
     */
    protected EntityManagerFactory entityManagerFactory;

    private final Class<E> entityClass;

    public CommonDao() {
        // Works only for a class that extends CommonDao directly with concrete type arguments:
        // class UserDao extends CommonDao<Long, User> yields User from index 1, while a subclass
        // of UserDao has a non-parameterized superclass and the cast throws ClassCastException.
        ParameterizedType genericSuperclass = (ParameterizedType) getClass().getGenericSuperclass();
        this.entityClass = (Class<E>) genericSuperclass.getActualTypeArguments()[1];
    }

    public CommonDao(EntityManagerFactory emf) {
        this();
        this.entityManagerFactory = emf;
    }

    private E insertOrUpdate(final E entity, final Operation operation) throws ValidationObjectException {
        // Validation runs before any EntityManager is opened; each violation adds one line to the
        // exception message and nothing is written.
        Set<ConstraintViolation<E>> constraintViolations = validator.validate(entity);
        if (constraintViolations != null && !constraintViolations.isEmpty()) {
            StringBuilder exceptionContent = new StringBuilder();
            constraintViolations.forEach(constraintViolation -> exceptionContent
                    .append("The " + constraintViolation.getPropertyPath() + constraintViolation.getMessage() + " for the object " + entity.toString())
                    .append(System.getProperty("line.separator")));
            throw new ValidationObjectException(exceptionContent.toString());
        }

        // The result is null for INSERT, since persist returns nothing, and the managed copy from
        // merge for UPDATE.
        return execute(entityManager -> {
            E result = null;
            EntityTransaction transaction = entityManager.getTransaction();
            try {
                transaction.begin();
                switch (operation) {
                    case INSERT:
                        entityManager.persist(entity);
                        break;
                    case UPDATE:
                        result = entityManager.merge(entity);
                        break;
                    default:
                        break;
                }

                // Flushing sends pending SQL while still inside the try, so database errors take
                // the rollback path.
                entityManager.flush();
                transaction.commit();
            } catch (Exception e) {
                LOGGER.error("Error during persist or merge: " + e);
                // Rollback only while the transaction is still active, because a failed commit can
                // already have ended it.
                if (transaction.isActive()) {
                    transaction.rollback();
                }
                throw e;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Entity correctly updated in the database : {}", entity);
            }
            return result;
        });
    }

    @Override
    public void insert(final E entity) throws ValidationObjectException {
        insertOrUpdate(entity, Operation.INSERT);
    }

    @Override
    public E update(final E entity) throws ValidationObjectException {
        return insertOrUpdate(entity, Operation.UPDATE);
    }

    @Override
    public E delete(final E entity) {
        // Only the id is used, so the row as stored is removed whatever state the passed object
        // holds.
        return deleteById(entity.getId());
    }

    @Override
    public E findById(final K id) {
        return execute(entityManager -> (E) entityManager.find(entityClass, id));
    }

    @Override
    public List<E> findAll() {
        return execute(entityManager -> {
            // Builds the query from the entity class name and returns every row of that type, or
            // an empty list when there are none.
            return entityManager.createQuery("from " + entityClass.getName(), entityClass).getResultList();
        });
    }

    @Override
    public E deleteById(final K id) {
        return execute(entityManager -> {
            EntityTransaction transaction = entityManager.getTransaction();
            try {
                transaction.begin();
                // When no row has this id, find returns null and the following contains call
                // throws, so the transaction is rolled back instead of returning null.
                E entity = entityManager.find(entityClass, id);
                entityManager.remove((entityManager.contains(entity)) ? entity : entityManager.merge(entity));

                entityManager.flush();
                transaction.commit();
                // The returned entity becomes detached once execute closes the EntityManager.
                return entity;
            } catch (Exception e) {
                LOGGER.error("Error during delete: " + e);
                if (transaction.isActive()) {
                    transaction.rollback();
                }
                throw e;
            }
        });
    }

    public void execute(Consumer<EntityManager> consumer) {
        // Each call opens a new EntityManager and the finally block closes it even when the
        // callback throws; the catch only rethrows.
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        try {
            consumer.accept(entityManager);
        } catch (Exception e) {
            throw e;
        } finally {
            entityManager.close();
        }
    }

    public <T> T execute(Function<EntityManager, T> function) {
        // Same lifecycle as the Consumer variant but returns the callback's result, which is
        // detached after the close if it is an entity.
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        try {
            return function.apply(entityManager);
        } catch (Exception e) {
            throw e;
        } finally {
            entityManager.close();
        }
    }
}
