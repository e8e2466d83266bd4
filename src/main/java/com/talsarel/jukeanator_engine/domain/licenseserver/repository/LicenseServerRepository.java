package com.talsarel.jukeanator_engine.domain.licenseserver.repository;

import com.talsarel.jukeanator_engine.domain.licenseserver.model.LicenseCustomerEntity;
import com.talsarel.jukeanator_engine.domain.licenseserver.model.LicenseMachineEntity;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Persistence seam for the LicenseServer schema. Services depend only on
 * this interface rather than on the underlying persistence strategy.
 */
public interface LicenseServerRepository {

    /**
     * Runs {@code work} inside a single database transaction, committing
     * on success and rolling back on error. Multi-step operations that
     * must succeed or fail atomically wrap their repository calls in this.
     */
    <T> T inTransaction(Supplier<T> work);

    Optional<LicenseCustomerEntity> findCustomerById(int customerId);

    Optional<LicenseCustomerEntity> findCustomerByEmail(String email);

    /**
     * Matches the query text against customer name, email, or any owned machine's serial or
     * location, case-insensitively, returning at most limit results.
     */
    List<LicenseCustomerEntity> searchCustomers(String query, int limit);

    Optional<LicenseMachineEntity> findMachineById(int machineId);

    Optional<LicenseMachineEntity> findMachineBySerial(String serialNumber);

    /**
     * Results are ordered by serial number; a customer with no machines yields an empty list.
     */
    List<LicenseMachineEntity> findMachinesByCustomer(int customerId);

    /**
     * Inserts when the entity has no identity yet, otherwise merges and returns the managed copy,
     * which callers should use instead of the argument.
     */
    LicenseCustomerEntity saveCustomer(LicenseCustomerEntity customer);

    LicenseMachineEntity saveMachine(LicenseMachineEntity machine);

    /**
     * Atomically decrements the customer's remaining license count.
     *
     * @return {@code true} if a license was available and consumed,
     *         {@code false} if none remained.
     */
    boolean consumeLicense(int customerId);
}
