/*
 * Sets up the project's Gradle "test" task and one extra Test task per further Java release, so
 * unit tests can run on each installed JDK. configureTests finds the available runtimes, drops the
 * project's own target version, and then calls modularize for the original task and for each other
 * release. modularize calls prepareTestTask, which wires each task after "jar" and before "check",
 * builds its classpath with the jar archive first, and picks the test framework. For modular code
 * it then appends JPMS arguments built by completeArgs. The release set and the project's
 * "JAVA_<n>" name are held in static fields that configureTests fills before the per-release tasks
 * are configured.
 */
package com.norritro.plugin.mrjar;

import com.norritro.mrjar.support.common.Shared;
import com.norritro.mrjar.support.jpms.ToAndFroer;
import com.norritro.mrjar.support.project.FileCollectionMapper;
import com.norritro.mrjar.support.project.StandardFileCollectionMapper;
import com.norritro.mrjar.support.tasks.test.DoFirster;
import com.norritro.mrjar.support.tasks.test.ModuleIsIt;
import com.norritro.mrjar.support.tasks.test.RuntimeFinder;
import com.norritro.mrjar.support.tasks.test.TestFramework;
import com.norritro.mrjar.support.tasks.test.TestModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.RegularFile;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.SourceSetOutput;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.api.tasks.testing.Test;
import org.gradle.internal.execution.BuildOutputCleanupRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S1192")
public class TestTaskConfigurator {
  private static final Logger LOG =
      LoggerFactory.getLogger(TestTaskConfigurator.class);

  /**
   * Lists the expected environment variable names, JAVA_8 through JAVA_13, and is embedded in
   * JAVA_HOME_INFO.
   */
  private static final String JAVA_HOME_ERR =
      String.format(
          "The environment variables should be of"
              + " the form: '%s', '%s', '%s', '%s', '%s' and '%s'."
              + " You are advised to set a variable for each release you want tested."
              + "%n"
              + "The environment variables must refer to the file system"
              + " installations of the respective JDK releases."
              + "%n%n",
          "JAVA_8", "JAVA_9",
          "JAVA_10", "JAVA_11", "JAVA_12", "JAVA_13");
  /**
   * Logged at info level only when no runtime is found, so a build without these variables still
   * goes ahead.
   */
  private static final String JAVA_HOME_INFO =
      String.format("%n"
              + "%n"
              + "The mrJar plugin's 'Modular Multi-Release Jar File Testing'"
              + " feature supports all current Java releases. If you want each of"
              + " your multi-release classes to be covered by unit tests, then"
              + " you must point mrJar at the Java runtime of each release."
              + "%n"
              + "Each release should be indicated by a corresponding environment variable. %s%n",
          JAVA_HOME_ERR);
  /**
   * Starts empty and is replaced only when runtimes are found; it holds major version strings such
   * as "11" and is shared across calls.
   */
  private static Set<String> releaseVersions = Collections.emptySet();
  /**
   * A one-element array used as a mutable static holder for "JAVA_<n>" of the project's own target
   * version.
   */
  private static final String[] projectVersion = {""};
  private static final String taskDescription = "Runs the unit tests with the Java %s runtime.";
  private static final RuntimeFinder runtimeFinder = new RuntimeFinder();
  private static FileCollectionMapper fileMapper = new StandardFileCollectionMapper();

