/*
 * Runs each subcommand through Main in a child java process, with the test class path, a chosen
 * working directory and environment, inside throw-away git repositories.
 */
package io.github.evvalin.semver.ratchet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * JUnit gives each test a fresh temporary directory, and every repository, bare remote and
     * settings file is made under it, so no test sees another test's git state.
     */
    @TempDir
    Path tmp;

    /**
     * Holds the exit status and the child's stdout and stderr, both trimmed, so assertions can
     * compare exact text without trailing newlines.
     */
    record Result(int code, String out, String err) {
    }

    /**
     * Runs the command in dir and waits for it. The environment is built in a set order: inherited
     * RATCHET_ variables are removed first, so the host shell cannot change results. A fixed git
     * identity is then added, so commits work on a machine with no git config. The caller's env is
     * applied last, so it overrides both. Stderr goes to a .err file in dir, which is read and
     * then deleted, so dir must be writable.
     */
    static Result exec(File dir, Map<String, String> env, List<String> command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir);
        pb.environment().keySet().removeIf(k -> k.startsWith("RATCHET_"));
        pb.environment().putAll(Map.of("GIT_AUTHOR_NAME", "t", "GIT_AUTHOR_EMAIL", "t@t",
                "GIT_COMMITTER_NAME", "t", "GIT_COMMITTER_EMAIL", "t@t"));
        pb.environment().putAll(env);
        pb.redirectError(new File(dir, ".err"));
        Process p = pb.start();
        // Stdout is read to its end before waitFor. Since stderr goes to a file, no second pipe
        // can fill and stall the child.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        int code = p.waitFor();
        String err = Files.readString(new File(dir, ".err").toPath()).trim();
        new File(dir, ".err").delete();
        return new Result(code, out, err);
    }

    /**
     * Starts Main in a new JVM using the running JVM's java binary and the test class path. Each
     * call is a separate process, so no static state carries over between calls. The args follow
     * the main class name.
     */
    static Result run(File dir, Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(List.of(args));
        return exec(dir, env, cmd);
    }

    static Result run(File dir, String... args) throws Exception {
        return run(dir, Map.of(), args);
    }

    /**
     * Runs git from PATH and fails the test, with git's stderr as the message, on any nonzero
     * exit. It returns the trimmed stdout, such as a hash from rev-parse.
     */
    static String git(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("git"));
        cmd.addAll(List.of(args));
        Result res = exec(dir, Map.of(), cmd);
        assertEquals(0, res.code(), res.err());
        return res.out();
    }

    /**
     * --allow-empty makes a commit without touching any file. Only the message matters here, since
     * bump markers are read from messages.
     */
    static void commit(File dir, String message) throws Exception {
        git(dir, "commit", "-q", "--allow-empty", "-m", message);
    }

    /**
     * Leaves a repository on branch main with exactly one commit, so HEAD exists. That single
     * commit is why the depth check later reports "1 commits".
     */
    File repo(String name) throws Exception {
        File dir = tmp.resolve(name).toFile();
        dir.mkdirs();
        git(dir, "init", "-q", "-b", "main");
        commit(dir, "initial");
        return dir;
    }

    /**
     * Gives the unsigned CRC-32 of the string's bytes in the platform default charset, the same
     * number the tool puts in feature-branch versions.
     */
    static long crc(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes());
        return crc.getValue();
    }

    /**
     * With no tag the version is 1.0.0. After v1.0.0, a [MINOR] commit gives 1.1.0. Adding [patch]
     * and [MAJOR] gives 2.0.0, because the highest marker wins. An unmarked commit after v2.0.1
     * takes the default patch bump to 2.0.2, or to 3.0.0 with --default-bump major.
     */
    @Test
    void versionOnTrunkFollowsMarkersSinceTheLatestTag() throws Exception {
        File r = repo("r");
        assertEquals("1.0.0", run(r, "--no-verify", "version").out());
        git(r, "tag", "v1.0.0");
        commit(r, "feat: thing [MINOR]");
        assertEquals("1.1.0", run(r, "--no-verify", "version").out());
        commit(r, "fix [patch]");
        commit(r, "break [MAJOR]");
        assertEquals("2.0.0", run(r, "--no-verify", "version").out());
        git(r, "tag", "v2.0.0");
        commit(r, "fix [PATCH]");
        assertEquals("2.0.1", run(r, "--no-verify", "version").out());
        git(r, "tag", "v2.0.1");
        commit(r, "chore");
        assertEquals("2.0.2", run(r, "--no-verify", "version").out());
        assertEquals("3.0.0", run(r, "--no-verify", "--default-bump", "major", "version").out());
    }

    /**
     * Off trunk, the version is 0, then the CRC32 of the branch name, then the number of commits
     * the branch adds. The two commits here make the patch 2.
     */
    @Test
    void versionOnFeatureBranchIsCrcAndDistance() throws Exception {
        File r = repo("r");
        git(r, "checkout", "-q", "-b", "feature/x");
        commit(r, "one");
        commit(r, "two");
        assertEquals("0." + crc("feature/x") + ".2", run(r, "--no-verify", "version").out());
    }

    /**
     * Both variables are printed as given, suffix included, even without --no-verify on a
     * one-commit repository.
     */
    @Test
    void versionFromEnvironmentIsUsedAsGiven() throws Exception {
        File r = repo("r");
        assertEquals("9.9.9-x", run(r, Map.of("RATCHET_MANUAL_VERSION", "9.9.9-x"), "version").out());
        assertEquals("7.0.0", run(r, Map.of("RATCHET_OVERRIDE", "7.0.0"), "version").out());
    }

    /**
     * Without --no-verify, the one-commit repository fails the depth check and exits 1.
     */
    @Test
    void versionRefusesShallowHistoryUnlessNoVerify() throws Exception {
        Result res = run(repo("r"), "version");
        assertEquals(1, res.code());
        assertTrue(res.err().startsWith("ERROR: Insufficient git history: 1 commits found, need at least 50"), res.err());
    }

    @Test
    void branchAndCrc32() throws Exception {
        File r = repo("r");
        assertEquals("main", run(r, "branch").out());
        assertEquals("907060870", run(r, "crc32", "hello").out());
    }

    /**
     * Markers match in any case, and the highest wins, so [minor] with [Major] gives MAJOR. With
     * no marker, the default bump is reported as an implicit tag. An unknown default bump exits 1.
     */
    @Test
    void validateReportsBumpAndTag() throws Exception {
        File r = repo("r");
        assertEquals("Valid: MAJOR bump\n  Tag: [MAJOR]", run(r, "validate", "x [minor] [Major]").out());
        assertEquals("Valid: MINOR bump\n  Tag: [MINOR] (implicit)",
                run(r, "--default-bump", "minor", "validate", "plain").out());
        Result bad = run(r, "--default-bump", "huge", "validate", "plain");
        assertEquals(1, bad.code());
        assertTrue(bad.err().contains("Invalid defaultBump: huge"), bad.err());
    }

    /**
     * Tag v1.2.0 plus a [MINOR] commit gives 1.3.0, also listed as 1.3 and 1. A fresh branch with
     * no commits of its own gets patch 0 and shows its CRC32 in place of compatible versions.
     */
    @Test
    void infoOnTrunkAndFeature() throws Exception {
        File r = repo("r");
        git(r, "tag", "v1.2.0");
        commit(r, "[MINOR]");
        assertEquals("Branch: main\nType: main\nVersion: 1.3.0\nTrunk name: main\nDefault bump: patch\n"
                + "Compatible versions: 1.3.0, 1.3, 1", run(r, "--no-verify", "info").out());
        git(r, "checkout", "-q", "-b", "feat");
        assertEquals("Branch: feat\nType: feature\nVersion: 0." + crc("feat") + ".0\nTrunk name: main\n"
                + "Default bump: patch\nBranch CRC32: " + crc("feat"), run(r, "--no-verify", "info").out());
    }

    /**
     * The trunk name comes from the environment, the --trunk-name option or the settings file.
     * Each of these makes branch "trunk" count as main.
     */
    @Test
    void infoShowsResolvedTrunkName() throws Exception {
        File r = repo("r");
        git(r, "checkout", "-q", "-b", "trunk");
        assertTrue(run(r, Map.of("RATCHET_TRUNK_NAME", "trunk"), "--no-verify", "info").out()
                .contains("Type: main\nVersion: 1.0.0\nTrunk name: trunk\n"));
        assertTrue(run(r, "--no-verify", "--trunk-name", "trunk", "info").out().contains("Trunk name: trunk\n"));
        Files.writeString(new File(r, "semver-ratchet.yaml").toPath(), "trunkName: trunk\n");
        assertTrue(run(r, "--no-verify", "info").out().contains("Type: main\nVersion: 1.0.0\nTrunk name: trunk\n"));
    }

    @Test
    void versionsPrintsCsv() throws Exception {
        File r = repo("r");
        assertEquals("version,type,description\n1.0.0,full,Exact version 1.0.0\n"
                + "1.0,minor,Compatible with 1.0.x\n1,major,Compatible with 1.x.x",
                run(r, "--no-verify", "versions").out());
    }

    /**
     * Depth is the commit count: two commits pass --depth 2 and fail --depth 3 with exit 1, even
     * with --no-verify. The tmp root holds no repository.
     */
    @Test
    void verifyChecksDepth() throws Exception {
        File r = repo("r");
        commit(r, "second");
        assertEquals("OK: Sufficient git history available", run(r, "verify", "--depth", "2").out());
        Result res = run(r, "--no-verify", "verify", "--depth", "3");
        assertEquals(1, res.code());
        assertTrue(res.err().startsWith("ERROR: Insufficient git history: 2 commits found, need at least 3"));
        Result notRepo = run(tmp.toFile(), "verify");
        assertEquals("ERROR: Not a valid git repository", notRepo.err());
    }

    /**
     * The version must rise strictly. A manual 0.5.0 below tag 1.0.0 fails, and an equal 1.0.0
     * also exits 1. A feature branch is reported without any comparison.
     */
    @Test
    void checkMonotonic() throws Exception {
        File r = repo("r");
        assertEquals("Monotonic: No previous tags, starting at 1.0.0", run(r, "--no-verify", "check-monotonic").out());
        git(r, "tag", "v1.0.0");
        commit(r, "[MINOR]");
        Result ok = run(r, "--no-verify", "check-monotonic");
        assertEquals("0\nMonotonic: 1.0.0 -> 1.1.0", ok.code() + "\n" + ok.out());
        Result lower = run(r, Map.of("RATCHET_MANUAL_VERSION", "0.5.0"), "check-monotonic");
        assertEquals(1, lower.code());
        assertEquals("ERROR: Version decreased or stayed same: 1.0.0 -> 0.5.0", lower.err());
        assertEquals(1, run(r, Map.of("RATCHET_MANUAL_VERSION", "1.0.0"), "check-monotonic").code());
        git(r, "checkout", "-q", "-b", "feat");
        assertEquals("Monotonic: Feature branch version 0." + crc("feat") + ".0",
                run(r, "--no-verify", "check-monotonic").out());
    }

    /**
     * Without --force the existing tag stays on its first commit, checked by peeling it with ^{},
     * and the notice goes to stdout. With --force the tag moves to HEAD. The pushed v1.0.1 is then
     * checked in the bare remote, and tagging is refused on a feature branch.
     */
    @Test
    void tagCreatesForcesAndPushes() throws Exception {
        File r = repo("r");
        assertEquals("Created tag v1.0.0", run(r, "--no-verify", "tag").out());
        String first = git(r, "rev-parse", "v1.0.0^{}");
        commit(r, "next");
        Map<String, String> same = Map.of("RATCHET_MANUAL_VERSION", "1.0.0");
        assertEquals("Tag v1.0.0 already exists. Use --force to overwrite.", run(r, same, "tag").out());
        assertEquals(first, git(r, "rev-parse", "v1.0.0^{}"));
        assertEquals("Tag v1.0.0 already exists, overwriting...", run(r, same, "tag", "--force").out());
        assertEquals(git(r, "rev-parse", "HEAD"), git(r, "rev-parse", "v1.0.0^{}"));

        File bare = tmp.resolve("bare.git").toFile();
        git(tmp.toFile(), "init", "-q", "--bare", bare.getPath());
        git(r, "remote", "add", "up", bare.getPath());
        assertEquals("Created tag v1.0.1\nPushed tag v1.0.1 to up",
                run(r, "--no-verify", "tag", "--push", "--remote", "up").out());
        assertEquals(git(r, "rev-parse", "HEAD"), git(bare, "rev-parse", "v1.0.1"));

        git(r, "checkout", "-q", "-b", "feat");
        Result refused = run(r, "--no-verify", "tag");
        assertEquals(1, refused.code());
        assertEquals("ERROR: Git tags can only be created on main branch", refused.err());
    }

    /**
     * Help and the version options work outside any repository. -V and --version print the same
     * line and exit 0.
     */
    @Test
    void helpAndVersionOptions() throws Exception {
        File r = tmp.toFile();
        assertTrue(run(r, "help").out().contains("check-monotonic"));
        assertTrue(run(r, "-h").out().startsWith("Usage: semver-ratchet"));
        Result v = run(r, "-V");
        assertEquals("0 semver-ratchet 1.0.0", v.code() + " " + v.out());
        assertEquals("semver-ratchet 1.0.0", run(r, "--version").out());
    }

    /**
     * The settings file in the repository root is found from a subdirectory. Comments, blank
     * lines, quoted values and an empty gitPath are accepted, and verifyMindepth '1' lets one
     * commit pass. A gitPath to a missing file makes the run fail with ERROR.
     */
    @Test
    void settingsFileInParentDirectory() throws Exception {
        File r = repo("r");
        git(r, "checkout", "-q", "-b", "trunk");
        File sub = new File(r, "sub");
        sub.mkdir();
        Files.writeString(new File(r, "semver-ratchet.yaml").toPath(),
                "# settings\n\ntrunkName: \"trunk\"\ngitPath:\nverifyMindepth: '1'\n");
        assertEquals("1.0.0", run(sub, "version").out());
        Files.writeString(new File(r, "semver-ratchet.yaml").toPath(), "gitPath: " + r + "/missing-git\n");
        Result res = run(sub, "--no-verify", "--trunk-name", "trunk", "version");
        assertEquals(1, res.code());
        assertTrue(res.err().startsWith("ERROR:"), res.err());
    }

    /**
     * realGit is git's exec path plus /git, so a real binary passed through RATCHET_GIT_PATH
     * works. A missing one fails.
     */
    @Test
    void settingsFromEnvironment() throws Exception {
        File r = repo("r");
        assertEquals("1.0.0", run(r, Map.of("RATCHET_VERIFY_MINDEPTH", "1"), "version").out());
        Result missing = run(r, Map.of("RATCHET_GIT_PATH", r + "/missing-git"), "--no-verify", "version");
        assertEquals(1, missing.code());
        assertTrue(missing.err().startsWith("ERROR:"), missing.err());
        String realGit = git(r, "--exec-path") + "/git";
        assertEquals("1.0.0", run(r, Map.of("RATCHET_GIT_PATH", realGit), "--no-verify", "version").out());
        git(r, "checkout", "-q", "-b", "trunk");
        assertEquals("1.0.0", run(r, Map.of("RATCHET_TRUNK_NAME", "trunk"), "--no-verify", "version").out());
    }
}
