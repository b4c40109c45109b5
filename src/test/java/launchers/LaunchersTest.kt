/*
 * Unit tests that call the launcher helpers directly, without a child JVM: bundled versions,
 * LockedArtifact checks, command building, digest checking and NativeExec failures.
 */
package launchers

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LaunchersTest {
    @Test
    fun `Versions reads the bundled resource`() {
        // Only the version and the first eight hex digits of each digest are compared, so changing
        // the bundled resource means updating this list.
        assertEquals(
            listOf("26.2 cdacdfb2", "26.2-0.19.5-1.1.2 f1d2bafd", "2.11.2-b1233 f1a4c6a5", "128 13657fe7"),
            listOf(Versions.minecraft, Versions.fabric, Versions.geyser, Versions.mcXboxBroadcast).map { "${it.version} ${it.sha256.take(8)}" },
        )
    }

    @Test
    fun `LockedArtifact refuses a bad version, URL or SHA-256`() {
        val url = "https://example.org/server.jar"
        val sha256 = "ab".repeat(32)
        val urlMessage = "Locked artifact URL must be an HTTPS URL without user information"
        // Each case breaks one rule: a space in the version, a plain http URL, user information in
        // the URL, or upper-case hex.
        listOf(
            Triple("1.0 beta", url, sha256) to "Invalid locked artifact version",
            Triple("1.0", "http://example.org/server.jar", sha256) to urlMessage,
            Triple("1.0", "https://user@example.org/server.jar", sha256) to urlMessage,
            Triple("1.0", url, "AB".repeat(32)) to "Invalid locked artifact SHA-256",
        ).forEach { (artifact, message) ->
            val error = assertFailsWith<IllegalArgumentException> {
                LockedArtifact(artifact.first, artifact.second, artifact.third)
            }
            assertEquals(message, error.message)
        }
        // Plus and underscore are allowed in a version.
        assertEquals("1.0+build_2", LockedArtifact("1.0+build_2", url, sha256).version)
    }

    @Test
    fun `applicationCommand keeps every part in order and as given`() {
        // The java path comes first, then the JVM options, -jar and the jar, then the application
        // arguments untouched, blank and spaced ones included.
        assertEquals(
            listOf("/jdk/bin/java", "-Xmx2G", "-Da=b c", "-jar", "/data/server.jar", "nogui", "", "two words"),
            applicationCommand(
                "/jdk/bin/java",
                listOf("-Xmx2G", "-Da=b c"),
                Path.of("/data/server.jar"),
                arrayOf("nogui", "", "two words"),
            ),
        )
    }

    @Test
    fun `hasExpectedSha256 is true only for an existing file with that digest`() {
        val file = Files.createTempFile("launchers", ".jar")
        file.writeText("abc")
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertTrue(hasExpectedSha256(file, abc))
        assertFalse(hasExpectedSha256(file, "0".repeat(64)))
        Files.delete(file)
        // After deletion the check returns false instead of throwing.
        assertFalse(hasExpectedSha256(file, abc))
    }

    @Test
    fun `NativeExec reports why it could not launch`() {
        // The launch label is appended to the IOException message.
        assertEquals(
            "native exec requires at least one argument while launching Test server",
            assertFailsWith<IOException> { NativeExec.exec("Test server", emptyList()) }.message,
        )
        // The first part is the system's error text for a missing program.
        assertEquals(
            "No such file or directory while launching Test server",
            assertFailsWith<IOException> { NativeExec.exec("Test server", listOf("/nonexistent/bin/java", "-jar")) }.message,
        )
        // An embedded NUL is refused with IllegalStateException, not IOException, and its message
        // carries no label.
        assertEquals(
            "native exec received an invalid argument chunk",
            assertFailsWith<IllegalStateException> { NativeExec.exec("Test server", listOf("java", "a\u0000b")) }.message,
        )
    }
}
