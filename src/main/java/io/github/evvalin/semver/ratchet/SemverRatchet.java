/*
 * Computes a semantic version for the checked-out git repository by running git as a child
 * process, and can tag and push that version. getVersion is the entry point: a version set in the
 * environment wins outright. Otherwise the current branch is compared with the trunk name, which
 * comes from an argument, an environment variable, the config file or "main". On the trunk, the
 * nearest reachable tag is parsed and bumped according to markers in commit subjects since that
 * tag; on any other branch the version is 0.<CRC32 of branch name>.<commit distance to trunk>. All
 * git calls go through execCommand and share the static working directory set by setGitWorkDir.
 */
package io.github.evvalin.semver.ratchet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * SEMVER-RATCHET: Automatic Semantic Versioning
 *
 * <p>Features: - Automatic SemVer calculation based on git branch - Feature branch versioning with
 * CRC32 hash - Trunk branch versioning with [MAJOR], [MINOR] and [PATCH] commit markers - Git tag
 * creation and pushing
 */
public class SemverRatchet {

  /**
   * Shared by every git call made through execCommand; null leaves the child process in the JVM's
   * current working directory.
   */
  private static File gitWorkDir = null;

  /** Set the working directory for git operations */
  public static void setGitWorkDir(File workDir) {
    gitWorkDir = workDir;
  }

  /**
   * Immutable triple of numbers; pre-release and build parts are not kept, so parseSemVer yields
   * equal objects for 1.2.3-rc1 and 1.2.3.
   */
  public static class SemVer {
    private final int major;
    private final int minor;
    private final int patch;

    public SemVer(int major, int minor, int patch) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
    }

    public int getMajor() {
      return major;
    }

    public int getMinor() {
      return minor;
    }

    public int getPatch() {
      return patch;
    }

