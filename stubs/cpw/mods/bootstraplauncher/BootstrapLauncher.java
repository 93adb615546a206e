/*
 * Stand-in for the game server's bootstrap launcher, the host that the launcher hands on to. The
 * real one is served by no registry here and is not rebuilt: this one only prints the
 * legacyClassPath entries it finds, one a line, then the arguments it was handed.
 */
package cpw.mods.bootstraplauncher;

import java.io.File;

public class BootstrapLauncher {

    /**
     * This stub only prints the legacyClassPath entries and the arguments, then returns, unlike
     * the real bootstrap launcher, which builds a module layer from those entries and launches the
     * game with the arguments.
     */
    public static void main(String[] args) {
        for (String entry : System.getProperty("legacyClassPath", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                System.out.println("legacyClassPath " + entry);
            }
        }
        for (String arg : args) {
            System.out.println("argument " + arg);
        }
    }
}
