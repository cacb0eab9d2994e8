/*
 * Defines the semver-ratchet command line with picocli. Main holds the global options, and each
 * nested Runnable subcommand reads them through its @ParentCommand field, delegates the work to
 * SemverRatchet static methods and prints results to standard output. Global options belong to the
 * parent command, so they are written before the subcommand name. Most subcommands catch any
 * exception, print it as ERROR: on standard error and exit with status 1. main exits with the
 * status picocli's execute returns, including for usage errors and help.
 */
package io.github.evvalin.semver.ratchet;

import java.util.List;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Main entry point for the semver-ratchet CLI application.
 *
 * <p>This class implements the CLI commands using Picocli and serves as the
 * main entry point for the application. It provides all commands for version
 * management, validation, and git tagging.</p>
 *
 * <p><strong>Available Commands:</strong></p>
 * <ul>
 *   <li>{@code version} - Get the current semantic version</li>
 *   <li>{@code branch} - Display the current branch name</li>
 *   <li>{@code validate} - Validate commit messages for SemVer tags</li>
 *   <li>{@code check-monotonic} - Check version monotonicity</li>
 *   <li>{@code info} - Display comprehensive versioning information</li>
 *   <li>{@code versions} - Generate compatible versions in CSV format</li>
 *   <li>{@code verify} - Verify git history is sufficient</li>
 *   <li>{@code crc32} - Calculate CRC32 checksum of a string</li>
 *   <li>{@code tag} - Create and optionally push Git tags</li>
 * </ul>
 *
 * <p><strong>Global Options:</strong></p>
 * <ul>
 *   <li>{@code --default-bump} - Default version bump (major|minor|patch)</li>
 *   <li>{@code --trunk-name} - Trunk branch name (default: main)</li>
 *   <li>{@code --no-verify} - Skip git history verification</li>
 * </ul>
 */
@Command(
        name = "semver-ratchet",
        description = "Forward-only versioning for Trunk-Based Development",
        mixinStandardHelpOptions = true,
        version = "semver-ratchet 1.0.0",
        subcommands = {
                CommandLine.HelpCommand.class,
                Main.VersionCommand.class,
                Main.BranchCommand.class,
                Main.Crc32Command.class,
                Main.ValidateCommand.class,
                Main.CheckMonotonicCommand.class,
                Main.InfoCommand.class,
                Main.VersionsCommand.class,
                Main.VerifyCommand.class,
                Main.TagCommand.class
        }
)
public class Main {

    // Passed unchanged as the fallback bump to getVersion and determineVersionBump; picocli's
    // defaultValue and the initializer both give patch.
    @Option(names = "--default-bump", description = "Default version bump (major|minor|patch, default: patch)", defaultValue = "patch")
    String defaultBump = "patch";

    // Null when not given and passed through as null to SemverRatchet, which resolves it from
    // the environment, the config file or main.
    @Option(names = "--trunk-name", description = "Trunk branch name (default: main)")
    String trunkName = null;

    // Inverted at each call site into the verify argument of getVersion; the verify subcommand
    // does not read it.
    @Option(names = "--no-verify", description = "Skip git history verification")
    boolean noVerify = false;

    @Command(
            name = "version",
            description = "Get current version"
    )
    static class VersionCommand implements Runnable {
        /**
         * Injected by picocli with the Main instance, so the global options parsed before the
         * subcommand name are visible here.
         */
        @CommandLine.ParentCommand
        private Main parent;

