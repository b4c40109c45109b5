/*
 * Entry point that passes its command-line arguments to launch along with minecraftJavaServer.
 */
package launchers

public object MinecraftJavaServerMain {
    @JvmStatic
    public fun main(args: Array<String>) {
        launch(minecraftJavaServer, args)
    }
}
