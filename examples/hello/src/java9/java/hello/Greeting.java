package hello;

// Taken in place of the base class on Java 9 and later, from META-INF/versions/9.
public class Greeting {
    public static String greet(String name) {
        return "Hello, " + name + ", from Java " + Runtime.version().major();
    }
}
