package com.talsarel.jukeanator_engine.domain.songqueue.service.utils;

import com.talsarel.jukeanator_engine.domain.common.exception.EntityDoesNotExistException;
import com.talsarel.jukeanator_engine.domain.songlibrary.model.AlbumFolderEntity;
import com.talsarel.jukeanator_engine.domain.songlibrary.model.ArtistFolderEntity;
import com.talsarel.jukeanator_engine.domain.songlibrary.model.RootFolderEntity;
import com.talsarel.jukeanator_engine.domain.songlibrary.model.SongFileEntity;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Resolves a plain-text playlist line to a {@link SongFileEntity}.
 *
 * <p>Matching is tried in this order:
 * <ol>
 *   <li>the line looks like a path and matches a song's stored path
 *       exactly;</li>
 *   <li>the line looks like a path and its normalized form matches a
 *       song's normalized path, or a trailing portion of it matches the
 *       relative suffix of a song's path under the music root &mdash; the
 *       music tree was moved;</li>
 *   <li>a word search over the line (with its file extension removed when
 *       it looked like a path), scored against each song's title and
 *       artist &mdash; see {@link WordSearchIndex}.</li>
 * </ol>
 */
public final class PlaylistSongResolver {

	/** How a resolution was made, for logging and statistics. */
	public enum MatchType {
		EXACT_PATH,
		RELOCATED_PATH,
		WORD_SEARCH
	}

	public record Resolution(SongFileEntity song, MatchType matchType) { }

	/** Absolute paths: Windows drive-lettered, UNC, or POSIX. */
	private static final Pattern ABSOLUTE_PATH =
		Pattern.compile("^(?:[A-Za-z]:[\\\\/]|\\\\\\\\|/).*");

	/**
	 * {@code Folder/Song.ext} relative paths, recognized only by a known
	 * audio extension so that lines merely containing a slash aren't
	 * mistaken for paths.
	 */
	private static final Pattern AUDIO_FILE = Pattern.compile(
		"(?i).*[\\\\/].*\\.(?:mp3|wma|wav|flac|m4a|aac|ogg|mp4)$");

	/** A short trailing extension, such as {@code .mp3}. */
	private static final Pattern FILE_EXTENSION = Pattern.compile("\\.[A-Za-z0-9]{1,5}$");

	private final RootFolderEntity root;
	private final Map<String, SongFileEntity> songsByNormalizedPath = new HashMap<>();
	private final Map<String, SongFileEntity> songsByRelativePath = new HashMap<>();
	private final WordSearchIndex<SongFileEntity> wordSearchIndex;

	public PlaylistSongResolver(RootFolderEntity root) {
		this.root = root;

		String normalizedRoot = RootFolderEntity.normalizeStatsPath(root.getRootPath());
		List<SearchCandidate<SongFileEntity>> candidates = new ArrayList<>();
		for (SongFileEntity song : root.getSongs()) {
			String normalizedSongPath = RootFolderEntity.normalizeStatsPath(song.getNaturalIdentity());

			// putIfAbsent makes the first song in root order win when two songs normalize to the
			// same path; later duplicates stay reachable only through word search.
			songsByNormalizedPath.putIfAbsent(normalizedSongPath, song);

			String relativePath = normalizedSongPath;
			// Requiring the "/" after the root keeps a sibling folder that shares the root's
			// prefix (root "/music", song "/music2/x.mp3") from being cut. An empty root would
			// match every path, so the song keeps its full normalized path.
			if (!normalizedRoot.isEmpty() && normalizedSongPath.startsWith(normalizedRoot + "/")) {
				relativePath = normalizedSongPath.substring(normalizedRoot.length() + 1);
			}
			songsByRelativePath.putIfAbsent(relativePath, song);

			// A null play count is ranked as 0 for tie-breaking.
			candidates.add(new SearchCandidate<>(
				song,
				songTitle(song),
				song.getArtistName(),
				artistFolderName(song),
				song.getNumPlays() == null ? 0 : song.getNumPlays().intValue()));
		}
		wordSearchIndex = new WordSearchIndex<>(candidates);
	}

