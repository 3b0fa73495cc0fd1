/*
 * Stand-in for the maker's com.norritro.jar library, which no registry serves: rewrites a jar in
 * place through the JDK's zip file system and jar tool. Entry paths are absolute inside the jar,
 * as in "/org/w3c".
 */
package com.norritro.jar;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class JarUpdater {

  /** Adds the directory dir to the jar, its entries named relative to dir's parent. */
  public boolean updateWith(Path jar, Path dir) {
    return new JarTool().jar("-uf", jar.toString(), "-C", dir.getParent().toString(), dir.getFileName().toString()).isOk();
  }

  /** Deletes each entry, with everything under it, from the jar. */
  public boolean remove(List<Path> entries, Path jar) {
    try (FileSystem zip = open(jar)) {
      delete(zip, entries);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Moves the entry from to the entry to, deletes entries, and adds file to the jar under the
   * relative name destination.
   */
  public boolean patchGradleApi(Path from, Path to, List<Path> entries, Path file, Path destination, Path jar) {
    try (FileSystem zip = open(jar)) {
      final Path source = zip.getPath(from.toString());
      if (Files.exists(source)) {
        final Path target = zip.getPath(to.toString());
        Files.createDirectories(target.getParent());
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
      }
      delete(zip, entries);
      final Path added = zip.getPath("/").resolve(destination.toString());
      Files.createDirectories(added.getParent());
      Files.copy(file, added, StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static FileSystem open(Path jar) throws IOException {
    return FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of());
  }

  private static void delete(FileSystem zip, List<Path> entries) throws IOException {
    for (Path entry : entries) {
      final Path inZip = zip.getPath(entry.toString());
      if (Files.exists(inZip)) {
        try (Stream<Path> tree = Files.walk(inZip)) {
          for (Path each : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
            Files.delete(each);
          }
        }
      }
    }
  }
}
