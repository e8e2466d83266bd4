package com.talsarel.jukeanator_engine.domain.licenseserver.service;

import com.talsarel.jukeanator_engine.domain.common.aop.PublicServiceMethod;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.LegacyClientRequest;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.LicenseAdminDtos;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.ProvisionOutcome;

import java.util.List;

/**
 * Service layer for the licensing backend. Combines the legacy client
 * operations with the admin operations used to manage customers and
 * machines.
 */
public interface LicenseServerService {

    // ---- legacy client protocol ----

    /** Provisions a machine for the customer whose passcode has the given SHA-1. */
    @PublicServiceMethod
    ProvisionOutcome provision(LegacyClientRequest request, String passcodeSha1);

    /**
     * These legacy client calls return raw strings that go back to the client as-is, so their text
     * is part of the wire protocol.
     */
    @PublicServiceMethod
    String checkSubscription(LegacyClientRequest request);

    @PublicServiceMethod
    String heartbeat(LegacyClientRequest request);

    @PublicServiceMethod
    String getCustomerName(LegacyClientRequest request);

    // ---- admin ----

    List<LicenseAdminDtos.CustomerDto> searchCustomers(String query);

    LicenseAdminDtos.CustomerDto getCustomer(int customerId);

    /**
     * Admin operations take ids and request DTOs and return DTOs, keeping entities inside the
     * service.
     */
    LicenseAdminDtos.CustomerDto createCustomer(LicenseAdminDtos.CustomerRequest request);

    LicenseAdminDtos.CustomerDto updateCustomer(int customerId, LicenseAdminDtos.CustomerRequest request);

    /**
     * Licenses added here are what consumeLicense later draws down one at a time during
     * provisioning.
     */
    LicenseAdminDtos.CustomerDto addLicenses(int customerId, LicenseAdminDtos.AddLicensesRequest request);

    LicenseAdminDtos.CustomerDto setCustomerRevoked(int customerId, boolean revoked);

    LicenseAdminDtos.MachineDto updateMachine(int machineId, LicenseAdminDtos.MachineRequest request);

    /**
     * Extends the machine described by the request and returns its updated state.
     */
    LicenseAdminDtos.MachineDto extendMachine(int machineId, LicenseAdminDtos.ExtendRequest request);
}