	public Optional<Resolution> resolve(String line) {
		if (line == null || line.isBlank()) {
			return Optional.empty();
		}
		String trimmed = line.trim();

		if (looksLikePath(trimmed)) {
			try {
				// A path-like line is first looked up verbatim, trimmed but not normalized, and
				// the EntityDoesNotExistException thrown on a miss drives the relocated-path
				// fallback.
				return Optional.of(new Resolution(root.getSongByPath(trimmed), MatchType.EXACT_PATH));
			} catch (EntityDoesNotExistException e) {
				// Not an exact stored path. A relocated music tree often still
				// carries a trailing portion that matches the relative suffix
				// of the stored path.
				String normalizedPath = RootFolderEntity.normalizeStatsPath(trimmed);
				// Exact normalized path first, then the relative-suffix search. A normalized hit
				// needs no suffix scan.
				SongFileEntity relocated = songsByNormalizedPath.get(normalizedPath);
				if (relocated == null) {
					relocated = RootFolderEntity.findSongByRelativeSuffix(normalizedPath, songsByRelativePath);
				}
				if (relocated != null) {
					return Optional.of(new Resolution(relocated, MatchType.RELOCATED_PATH));
				}

				// Fall through to a word search over the path without its extension.
				trimmed = FILE_EXTENSION.matcher(trimmed).replaceFirst("");
			}
		}

		return wordSearchIndex.find(trimmed).map(song -> new Resolution(song, MatchType.WORD_SEARCH));
	}

	static boolean looksLikePath(String line) {
		return ABSOLUTE_PATH.matcher(line).matches() || AUDIO_FILE.matcher(line).matches();
	}

	private static String songTitle(SongFileEntity song) {
		String songName = song.getSongName();
		if (songName != null && !songName.isBlank()) {
			return songName;
		}
		String name = song.getName();
		// Falls back to the file name without its extension when the tag title is blank, for
		// example "Song.mp3" becomes "Song".
		return name == null ? null : FILE_EXTENSION.matcher(name).replaceFirst("");
	}

	private static String artistFolderName(SongFileEntity song) {
		AlbumFolderEntity album = song.getAlbum();
		if (album == null) {
			return null;
		}
		ArtistFolderEntity artist = album.getParentArtist();
		return artist == null ? null : artist.getName();
	}

	public record SearchCandidate<T>(T item, String title, String artist, String artistFolder, int numPlays) { }

	/**
	 * Scores fuzzy free text against a set of items and returns the best
	 * match.
	 *
	 * <p>A line qualifies when it contains at least 80% of the item's
	 * (decoration-stripped) title words plus at least half of the item's
	 * artist words, or at least 75% of the title words plus at least 90% of
	 * the artist words. The artist is matched against the line words left
	 * over after the title words are taken, using either the artist name or
	 * the artist folder name. Among qualifying items the one matching more
	 * title words wins, then the higher combined score, then the higher play
	 * count; exact ties go to the earliest inserted item.
	 */
	public static final class WordSearchIndex<T> {

		/** Minimum fraction of a title's words the line must contain. */
		static final double MIN_TITLE_COVERAGE = 0.8;
		/** Minimum fraction of an artist's words the line must contain. */
		static final double MIN_ARTIST_COVERAGE = 0.5;
		/** Relaxed title bar when the artist is strongly present. */
		static final double MIN_TITLE_COVERAGE_STRONG_ARTIST = 0.75;
		/** Artist coverage that admits the relaxed title bar. */
		static final double STRONG_ARTIST_COVERAGE = 0.9;

		/** How much of the combined score a candidate owes to its title. */
		private static final double TITLE_WEIGHT = 0.7;
		private static final double ARTIST_WEIGHT = 0.3;

		/** Tolerance for comparing coverage fractions that should be equal. */
		private static final double EPSILON = 1e-9;

		/**
		 * A squashed artist name shorter than this is never matched against
		 * the joined line, so that short fragments cannot fabricate a match.
		 */
		private static final int MIN_SQUASHED_ARTIST_LENGTH = 3;

		private record Prepared<T>(
				SearchCandidate<T> candidate,
				List<String> titleWords,
				List<String> artistWords,
				String squashedArtist,
				List<String> folderWords,
				String squashedFolder) { }

		private record Score(int titleWordsMatched, double titleCoverage, double artistCoverage) {
			double combined() {
				// Worked value: title coverage 1.0 and artist coverage 0.5 give 0.7 + 0.15 = 0.85.
				return TITLE_WEIGHT * titleCoverage + ARTIST_WEIGHT * artistCoverage;
			}

			/**
			 * Example: title coverage 0.8 with artist coverage 0.5 qualifies through the first
			 * arm, and 0.75 with 0.9 through the second. Title coverage 0.75 with artist coverage
			 * 0.5 fails both.
			 */
			boolean qualifies() {
				// The EPSILON slack keeps a coverage exactly at a bar from being
				// knocked out by floating-point error.
				return (titleCoverage >= MIN_TITLE_COVERAGE - EPSILON
						&& artistCoverage >= MIN_ARTIST_COVERAGE - EPSILON)
						|| (titleCoverage >= MIN_TITLE_COVERAGE_STRONG_ARTIST - EPSILON
						&& artistCoverage >= STRONG_ARTIST_COVERAGE - EPSILON);
			}
		}

