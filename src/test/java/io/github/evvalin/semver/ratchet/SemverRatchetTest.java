/* The version rules the subcommands rest on, called in process. */
package io.github.evvalin.semver.ratchet;

import static io.github.evvalin.semver.ratchet.SemverRatchet.compareSemVer;
import static io.github.evvalin.semver.ratchet.SemverRatchet.determineVersionBump;
import static io.github.evvalin.semver.ratchet.SemverRatchet.parseSemVer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

class SemverRatchetTest {

  /**
   * A lowercase v prefix and any -pre-release or +build suffix are dropped. Inputs with a missing
   * part, a leading zero, an uppercase V, a non-digit part or no text throw
   * IllegalArgumentException.
   */
  @Test
  void parseSemVerStripsPrefixAndSuffixesAndRejectsMalformed() {
    assertEquals("1.2.3", parseSemVer("v1.2.3-rc1+b").toString());
    assertEquals("0.10.0", parseSemVer("0.10.0+build").toString());
    for (String bad : List.of("1.2", "01.2.3", "V1.2.3", "1.x.3", "")) {
      assertThrows(IllegalArgumentException.class, () -> parseSemVer(bad), bad);
    }
  }

  /**
   * Returns -1, 0 or 1, comparing major, then minor, then patch. Parsing removes the prefix and
   * suffixes, so v1.2.3 and 1.2.3-rc compare equal.
   */
  @Test
  void compareSemVerOrdersByMajorThenMinorThenPatch() {
    assertEquals(1, compareSemVer(parseSemVer("2.0.0"), parseSemVer("1.9.9")));
    assertEquals(-1, compareSemVer(parseSemVer("1.2.3"), parseSemVer("1.3.0")));
    assertEquals(-1, compareSemVer(parseSemVer("1.2.3"), parseSemVer("1.2.4")));
    assertEquals(0, compareSemVer(parseSemVer("v1.2.3"), parseSemVer("1.2.3-rc")));
  }

  /**
   * The highest marker in any message wins, in any case. The default applies only when no message
   * has a marker, so [Patch] with default major gives patch. The default must be lowercase.
   */
  @Test
  void determineVersionBumpTakesTheHighestMarkerElseTheDefault() {
    assertEquals("major", determineVersionBump(List.of("a [PATCH]", "b [MAJOR]", "c [MINOR]"), "patch"));
    assertEquals("minor", determineVersionBump(List.of("x [minor]", "y"), "patch"));
    assertEquals("patch", determineVersionBump(List.of("[Patch] fix"), "major"));
    assertEquals("major", determineVersionBump(List.of("plain"), "major"));
    assertThrows(IllegalArgumentException.class, () -> determineVersionBump(List.of("[MAJOR]"), "MINOR"));
  }
}
