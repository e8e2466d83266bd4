/*
 * Provides the JPA-backed storage for license customers and machines behind the repository
 * interface. Every query and write runs through inTransaction, which wraps a Spring
 * TransactionTemplate, and all of them use one shared EntityManager bound to the active
 * transaction. Lookups return Optional or lists, saves choose between persist and merge by
 * identity, and license consumption is a single conditional bulk update.
 */
package com.talsarel.jukeanator_engine.domain.licenseserver.repository;

import com.talsarel.jukeanator_engine.domain.licenseserver.model.LicenseCustomerEntity;
import com.talsarel.jukeanator_engine.domain.licenseserver.model.LicenseMachineEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public final class LicenseServerRepositoryJpaImpl implements LicenseServerRepository {

    private final EntityManager em;
    private final TransactionTemplate tx;

    public LicenseServerRepositoryJpaImpl(EntityManagerFactory entityManagerFactory,
                                          PlatformTransactionManager transactionManager) {
        Objects.requireNonNull(entityManagerFactory, "entityManagerFactory cannot be null");
        Objects.requireNonNull(transactionManager, "transactionManager cannot be null");
        // The shared EntityManager proxy sends each call to the persistence context of the current
        // transaction, so one field can serve every method and thread.
        this.em = SharedEntityManagerCreator.createSharedEntityManager(entityManagerFactory);
        this.tx = new TransactionTemplate(transactionManager);
    }

    @Override
    public <T> T inTransaction(Supplier<T> work) {
        // Returns whatever work produces. A runtime exception from work rolls the transaction back
        // and propagates. Under the template's default propagation, a call made inside an open
        // transaction joins it.
        return tx.execute(status -> work.get());
    }

    @Override
    public Optional<LicenseCustomerEntity> findCustomerById(int customerId) {
        return inTransaction(() -> Optional.ofNullable(em.find(LicenseCustomerEntity.class, customerId)));
    }

    @Override
    public Optional<LicenseCustomerEntity> findCustomerByEmail(String email) {
        // A null email returns empty without querying.
        if (email == null) {
            return Optional.empty();
        }
        return inTransaction(() -> em.createQuery(
                        "select c from LicenseCustomerEntity c where lower(c.email) = :email",
                        LicenseCustomerEntity.class)
                .setParameter("email", email.trim().toLowerCase(Locale.ROOT))
                .getResultStream()
                .findFirst());
    }

    @Override
    public List<LicenseCustomerEntity> searchCustomers(String query, int limit) {
        // A null or blank query gives "%%", which matches any non-null name or email, so only
        // limit bounds the result.
        final String pattern = "%" + (query == null ? "" : query.trim().toLowerCase(Locale.ROOT)) + "%";
        // A customer is found by its name, its email, or the serial or location of any of its
        // machines. Results are ordered by name before the limit is applied.
        return inTransaction(() -> em.createQuery(
                        "select c from LicenseCustomerEntity c where lower(c.customerName) like :p"
                                + " or lower(c.email) like :p"
                                + " or c.persistentIdentity in (select m.customerId from LicenseMachineEntity m"
                                + "   where lower(m.serialNumber) like :p or lower(m.locationName) like :p)"
                                + " order by c.customerName",
                        LicenseCustomerEntity.class)
                .setParameter("p", pattern)
                .setMaxResults(limit)
                .getResultList());
    }

    @Override
    public Optional<LicenseMachineEntity> findMachineById(int machineId) {
        return inTransaction(() -> Optional.ofNullable(em.find(LicenseMachineEntity.class, machineId)));
    }

    @Override
    public Optional<LicenseMachineEntity> findMachineBySerial(String serialNumber) {
        if (serialNumber == null) {
            return Optional.empty();
        }
        // Unlike the email lookup, the serial match is exact and case-sensitive.
        return inTransaction(() -> em.createQuery(
                        "select m from LicenseMachineEntity m where m.serialNumber = :s",
                        LicenseMachineEntity.class)
                .setParameter("s", serialNumber)
                .getResultStream()
                .findFirst());
    }

    @Override
    public List<LicenseMachineEntity> findMachinesByCustomer(int customerId) {
        return inTransaction(() -> em.createQuery(
                        "select m from LicenseMachineEntity m where m.customerId = :c"
                                + " order by m.serialNumber",
                        LicenseMachineEntity.class)
                .setParameter("c", customerId)
                .getResultList());
    }

    @Override
    public LicenseCustomerEntity saveCustomer(LicenseCustomerEntity customer) {
        return inTransaction(() -> {
            // A null identity marks a new entity, which is persisted in place. Otherwise merge
            // returns a managed copy, so callers must use the returned object.
            if (customer.getPersistentIdentity() == null) {
                em.persist(customer);
                return customer;
            }
            return em.merge(customer);
        });
    }

    @Override
    public LicenseMachineEntity saveMachine(LicenseMachineEntity machine) {
        return inTransaction(() -> {
            if (machine.getPersistentIdentity() == null) {
                em.persist(machine);
                return machine;
            }
            return em.merge(machine);
        });
    }

    @Override
    public boolean consumeLicense(int customerId) {
        // Checking and decrementing in one UPDATE keeps them atomic in the database. With 1
        // license left, the first call updates one row and returns true. The next call matches no
        // row, as does a call for an unknown id. The bulk update bypasses the persistence context,
        // so entities that are already loaded keep their old count.
        Integer updated = inTransaction(() -> em.createQuery(
                        "update LicenseCustomerEntity c"
                                + " set c.availableLicenses = c.availableLicenses - 1"
                                + " where c.persistentIdentity = :id and c.availableLicenses > 0")
                .setParameter("id", customerId)
                .executeUpdate());
        // The null check covers tx.execute returning null.
        return updated != null && updated > 0;
    }
}
