/*
 * Checks that greeting "world" starts with "Hello, world", a prefix that both Greeting versions
 * produce.
 */
package hello;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GreetingTest {
    @Test
    public void greetsByName() {
        assertTrue(Greeting.greet("world").startsWith("Hello, world"));
    }
}
