/*
 * Entry point that forwards its arguments unchanged to Main.main.
 */
package party.komas19.microclient.launcher;

public class Bootstrap {
    public static void main(String[] args) {
        Main.main(args);
    }
}
