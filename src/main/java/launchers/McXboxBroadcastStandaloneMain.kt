package launchers

import kotlin.jvm.JvmStatic

public object McXboxBroadcastStandaloneMain {
    @JvmStatic
    public fun main(args: Array<String>) {
        launch(mcXboxBroadcastStandalone, args)
    }
}
