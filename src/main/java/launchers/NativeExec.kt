/*
 * Hands a command line to a native library one argument at a time, then asks it to run the
 * command. Each exec first resets native state, then sends each argument's UTF-8 bytes as chunks
 * of up to eight bytes packed into a long, then marks the end of that argument, and finally calls
 * run. All of these steps build up shared native state, so exec holds the object's lock for the
 * whole sequence. Any return from run is treated as a failure and raised as an IOException, while
 * a failed setup step raises IllegalStateException.
 */
package launchers

import java.io.IOException
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

internal object NativeExec {
    /**
     * Eight bytes fill the 64-bit long that each append call carries.
     */
    private const val CHUNK_BYTES = 8

    // The native library must be loaded before its symbols can be looked up.
    init {
        System.loadLibrary("jar_wrapper_exec")
    }

    private val reset =
        downcall(
            name = "jar_wrapper_exec_reset",
            descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT),
        )

    private val append =
        downcall(
            name = "jar_wrapper_exec_append",
            descriptor =
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.JAVA_LONG,
                    ValueLayout.JAVA_INT,
                ),
        )

    private val endArgument =
        downcall(
            name = "jar_wrapper_exec_end_argument",
            descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT),
        )

    private val run =
        downcall(
            name = "jar_wrapper_exec_run",
            descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT),
        )

    fun exec(
        displayName: String,
        arguments: List<String>,
    ): Nothing =
        synchronized(this) {
            // Clears any argument state left over from an earlier call before new arguments are
            // appended.
            requireNativeSuccess(reset.invokeExact() as Int)

            arguments.forEach { argument ->
                append(argument.encodeToByteArray())
                requireNativeSuccess(endArgument.invokeExact() as Int)
            }

            val errorCode = run.invokeExact() as Int
            throw IOException("${nativeErrorMessage(errorCode)} while launching $displayName")
        }

    /**
     * An empty argument sends no chunks, so only its end-of-argument marker reaches the native
     * side.
     */
    private fun append(value: ByteArray) {
        var offset = 0
        while (offset < value.size) {
            val count = minOf(CHUNK_BYTES, value.size - offset)
            var chunk = 0L

            // Packs the bytes low-first: for "ab", chunk becomes 0x6261 and count is 2. Masking
            // with 0xff stops a negative byte from sign-extending over the higher bytes.
            repeat(count) { index ->
                chunk = chunk or ((value[offset + index].toLong() and 0xff) shl (index * Byte.SIZE_BITS))
            }

            // count tells the native side how many low bytes of chunk are real, because a short
            // final chunk is zero-padded.
            requireNativeSuccess(append.invokeExact(chunk, count) as Int)

            offset += count
        }
    }

    /**
     * The lookup only sees libraries loaded through this class loader, so it depends on the init
     * block's loadLibrary running first. A missing symbol raises UnsatisfiedLinkError.
     */
    private fun downcall(
        name: String,
        descriptor: FunctionDescriptor,
    ): MethodHandle {
        val symbol =
            SymbolLookup
                .loaderLookup()
                .find(name)
                .orElseThrow { UnsatisfiedLinkError("Missing native symbol $name") }

        return Linker
            .nativeLinker()
            .downcallHandle(symbol, descriptor)
    }

    private fun requireNativeSuccess(errorCode: Int) {
        if (errorCode != 0) {
            throw IllegalStateException(nativeErrorMessage(errorCode))
        }
    }

    /**
     * Negative codes come from the wrapper's own checks. Positive codes are treated as OS error
     * numbers, and three of them get readable text.
     */
    private fun nativeErrorMessage(errorCode: Int): String =
        when (errorCode) {
            -1 -> "native exec received an invalid argument chunk"
            -2 -> "native exec received invalid UTF-8"
            -3 -> "native exec requires at least one argument"
            -4 -> "native exec received an unfinished argument"
            -5 -> "native exec state is unavailable"
            2 -> "No such file or directory"
            8 -> "Exec format error"
            13 -> "Permission denied"
            else -> "native exec failed with OS error $errorCode"
        }
}
