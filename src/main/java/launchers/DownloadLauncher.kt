/*
 * Resolves, downloads and launches pinned JAR artifacts for a fixed set of servers. Each
 * DownloadLauncher value ties a display name, data subdirectory and JAR filename to a
 * LockedArtifact holding its version, URL and expected SHA-256. launch locates the JAR under the
 * data home. ensureJar then reuses it if its hash matches, or otherwise downloads it to a
 * temporary sibling, verifies it and moves it into place. Finally a command is built that rereuns
 * the current JVM's input arguments with -jar and the caller's arguments, and one shared HTTP
 * client serves every download.
 */
package launchers

import java.lang.management.ManagementFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.name

/**
 * The filename embeds the artifact version, so each pinned version gets its own file in the
 * launcher's subdirectory.
 */
internal data class DownloadLauncher(
    val displayName: String,
    val xdgSubdirectory: String,
    val jarFilename: String,
    val lockedArtifact: LockedArtifact,
)

/**
 * Redirects are followed with NORMAL policy, which refuses a switch from HTTPS to HTTP.
 */
private val httpClient: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(30))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()

internal val minecraftJavaServer = DownloadLauncher(
    displayName = "Minecraft Java server",
    xdgSubdirectory = "net.minecraft.JavaServer",
    jarFilename = "minecraft_server.${Versions.minecraft.version}.jar",
    lockedArtifact = Versions.minecraft,
)

internal val minecraftFabricServer = DownloadLauncher(
    displayName = "Minecraft Fabric server",
    xdgSubdirectory = "net.fabricmc.FabricServer",
    jarFilename = "fabric-server.${Versions.fabric.version}.jar",
    lockedArtifact = Versions.fabric,
)

internal val geyserStandalone = DownloadLauncher(
    displayName = "Geyser Standalone",
    xdgSubdirectory = "org.geysermc.GeyserStandalone",
    jarFilename = "Geyser-Standalone.${Versions.geyser.version}.jar",
    lockedArtifact = Versions.geyser,
)

internal val mcXboxBroadcastStandalone = DownloadLauncher(
    displayName = "MCXboxBroadcast Standalone",
    xdgSubdirectory = "com.rtm516.MCXboxBroadcastStandalone",
    jarFilename = "MCXboxBroadcastStandalone.${Versions.mcXboxBroadcast.version}.jar",
    lockedArtifact = Versions.mcXboxBroadcast,
)

internal fun launch(launcher: DownloadLauncher, args: Array<String>) {
    /**
     * When XDG_DATA_HOME is unset this is $HOME/.local/share/<subdirectory>/<jarFilename>.
     */
    val jar = dataHome().resolve(launcher.xdgSubdirectory).resolve(launcher.jarFilename)
    /**
     * Must complete before the command is built so that -jar only ever gets a hash-verified file;
     * any download or verification failure throws and nothing is run.
     */
    jar.ensureJar(launcher)
    /**
     * The current JVM's input arguments are passed on, so options given to this process also apply
     * to the launched JAR.
     */
    exec(launcher.displayName, applicationCommand(javaExecutable(), ManagementFactory.getRuntimeMXBean().inputArguments, jar, args))
}

/**
 * Builds the verified JAR invocation while preserving JVM options and application arguments
 * exactly.
 */
fun applicationCommand(
    javaExecutable: String,
    jvmArguments: List<String>,
    jarPath: Path,
    applicationArguments: Array<String>,
): List<String> {
    // Order matters: JVM options must precede -jar and application arguments must follow the JAR
    // path, e.g. java, [-Xmx2G], /d/a.jar, [nogui] gives java -Xmx2G -jar /d/a.jar nogui.
    return buildList {
        add(javaExecutable)
        addAll(jvmArguments)
        add("-jar")
        add(jarPath.toString())
        addAll(applicationArguments)
    }
}

private fun Path.ensureJar(launcher: DownloadLauncher) {
    // A present file with the right hash is reused with no network access; a missing or mismatched
    // file falls through to a fresh download.
    if (hasExpectedSha256(this, launcher.lockedArtifact.sha256)) {
        return
    }

    Files.createDirectories(parent)
    // The temporary file sits beside the target so the atomic move stays on one file system, and
    // the dot prefix and pid keep it apart, e.g. .a.jar.part.1234 for a.jar and pid 1234.
    val temporary = resolveSibling(".$name.part.${ProcessHandle.current().pid()}")
    try {
        System.err.println("minecraft-server-rs: downloading ${launcher.displayName} ${launcher.lockedArtifact.version}")
        val request = HttpRequest.newBuilder(URI.create(launcher.lockedArtifact.url))
            .header("User-Agent", "minecraft-server-rs-wrapper/${launcher.lockedArtifact.version}")
            .timeout(Duration.ofMinutes(15))
            .build()
        val response = httpClient.send(
            request,
            HttpResponse.BodyHandlers.ofFile(
                temporary,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            ),
        )
        // A non-2xx body has already been written to the temporary file; throwing here leaves it
        // for the finally block to delete.
        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("Could not download ${launcher.displayName} ${launcher.lockedArtifact.version}: HTTP ${response.statusCode()}")
        }

        val downloadedHash = temporary.sha256()
        // Exact string equality against the lowercase hex produced by sha256().
        if (downloadedHash != launcher.lockedArtifact.sha256) {
            throw IllegalStateException(
                "${launcher.displayName} ${launcher.lockedArtifact.version} failed SHA-256 verification: " +
                    "expected ${launcher.lockedArtifact.sha256}, found $downloadedHash",
            )
        }

        // Only a verified file replaces the target, and the atomic replace means the target is
        // either the old file or the complete new one, never a partial download.
        Files.move(
            temporary,
            this,
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        System.err.println("minecraft-server-rs: downloaded and verified ${launcher.displayName} ${launcher.lockedArtifact.version}")
    } finally {
        // After a successful move the temporary path no longer exists, so this only removes
        // leftovers of a failed download.
        temporary.deleteIfExists()
    }
}

fun hasExpectedSha256(path: Path, expectedSha256: String): Boolean = path.exists() && path.sha256() == expectedSha256

private fun Path.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Only the count bytes actually read are fed to the digest, since the final chunk is
            // usually shorter than the buffer.
            val count = input.read(buffer)
            if (count < 0) {
                break
            }
            digest.update(buffer, 0, count)
        }
    }
    // Each byte becomes two lowercase hex digits, e.g. -1 gives ff, so the result is always 64
    // characters.
    return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
}

private fun dataHome(): Path {
    System.getenv("XDG_DATA_HOME")
        ?.takeIf(String::isNotBlank)
        ?.let { if (Path.of(it).isAbsolute) return Path.of(it) }

    return Path.of(
        System.getenv("HOME")
            ?: throw IllegalStateException("XDG_DATA_HOME is unavailable because HOME is not set"),
        ".local",
        "share",
    )
}
