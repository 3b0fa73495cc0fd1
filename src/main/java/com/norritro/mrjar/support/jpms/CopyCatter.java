/*
 * Builds module-system command-line options as a list of strings. Options and values are written
 * into one StringBuilder with newline separators and then split so that each line becomes one list
 * element. The long createModulePath starts from the filtered --module-path, then adds the class
 * path, --patch-module, per-package --add-exports and --add-opens, --add-modules, --add-reads and
 * an optional main class. The ModuleIsIt filter is applied both when writing the module path and
 * when naming modules for --add-modules, so an excluded entry appears in neither.
 */
package com.norritro.mrjar.support.jpms;

import com.norritro.collections.List;
import com.norritro.mrjar.support.common.Shared;
import com.norritro.mrjar.support.tasks.test.ModuleIsIt;
import com.norritro.mrjar.support.tasks.test.TestFilter;
import com.norritro.plugin.mrjar.MrInitExtension;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.file.SourceDirectorySet;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.compile.JavaCompile;

public class CopyCatter {

  public static java.util.List<String> createModulePath(String moduleName, java.util.List<String> modulePath, java.util.List<String> classPath, Collection<String> packages, Collection<File> patchFiles, String main) {
    final StringBuilder args = createModulePathOnly(modulePath);
    if (!classPath.isEmpty()) {
      // The class path is quoted and its backslashes are doubled, as in Java argument files where
      // backslash escapes; elements are joined with the platform path separator.
      args.append(CLASS_PATH_OPTION).append(NL).append('"');
      for (final Iterator<String> it = classPath.iterator(); it.hasNext(); ) {
        args.append(ToAndFroer.replace(it.next(), "\\", "\\\\"));
        if (it.hasNext())
          args.append(File.pathSeparatorChar);
      }
      args.append('"').append(NL);
    }
    // All patch files go to the single named module as one path.
    if (!patchFiles.isEmpty()) {
      args.append(PATCH_OPTION).append(NL).append(moduleName).append('=')
              .append(ToAndFroer.replace(Shared.asPath(patchFiles), "\\", "\\\\")).append(NL);
    }
    // Worked example: module m and package p give the lines --add-exports, m/p=ALL-UNNAMED,
    // --add-opens, m/p=ALL-UNNAMED.
    for (final String pkg : packages) {
      args.append(ADD_EXPORTS_OPTION).append(NL).append(moduleName).append('/').append(pkg).append('=')
              .append("ALL-UNNAMED").append(NL).append(ADD_OPENS_OPTION).append(NL).append(moduleName).append('/')
              .append(pkg).append('=').append("ALL-UNNAMED").append(NL);
    }
    addModules(args, modulePath);
    addReads(moduleName, args);
    // The main class is appended without a trailing newline, so it becomes the last list element.
    if (main != null && !main.isEmpty()) {
      args.append(main);
    }
    final String argsFileContent = args.toString();
    // NL_WITH_ESCAPE is the regex for a newline, so this splits on newlines; String.split drops
    // trailing empty strings.
    return Arrays.asList(argsFileContent.split(NL_WITH_ESCAPE));
  }

  /**
   * Short form that writes only the module path, --add-modules and --add-reads, with no class
   * path, patches or exports.
   */
  public static java.util.List<String> createModulePath(String moduleName, java.util.List<String> modulePath) {
    final StringBuilder args = createModulePathOnly( modulePath );
    addModules( args, modulePath );
    addReads( moduleName, args );
    final String argsFileContent = args.toString( );
    return Arrays.asList( argsFileContent.split( NL_WITH_ESCAPE ) );
  }

  private static StringBuilder createModulePathOnly( java.util.List<String> modulePath  ) {
    final StringBuilder args = new StringBuilder( 64 * 1024 );
    if ( ! modulePath.isEmpty( ) ) {
      args.append( MODULE_PATH_OPTION ).append( NL );
      for ( java.util.Iterator<String> it = modulePath.iterator( ); it.hasNext( ); ) {
        final String pathElem = it.next( );
        if ( ! filter.isExcluded( Paths.get( pathElem ) ) ) {
          // A separator goes before each kept element but the first, so an excluded last element
          // leaves none behind.
          if ( args.charAt( args.length( ) - 1 ) != NL.charAt( 0 ) )
            args.append( File.pathSeparatorChar );
          args.append( pathElem );
        }
      }
      args.append( NL );
    }
    return args;
  }

