/*
 * Carries the current and new password for a password change.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

public record ChangePasswordRequest(String currentPassword, String newPassword) {
}