    @Override
    public String toString() {
      return String.format("%d.%d.%d", major, minor, patch);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof SemVer)) return false;
      SemVer other = (SemVer) obj;
      return major == other.major && minor == other.minor && patch == other.patch;
    }

    /**
     * Packs the parts into one int, e.g. 1.2.3 gives 1002003; equal versions always hash alike.
     */
    @Override
    public int hashCode() {
      return major * 1000000 + minor * 1000 + patch;
    }
  }

  /**
   * Parse semantic version string into SemVer object
   *
   * <p>Supports:
   *
   * <ul>
   *   <li>v prefix removal
   *   <li>Pre-release suffix removal (-beta, -rc1, etc.)
   *   <li>Build metadata suffix removal (+xxx)
   * </ul>
   *
   * <p>Rejects:
   *
   * <ul>
   *   <li>Invalid formats (missing parts, non-numeric)
   *   <li>Leading zeros in numeric parts (except "0" itself)
   * </ul>
   *
   * @throws IllegalArgumentException for invalid format
   */
  public static SemVer parseSemVer(String version) {
    // Remove 'v' prefix if present
    if (version.startsWith("v")) {
      // Only a lowercase v is removed, so "V1.2.3" reaches the pattern unchanged and is rejected.
      version = version.substring(1);
    }

    // Remove pre-release and build metadata suffixes
    int dashIndex = version.indexOf('-');
    // The dash cut runs first, so in "1.2.3+build-7" everything from the dash goes and the plus
    // cut then trims "+build"; "v1.2.3-rc.1+x" ends as "1.2.3".
    if (dashIndex != -1) {
      version = version.substring(0, dashIndex);
    }

    int plusIndex = version.indexOf('+');
    if (plusIndex != -1) {
      version = version.substring(0, plusIndex);
    }

    // SemVer format validation
    Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)$");
    Matcher matcher = pattern.matcher(version);

    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid SemVer format: " + version);
    }

    // Check for leading zeros in each numeric part
    String[] parts = version.split("\\.");
    for (String part : parts) {
      // A part of "0" stays valid while "01" or "007" is rejected.
      if (part.length() > 1 && part.startsWith("0")) {
        throw new IllegalArgumentException("Invalid SemVer format (leading zeros): " + version);
      }
    }

    // A part too large for int makes parseInt throw NumberFormatException, itself an
    // IllegalArgumentException, so callers see one exception type.
    int major = Integer.parseInt(matcher.group(1));
    int minor = Integer.parseInt(matcher.group(2));
    int patch = Integer.parseInt(matcher.group(3));

    return new SemVer(major, minor, patch);
  }

  /** Compare two SemVer objects. Returns -1 if v1 < v2, 0 if v1 == v2, 1 if v1 > v2 */
  public static int compareSemVer(SemVer v1, SemVer v2) {
    // A later part is consulted only when the earlier ones are equal, so 2.0.0 sorts above 1.9.9.
    if (v1.major != v2.major) {
      return Integer.compare(v1.major, v2.major);
    }
    if (v1.minor != v2.minor) {
      return Integer.compare(v1.minor, v2.minor);
    }
    return Integer.compare(v1.patch, v2.patch);
  }

  /** Execute a command and return its output */
  private static String execCommand(String... command) {
    try {
      // Callers name "git"; the program run is the one getGitPath resolves.
      if ("git".equals(command[0])) command[0] = getGitPath();
      ProcessBuilder pb = new ProcessBuilder(command);
      // Merging stderr into stdout puts git's error text in the captured output and leaves a
      // single stream to drain.
      pb.redirectErrorStream(true);

      // Set working directory if set
      if (gitWorkDir != null) {
        pb.directory(gitWorkDir);
      }

      // Pass through environment variables
      pb.environment().putAll(System.getenv());

      Process process = pb.start();

      StringBuilder output = new StringBuilder();
      // Output is decoded as UTF-8, so names such as branches read the same on every platform.
      try (BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        // All output is read before waitFor; waiting first could hang once the pipe buffer fills.
        while ((line = reader.readLine()) != null) {
          output.append(line).append("\n");
        }
      }

      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new RuntimeException(
            "Command failed with exit code " + exitCode + ": " + String.join(" ", command));
      }

      // Trimming drops the newline added after the last line, so one-line answers such as a branch
      // name or a count can be used or parsed directly.
      return output.toString().trim();
    } catch (Exception e) {
      // Every failure, including the non-zero exit thrown just above, leaves as a RuntimeException
      // wrapping the cause; callers probing for existence catch it to mean no.
      throw new RuntimeException("Failed to execute command: " + String.join(" ", command), e);
    }
  }

  /** Check if the working directory is a git repository */
  public static boolean isGitRepo() {
    try {
      // Any failure of this command, including git being absent, is reported as not a repository.
      execCommand("git", "rev-parse", "--git-dir");
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Get the current git branch name */
  public static String getCurrentBranch() {
    return execCommand("git", "rev-parse", "--abbrev-ref", "HEAD");
  }

  /** Check if we're on the main branch */
  public static boolean isMainBranch(String trunkNameOverride) {
    String branch = getCurrentBranch();
    String trunkName = resolveTrunkName(trunkNameOverride);
    // The comparison ignores case, so a branch "Main" matches trunk "main".
    return trunkName.equalsIgnoreCase(branch);
  }

  /** Check if we're on the main branch */
  public static boolean isMainBranch() {
    return isMainBranch(null);
  }

  /** Calculate CRC32 checksum of a string and return as unsigned long */
  public static long calculateCrc32Unsigned(String s) {
    CRC32 crc32 = new CRC32();
    // Bytes are taken as UTF-8 so the checksum does not depend on platform encoding; the result
    // lies from 0 to 4294967295, wider than int.
    crc32.update(s.getBytes(StandardCharsets.UTF_8));
    // CRC32.getValue() returns an unsigned 32-bit value as a long
    return crc32.getValue();
  }

  // ============================================================================
  // Configuration Helpers
  // ============================================================================

  static String getGitPath(String cliOverride) {
    // Precedence is argument, then RATCHET_GIT_PATH, then the config file, then plain "git"; an
    // empty string at any level counts as unset.
    if (cliOverride != null && !cliOverride.isEmpty()) {
      return cliOverride;
    }
    String path = System.getenv("RATCHET_GIT_PATH");
    if (path != null && !path.isEmpty()) {
      return path;
    }
    // The config file is loaded anew on each lookup, and a null result or empty field falls
    // through to the default.
    ConfigFile cfg = ConfigFile.loadConfigFile();
    if (cfg != null && cfg.getGitPath() != null && !cfg.getGitPath().isEmpty()) {
      return cfg.getGitPath();
    }
    return "git";
  }

  /** Get the git executable path from environment, config file, or default */
  static String getGitPath() {
    return getGitPath(null);
  }

  static String resolveTrunkName(String cliOverride) {
    // Same precedence as the git path: argument, RATCHET_TRUNK_NAME, config file, then "main".
    if (cliOverride != null && !cliOverride.isEmpty()) {
      return cliOverride;
    }
    String name = System.getenv("RATCHET_TRUNK_NAME");
    if (name != null && !name.isEmpty()) {
      return name;
    }
    ConfigFile cfg = ConfigFile.loadConfigFile();
    if (cfg != null && cfg.getTrunkName() != null && !cfg.getTrunkName().isEmpty()) {
      return cfg.getTrunkName();
    }
    return "main";
  }

  /** Get the configured trunk branch name from environment, config file, or default to "main" */
  private static String getTrunkName() {
    return resolveTrunkName(null);
  }

  static String getDefaultBump(String cliOverride) {
    // The value is returned unchecked; an unknown word is rejected only later by
    // determineVersionBump.
    if (cliOverride != null && !cliOverride.isEmpty()) {
      return cliOverride;
    }
    String bump = System.getenv("RATCHET_DEFAULT_BUMP");
    if (bump != null && !bump.isEmpty()) {
      return bump;
    }
    ConfigFile cfg = ConfigFile.loadConfigFile();
    if (cfg != null && cfg.getDefaultBump() != null && !cfg.getDefaultBump().isEmpty()) {
      return cfg.getDefaultBump();
    }
    return "minor";
  }

  /**
   * Get the default version bump from environment, config file, or default to "minor". Used when
   * no [MAJOR], [MINOR], or [PATCH] markers are found in commit messages.
   */
  static String getDefaultBump() {
    return getDefaultBump(null);
  }

  static int getVerifyMinDepth(int cliOverride) {
    // A negative argument means none was given; zero is a valid explicit depth.
    if (cliOverride >= 0) {
      return cliOverride;
    }
    String depthStr = System.getenv("RATCHET_VERIFY_MINDEPTH");
    if (depthStr != null && !depthStr.isEmpty()) {
      try {
        int depth = Integer.parseInt(depthStr);
        // An environment value that is negative or not an integer is ignored, so "abc" or "-5"
        // falls through to the config file.
        if (depth >= 0) return depth;
      } catch (NumberFormatException e) {
        // Ignore
      }
    }
    ConfigFile cfg = ConfigFile.loadConfigFile();
    // Unlike the environment, the config file must give a depth above zero; a configured 0 yields
    // the default 50.
    if (cfg != null && cfg.getVerifyMinDepth() != null && cfg.getVerifyMinDepth() > 0) {
      return cfg.getVerifyMinDepth();
    }
    return 50;
  }

  /** Get the minimum depth for git history verification */
  static int getVerifyMinDepth() {
    return getVerifyMinDepth(-1);
  }

  /** Read manual version override from environment, if present */
  private static String getManualVersion() {
    String manual = System.getenv("RATCHET_MANUAL_VERSION");
    if (manual != null && !manual.isEmpty()) {
      return manual;
    }
    // Fall back to RATCHET_OVERRIDE
    return System.getenv("RATCHET_OVERRIDE");
  }

  // ============================================================================

  /** Verify git history has sufficient depth for accurate version calculation */
  public static void verifyGitHistory(int fetchDepth) {
    if (!isGitRepo()) {
      throw new RuntimeException("Not a valid git repository");
    }

    // Check total number of commits
    String totalCommitsStr = execCommand("git", "rev-list", "--count", "HEAD");
    // The count covers commits reachable from HEAD, so a shallow clone is bounded by its fetch
    // depth; e.g. 30 commits against a required 50 throws.
    int totalCommits = Integer.parseInt(totalCommitsStr);

    if (totalCommits < fetchDepth) {
      throw new RuntimeException(
          String.format(
              "Insufficient git history: %d commits found, need at least %d "
                  + "for accurate version calculation. Use 'git fetch --depth=%d' or 'git fetch --unshallow'",
              totalCommits, fetchDepth, fetchDepth));
    }
  }

  /** Get the distance between current branch and trunk branch in commits */
  private static int getGitDistance(String trunkNameOverride) {
    try {
      String trunkName = resolveTrunkName(trunkNameOverride);
      // The three-dot range counts commits on either side but not both since the merge base: 3
      // commits only on the branch plus 2 new ones on trunk give 5. An unresolvable trunk name
      // fails the command and the wrapped exception propagates.
      String countStr = execCommand("git", "rev-list", "--count", "HEAD..." + trunkName);
      return Integer.parseInt(countStr);
    } catch (RuntimeException e) {
      throw new RuntimeException("Failed to calculate git distance", e);
    }
  }

  /** Get the distance between current branch and trunk branch in commits */
  private static int getGitDistance() {
    return getGitDistance(null);
  }

  /** Get the latest git tag, stripped of 'v' prefix */
  static String getLatestTag() {
    String tag = getLatestTagName();
    if (tag == null) {
      return null;
    }
    // The v is stripped for parsing only; getMergedPrTitles uses the raw name because its log
    // range needs the real ref.
    return tag.startsWith("v") ? tag.substring(1) : tag;
  }

  /** Get the latest git tag as named in the repository, or null if there is none */
  private static String getLatestTagName() {
    try {
      // Gives the nearest tag reachable from HEAD; with no such tag git exits non-zero and the
      // failure maps to null.
      return execCommand("git", "describe", "--tags", "--abbrev=0");
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Get compatible versions for a given SemVer. Returns a list: [full version, major.minor, major]
   */
  public static List<String> getCompatibleVersions(String version) {
    // Example: "v2.5.1-rc1" gives ["2.5.1", "2.5", "2"]; invalid input throws from parseSemVer.
    SemVer semVer = parseSemVer(version);
    List<String> versions = new ArrayList<>();
    versions.add(semVer.toString());
    versions.add(String.format("%d.%d", semVer.major, semVer.minor));
    versions.add(String.valueOf(semVer.major));
    return versions;
  }

  /** Get commit messages from git log (since last tag) */
  private static List<String> getMergedPrTitles() {
    String latestTag = getLatestTagName();
    List<String> commitMessages = new ArrayList<>();

    try {
      String logOutput;
      if (latestTag == null) {
        // No tags, get all commits
        logOutput = execCommand("git", "log", "--pretty=%s", "HEAD");
      } else {
        // Get commits since last tag
        logOutput = execCommand("git", "log", "--pretty=%s", latestTag + "..HEAD");
      }

      // Only subject lines are logged, so markers in commit bodies are not seen; blank lines are
      // dropped.
      if (!logOutput.isEmpty()) {
        String[] messages = logOutput.split("\n");
        for (String msg : messages) {
          if (!msg.trim().isEmpty()) {
            commitMessages.add(msg.trim());
          }
        }
      }
    } catch (RuntimeException e) {
      // Ignore errors, return empty list
    }

    // A git failure leaves the list empty, which makes the bump fall back to the default.
    return commitMessages;
  }

  /**
   * Determine version bump type from commit message titles. Bump markers: [MAJOR], [MINOR], [PATCH]
   */
  public static String determineVersionBump(List<String> commitMessages, String defaultBump) {
    // The default is checked first, even when markers would decide the result, and must be
    // lowercase.
    if (!"major".equals(defaultBump)
        && !"minor".equals(defaultBump)
        && !"patch".equals(defaultBump)) {
      throw new IllegalArgumentException(
          "Invalid defaultBump: " + defaultBump + ". Must be 'major', 'minor', or 'patch'");
    }

    boolean hasMajor = false;
    boolean hasMinor = false;
    boolean hasPatch = false;

    for (String msg : commitMessages) {
      // Upper-casing makes markers case-insensitive, so "[minor]" counts, wherever it appears in
      // the subject.
      String upperMsg = msg.toUpperCase();
      if (upperMsg.contains("[MAJOR]")) {
        hasMajor = true;
      }
      if (upperMsg.contains("[MINOR]")) {
        hasMinor = true;
      }
      if (upperMsg.contains("[PATCH]")) {
        hasPatch = true;
      }
    }

    // The highest marker wins regardless of count or order: subjects with [PATCH] and [MAJOR] give
    // "major".
    if (hasMajor) {
      return "major";
    } else if (hasMinor) {
      return "minor";
    } else if (hasPatch) {
      return "patch";
    } else {
      return defaultBump;
    }
  }

  /**
   * Calculate version for feature branch Format: 0.<crc32>.<commit_distance>
   *
   * <p>The zero major version indicates unstable/development status.
   *
   * @param verifyHistory Verify git history depth
   */
  public static String calculateFeatureVersion(boolean verifyHistory, String trunkNameOverride) {
    if (isMainBranch(trunkNameOverride)) {
      throw new IllegalStateException("Cannot calculate feature version on main branch");
    }

    if (verifyHistory) {
      // Depth comes from configuration, as this path takes no depth argument.
      verifyGitHistory(getVerifyMinDepth());
    }

    String branchName = getCurrentBranch();
    long crc32Value = calculateCrc32Unsigned(branchName);
    int distance = getGitDistance(trunkNameOverride);

    // A distance of 5 yields "0.<hash>.5"; the same branch name always yields the same minor.
    return String.format("0.%d.%d", crc32Value, distance);
  }

  /**
   * Calculate version for feature branch Format: 0.<crc32>.<commit_distance>
   *
   * <p>The zero major version indicates unstable/development status.
   *
   * @param verifyHistory Verify git history depth
   */
  public static String calculateFeatureVersion(boolean verifyHistory) {
    return calculateFeatureVersion(verifyHistory, null);
  }

  /**
   * Calculate version for main branch Analyzes commit messages for bump markers and increments
   * base version
   *
   * @param defaultBump Default bump type if no markers found ('major', 'minor', or 'patch')
   * @param verifyHistory Verify git history depth
   */
  public static String calculateMainVersion(
      String defaultBump, boolean verifyHistory, String trunkNameOverride) {
    if (!isMainBranch(trunkNameOverride)) {
      throw new IllegalStateException("Cannot calculate main version on feature branch");
    }

    if (verifyHistory) {
      verifyGitHistory(getVerifyMinDepth());
    }

    // No reachable tag means a first release, so 1.0.0 is returned whatever the markers or default
    // bump say.
    String latestTag = getLatestTag();
    if (latestTag == null) {
      // No tags exist, start at 1.0.0
      return "1.0.0";
    }

    // A tag not in X.Y.Z form makes parseSemVer throw, aborting the calculation.
    SemVer currentVersion = parseSemVer(latestTag);
    List<String> commitMessages = getMergedPrTitles();
    String bumpType = determineVersionBump(commitMessages, defaultBump);

    int newMajor = currentVersion.major;
    int newMinor = currentVersion.minor;
    int newPatch = currentVersion.patch;

    // Each bump resets the lower parts: from 1.4.2, major gives 2.0.0, minor 1.5.0, patch 1.4.3.
    // determineVersionBump returns only these three words, so no other case can arise.
    switch (bumpType) {
      case "major":
        newMajor++;
        newMinor = 0;
        newPatch = 0;
        break;
      case "minor":
        newMinor++;
        newPatch = 0;
        break;
      case "patch":
        newPatch++;
        break;
    }

    return String.format("%d.%d.%d", newMajor, newMinor, newPatch);
  }

  /**
   * Calculate version for main branch Analyzes commit messages for bump markers and increments
   * base version
   *
   * @param defaultBump Default bump type if no markers found ('major', 'minor', or 'patch')
   * @param verifyHistory Verify git history depth
   */
  public static String calculateMainVersion(String defaultBump, boolean verifyHistory) {
    return calculateMainVersion(defaultBump, verifyHistory, null);
  }

  /**
   * Main function - calculate version based on current branch
   *
   * @param defaultBump Default bump type for main branch ('major', 'minor', or 'patch'). If null or
   *     empty, will use getDefaultBump() from environment or config file.
   * @param verifyHistory Verify git history depth
   */
  public static String getVersion(String defaultBump, boolean verifyHistory, String trunkNameOverride) {
    // If a manual override is present (via env), return it immediately
    String manualVersion = getManualVersion();
    // A manual version is returned as given, skipping branch checks, history verification and
    // format validation.
    if (manualVersion != null && !manualVersion.isEmpty()) {
      return manualVersion;
    }

    // Resolve defaultBump from param or config
    if (defaultBump == null || defaultBump.isEmpty()) {
      defaultBump = getDefaultBump();
    }

    // The chosen calculator repeats the branch check, so the branch and trunk name are looked up
    // twice.
    if (isMainBranch(trunkNameOverride)) {
      return calculateMainVersion(defaultBump, verifyHistory, trunkNameOverride);
    } else {
      return calculateFeatureVersion(verifyHistory, trunkNameOverride);
    }
  }

  /**
   * Main function - calculate version based on current branch
   *
   * @param defaultBump Default bump type for main branch ('major', 'minor', or 'patch'). If null or
   *     empty, will use getDefaultBump() from environment or config file.
   * @param verifyHistory Verify git history depth
   */
  public static String getVersion(String defaultBump, boolean verifyHistory) {
    return getVersion(defaultBump, verifyHistory, null);
  }

  /**
   * Create a git tag with the version prefix
   *
   * @param version The version string (e.g., "1.2.3")
   * @param force Overwrite existing tag if true
   */
  public static boolean createGitTag(String version, boolean force) {
    String tagName = "v" + version;

    try {
      // Check if tag already exists - use rev-parse which works with both light and annotated tags
      execCommand("git", "rev-parse", tagName);

      // Tag exists
      if (force) {
        System.out.println("Tag " + tagName + " already exists, overwriting...");
        // With -f the existing tag is moved to the current HEAD.
        execCommand("git", "tag", "-f", tagName);
        return true;
      } else {
        System.out.println("Tag " + tagName + " already exists. Use --force to overwrite.");
        return false;
      }
    } catch (RuntimeException e) {
      // Tag doesn't exist, create it
      execCommand("git", "tag", tagName);
      System.out.println("Created tag " + tagName);
      return true;
    }
  }

  /**
   * Push a git tag to remote
   *
   * @param version The version string (e.g., "1.2.3")
   * @param remote The remote name (e.g., "origin")
   */
  public static void pushGitTag(String version, String remote) {
    String tagName = "v" + version;
    // A failed push propagates as a RuntimeException and the success message is not printed.
    execCommand("git", "push", remote, tagName);
    System.out.println("Pushed tag " + tagName + " to " + remote);
  }
}
