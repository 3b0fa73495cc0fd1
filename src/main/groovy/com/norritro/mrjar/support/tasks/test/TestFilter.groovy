/*
 * Recognises test-framework jars on a module path by matching each entry against compiled
 * file-name patterns, and can strip them from the path. The static initialiser files the patterns
 * into three maps whose values are module names, then joins all their keys into allRegexes.
 * isTestLib checks a path against that union. filterTestLibs and isJUnit5 both build on isTestLib,
 * and isJUnit5 also compares the name from toArtifactName with a fixed list.
 */
package com.norritro.mrjar.support.tasks.test

import java.util.regex.Pattern
import java.util.stream.Collectors

class TestFilter {
    /**
     * Each pattern allows leading separator characters, and isTestLib uses find(), so a match may
     * sit anywhere inside the checked string.
     */
    public static final Pattern spock = Pattern.compile("[;|:]*spock-core-[0-9]+\\.[0-9]+\\-groovy-[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern testng = Pattern.compile("[;|:]*testng-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern junit5 = Pattern.compile("[;|:]*junit-jupiter-api-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern junit4 = Pattern.compile("[;|:]*junit-[3|4]\\.[0-9]+\\.jar")

    public static final Pattern junitPlatform = Pattern.compile("[;|:]*junit-platform-commons-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern junitJupiterEngine = Pattern.compile("[;|:]*junit-jupiter-engine-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern junitPlatformEngine = Pattern.compile("[;|:]*junit-platform-engine-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern junitJupiterParams = Pattern.compile("[;|:]*junit-jupiter-params-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")

    public static final Pattern apiGuardian = Pattern.compile("[;|:]*apiguardian-api-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern openTest4j = Pattern.compile("[;|:]*opentest4j-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar")
    public static final Pattern hamcrestCore = Pattern.compile("[;|:]*hamcrest-core-[0-9]+\\.[0-9]+\\.jar")

    public static final Pattern gradleApi = Pattern.compile("[;|:]*gradle-api-.*.jar")
    public static final Pattern gradleTestKit = Pattern.compile("[;|:]*gradle-test-kit-.*.jar")

    public static final Map<Pattern, String> readTargets = new HashMap<>()
    public static final Map<Pattern, String> supportLibs = new HashMap<>()

    public static final Set<Pattern> readRegexes
    public static final Set<Pattern> supportRegexes
    public static final Map<Pattern, String> openTargets = new HashMap<>()
    public static final Set<Pattern> openRegexes
    public static final Set<Pattern> allRegexes

    static {
        readTargets.put(junit4, "junit")
        readTargets.put(junit5, "org.junit.jupiter.api,org.junit.jupiter.params")
        readTargets.put(testng, "testng")
        readTargets.put(spock, "org.spockframework.core")
        // keySet() returns a live view, so readRegexes follows any later change to readTargets.
        readRegexes = readTargets.keySet()

        openTargets.put(junitPlatform, "org.junit.platform.commons")
        openRegexes = openTargets.keySet()

        supportLibs.put(apiGuardian, "org.apiguardian.api")
        supportLibs.put(openTest4j, "org.opentest4j")
        supportLibs.put(hamcrestCore, "hamcrest.core")
        supportLibs.put(junitJupiterEngine, "org.junit.jupiter.engine")
        supportLibs.put(junitPlatformEngine, "org.junit.platform.engine")
        supportLibs.put(junitJupiterParams, "org.junit.jupiter.params")
        supportRegexes = supportLibs.keySet()

        // The union is copied into its own HashSet, so it holds every pattern from all three maps
        // at this point.
        allRegexes = new HashSet<>(readRegexes)
        allRegexes.addAll(openRegexes)
        allRegexes.addAll(supportRegexes)
    }

    // Removes every entry recognised as a test library from the given module path
    static String filterTestLibs(String modulePath) {
        // Splits on the platform path separator and keeps only entries that match a test pattern;
        // for example, "a.jar:/x/junit-4.12.jar" on Unix yields ["/x/junit-4.12.jar"].
        def unRead = Arrays.asList(modulePath.split(File.pathSeparator)).stream().filter({ lib ->
            isTestLib(lib)
        }).collect(Collectors.toList())
        // Each matched entry is removed together with one adjoining separator, preceding first,
        // else following; an entry that is the whole path has no separator, so it stays.
        unRead.each({ modulePath = modulePath.replace(File.pathSeparator + it, "").replace(it + File.pathSeparator, "") })
        modulePath
    }

    static boolean isTestLib(String path) {
        // Copies the set on every call and returns true as soon as any pattern is found in the
        // path.
        return new HashSet<>(allRegexes).stream()
        .map({ regex -> regex.matcher(path) })
        .anyMatch({ shouldBeRead -> shouldBeRead.find() })
    }

    static List<String> junit5Deps =
            ['junit-jupiter-api', 'junit-jupiter-engine',
             'junit-platform-runner', 'junit-jupiter-migrationsupport',
             'junit-platform-suite-api', 'junit-vintage-engine', 'junit-platform-launcher',
             'apiguardian-api', 'opentest4j', 'hamcrest-core',
             'junit-platform-commons', 'junit-jupiter-params', 'junit-platform-engine']

    static boolean isJUnit5(String path) {
        // Example: "/libs/opentest4j-1.2.0.jar" matches openTest4j, gives "opentest4j", and that
        // name is in junit5Deps, so the result is true.
        return isTestLib(path) && junit5Deps.contains(toArtifactName(path))
    }

    // File name without directory and without the trailing "-<version>.jar" part
    static String toArtifactName(String path) {
        // Both '/' and '\' count as directory separators here.
        int lastSlash = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\")) + 1
        // lastSlash is never negative, so only the hyphen check decides;
        // "/x/junit-jupiter-api-5.6.0.jar" is cut at its last hyphen to "junit-jupiter-api", while
        // a name with no hyphen keeps its ".jar".
        int extIdx = (lastSlash >= 0 && path.contains("-")) ? path.lastIndexOf("-") : path.length()
        return path.substring(lastSlash, extIdx).trim()
    }
}
