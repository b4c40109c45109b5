/*
 * Reads the bundled version lock once, on first use, and exposes some of its artifacts through
 * Versions.
 */
package launchers

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Keys that UpstreamVersions does not declare are skipped instead of failing the decode.
 */
internal val JSON = Json { ignoreUnknownKeys = true }

internal const val VERSIONS_RESOURCE = "/upstream-versions.json"

internal val VERSION_PATTERN = Regex("[A-Za-z0-9._+-]+")

internal val SHA256_PATTERN = Regex("[0-9a-f]{64}")

public object Versions {
    // Parsed lazily, so a missing or malformed resource only fails when a version is first read;
    // the stream is closed once its bytes are read.
    private val upstreamVersions by lazy {
        val resource =
            UpstreamVersions::class.java.getResourceAsStream(VERSIONS_RESOURCE)
                ?: error("Missing $VERSIONS_RESOURCE")
        resource.use {
            JSON.decodeFromString<UpstreamVersions>(it.readBytes().decodeToString())
        }
    }

    public val minecraft: LockedArtifact get() = upstreamVersions.minecraft
    public val fabric: LockedArtifact get() = upstreamVersions.fabric
    public val geyser: LockedArtifact get() = upstreamVersions.geyser
    public val mcXboxBroadcast: LockedArtifact get() = upstreamVersions.mcXboxBroadcast
}
