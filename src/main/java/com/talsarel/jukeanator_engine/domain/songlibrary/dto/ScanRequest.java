/*
 * Immutable request holding a single path string for a scan; the path may be null.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.dto;

public record ScanRequest
(
    String scanPath
) {}
