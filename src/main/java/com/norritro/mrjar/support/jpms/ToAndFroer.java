/*
 * Converts between Gradle file collections and module-system inputs. toModulePath removes the
 * Gradle API files from a class path. toModuleName runs the jar tool's --describe-module on one
 * JAR, strips automatic-module and release text from the output, and keeps the first word. isOk
 * then rejects any result that still carries failure or descriptor-error text.
 */
package com.norritro.mrjar.support.jpms;

import com.norritro.jar.JarTool;
import com.norritro.process.io.ProcessIO;

import java.io.File;
import java.util.Optional;
import java.util.regex.Pattern;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.FileCollection;

public class ToAndFroer {

  /**
   * Resolves a detached configuration of the gradleApi dependency and subtracts its files from the
   * given class path.
   */
  public static FileCollection toModulePath( Project project, FileCollection originalClasspath ) {
    final Configuration gradlePluginConfiguration = project.getConfigurations().detachedConfiguration(project.getDependencies().gradleApi());
    final FileCollection gradleApi = gradlePluginConfiguration.getIncoming().getFiles();
    return originalClasspath.minus(gradleApi);
  }

  /**
   * Derive the module name of a JAR file using the jar tool's --describe-module.
   *
   * @param dependency Path to JAR file.
   * @return Module name, or an empty Optional.
   */
  public static Optional<String> toModuleName( File dependency ) {
    Optional<String> empty = Optional.empty( );
    final String path = dependency.toPath().toString( );
    final String format = String.format( "Currently, %s.toModuleName( File ) only supports JAR files. '%s' is not a JAR file.%n", ToAndFroer.class.getName( ), path );
    // Any existing path containing .jar anywhere passes this check; a missing file returns empty
    // without starting the jar tool.
    if ( ! dependency.exists( ) || ! path.contains( ".jar" ) ) {
      return empty;
    }

    final JarTool jarTool = new JarTool(  );
    String moduleName = "";
    String[] args = { "-f", path, "--describe-module", "--release", "13" };
    final ProcessIO io = jarTool.jar( args );
    final String stdout = io.getStdout( );
    // On a failed run or a failure message the name stays empty, and isOk below turns that into an
    // empty result.
    if ( io.isOk( ) && ! stdout.contains( FAILED_MODULE ) ) {
      moduleName =  stdout;
    }
    moduleName = moduleName.replaceAll( "\\s+", " " )
                           .replaceAll( AUTOMATIC_PRE, "" )
                           .replaceAll( AUTOMATIC_POST, " " )
                           .replaceAll( MRJAR, "")
                           .trim( );
    // With no space left, end is 0, so a lone word such as foo gives an empty name and an empty
    // result.
    int end = moduleName.contains( " " ) ? moduleName.indexOf( " " ) : 0;
    moduleName = moduleName.substring( 0, end ).trim( );
    return ! isOk( moduleName, io.isOk( ) ) ? empty : Optional.of( moduleName );
  }

  public static String replace( String original, String target, String replacement ) {
    // Replaces literal text, not a regex, so backslashes need no escaping.
    return original.replace( target, replacement );
  }

  private static boolean isOk( String moduleName, boolean isOk ) {
    // Every condition must hold; text left over from an automatic-module notice, a version suffix
    // or a releases list means the parsing failed.
    return        isOk
        && ! moduleName.isEmpty( )
        && ! moduleName.contains( "Unable" )
        && ! moduleName.contains( AUTOMATIC_PRE )
        && ! Pattern.matches( ".*".concat( AUTOMATIC_POST ), moduleName )
        && ! Pattern.matches( MRJAR.concat( ".*"), moduleName )
        && ! reportsInvalidDescriptor( moduleName );
  }

  /**
   * Find 'java.lang.module.InvalidModuleDescriptorException' in the given text.
   *
   * @param moduleName text to check
   * @return true if the text reports an invalid module descriptor
   */
  private static boolean reportsInvalidDescriptor( String moduleName ) {
    return moduleName.contains( INVALID_DESCRIPTOR_EXC );
  }
  private static final org.slf4j.Logger LOG  = org.slf4j.LoggerFactory.getLogger( ToAndFroer.class );
  private static final String AUTOMATIC_PRE  = "No module descriptor found. Derived automatic module.";
  private static final String AUTOMATIC_POST = "\\@[0-9.]++\\s*";
  private static final String MRJAR = "releases\\:\\s[0-9 ]+\\s+";
  private static final String FAILED_MODULE = "Unable to derive module descriptor";
  private static final String INVALID_DESCRIPTOR_EXC = "java.lang.module.InvalidModuleDescriptorException";

}
