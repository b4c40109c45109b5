/*
 * Entry point that passes its command-line arguments to launch with geyserStandalone.
 */
package launchers

public object GeyserStandaloneMain {
    @JvmStatic
    public fun main(args: Array<String>) {
        launch(geyserStandalone, args)
    }
}