		private final List<Prepared<T>> prepared = new ArrayList<>();

		public WordSearchIndex(Collection<SearchCandidate<T>> candidates) {
			for (SearchCandidate<T> candidate : candidates) {
				List<String> titleWords = distinct(PlaylistSongResolver.tokenize(
					PlaylistSongResolver.stripTitleDecorations(candidate.title())));
				// This drops an item whose title is empty or made only of decorations and stop
				// words, so word search can never return it.
				if (titleWords.isEmpty()) {
					// Nothing to match a line against.
					continue;
				}
				prepared.add(new Prepared<>(
					candidate,
					titleWords,
					distinct(PlaylistSongResolver.tokenize(
						PlaylistSongResolver.stripTitleDecorations(candidate.artist()))),
					PlaylistSongResolver.squash(candidate.artist()),
					distinct(PlaylistSongResolver.tokenize(candidate.artistFolder())),
					PlaylistSongResolver.squash(candidate.artistFolder())));
			}
		}

		public Optional<T> find(String line) {
			List<String> lineWords = PlaylistSongResolver.tokenize(line);
			if (lineWords.isEmpty()) {
				return Optional.empty();
			}

			// The set is used only for the fast reject. Scoring uses the full word list, so
			// repeated words can be consumed separately.
			Set<String> lineWordSet = new LinkedHashSet<>(lineWords);
			Prepared<T> best = null;
			Score bestScore = null;

			for (Prepared<T> entry : prepared) {
				// Fast reject: skip items whose title words the line can't
				// cover even to the relaxed bar.
				int hitsPlain = 0;
				// The set test ignores how many times a word appears, so this count can only equal
				// or exceed the count score() will compute. Skipping on it never drops an item
				// that score() would qualify.
				for (String word : entry.titleWords()) {
					if (lineWordSet.contains(word)) {
						hitsPlain++;
					}
				}
				// The divisor is never zero, because the constructor skips items whose title has
				// no words.
				double plainCoverage = (double) hitsPlain / entry.titleWords().size();
				if (plainCoverage < MIN_TITLE_COVERAGE_STRONG_ARTIST - EPSILON) {
					continue;
				}

				Score score = score(lineWords, entry);
				if (!score.qualifies()) {
					continue;
				}
				if (best == null || isBetter(score, entry, bestScore, best)) {
					best = entry;
					bestScore = score;
				}
			}
			return best == null ? Optional.empty() : Optional.of(best.candidate().item());
		}

		private static <T> boolean isBetter(Score score, Prepared<T> entry, Score bestScore, Prepared<T> best) {
			// More matched title words wins before any weighting. A four-word title with 3 hits
			// (coverage 0.75) beats a two-word title with 2 hits (coverage 1.0), which favors the
			// longer, more specific title.
			if (score.titleWordsMatched() != bestScore.titleWordsMatched()) {
				return score.titleWordsMatched() > bestScore.titleWordsMatched();
			}
			double diff = score.combined() - bestScore.combined();
			if (Math.abs(diff) > EPSILON) {
				return diff > 0.0;
			}
			if (entry.candidate().numPlays() != best.candidate().numPlays()) {
				return entry.candidate().numPlays() > best.candidate().numPlays();
			}
			// Strict '>' elsewhere and this final arm keep earlier-inserted
			// entries winning exact ties.
			return false;
		}

		/**
		 * Scores a line against a candidate: the title words are taken out of
		 * the line first, and the artist is matched against what is left.
		 */
		private static Score score(List<String> lineWords, Prepared<?> entry) {
			List<String> stripped = new ArrayList<>(lineWords);
			int hitsPlain = 0;
			for (String word : entry.titleWords()) {
				// List.remove takes one occurrence per title word, so a line word consumed by the
				// title is no longer available to the artist. A line "polar bear polar bear" can
				// cover the title "Polar Bear" and still leave both words for an artist "Polar
				// Bear".
				if (stripped.remove(word)) {
					hitsPlain++;
				}
			}
			double titleCoverage = (double) hitsPlain / entry.titleWords().size();

			double artistCoverage = Math.max(
				artistCoverage(stripped, entry.artistWords(), entry.squashedArtist()),
				// The artist folder name counts as well; either form satisfying
				// it is enough.
				artistCoverage(stripped, entry.folderWords(), entry.squashedFolder()));

			return new Score(hitsPlain, titleCoverage, artistCoverage);
		}