  static void configureTests(JavaPluginConvention pluginConvention,
      BuildOutputCleanupRegistry buildOutputCleanupRegistry) {
    Project project = pluginConvention.getProject();
    Set<JavaVersion> releases;
    // With no runtimes, releaseVersions keeps its empty value and only the original "test" task is
    // configured below.
    if ((releases = runtimeFinder.findRuntimes()).isEmpty()) {
      LOG.info("{}", JAVA_HOME_INFO);
    } else {
      releaseVersions = releases.stream()
          .map(JavaVersion::getMajorVersion).collect(Collectors.toSet());

      // add a JDK 13 release when the project asks for it
      if (Shared.useJdk13(project)) { releaseVersions.add("13"); }

    }

    TaskContainer tasks = project.getTasks();

    SourceSetOutput mainSrcSetOutput =
        project.getExtensions().getByType(SourceSetContainer.class).getByName("main").getOutput();

    FileCollection pluginArtifact = fileMapper.map(project);

    String test = "test";
    Test originalTest = (Test) tasks.getByPath(test);
    // The targetCompatibility property is cast to JavaVersion and reduced to its major version;
    // for example, VERSION_11 gives "11" and projectVersion becomes "JAVA_11".
    String originalTestVerNum = ((JavaVersion)project.getProperties().get("targetCompatibility")).getMajorVersion();
    projectVersion[0] = "JAVA_" + originalTestVerNum;
    // The plain "test" task already covers the target version, so that version gets no extra task.
    releaseVersions.remove(originalTestVerNum);

    FileCollection classpath = originalTest.getClasspath();
    // The module arguments come first and the task's existing JVM arguments follow them.
    List<String> jvmArgs = new ArrayList<>(
        modularize(project, mainSrcSetOutput, originalTest, "compileJava", pluginArtifact, classpath, originalTestVerNum));
    jvmArgs.addAll(originalTest.getJvmArgs());
    originalTest.setJvmArgs(jvmArgs);
    debug(originalTest.getName(), originalTest.getJvmArgs());

    for (String verNum : releaseVersions) {
      configureOtherRelease(project, mainSrcSetOutput, tasks, verNum, pluginArtifact, classpath);
    }
  }

  private static void configureOtherRelease(Project project, SourceSetOutput mainSrcSetOutput, TaskContainer tasks,
      String verNum, FileCollection pluginArtifact, FileCollection classpath) {

    String javaEnvVar = "JAVA_" + verNum;
    // A release is skipped when its JAVA_<n> variable is unset, and also when it names the
    // project's own version.
    if ((System.getenv(javaEnvVar) != null) && ! javaEnvVar.equals(projectVersion[0])) {
      // maybeCreate reuses a task of the same name, for example "testJava11", instead of failing
      // on a second call.
      Test testTask = tasks.maybeCreate("testJava" + verNum, Test.class);
      testTask.getConvention().add("jdkHome", System.getenv(javaEnvVar));
      // The new task uses its own classpath, not the one taken from the original "test" task.
      classpath = testTask.getClasspath();
      List<String> jvmArgs = new ArrayList<>(
          modularize(project, mainSrcSetOutput, testTask, "compileJava" + verNum + "Java", pluginArtifact, classpath, verNum));
      jvmArgs.addAll(testTask.getJvmArgs());
      testTask.setJvmArgs(jvmArgs);
      debug(testTask.getName(), testTask.getJvmArgs());
      testTask.setDescription(String.format(taskDescription, verNum));
      // run the tests with the java binary of the release's JDK
      testTask.setProperty("executable", System.getenv(javaEnvVar) + "/bin/" + Shared.javaBinary());
    }
  }

