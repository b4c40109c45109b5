/*
 * Holds one pinned artifact's version, HTTPS download URL and SHA-256, rejecting invalid values at
 * construction, including deserialized ones.
 */
package launchers

import java.net.URI

import kotlinx.serialization.Serializable

@Serializable
data class LockedArtifact(
    val version: String,
    val url: String,
    val sha256: String,
) {
    init {
        require(version.matches(VERSION_PATTERN)) { "Invalid locked artifact version" }
        val uri = URI.create(url)
        // URI.create already throws on a malformed URL before this check.
        require(uri.scheme == "https" && uri.host != null && uri.userInfo == null) {
            "Locked artifact URL must be an HTTPS URL without user information"
        }
        require(sha256.matches(SHA256_PATTERN)) { "Invalid locked artifact SHA-256" }
    }
}