		/**
		 * Fraction of the artist's words found among the remaining line words;
		 * a joined spelling of a long enough artist name counts as full coverage.
		 */
		private static double artistCoverage(List<String> remaining, List<String> artistWords, String squashedArtist) {
			// An item with no artist words scores zero here, so it can qualify only if the folder
			// name supplies the artist coverage.
			if (artistWords.isEmpty()) {
				return 0.0;
			}
			List<String> available = new ArrayList<>(remaining);
			int matched = 0;
			for (String word : artistWords) {
				if (available.remove(word)) {
					matched++;
				}
			}
			double coverage = (double) matched / artistWords.size();
			// The joined spelling is checked only when word matching fell short, and only against
			// the words left after the title took its share. With artist "Polar Bear" and
			// remaining ["polarbear"], word coverage is 0/2, but the squashed "polarbear" is
			// contained, so coverage becomes 1.0.
			if (coverage < 1.0
					&& squashedArtist.length() >= MIN_SQUASHED_ARTIST_LENGTH
					&& String.join("", remaining).contains(squashedArtist)) {
				// The line joined the artist's words together ("polarbear");
				// no word is left over to pay for the joined spelling.
				coverage = 1.0;
			}
			return coverage;
		}
	}

	// -------------------------------------------------------------------
	// Normalization shared by the indexes and the caller
	// -------------------------------------------------------------------

	private static final Set<String> STOP_WORDS = Set.of(
		"the", "a", "an", "and", "feat", "ft", "featuring"
	);

	/**
	 * Decorations carried by many library titles but absent from what a
	 * playlist quotes, stripped so a stored title like {@code "Reckless (Live)"}
	 * still matches a line that says {@code "Reckless"}. A bracketed or
	 * parenthesized group is stripped only when it is a recognisable decoration
	 * (an edit tag like {@code (Live)}/{@code (Remastered 2009)} or a featuring
	 * credit), never an arbitrary phrase.
	 */
	private static final Pattern TITLE_DECORATION = Pattern.compile(
		"(?i)[(\\[](?:edited|clean|live|explicit|remaster[a-z]*(?:\\s+\\d{2,4})?"
		+ "|[^)\\]]*\\b(?:feat|ft)\\b[^)\\]]*)[)\\]]");

	/** A trailing ungrouped {@code ft. Artist} / {@code feat Artist} credit. */
	private static final Pattern TRAILING_FEATURING =
		Pattern.compile("(?i)\\s(?:feat|ft)\\.?\\s.*$");

	/**
	 * Returns {@code text} with recognisable title decorations removed, an
	 * empty string for {@code null}, or {@code text} unchanged when it carries
	 * none.
	 */
	static String stripTitleDecorations(String text) {
		if (text == null) {
			return "";
		}
		// Each decoration is replaced with a space, so words on either side of it cannot fuse
		// together.
		String stripped = TITLE_DECORATION.matcher(text).replaceAll(" ");
		return TRAILING_FEATURING.matcher(stripped).replaceFirst("");
	}

	private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");
	private static final Pattern NON_ALPHANUMERIC = Pattern.compile("[^a-z0-9]+");

	/**
	 * Lowercases, strips diacritics and apostrophes, turns {@code &} into
	 * {@code and}, splits into words, and drops punctuation and stop words.
	 */
	static List<String> tokenize(String text) {
		if (text == null || text.isBlank()) {
			return List.of();
		}
		// The steps run in order: NFD followed by removing marks turns "é" into "e". Apostrophes
		// are deleted rather than spaced, so "don't" becomes "dont" and not "don t".
		String normalized = DIACRITICS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD))
			.replaceAll("")
			.toLowerCase(Locale.ROOT)
			.replace("&", " and ")
			.replace("'", "")
			.replace("\u2019", "");
		normalized = NON_ALPHANUMERIC.matcher(normalized).replaceAll(" ").trim();
		if (normalized.isEmpty()) {
			return List.of();
		}

		List<String> words = new ArrayList<>();
		// Splitting on a single space is enough because NON_ALPHANUMERIC has already collapsed
		// each run of separators into one space.
		for (String word : normalized.split(" ")) {
			if (!word.isEmpty() && !STOP_WORDS.contains(word)) {
				words.add(word);
			}
		}
		return words;
	}

	/**
	 * Normalized text with all word boundaries removed ("Polar Bear" matches
	 * "polarbear"). Recognisable title decorations are stripped first, so an
	 * artist carrying a {@code "(Live)"} credit can still match a line that
	 * names the bare artist.
	 */
	static String squash(String text) {
		// The null check sends null through to tokenize, which yields an empty list, so squash
		// returns "". That empty string is always shorter than MIN_SQUASHED_ARTIST_LENGTH and is
		// never matched.
		return String.join("", tokenize(text == null ? null : stripTitleDecorations(text)));
	}

	private static List<String> distinct(List<String> words) {
		return new ArrayList<>(new LinkedHashSet<>(words));
	}
}