        @Override
        public void run() {
            try {
                String version = SemverRatchet.getVersion(parent.defaultBump, !parent.noVerify, parent.trunkName);
                System.out.println(version);
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    @Command(
            name = "branch",
            description = "Get current branch name"
    )
    static class BranchCommand implements Runnable {

        @Override
        public void run() {
            try {
                String branch = SemverRatchet.getCurrentBranch();
                System.out.println(branch);
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    @Command(
            name = "crc32",
            description = "Calculate CRC32 of a string"
    )
    static class Crc32Command implements Runnable {
        @Parameters(index = "0", description = "String to hash")
        String string;

        @Override
        public void run() {
            // The checksum comes back as a long and is printed in decimal; info prints the same
            // value for a feature branch name.
            long value = SemverRatchet.calculateCrc32Unsigned(string);
            System.out.println(value);
        }
    }

    @Command(
            name = "validate",
            description = "Validate commit message for SemVer bump"
    )
    static class ValidateCommand implements Runnable {
        @CommandLine.ParentCommand
        private Main parent;

        @Parameters(index = "0", description = "Commit message to validate")
        String message;

        @Override
        public void run() {
            // The bump comes from SemverRatchet applied to a one-element list, with the global
            // default as fallback; the tag line below is worked out separately from the raw
            // message.
            String bumpType = SemverRatchet.determineVersionBump(List.of(message), parent.defaultBump);
            
            // Upper-casing makes the tag search case-insensitive, and the else-if order gives
            // MAJOR precedence over MINOR over PATCH, so "fix [minor] and [Patch]" reports Tag:
            // [MINOR].
            String upperMessage = message.toUpperCase();

            System.out.println("Valid: " + bumpType.toUpperCase() + " bump");
            
            if (upperMessage.contains("[MAJOR]")) {
                System.out.println("  Tag: [MAJOR]");
            } else if (upperMessage.contains("[MINOR]")) {
                System.out.println("  Tag: [MINOR]");
            } else if (upperMessage.contains("[PATCH]")) {
                System.out.println("  Tag: [PATCH]");
            } else {
                // With no tag the global default is shown, e.g. --default-bump minor prints Tag:
                // [MINOR] (implicit).
                System.out.println("  Tag: [" + parent.defaultBump.toUpperCase() + "] (implicit)");
            }
        }
    }

    @Command(
            name = "check-monotonic",
            description = "Check version monotonicity"
    )
    static class CheckMonotonicCommand implements Runnable {
        @CommandLine.ParentCommand
        private Main parent;

        @Override
        public void run() {
            try {
                // The version is computed first on every branch, so a verification or lookup
                // failure exits 1 even on a feature branch.
                String currentVersion = SemverRatchet.getVersion(parent.defaultBump, !parent.noVerify, parent.trunkName);
                
                // Only the trunk is compared against earlier tags; other branches just report
                // their version.
                if (SemverRatchet.isMainBranch(parent.trunkName)) {
                    // Get the latest git tag, without its v prefix
                    String latestTag = SemverRatchet.getLatestTag();

                    // An empty tag string is treated the same as having no tag.
                    if (latestTag != null && latestTag.isEmpty()) {
                        latestTag = null;
                    }
                    
                    if (latestTag == null) {
                        System.out.println("Monotonic: No previous tags, starting at " + currentVersion);
                    } else {
                        SemverRatchet.SemVer current = SemverRatchet.parseSemVer(currentVersion);
                        SemverRatchet.SemVer latest = SemverRatchet.parseSemVer(latestTag);

                        // Strictly greater is required, so tag 1.2.3 with current 1.2.3 fails with
                        // exit 1 just like a lower version.
                        if (SemverRatchet.compareSemVer(current, latest) > 0) {
                            System.out.println("Monotonic: " + latestTag + " -> " + currentVersion);
                        } else {
                            System.err.println("ERROR: Version decreased or stayed same: " + latestTag + " -> " + currentVersion);
                            System.exit(1);
                        }
                    }
                } else {
                    System.out.println("Monotonic: Feature branch version " + currentVersion);
                }
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    @Command(
            name = "info",
            description = "Display versioning information"
    )
    static class InfoCommand implements Runnable {
        @CommandLine.ParentCommand
        private Main parent;

        @Override
        public void run() {
            try {
                String branch = SemverRatchet.getCurrentBranch();
                String version = SemverRatchet.getVersion(parent.defaultBump, !parent.noVerify, parent.trunkName);
                boolean isMain = SemverRatchet.isMainBranch(parent.trunkName);
                
                String branchType = isMain ? "main" : "feature";
                
                System.out.println("Branch: " + branch);
                System.out.println("Type: " + branchType);
                System.out.println("Version: " + version);
                // Shown as resolved: the option, then RATCHET_TRUNK_NAME, the config file, then main.
                System.out.println("Trunk name: " + SemverRatchet.resolveTrunkName(parent.trunkName));
                System.out.println("Default bump: " + parent.defaultBump);
                
                // Feature branches show the CRC32 of the branch name, while trunk builds show
                // compatible versions instead.
                if (!isMain) {
                    long crc32 = SemverRatchet.calculateCrc32Unsigned(branch);
                    System.out.println("Branch CRC32: " + crc32);
                }
                
                if (isMain) {
                    try {
                        // An IllegalArgumentException from here or from getCompatibleVersions only
                        // omits the compatibility line; any other exception still reaches the
                        // outer ERROR handler.
                        SemverRatchet.parseSemVer(version); // Validate it's a real SemVer
                        List<String> compatible = SemverRatchet.getCompatibleVersions(version);
                        System.out.println("Compatible versions: " + String.join(", ", compatible));
                    } catch (IllegalArgumentException e) {
                        // Not a valid SemVer, skip compatibility info
                    }
                }
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    @Command(
            name = "versions",
            description = "Generate compatible versions in CSV format"
    )
    static class VersionsCommand implements Runnable {
        @CommandLine.ParentCommand
        private Main parent;

        @Override
        public void run() {
            try {
                String version = SemverRatchet.getVersion(parent.defaultBump, !parent.noVerify, parent.trunkName);
                // Validate the version (getCompatibleVersions may throw)
                SemverRatchet.getCompatibleVersions(version);
                
                // Generate CSV
                String[] parts = version.split("\\.");
                // After the header row, 1.4.2 yields 1.4.2 as full, 1.4 as minor (Compatible with
                // 1.4.x) and 1 as major (Compatible with 1.x.x). A version with fewer than two
                // dot-separated parts throws here and exits 1 through the catch.
                String major = parts[0];
                String minor = parts[1];
                
                System.out.println("version,type,description");
                System.out.println(version + ",full,Exact version " + version);
                System.out.println(major + "." + minor + ",minor,Compatible with " + major + "." + minor + ".x");
                System.out.println(major + ",major,Compatible with " + major + ".x.x");
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    @Command(
            name = "verify",
            description = "Verify git history is sufficient"
    )
    static class VerifyCommand implements Runnable {
        /**
         * Set only by this option; the global --no-verify does not skip this check.
         */
        @Option(names = "--depth", description = "Minimum required commit depth (default: 50)", defaultValue = "50")
        int depth = 50;

        @Override
        public void run() {
            try {
                SemverRatchet.verifyGitHistory(depth);
                System.out.println("OK: Sufficient git history available");
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    @Command(
            name = "tag",
            description = "Create and push a Git tag for the current version"
    )
    static class TagCommand implements Runnable {
        @CommandLine.ParentCommand
        private Main parent;

        @Option(names = "--force", description = "Overwrite existing tag if it exists")
        boolean force = false;

        @Option(names = "--push", description = "Push tag to remote after creating")
        boolean push = false;

        @Option(names = "--remote", description = "Remote name to push to (default: origin)", defaultValue = "origin")
        String remote = "origin";

        @Override
        public void run() {
            try {
                // The branch check runs before the version is computed, so off the trunk no
                // verification or tagging happens; System.exit ends the process here.
                if (!SemverRatchet.isMainBranch(parent.trunkName)) {
                    System.err.println("ERROR: Git tags can only be created on main branch");
                    System.exit(1);
                }
                
                String version = SemverRatchet.getVersion(parent.defaultBump, !parent.noVerify, parent.trunkName);
                
                // The tag is named with the version string as returned, and --force is passed
                // through to overwrite an existing tag. The push happens only if creation did not
                // throw, and it goes to the remote from --remote, origin by default.
                SemverRatchet.createGitTag(version, force);
                if (push) {
                    SemverRatchet.pushGitTag(version, remote);
                }
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    public static void main(String[] args) {
        // A fresh Main holds this run's global options; execute parses args, runs the chosen
        // subcommand and returns a status, though subcommands that call System.exit(1) end the
        // process before it returns.
        CommandLine commandLine = new CommandLine(new Main());
        int exitCode = commandLine.execute(args);
        System.exit(exitCode);
    }
}