  // wires the test task to the jar and check tasks and sets its classpath and framework
  private static boolean prepareTestTask(Project project, SourceSetOutput mainSrcSetOutput,
      Test testTask, String whichCompileTask, FileCollection pluginArtifact, FileCollection classpath, String verNum) {

    File buildDir = project.getBuildDir();
    // When build/libs exists, its files replace the mapper's collection; this only changes the
    // local parameter, so modularize still builds the module path from the collection it was
    // given.
    pluginArtifact =
        (((buildDir != null) && buildDir.toPath().resolve("libs").toFile().exists())
            ? project.files(
            new Object[] {buildDir.toPath().resolve("libs").toFile().listFiles()})
            : pluginArtifact);

    TaskContainer tasks = project.getTasks();
    JavaCompile javac = (JavaCompile) tasks.getByPath(whichCompileTask);

    String jar = "jar";
    Jar jarTask = (Jar) tasks.getByPath(jar);
    // Forcing jar on makes sure the archive added to the test classpath below is actually built.
    jarTask.setEnabled(true);
    jarTask.onlyIf(element -> true);

    Task checkTask = tasks.getByPath("check");
    testTask.setGroup(checkTask.getGroup());

    // The dependsOn call makes the test task pull in jar, and mustRunAfter fixes the order when
    // both are already scheduled.
    testTask.dependsOn(jar);
    testTask.mustRunAfter(jar);

    checkTask.dependsOn(testTask);

    // The archive path is resolved now, during configuration, and put ahead of the other
    // artifacts.
    RegularFile archiveFile = jarTask.getArchiveFile().get();
    pluginArtifact = project.files(archiveFile, pluginArtifact);

    boolean isaModule = ModuleIsIt.isaModule(javac);
    // Modular code keeps the main output on the classpath; otherwise that output is removed, so
    // main classes come only from the artifacts.
    testTask.setClasspath(isaModule ?
        project.files(pluginArtifact, classpath) :
        project.files(pluginArtifact, classpath).minus(mainSrcSetOutput));

    TestFramework.fitTestFramework(project, testTask);
    // Parsed as A || (B && C): any release of 13 or later, or the plain "test" task when its own
    // Java version is 13 or later. For example, verNum "11" on "test" running Java 13 gives true.
    boolean enablePreview = Integer.parseInt(Shared.toIntString(verNum)) >= 13 || testTask.getName().equals("test")
        && Integer.parseInt(testTask.getJavaVersion().getMajorVersion()) >= 13;
    if (enablePreview) {
      testTask.jvmArgs("--enable-preview");
    }
    DoFirster.doFirst(testTask, pluginArtifact, verNum);
    debug(testTask.getName(), testTask.getJvmArgs());
    return isaModule;
  }

  @SuppressWarnings("unchecked")
  private static List<String> modularize(Project project, SourceSetOutput mainSrcSetOutput,
      Test testTask, String whichCompileTask, FileCollection pluginArtifact, FileCollection classpath,
      String verNum) {

    // Runs for every task, modular or not; its result only decides whether JPMS arguments are
    // added.
    boolean isaModule =
        prepareTestTask(project, mainSrcSetOutput, testTask, whichCompileTask, pluginArtifact, classpath, verNum);

    Configuration runtimeClasspath = project.getConfigurations().getByName("runtimeClasspath");
    // The module path is built from the artifacts plus the runtimeClasspath configuration, and it
    // is computed even when the result below is thrown away.
    String modulePath =
        ToAndFroer.toModulePath(project, project.files(pluginArtifact, runtimeClasspath))
            .getAsPath();

    if (isaModule) {
      return completeArgs(project, modulePath, Collections.emptyList(), testTask);
    }

    // Non-modular code gets no extra JVM arguments from this step.
    return Collections.emptyList();
  }

  private static List<String> completeArgs(Project project, String modulePath,
      List<String> compilerArgs, Test testTask) {
    // The list is copied so the caller's compilerArgs, empty when called from modularize, is never
    // modified.
    List<String> javaArgs = new ArrayList<>(compilerArgs);

    MrInitExtension mrinit =
        project.getExtensions().getByType(MrInitExtension.class);

    // If no module name is set on the extension, the project name is used.
    String moduleName = mrinit.getModuleName().getOrElse(project.getName());
    List<String> packages =
        mrinit.getPackages().getOrElse(Collections.emptySet()).stream().collect(Collectors.toList());
    List<String> excludes =
        mrinit.getExcludes().getOrElse(Collections.emptySet()).stream().collect(Collectors.toList());

    // The test module arguments are added first, then the user's JPMS options, so the user's
    // options come last.
    javaArgs.addAll(TestModule.fitTestModule(moduleName, packages, project, testTask, modulePath, excludes));
    javaArgs.addAll(mrinit.getJpmsOpts().getOrElse(Collections.emptyList()));

    // At run time the task's arguments are passed through Shared.dedupe, keyed on --patch-module
    // and the module name.
    testTask.doFirst(new Action<Task>() {
      @Override
      public void execute(Task task) {
        // The action is registered in doFirst so it runs before the tests start, after all
        // configuration-time changes to the JVM arguments.
        testTask.setJvmArgs(Shared.dedupe(testTask.getJvmArgs(), "--patch-module", moduleName));
      }
    });
    return javaArgs;
  }

  // intentionally does nothing
  private static void debug(String whichTask, List<String> jvmArgs){
  }
}
