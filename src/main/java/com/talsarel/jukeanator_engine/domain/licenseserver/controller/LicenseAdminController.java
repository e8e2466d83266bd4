/*
 * Exposes customer and machine license administration as JSON endpoints under /api/admin/licenses,
 * registered only when app.mode is master. Every handler binds the path id and the request body
 * and passes them straight to LicenseServerService, returning the DTO it gives back. No validation
 * or transformation happens in this class. Customers can be searched, read, created, updated,
 * given licenses and have their revoked flag set, while machines can be updated and extended.
 */
package com.talsarel.jukeanator_engine.domain.licenseserver.controller;

import com.talsarel.jukeanator_engine.domain.licenseserver.dto.LicenseAdminDtos;
import com.talsarel.jukeanator_engine.domain.licenseserver.service.LicenseServerService;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * JSON API for license administration of customers and machines (master mode
 * only). There is no delete endpoint.
 */
@RestController
@RequestMapping("/api/admin/licenses")
@ConditionalOnProperty(name = "app.mode", havingValue = "master")
public class LicenseAdminController {
  private final LicenseServerService licenseServerService;

  public LicenseAdminController(LicenseServerService licenseServerService) {
    this.licenseServerService = licenseServerService;
  }

  /**
   * The q parameter is optional; when it is absent, null is passed through and the service decides
   * what that search returns.
   */
  @GetMapping("/customers")
  public List<LicenseAdminDtos.CustomerDto> searchCustomers(
      @RequestParam(name = "q", required = false) String q) {
    return licenseServerService.searchCustomers(q);
  }

  /**
   * The id binds as an int, so Spring rejects a non-numeric path segment before the service is
   * called.
   */
  @GetMapping("/customers/{id}")
  public LicenseAdminDtos.CustomerDto getCustomer(@PathVariable int id) {
    return licenseServerService.getCustomer(id);
  }

  /**
   * A successful create answers 201 Created instead of the default 200.
   */
  @PostMapping("/customers")
  @ResponseStatus(HttpStatus.CREATED)
  public LicenseAdminDtos.CustomerDto createCustomer(
      @RequestBody LicenseAdminDtos.CustomerRequest request) {
    return licenseServerService.createCustomer(request);
  }

  @PutMapping("/customers/{id}")
  public LicenseAdminDtos.CustomerDto updateCustomer(@PathVariable int id,
      @RequestBody LicenseAdminDtos.CustomerRequest request) {
    return licenseServerService.updateCustomer(id, request);
  }

  /** Adds licenses to a customer. */
  @PostMapping("/customers/{id}/add-licenses")
  public LicenseAdminDtos.CustomerDto addLicenses(@PathVariable int id,
      @RequestBody LicenseAdminDtos.AddLicensesRequest request) {
    return licenseServerService.addLicenses(id, request);
  }

  @PostMapping("/customers/{id}/revoke")
  public LicenseAdminDtos.CustomerDto revokeCustomer(@PathVariable int id,
      @RequestBody LicenseAdminDtos.RevokeRequest request) {
    // Only the revoked flag from the body is used, so this one endpoint sets the customer's
    // revoked state to true or false depending on that flag.
    return licenseServerService.setCustomerRevoked(id, request.revoked());
  }

  /** Updates a machine. */
  @PutMapping("/machines/{id}")
  public LicenseAdminDtos.MachineDto updateMachine(@PathVariable int id,
      @RequestBody LicenseAdminDtos.MachineRequest request) {
    return licenseServerService.updateMachine(id, request);
  }

  /** Extends a machine's expiration. */
  @PostMapping("/machines/{id}/extend")
  public LicenseAdminDtos.MachineDto extendMachine(@PathVariable int id,
      @RequestBody LicenseAdminDtos.ExtendRequest request) {
    // The path id picks the machine, and the extension details travel in the body unchanged to the
    // service.
    return licenseServerService.extendMachine(id, request);
  }
}
