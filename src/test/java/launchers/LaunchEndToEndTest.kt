package launchers

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.spi.ToolProvider
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Runs the starts in child JVMs against a local HTTPS server that serves the stand-in server jar. */
class LaunchEndToEndTest {
    /**
     * Holds the classes, jar, keystore, versions folders, logs and data homes; stop deletes it.
     */
    private val folder = Files.createTempDirectory("launchers")
    private val javaBin = Path.of(System.getProperty("java.home"), "bin")
    private val keys = folder.resolve("keys.p12")
    private val serverJar = folder.resolve("server.jar")
    private val sha256: String
    /**
     * Port 0 lets the system pick a free port, which versionsFolder reads back.
     */
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)

    init {
        // Runs a JDK tool in this JVM and returns its exit code; arguments are split on single
        // spaces, so none may contain one.
        val tool = { name: String, arguments: String -> ToolProvider.findFirst(name).get().run(System.out, System.err, *arguments.split(" ").toTypedArray()) }
        assertEquals(0, tool("javac", "-d $folder/classes stubs/StandInServer.java"))
        assertEquals(0, tool("jar", "--create --file $serverJar --main-class StandInServer -C $folder/classes ."))
        // Two lower-case hex digits per byte give the 64-character form; LockedArtifact refuses
        // upper case.
        sha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(serverJar)).joinToString("") { "%02x".format(it) }
        val keytool = ProcessBuilder(
            "$javaBin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "localhost", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", "$keys", "-storepass", PASSWORD,
        ).inheritIO().start()
        assertEquals(0, keytool.waitFor())
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(KeyStore.getInstance(keys.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray())
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        // Any other path, such as /missing.jar, matches no context and gets a 404.
        server.createContext("/server.jar") { exchange ->
            exchange.sendResponseHeaders(200, Files.size(serverJar))
            exchange.responseBody.use { Files.copy(serverJar, it) }
        }
        server.start()
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        folder.toFile().deleteRecursively()
    }

    @Test
    fun `each start downloads, verifies and becomes its server`() {
        val versions = versionsFolder("good", "/server.jar", sha256)
        val dataHome = folder.resolve("data")
        mapOf(
            "MinecraftJavaServerMain" to "net.minecraft.JavaServer/minecraft_server.1.0.jar",
            "MinecraftFabricServerMain" to "net.fabricmc.FabricServer/fabric-server.1.0.jar",
            "GeyserStandaloneMain" to "org.geysermc.GeyserStandalone/Geyser-Standalone.1.0.jar",
            "McXboxBroadcastStandaloneMain" to "com.rtm516.MCXboxBroadcastStandalone/MCXboxBroadcastStandalone.1.0.jar",
        ).forEach { (start, jar) ->
            val (process, output) = launch(start, versions, dataHome)
            // The child's own pid in the output shows the launcher replaced itself with the server
            // rather than starting another process, and that its JVM options were carried over.
            assertEquals(0, process.exitValue(), output)
            assertTrue(output.contains("pid ${process.pid()}, JVM options [--enable-native-access=ALL-UNNAMED, -Djava"), output)
            // The blank and two-word arguments must arrive unchanged and in order.
            assertTrue(output.contains("arguments [nogui, , two words]"), output)
            // Each jar lands at its mapped path under the data home with the locked digest, and
            // its folder holds no other file, such as a partial download.
            assertTrue(hasExpectedSha256(dataHome.resolve(jar), sha256))
            assertEquals(listOf(dataHome.resolve(jar)), Files.list(dataHome.resolve(jar).parent).toList())
        }
        // A second run with the same data home must reuse the verified jar.
        val (again, output) = launch("MinecraftJavaServerMain", versions, dataHome)
        assertEquals(0, again.exitValue(), output)
        assertFalse(output.contains("downloading"), output)
    }

    @Test
    fun `a failed download or a missing data home stops before the server runs`() {
        // Cases: a digest that differs from the jar, a URL the server lacks, and no data home at
        // all.
        listOf(
            Triple("tampered", versionsFolder("tampered", "/server.jar", "0".repeat(64)), "failed SHA-256 verification"),
            Triple("missing", versionsFolder("missing", "/missing.jar", sha256), "Could not download Minecraft Java server 1.0: HTTP 404"),
            Triple(null, versionsFolder("no-home", "/server.jar", sha256), "XDG_DATA_HOME is unavailable because HOME is not set"),
        ).forEach { (dataHomeName, versions, message) ->
            val dataHome = dataHomeName?.let(folder::resolve)
            val (process, output) = launch("MinecraftJavaServerMain", versions, dataHome)
            assertNotEquals(0, process.exitValue())
            assertTrue(output.contains(message), output)
            assertFalse(output.contains("stand-in server"), output)
            // Nothing may be left in the data home; the case without one counts as zero.
            assertEquals(0, dataHome?.toFile()?.walk()?.count { it.isFile } ?: 0)
        }
    }

    private fun versionsFolder(name: String, path: String, sha256: String): Path {
        val versions = Files.createDirectories(folder.resolve("versions-$name"))
        val entries = listOf("bedrock", "minecraft", "fabric", "geyser", "mcxboxbroadcast").joinToString(",") {
            """"$it": {"version": "1.0", "url": "https://localhost:${server.address.port}$path", "sha256": "$sha256"}"""
        }
        versions.resolve("upstream-versions.json").writeText("{$entries}")
        return versions
    }

    private fun launch(start: String, versions: Path, dataHome: Path?): Pair<Process, String> {
        val output = Files.createTempFile(folder, start, ".log")
        // The versions folder comes first, so its upstream-versions.json is found before any later
        // resource with that name.
        val classPath = "$versions" + File.pathSeparator + System.getProperty("java.class.path")
        val builder = ProcessBuilder(
            "$javaBin/java", "--enable-native-access=ALL-UNNAMED", "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Djavax.net.ssl.trustStore=$keys", "-Djavax.net.ssl.trustStorePassword=$PASSWORD",
            "-cp", classPath, "launchers.$start", "nogui", "", "two words",
        ).redirectErrorStream(true).redirectOutput(output.toFile())
        // Cleared so the test's own value never reaches the child; without a data home, HOME is
        // removed too, leaving no fallback.
        builder.environment().remove("XDG_DATA_HOME")
        if (dataHome == null) {
            builder.environment().remove("HOME")
        } else {
            builder.environment()["XDG_DATA_HOME"] = "$dataHome"
        }
        val process = builder.start()
        // Output goes to a file with stderr merged in, so it is read only after the child ends.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "$start did not finish")
        return process to output.readText()
    }

    private companion object {
        const val PASSWORD = "launchers-test"
    }
}
