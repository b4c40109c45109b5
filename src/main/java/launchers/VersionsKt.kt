@file:JvmName("VersionsKt")

package launchers

import kotlinx.serialization.json.Json

internal val JSON = Json { ignoreUnknownKeys = true }

internal const val VERSIONS_RESOURCE = "/upstream-versions.json"

internal val VERSION_PATTERN = Regex("[A-Za-z0-9._+-]+")

internal val SHA256_PATTERN = Regex("[0-9a-f]{64}")
