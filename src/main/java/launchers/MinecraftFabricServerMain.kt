/*
 * Entry point that passes its command-line arguments to launch with minecraftFabricServer.
 */
package launchers

public object MinecraftFabricServerMain {
    @JvmStatic
    public fun main(args: Array<String>) {
        launch(minecraftFabricServer, args)
    }
}
