/*
 * Entry point that passes its command-line arguments to launch with mcXboxBroadcastStandalone.
 */
package launchers

public object McXboxBroadcastStandaloneMain {
    @JvmStatic
    public fun main(args: Array<String>) {
        launch(mcXboxBroadcastStandalone, args)
    }
}
