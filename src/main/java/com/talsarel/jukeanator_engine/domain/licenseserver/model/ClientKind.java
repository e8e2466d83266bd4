package com.talsarel.jukeanator_engine.domain.licenseserver.model;

/**
 * The kind of client a machine last spoke with: an old jukebox or the engine.
 */
public enum ClientKind {
	LEGACY,
	ENGINE
}
