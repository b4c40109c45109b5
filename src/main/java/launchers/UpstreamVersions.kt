/*
 * JSON shape of the version lock, with one LockedArtifact per upstream component; mcXboxBroadcast
 * is read from the key mcxboxbroadcast.
 */
package launchers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UpstreamVersions(
    val bedrock: LockedArtifact,
    val minecraft: LockedArtifact,
    val fabric: LockedArtifact,
    val geyser: LockedArtifact,
    @SerialName("mcxboxbroadcast")
    val mcXboxBroadcast: LockedArtifact,
)
