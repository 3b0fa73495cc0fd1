/*
 * Builds the greeting text by putting "Hello, " before the given name.
 */
package hello;

public class Greeting {
    public static String greet(String name) {
        return "Hello, " + name;
    }
}
