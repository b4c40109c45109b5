package launchers

import kotlinx.serialization.decodeFromString

public object Versions {
    private val upstreamVersions by lazy {
        val resource =
            UpstreamVersions::class.java.getResourceAsStream(VERSIONS_RESOURCE)
                ?: error("Missing $VERSIONS_RESOURCE")
        val versions =
            resource.use {
                JSON.decodeFromString<UpstreamVersions>(it.readBytes().decodeToString())
            }
        versions
    }

    public val minecraft: LockedArtifact get() = upstreamVersions.minecraft
    public val fabric: LockedArtifact get() = upstreamVersions.fabric
    public val geyser: LockedArtifact get() = upstreamVersions.geyser
    public val mcXboxBroadcast: LockedArtifact get() = upstreamVersions.mcXboxBroadcast
}
