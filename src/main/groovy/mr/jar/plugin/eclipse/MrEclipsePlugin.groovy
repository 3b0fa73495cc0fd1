/*
 * Gradle plugin that applies the Java plugin, writes the bundled modulefy.gradle script into a
 * per-project folder under the OS temp directory, and applies that script once the eclipse plugin
 * is present. createTempFile must run before copyToTemp, because it sets the modulefy field that
 * copyToTemp writes to. When eclipse is applied, upToDateness gates the Eclipse generation tasks
 * on files that exist at configuration time, and compileJava and test are made to depend on
 * eclipseClasspath.
 */
package mr.jar.plugin.eclipse

import com.norritro.mrjar.support.tasks.test.TestFramulefilter

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.Delete
import org.gradle.plugins.ide.eclipse.GenerateEclipseClasspath
import org.gradle.plugins.ide.eclipse.GenerateEclipseJdt
import org.gradle.plugins.ide.eclipse.GenerateEclipseProject

class MrEclipsePlugin implements Plugin<Project> {

  Path eclipsePkgPath = Paths.get('mr/jar/plugin/eclipse')
  Path mainResrcsPath = Paths.get('src').resolve('main').resolve('resources')
  Path buildResrcsPath = Paths.get('build').resolve('resources').resolve('main')
  /**
   * A name-based UUID is deterministic, so this is the same string as modulefiscate and names the
   * same file that createTempFile creates.
   */
  Path eclipseResrcsPath = Paths.get(UUID.nameUUIDFromBytes('modulefy.gradle'.bytes).toString())
  Path expectedModulefyEclipsePath

  Path projectTmpDirPath
  File modulefy

  Path osTmp = Paths.get(System.getProperty('java.io.tmpdir'))
  String modulefiscate = UUID.nameUUIDFromBytes('modulefy.gradle'.bytes).toString()

  @Override
  void apply(Project project) {
    project.extensions.create('filter', TestFramulefilter, project)

    UUID projectId = UUID.nameUUIDFromBytes(project.path.bytes)
    UUID mrJarId = UUID.nameUUIDFromBytes('mr.jar'.bytes)
    // The folder is <tmpdir>/<uuid of 'mr.jar'>/<uuid of the project path>, so each project gets a
    // stable folder that is reused across builds; mkdir also creates missing parents.
    projectTmpDirPath = project.mkdir(osTmp.resolve(Paths.get(mrJarId.toString()).resolve(projectId.toString()))).toPath()

    project.pluginManager.apply(JavaPlugin)
    expectedModulefyEclipsePath = projectTmpDirPath.resolve(eclipseResrcsPath)

    // The script is copied only when createTempFile reports that the target file exists.
    if (!createTempFile(project)) {
      expectedModulefyEclipsePath.toFile().absolutePath + " don't exist"
    } else {
      copyToTemp('modulefy.gradle')
    }

    Map modulefyGradle = new HashMap()
    // Passing a map with a "from" key to Project.apply applies the script at that path.
    modulefyGradle.put("from", project.file(this.expectedModulefyEclipsePath))

    // withPlugin runs the action right away if eclipse is already applied, otherwise at the moment
    // it gets applied.
    project.pluginManager.withPlugin('eclipse', new Action<AppliedPlugin>() {
      @Override
      void execute(AppliedPlugin appliedPlugin) {
        project.apply(modulefyGradle)

        Task compileJavaTask = project.tasks.getByPath('compileJava')
        Task testTask = project.tasks.getByPath('test')
        Task cleanEclipseCP = project.tasks.getByPath('cleanEclipseClasspath')
        Task eclipseCP = project.tasks.getByPath('eclipseClasspath')

        upToDateness(project)

        // Because of this, a .classpath that isn't synched is regenerated before compiling or
        // testing.
        compileJavaTask.dependsOn(eclipseCP)
        testTask.dependsOn(eclipseCP)
      }
    })
  }

  private void upToDateness(Project project) {
    def tasks = project.tasks
    Task eclipseTask = tasks.getByPath('eclipse')
    GenerateEclipseClasspath eclipseCp = tasks.getByPath('eclipseClasspath')
    GenerateEclipseProject eclipseProj = tasks.getByPath('eclipseProject')
    GenerateEclipseJdt eclipseJdt = tasks.getByPath('eclipseJdt')
    Delete cleanEclipseCp = tasks.getByPath('cleanEclipseClasspath')

    // the classpath file counts as synched once it carries source path attributes
    def cpFile = eclipseCp.outputFile
    boolean cpExists =  cpFile.exists()
    // This is evaluated once, at configuration time, and the closures below capture the result.
    // For example, a .classpath line containing sourcepath="..." makes isSynched true, so
    // cleanEclipseClasspath and eclipseClasspath are skipped.
    Boolean isSynched = cpExists && Files.lines(cpFile.toPath()).withCloseable { it.anyMatch({ attr -> attr.contains('sourcepath') }) }

    def projFile = eclipseProj.outputFile
    Boolean projExists = projFile.exists()

    def jdtFile = eclipseJdt.outputFile
    Boolean jdtExists = jdtFile.exists()

    cleanEclipseCp.setEnabled(true)
    cleanEclipseCp.outputs.upToDateWhen { isSynched }
    cleanEclipseCp.onlyIf { !isSynched }

    eclipseCp.setEnabled(true)
    eclipseCp.outputs.upToDateWhen { isSynched }
    eclipseCp.onlyIf { !isSynched }

    eclipseProj.setEnabled(true)
    eclipseProj.outputs.upToDateWhen { projExists }
    // Each generator is skipped while its output file exists, and runs only when that file is
    // absent.
    eclipseProj.onlyIf { !projExists }

    eclipseJdt.setEnabled(true)
    eclipseJdt.outputs.upToDateWhen { jdtExists }
    eclipseJdt.onlyIf { !jdtExists }
  }

  boolean createTempFile(Project project) {
    def basePkgDir = projectTmpDirPath
    assert basePkgDir.toFile( ).exists(  )
    String newFilePath = basePkgDir.resolve(modulefiscate).toString()
    // The @ form sets the field directly, bypassing any property accessor.
    this.@modulefy = new File(newFilePath).canonicalFile

    try {
      // createNewFile returns false without error if the file exists; an IOException is only
      // printed, and the result below reflects whether the file exists.
      project.file(modulefy).createNewFile()
      assert modulefy.exists(  )
    } catch (IOException ioe) {
      ioe.printStackTrace()
    }

    this.modulefy.exists()
  }

  String copyToTemp(String filename) {
    FileWriter fileWriter = new FileWriter(modulefy, StandardCharsets.UTF_8)

    // A relative resource name resolves against this class's package directory.
    InputStream is = this.getClass().getResourceAsStream(filename)
    InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8)
    BufferedReader br = new BufferedReader(isr)
    StringBuffer sb = new StringBuffer()
    String line = null

    while ((line = br.readLine()) != null) {
      // Lines are rejoined with '\n', so CRLF endings become LF and the result always ends with a
      // newline.
      sb.append(line).append('\n')
    }
    br.close()
    isr.close()
    is.close()
    fileWriter.write(sb.toString())
    fileWriter.close()
    // The copied text is returned as Groovy's last expression.
    sb.toString()
  }
}
