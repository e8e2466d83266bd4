package com.talsarel.jukeanator_engine.domain.user.model;

import com.talsarel.jukeanator_engine.domain.common.exception.EntityAlreadyExistsException;
import com.talsarel.jukeanator_engine.domain.common.exception.EntityDoesNotExistException;
import com.talsarel.jukeanator_engine.domain.common.model.AbstractPersistentEntity;
import com.talsarel.jukeanator_engine.domain.songlibrary.model.SongFileEntity;
import com.talsarel.jukeanator_engine.domain.songqueue.dto.SongIdentifier;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a registered user's account at a location. The user's credits,
 * {@linkplain PlaylistEntity playlists}, song play history, song credit
 * usages and add-funds transactions are all per-location, so each
 * (user, location) pair gets its own account row.
 *
 * @see UserEntity
 */
@Entity
@Table(name = "user_location_account")
public class UserLocationAccountEntity extends AbstractPersistentEntity {
	private static final long serialVersionUID = 1L;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "user_id", nullable = false)
	UserEntity user;

	@Column(name = "location_id", nullable = false)
	Integer locationId;

	@Column(name = "num_credits", nullable = false)
	int numCredits;

	/**
	 * Songs are persisted as three-part {@link SongIdentifier}s (location id,
	 * album id and song id), kept in play order by the {@code play_order}
	 * column.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "user_song_play_history",
					joinColumns = @JoinColumn(name = "user_location_account_id"))
	@OrderColumn(name = "play_order")
	List<SongIdentifier> songPlayHistory;

	/**
	 * Cascade ALL persists a playlist added to this list along with the account; orphanRemoval
	 * deletes one removed from it.
	 */
	@OneToMany(mappedBy = "locationAccount", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderBy("persistentIdentity ASC")
	List<PlaylistEntity> playlists;

	/**
	 * Accounts built by these constructors hold a HashSet, which keeps no insertion or timestamp
	 * order when iterated.
	 */
	@OneToMany(mappedBy = "locationAccount", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderBy("timestamp ASC")
	Set<UserSongCreditUsageEntity> songCreditUsages;

	@OneToMany(mappedBy = "locationAccount", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderBy("timestamp ASC")
	Set<UserAddFundsTransactionEntity> addFundsTransactions;

	/**
	 * Required by JPA. Package-private members are initialized to empty
	 * collections.
	 */
	protected UserLocationAccountEntity() {
		this.songPlayHistory = new ArrayList<>();
		this.playlists = new ArrayList<>();
		this.songCreditUsages = new HashSet<>();
		this.addFundsTransactions = new HashSet<>();
	}

	/**
	 * Creates a new account at the given location with zero credits and the
	 * "My Favorites" playlist.
	 *
	 * @param persistentIdentity
	 *            the persistent identity of this account
	 * @param locationId
	 *            the location identifier
	 */
	public UserLocationAccountEntity(Integer persistentIdentity, Integer locationId) {
		// Delegating first ensures the collections exist before createPlaylist reads and appends
		// to them.
		this(persistentIdentity, locationId, 0);

		try {
			// Cannot throw: the delegated constructor leaves the playlist list empty, so no name
			// can clash. The checked exception is wrapped only to satisfy the compiler.
			this.createPlaylist("My Favorites");
		} catch (EntityAlreadyExistsException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates a new account with an explicit initial credit balance.
	 *
	 * @param persistentIdentity
	 *            the persistent identity of this account
	 * @param locationId
	 *            the location identifier
	 * @param numCredits
	 *            initial credit balance for this location account
	 */
	public UserLocationAccountEntity(Integer persistentIdentity, Integer locationId, int numCredits) {
		super(persistentIdentity);

		this.songPlayHistory = new ArrayList<>();
		this.playlists = new ArrayList<>();
		this.songCreditUsages = new HashSet<>();
		this.addFundsTransactions = new HashSet<>();

		// Only locationId is null-checked here. numCredits is stored with no range check, so zero
		// or negative values are accepted.
		this.locationId = Objects.requireNonNull(locationId, "locationId cannot be null");
		this.numCredits = numCredits;
	}

	/**
	 * Sets the link from this account to its parent user.
	 *
	 * @param user
	 *            the parent user
	 */
	void setUser(UserEntity user) {
		this.user = user;
	}

	/**
	 * @return the parent user
	 */
	public UserEntity getUser() {
		return this.user;
	}

	/**
	 * Convenience accessor for the parent user's email address.
	 *
	 * @return the parent user's email address, or {@code null} if no user is
	 *         set
	 */
	public String getUserEmail() {
		return this.user != null ? this.user.getEmailAddress() : null;
	}

	/**
	 * @return the location identifier
	 */
	public Integer getLocationId() {
		return this.locationId;
	}

	/**
	 * @return the number of credits at this location
	 */
	public int getNumCredits() {
		return this.numCredits;
	}

	/**
	 * @param numCredits
	 *            the number of credits
	 */
	public void setNumCredits(int numCredits) {
		// No range check: negative balances are stored as given.
		this.numCredits = numCredits;
	}

	/**
	 * @return the song play history (in play order)
	 */
	public List<SongIdentifier> getSongPlayHistory() {
		// Every internal access goes through this getter, so a null field is replaced by an empty
		// list before use.
		if (this.songPlayHistory == null) {
			this.songPlayHistory = new ArrayList<>();
		}
		return this.songPlayHistory;
	}

	/**
	 * @param songPlayHistory
	 *            the song play history to set
	 */
	public void setSongPlayHistory(List<SongIdentifier> songPlayHistory) {
		// A non-null list is stored as given, so the caller and this account share it afterwards.
		this.songPlayHistory = (songPlayHistory != null) ? songPlayHistory : new ArrayList<>();
	}

	/**
	 * Adds the song to the song play history. The song's location identifier
	 * must be this account's location identifier.
	 *
	 * @param song
	 *            the song to add to the song play history
	 *
	 * @return true on success
	 */
	public boolean addSongToSongPlayHistory(SongIdentifier song) {
		// Checked before any mutation, so a rejected song leaves the history unchanged.
		this.requireOwnLocation(song);
		// Bump-to-most-recent: drop any prior play of the same song before
		// appending, so each song appears at most once and the most recent
		// play is last.
		getSongPlayHistory().remove(song);
		return getSongPlayHistory().add(song);
	}

	/**
	 * @return the user's playlists, ordered by persistent identity
	 */
	public List<PlaylistEntity> getPlaylists() {
		if (this.playlists == null) {
			this.playlists = new ArrayList<>();
		}
		return this.playlists;
	}

	/**
	 * Finds the user's playlist with the given name.
	 *
	 * @param playlistName
	 *            the candidate playlist's name
	 *
	 * @return the playlist
	 *
	 * @throws EntityDoesNotExistException
	 *             if a playlist with that name does not exist
	 */
	public PlaylistEntity getPlaylistByName(String playlistName) throws EntityDoesNotExistException {
		final PlaylistEntity playlist = this.getPlaylistByNameNullIfNotExists(playlistName);
		if (playlist != null) {
			return playlist;
		} else {
			throw new EntityDoesNotExistException(
					"Cannot find playlist: [" + playlistName + "] for user: [" +
					this.getUserEmail() + "] at location: [" + this.locationId + "].");
		}
	}

	/**
	 * Finds the user's playlist with the given name.
	 *
	 * @param playlistName
	 *            the candidate playlist's name
	 *
	 * @return the playlist, null if it does not exist
	 */
	public PlaylistEntity getPlaylistByNameNullIfNotExists(String playlistName) {
		for (PlaylistEntity playlist : this.getPlaylists()) {
			// Matching is exact and case-sensitive, and the first match in list order wins. A null
			// playlistName never matches, but a playlist with a null name throws
			// NullPointerException here.
			if (playlist.getName().equals(playlistName)) {
				return playlist;
			}
		}
		return null;
	}

	/**
	 * Ensures that the account has a "My Favorites" playlist, creating the
	 * playlist if it doesn't exist. If it exists, removes any duplicated songs
	 * from it, keeping the first occurrence of each.
	 *
	 * @return true if the playlist was created, OR if any duplicated songs in
	 * the My Favorites playlist were removed
	 */
	public boolean ensureMyFavoritesPlaylist() {
		boolean playlistWasCreated = false;
		boolean duplicatesWereRemoved = false;

		PlaylistEntity playlistEntity = this.getPlaylistByNameNullIfNotExists("My Favorites");

		if (playlistEntity == null) {
			try {
				this.createPlaylist("My Favorites");
			} catch (EntityAlreadyExistsException e) {
				// Unreachable: the lookup just above returned null for this exact name.
				throw new IllegalStateException(e);
			}
			playlistWasCreated = true;
		} else {
			// Dedupe only when the list actually contains duplicates.
			final List<SongIdentifier> songs = playlistEntity.getSongs();
			// Comparing the list size with its HashSet size detects duplicates via SongIdentifier
			// equals/hashCode. For example, [A, B, A] gives 3 vs 2, so deduping runs; [A, B] gives
			// 2 vs 2 and the list is left untouched.
			if (songs != null && songs.size() != (new HashSet<>(songs)).size()) {
				final var seen = new HashSet<SongIdentifier>();
				// Set.add returns false for any song already seen, so only later repeats are
				// dropped and the first occurrence keeps its position: [A, B, A] becomes [A, B].
				songs.removeIf(song -> ! seen.add(song));
				duplicatesWereRemoved = true;
			}
		}

		return playlistWasCreated || duplicatesWereRemoved;
	}

	/**
	 * Creates a new playlist. Each playlist is assigned an identity scoped to
	 * the account.
	 *
	 * @param playlistName
	 *            the name of the new playlist
	 *
	 * @return the new playlist
	 *
	 * @throws EntityAlreadyExistsException
	 *             if an {@link PlaylistEntity} with the given name already
	 *             exists
	 */
	public PlaylistEntity createPlaylist(String playlistName) throws EntityAlreadyExistsException {
		if ( this.getPlaylistByNameNullIfNotExists(playlistName) != null) {
			throw new EntityAlreadyExistsException(
					"Cannot create playlist: [" + playlistName + "] for user: [" +
					this.getUserEmail() + "] at location: [" + this.locationId + "] because it already exists.");
		}

		final PlaylistEntity playlist = new PlaylistEntity(
				UserEntity.nextIdentity(this.getPlaylists(), 0),
				playlistName);
		// The mapping is mappedBy locationAccount, so the playlist side owns the relationship.
		// Without this back-reference, JPA would not write the account foreign key.
		playlist.setLocationAccount(this);

		this.getPlaylists().add(playlist);

		return playlist;
	}

	/**
	 * Re-adds an existing {@link PlaylistEntity} to this account. Unlike
	 * {@link #createPlaylist(String)}, no name uniqueness check is performed
	 * here: the caller is responsible for ensuring no same-named playlist is
	 * still present.
	 *
	 * @param playlist
	 *            the playlist to restore
	 *
	 * @return the restored playlist (same instance as {@code playlist})
	 */
	public PlaylistEntity restorePlaylist(PlaylistEntity playlist) {
		// Without a name check, a duplicate name makes getPlaylistByName return whichever
		// same-named playlist comes first in list order.
		playlist.setLocationAccount(this);
		this.getPlaylists().add(playlist);
		return playlist;
	}

	/**
	 * Deletes a playlist. The My Favorites playlist cannot be deleted.
	 *
	 * @param playlistName
	 *            the name of the playlist to delete
	 *
	 * @throws EntityDoesNotExistException
	 *             if a playlist with the given name does not exist
	 *
	 * @return true if the playlist was removed
	 */
	public boolean deletePlaylist(String playlistName) throws EntityDoesNotExistException {
		// Checked before the lookup, so this name always gets IllegalArgumentException, never
		// EntityDoesNotExistException.
		if ("My Favorites".equals(playlistName)) {
			throw new IllegalArgumentException("Cannot delete the My Favorites playlist.");
		}

		// getPlaylistByName throws for a missing name, so remove is only reached with a playlist
		// from this list. With orphanRemoval on the mapping, the removed playlist's row is deleted
		// when the context flushes.
		return this.getPlaylists().remove(this.getPlaylistByName(playlistName));
	}

	/**
	 * Changes the name of a playlist.
	 *
	 * @param playlistName
	 *            the old name of the playlist
	 * @param newPlaylistName
	 *            the new name of the playlist
	 *
	 * @throws EntityDoesNotExistException
	 *             if a playlist with the given name does not exist
	 * @throws EntityAlreadyExistsException
	 *             if the new name of the playlist already exists
	 *
	 * @return true iff the name actually changed (renaming to the same name
	 *         is a no-op)
	 */
	public boolean renamePlaylist(String playlistName, String newPlaylistName) throws EntityDoesNotExistException, EntityAlreadyExistsException {
		// Checked before any lookup, so these names are rejected even when no such playlist
		// exists. The comparison is case-sensitive.
		if ("My Favorites".equals(playlistName) || "My Favorites".equals(newPlaylistName)) {
			throw new IllegalArgumentException("Cannot rename to or from the My Favorites playlist.");
		}

		final PlaylistEntity playlist = this.getPlaylistByName(playlistName);

		// The lookup above runs first, so renaming a missing playlist to its own name still throws
		// EntityDoesNotExistException rather than returning false.
		if (playlistName.equals(newPlaylistName)) {
			return false;
		}

		if (this.getPlaylistByNameNullIfNotExists(newPlaylistName) != null) {
			throw new EntityAlreadyExistsException(
					"Cannot rename playlist: [" + playlistName + "] to: [" +
					newPlaylistName + "] for user: [" + this.getUserEmail() + "] because it already exists.");
		}

		playlist.setName(newPlaylistName);
		return true;
	}

	/**
	 * Adds a song to the given playlist at this location.
	 *
	 * @param playlistName
	 *            the playlist's name
	 * @param song
	 *            the song to add to the playlist
	 *
	 * @throws EntityDoesNotExistException
	 *             if the playlist does not exist
	 *
	 * @return true on success, false if the song was already present
	 *             on the My Favorites playlist
	 */
	public boolean addSongToPlaylist(String playlistName, SongFileEntity song) throws EntityDoesNotExistException {
		final var playlist = this.getPlaylistByName(playlistName);
		final var songIdentifier = this.songIdentifierOf(song);

		// Only My Favorites refuses a song it already holds. Other playlists leave the decision to
		// PlaylistEntity.addSong.
		if (isMyFavorites(playlist) && playlist.getSongs().contains(songIdentifier)) {
			return false;
		}

		return playlist.addSong(songIdentifier);
	}

	/**
	 * Removes a song from the given playlist.
	 *
	 * @param playlistName
	 *            the playlist's name
	 * @param song
	 *            the song to remove from the playlist
	 *
	 * @throws EntityDoesNotExistException
	 *             if the playlist does not exist
	 *
	 * @return true on success
	 */
	public boolean removeSongFromPlaylist(String playlistName, SongFileEntity song) throws EntityDoesNotExistException {
		final var playlist = this.getPlaylistByName(playlistName);
		final var songIdentifier = this.songIdentifierOf(song);

		if (isMyFavorites(playlist)) {
			// My Favorites may contain the same song more than once; remove
			// every matching entry, not just the first one.
			return playlist.getSongs().removeIf(songIdentifier::equals);
		}

		// Non-favorites playlists defer to PlaylistEntity.removeSong for how many matching entries
		// go.
		return playlist.removeSong(songIdentifier);
	}

	/**
	 * @param song the song
	 * @return a {@link SongIdentifier} for the song at this location
	 */
	private SongIdentifier songIdentifierOf(SongFileEntity song) {
		// The location is always this account's own, so identifiers built here always pass
		// requireOwnLocation. The song's album must be non-null.
		return new SongIdentifier(this.locationId,
				song.getAlbum().getId(),
				song.getId());
	}

	/**
	 * @param playlistEntity the playlist
	 * @return true if the playlist is the "My Favorites" playlist
	 */
	private static boolean isMyFavorites(PlaylistEntity playlistEntity) {
		return "My Favorites".equals(playlistEntity.getName());
	}

	/**
	 * @return the user's per-location song credit usages
	 */
	public Set<UserSongCreditUsageEntity> getSongCreditUsages() {
		if (this.songCreditUsages == null) {
			this.songCreditUsages = new HashSet<>();
		}
		return this.songCreditUsages;
	}

	/**
	 * Registers an already-constructed song-credit usage against this account.
	 *
	 * @param csu
	 *            the song credit usage to record
	 *
	 * @return the song credit usage (same instance as {@code csu})
	 *
	 * @throws IllegalArgumentException
	 *             if the usage's {@code locationId} does not match this
	 *             account's {@code locationId}
	 */
	public UserSongCreditUsageEntity addSongCreditUsage(UserSongCreditUsageEntity csu) {
		// The location check precedes setLocationAccount, so a rejected usage is never linked to
		// this account.
		if ( ! Objects.equals(csu.getLocationId(), this.locationId)) {
			throw new IllegalArgumentException("Credit usage for location " + csu.getLocationId() +
					" cannot be recorded on the account for location " + this.locationId);
		}
		csu.setLocationAccount(this);
		// Set.add returns false when an equal usage is already present. That result is passed to
		// UserEntity.requireAdded together with the usage.
		UserEntity.requireAdded(this.getSongCreditUsages().add(csu), csu);
		return csu;
	}

	/**
	 * @return the persistent identity for the next song credit usage row in
	 * this account
	 */
	public Integer nextSongCreditUsageIdentity() {
		return UserEntity.nextIdentity(this.getSongCreditUsages(), 1);
	}

	/**
	 * @return the user's per-location add-funds transactions
	 */
	public Set<UserAddFundsTransactionEntity> getAddFundsTransactions() {
		if (this.addFundsTransactions == null) {
			this.addFundsTransactions = new HashSet<>();
		}
		return this.addFundsTransactions;
	}

	/**
	 * Registers an already-constructed add-funds transaction against this
	 * account.
	 *
	 * @param aft
	 *            the add-funds transaction to record
	 *
	 * @return the add-funds transaction (same instance as {@code aft})
	 *
	 * @throws IllegalArgumentException
	 *             if the transaction's {@code locationId} does not match this
	 *             account's {@code locationId}
	 */
	public UserAddFundsTransactionEntity addAddFundsTransaction(UserAddFundsTransactionEntity aft) {
		// The location check precedes setLocationAccount, so a rejected transaction is never
		// linked to this account.
		if ( ! Objects.equals(aft.getLocationId(), this.locationId)) {
			throw new IllegalArgumentException("Add Funds for location " + aft.getLocationId() +
					" cannot be recorded on the account for location " + this.locationId);
		}
		aft.setLocationAccount(this);
		UserEntity.requireAdded(this.getAddFundsTransactions().add(aft), aft);
		return aft;
	}

	/**
	 * @return the persistent identity for the next add-funds row in this
	 * account
	 */
	public Integer nextAddFundsTransactionIdentity() {
		return UserEntity.nextIdentity(this.getAddFundsTransactions(), 1);
	}

	/**
	 * Removes the given add-funds transaction, matched by instance identity
	 * rather than equality.
	 *
	 * @param transaction the transaction to remove
	 * @return true if the transaction was removed
	 */
	public boolean removeUnstoredAddFundsTransaction(UserAddFundsTransactionEntity transaction) {
		// removeIf scans every element and compares references. It therefore finds the instance
		// even when its current hashCode no longer matches the bucket it was stored in, which
		// would defeat HashSet.remove, and it never removes a different but equal transaction.
		return this.getAddFundsTransactions().removeIf(t -> t == transaction);
	}

	/**
	 * Rebuilds the hash-based child collections so their elements sit in the
	 * right buckets.
	 */
	void rehashChildCollections() {
		// A HashSet element whose hashCode changes after insertion can no longer be found by
		// contains or remove. Rebuilding re-buckets every element by its current hash.
		UserEntity.rehash(this.getSongCreditUsages());
		UserEntity.rehash(this.getAddFundsTransactions());
	}

	/**
	 * Replaces the playlists, each playlist's songs and the song play history
	 * with plain {@link ArrayList} copies.
	 */
	void replaceJpaCollectionsWithPlainCopies() {
		// Fresh ArrayLists keep the same elements, but later changes to these lists no longer go
		// through the collection instances they were copied from.
		this.playlists = new ArrayList<>(this.getPlaylists());
		for (PlaylistEntity playlist : this.playlists) {
			// A null song list becomes an empty list, so callers never see null songs after this.
			playlist.setSongs(playlist.getSongs() != null ? new ArrayList<>(playlist.getSongs()) : new ArrayList<>());
		}
		this.songPlayHistory = new ArrayList<>(this.getSongPlayHistory());
	}

	/**
	 * Clears the song play history and the playlists.
	 */
	void anonymize() {
		// Credits, credit usages and add-funds transactions are kept; only history and playlists
		// are reset.
		this.songPlayHistory = new ArrayList<>();
		this.playlists = new ArrayList<>();
	}

	/**
	 * Rewrites every location-id reference in this account's tree (the
	 * song history, the playlists, the song credit usages and the add-funds
	 * transactions) so that it points at {@code newLocationId} instead of
	 * {@code oldLocationId}. No-op if this account doesn't belong to
	 * {@code oldLocationId}.
	 *
	 * @param oldLocationId the location-id being replaced
	 * @param newLocationId the location-id to apply
	 */
	void changeLocationId(Integer oldLocationId, Integer newLocationId) {
		// Accounts at other locations are left untouched, so a caller can apply this to every
		// account of a user.
		if ( ! Objects.equals(oldLocationId, this.locationId)) {
			return;
		}
		this.locationId = newLocationId;
		// replaceAll stores the identifier returned by withLocationIdChanged in place, keeping
		// play order.
		this.getSongPlayHistory().replaceAll(song -> song.withLocationIdChanged(oldLocationId, newLocationId));
		for (var playlist : this.getPlaylists()) {
			playlist.changeLocationId(oldLocationId, newLocationId);
		}
		// These elements are mutated while they sit in HashSets. If location feeds their hashCode,
		// the sets need rehashChildCollections afterwards.
		for (var usage : this.getSongCreditUsages()) {
			usage.changeLocationId(oldLocationId, newLocationId);
		}
		for (var transaction : this.getAddFundsTransactions()) {
			transaction.changeLocationId(oldLocationId, newLocationId);
		}
	}

	/**
	 * Verifies that the given song belongs to this account's location.
	 *
	 * @param identifier the candidate song
	 * @throws IllegalArgumentException if the song is not from the location
	 *         this account is bound to
	 */
	private void requireOwnLocation(SongIdentifier identifier) {
		if ( ! Objects.equals(identifier.getLocationId(), this.locationId)) {
			throw new IllegalArgumentException("Song " + identifier + " is not from location " + this.locationId);
		}
	}

	/**
	 * The identity is per (user, location).
	 *
	 * @return the user's email address and the location id, joined by "@"
	 */
	@Override
	public String getNaturalIdentity() {
		// With no user set this yields "null@" plus the location, for example "null@7" for
		// location 7.
		return this.getUserEmail() + "@" + this.locationId;
	}

}
