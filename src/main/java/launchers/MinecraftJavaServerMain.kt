package launchers

import kotlin.jvm.JvmStatic

public object MinecraftJavaServerMain {
    @JvmStatic
    public fun main(args: Array<String>) {
        launch(minecraftJavaServer, args)
    }
}