  /**
   * Empty unless useModuleSourcePath is set and true. Otherwise it gives the option followed by
   * the main Java source directories as one path of absolute paths.
   */
  public static java.util.List<String> moduleSrcPath( Project project, MrInitExtension mrinit ) {
    java.util.List<String> modSrcPath = new ArrayList<>(  );
    modSrcPath.add( "--module-source-path" );
    final Property<Boolean> useModuleSrcPath = mrinit.getUseModuleSourcePath( );
    final SourceSet mainSrc = project.getExtensions( ).getByType( SourceSetContainer.class ).getByName( "main" );
    final SourceDirectorySet originalSrcSet = mainSrc.getJava( );
    final java.util.Set<File> originalSrcDirs = originalSrcSet.getSrcDirs( );
    modSrcPath.add( originalSrcDirs.stream( ).map( dir -> dir.getAbsolutePath( )).collect( Collectors.joining( File.pathSeparator ) ) );
    // isPresent is checked first, so an unset property yields the empty list instead of get()
    // throwing; the list is built even when it is discarded.
    return ( useModuleSrcPath.isPresent( ) && useModuleSrcPath.get( ) ) ? modSrcPath : Collections.emptyList( );
  }

  /**
   * True when the task's joined source path mentions module-info.java anywhere, including inside a
   * directory name.
   */
  public static boolean isAmodule( JavaCompile compileTask ) {
    return compileTask.getSource( ).getAsPath( ).contains( MODULE_INFO_JAVA );
  }

  /**
   * Adds one --add-reads per source module, but only when some module path entry matches the
   * Gradle API pattern; args is returned either way.
   */
  private static StringBuilder buildGradle( StringBuilder args, java.util.List<String> srcModules, java.util.List<String> modulePath  ) {
    if ( modulePath.parallelStream( ).anyMatch(dep -> TestFilter.gradleApi.matcher( dep ).find( ) ) ) {
      srcModules.stream( ).forEach( moduleName -> addReads( moduleName, args ) );
    }
    return args;
  }

  private static StringBuilder addModules( final StringBuilder args, java.util.List<String> modulePath ) {
    final StringBuilder bldr = new StringBuilder( );

    // Each kept entry goes through ToAndFroer.toModuleName, which runs the jar tool once per
    // entry; entries with no derivable name are dropped, and each name gets a trailing comma.
    modulePath.stream( )
         .map( pathName -> Paths.get( pathName ) )
         .filter( path -> !filter.isExcluded( path ) )
         .map( Path::toFile )
         .map( ToAndFroer::toModuleName )
         .filter( dep -> dep.isPresent( ) )
         .forEach( moduleName -> bldr.append( moduleName.get( ) ).append( "," ) );

    final String moduleNames = bldr.toString( );

    final int len = moduleNames.length( );
    int end = 0;

    // Worked example: for a,b, the last comma is at index 3, so substring gives a,b; an empty
    // string keeps end at 0, and addModule then writes nothing.
    if ( ! moduleNames.isEmpty( ) && len > 1 && moduleNames.contains( "," ) ) {
      end = moduleNames.lastIndexOf( "," );
    } else if ( len == 1 ) {
      end = len;
    }
    return addModule( args, moduleNames.substring( 0, end ));
  }

  private static StringBuilder addModules(StringBuilder args, String moduleName, java.util.List<String> modulePath ) {
    // Drops the trailing newline written by addModule and extends the same line, so
    // ...--add-modules, a,b, newline becomes ...a,b,m, newline.
    return addModules( args, modulePath ).deleteCharAt( args.length( ) - 1 ).append( "," ).append( moduleName ).append( NL );
  }

  private static StringBuilder addModule(StringBuilder args, String moduleName ) {
    // Null or blank names add nothing, so no empty --add-modules option is written.
    return ( moduleName != null && ! moduleName.trim( ).isEmpty( ) ) ? args.append( ADD_MODULES_OPTION ).append( NL ).append(moduleName).append(NL) :
                                                                          args;
  }

  private static void addReads( String moduleName, StringBuilder args ) {
    // Makes the named module read the unnamed module, which holds every class path type.
    args.append( ADD_READS_OPTION ).append( NL ).append( moduleName ).append('=').append( "ALL-UNNAMED" ).append( NL );
  }

  private static final String NL = "\n";
  private static final String NL_WITH_ESCAPE = "\\n";
  private static final String CLASS_PATH_OPTION = "--class-path";
  private static final String PATCH_OPTION = "--patch-module";
  private static final String ADD_EXPORTS_OPTION = "--add-exports";
  private static final String ADD_OPENS_OPTION = "--add-opens";
  private static final String MODULE_PATH_OPTION = "--module-path";
  private static final String ADD_MODULES_OPTION = "--add-modules";
  private static final String ADD_READS_OPTION = "--add-reads";
  private static final String MODULE_INFO_JAVA = "module-info.java";

  private static final java.util.List<String> GRADLE_API = List.of( "gradle.api" );
  private static final org.slf4j.Logger LOG  = org.slf4j.LoggerFactory.getLogger( CopyCatter.class );
  /**
   * Shared by createModulePathOnly and addModules, so both make the same exclusion decision for a
   * path.
   */
  private static final ModuleIsIt filter  = new ModuleIsIt( );

}
