/*
 * Prints the greeting for the first argument, or for "you" when none is given.
 */
package hello;

public class Main {
    public static void main(String[] args) {
        System.out.println(Greeting.greet(args.length > 0 ? args[0] : "you"));
    }
}
