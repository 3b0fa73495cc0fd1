/*
 * Patches Gradle API jars using shared static state that is prepared once at class load. The
 * static initializer writes a temporary META-INF/services/java.security.Provider file naming a
 * BouncyCastle provider class. The public methods hand that file, or a list of XML package
 * prefixes, to JarUpdater. prePatch works on the generated jar in the Gradle user cache, while
 * patchXmlApis and patchGradleApi find the jar through the project's gradleApi dependency.
 */
package com.norritro.mrjar.support.jar;

import com.norritro.collections.List;
import com.norritro.jar.JarUpdater;
import com.norritro.mrjar.support.tasks.test.TestFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.FileCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncleJpms {

	private static final Logger LOG = LoggerFactory.getLogger( UncleJpms.class );
	private static final JarUpdater jarUpdater  = new JarUpdater( );
	private static Path gradleJarsDir;
	private static Path gradleApiJarPath;
	private static Path providerFile;
	private static Path gradleApiJarName = Paths.get( "gradle-api-5.6.2.jar" );

	static {
		// GRADLE_USER_HOME wins when it is set; otherwise the default .gradle directory under
		// user.home is used.
		final String gradleUsrHome = (System.getenv( "GRADLE_USER_HOME" ) != null ) ? System.getenv( "GRADLE_USER_HOME" )
																			               : System.getProperty( "user.home" ) + File.separator + ".gradle";
		gradleJarsDir   = Paths.get( gradleUsrHome ).resolve( "caches/5.6.2/generated-gradle-jars/" );
		gradleApiJarPath = gradleJarsDir.resolve( gradleApiJarName );

		try {
			// Each class load gets a fresh temporary directory, so createFile below never meets an
			// existing file; the services file ends up at
			// <tmp>/META-INF/services/java.security.Provider.
			final Path tempDir = Files.createTempDirectory( Paths.get( System.getProperty( "java.io.tmpdir" ) ), "mr.jar.test" );
			providerFile = Files.createDirectories( tempDir.resolve( Paths.get( "META-INF/services" ))).resolve( "java.security.Provider" );
			// The local variable shadows the field but holds the same path.
			final Path providerFile = Files.createFile( UncleJpms.providerFile );
			try ( FileWriter writer = new FileWriter( providerFile.toFile() ) ) {
			  writer.write( "org.gradle.internal.impldep.org.bouncycastle.jce.provider.BouncyCastleProvider" );
			}
		} catch ( IOException ioe ) {
			LOG.error( ioe.getMessage( ), ioe );
		}
	}

	/**
	 * Returns false and touches nothing when the cached API jar is absent; otherwise it passes
	 * updateWith the temporary root, two levels above the services file.
	 */
	public static boolean prePatch( ) {
		return (gradleApiJarPath.toFile().exists()) ? jarUpdater.updateWith( gradleApiJarPath, providerFile.getParent().getParent() )
																								: false;
	}

	public static boolean patchXmlApis( Project project ) {
		final String me = "patchXmlApis( )";
		// A one-element array lets the lambda set the result; it stays false when no Gradle API
		// jar is found.
		final boolean[] isOk = { false };
		final StringBuilder fsPath = new StringBuilder(  );
		gradleApi( project ).ifPresent( apiJar -> {
			fsPath.append( apiJar.getAbsolutePath( ) );
			isOk[ 0 ] = jarUpdater.remove( List.of( Paths.get( "/org/w3c" ), Paths.get( "/org/xml" ), Paths.get( "/javax/xml" ) ), apiJar.toPath() );
		} );
		project.getGradle().getGradleVersion();
		return isOk[ 0 ];
	}

	public static boolean patchGradleApi( Project project ) {
		final String me = "patchGradleApi( )";
		final boolean[] isOk = { false };
		final StringBuilder fsPath = new StringBuilder(  );
		final Path metaInfSvcs = Paths.get( "/META-INF/services/org.codehaus.groovy.runtime.ExtensionModule" );
		final Path metaInfGroovy = Paths.get( "/META-INF/groovy" );
		final java.util.List<Path> entries = List.of( Paths.get( "/org/w3c" ), Paths.get( "/org/xml" ), Paths.get( "/javax/xml" ) );

		gradleApi( project ).ifPresent( apiJar -> {
			fsPath.append( apiJar.getAbsolutePath( ) );
			// Worked example: with providerFile at <tmp>/META-INF/services/java.security.Provider,
			// three getParent calls reach <tmp>, so destination is
			// META-INF/services/java.security.Provider.
			final Path destination = providerFile.getParent( ).getParent( ).getParent( ).relativize( providerFile );
			// The second argument resolves to
			// /META-INF/groovy/org.codehaus.groovy.runtime.ExtensionModule.
			isOk[ 0 ] = jarUpdater.patchGradleApi( metaInfSvcs, metaInfGroovy.resolve( metaInfSvcs.getFileName( ) ), entries, providerFile, destination, apiJar.toPath() );
		} );
		return isOk[ 0 ];
	}

	/**
	 * Resolves a detached configuration holding only the gradleApi dependency. Returns the first
	 * file whose absolute path matches TestFilter.gradleApi, or empty when none matches.
	 */
	private static Optional<File> gradleApi( Project project ) {
		final Configuration gradlePluginConfiguration  = project.getConfigurations()
				                                                 .detachedConfiguration( project.getDependencies( ).gradleApi( ) );
		final FileCollection gradleApi = gradlePluginConfiguration.getIncoming( ).getFiles( );
		return gradleApi.getFiles( ).stream()
						               .filter( jar -> TestFilter.gradleApi.matcher( jar.getAbsolutePath( ) ).find( ) )
						               .findFirst( );
	}

	/**
	 * Prints to standard output, set off by blank lines, whether the given path was patched by the
	 * named method.
	 */
	private static void debug( boolean patched, final String path, final String method ) {
		if ( patched ) {
			System.out.printf( "%n%n'%s' was patched in %s - allegedly%n%n", path, method );
		} else {
			System.out.printf( "%n%n'%s' was NOT patched in %s, DAMNIT!%n%n", path, method );
		}
	}
}
