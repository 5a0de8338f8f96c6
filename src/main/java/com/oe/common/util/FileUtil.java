/*
 * Static, stateless helpers for copying a classpath resource, deleting a folder tree, hashing file
 * contents as SHA-256 hex, and building or filtering parallel file lists.
 */
package com.oe.common.util;

import com.oe.common.services.IConstService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Copies a classpath resource to dest, replacing it.
     *
     * @throws FileNotFoundException when the resource does not exist
     */
    public static void copyResourceToFile(ClassLoader classLoader, String resourceName, File dest) throws IOException {
        // A null resource is allowed in try-with-resources and is simply not closed, so the check
        // below is what reports a missing resource. ClassLoader resource names take no leading
        // slash.
        try (InputStream in = classLoader.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourceName);
            }
            // The parent folder of dest must already exist.
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes dir with everything in it.
     *
     * @throws java.nio.file.NoSuchFileException when dir does not exist
     */
    public static void removeDirectory(Path dir) throws IOException {
        // Files are deleted as they are visited. A folder is deleted only in postVisitDirectory,
        // after its contents, because a folder must be empty to delete. Links are not followed, so
        // a link is removed and its target kept.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException ex) throws IOException {
                // Set when listing the folder failed. Rethrowing stops the walk instead of failing
                // later on a non-empty folder.
                if (ex != null) {
                    throw ex;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * SHA-256 of the file's content, as lower-case hex. The same value as calcHash(InputStream)
     * over the same bytes.
     */
    public static String calcHash(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return calcHash(in);
        }
    }

    /**
     * SHA-256 of the rest of the stream, as lower-case hex. The stream is read to its end and left
     * open.
     */
    public static String calcHash(InputStream in) throws IOException {
        return DigestUtils.sha256Hex(in);
    }

    /**
     * The files of the list that exist, in order.
     */
    public static List<File> filterExistingFiles(List<File> files) {
        // Builds a new list and leaves the input as it is.
        return files.stream().filter(File::exists).collect(Collectors.toList());
    }

    /**
     * For each source file, the file of the same name in dir, at the same index.
     */
    public static List<File> createDestinationFileList(List<File> srcList, File dir) {
        // Two sources with the same name map to the same destination file.
        return srcList.stream().map(src -> new File(dir, src.getName())).collect(Collectors.toList());
    }

    /**
     * The file name without the document suffix, e.g. "doc.jca.xml" gives "doc". Other names are
     * returned unchanged.
     */
    public static String extractDocumentName(String fileName) {
        // Removes the suffix only at the end and ignores case. A null or empty name or suffix
        // returns the name unchanged.
        return StringUtils.removeEndIgnoreCase(fileName, ServiceUtil.get(IConstService.class).getDocSuffix());
    }
}
