package launchers

internal data class DownloadLauncher(
    val displayName: String,
    val xdgSubdirectory: String,
    val jarFilename: String,
    val lockedArtifact: LockedArtifact,
)
