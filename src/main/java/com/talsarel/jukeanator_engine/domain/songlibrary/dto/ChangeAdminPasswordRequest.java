package com.talsarel.jukeanator_engine.domain.songlibrary.dto;

/**
 * The account whose password changes, and its new password; the record does not check either.
 */
public record ChangeAdminPasswordRequest
(
    String accountName,
    String newPassword
) {}
