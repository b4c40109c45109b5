package launchers

import kotlin.jvm.JvmStatic

public object MinecraftFabricServerMain {
    @JvmStatic
    public fun main(args: Array<String>) {
        launch(minecraftFabricServer, args)
    }
}
