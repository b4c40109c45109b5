/*
 * Finds the running JVM's java binary and forwards a command to NativeExec, whose exec never
 * returns normally.
 */
package launchers

import java.nio.file.Path

internal fun javaExecutable(): String = Path.of(System.getProperty("java.home"), "bin", "java").toString()

internal fun exec(
    displayName: String,
    command: List<String>,
): Nothing = NativeExec.exec(displayName, command)
