// Stand-in for the game servers (Minecraft, Fabric, Geyser, MCXboxBroadcast), which are not rebuilt here:
// it prints its process id, its JVM options and its arguments, then exits 0.
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public class StandInServer {
    public static void main(String[] args) {
        System.out.println("stand-in server: pid " + ProcessHandle.current().pid()
            + ", JVM options " + ManagementFactory.getRuntimeMXBean().getInputArguments()
            + ", arguments " + Arrays.asList(args));
    }
}
