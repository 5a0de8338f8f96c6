/*
 * Checks FileUtil's hashing, resource copy and recursive delete on files in a JUnit temporary
 * directory. Both calcHash overloads must give the SHA-256 digest of the three bytes "abc". The
 * other tests check copied content and the exceptions for a missing resource or directory.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    /**
     * Expected lower-case hex SHA-256 of the UTF-8 bytes of "abc".
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @TempDir
    Path tmp;

    @Test
    void fileAndStreamHashesAreTheSameAndTheStreamCanBeReadAgain() throws Exception {
        File file = Files.write(tmp.resolve("abc.txt"), "abc".getBytes(StandardCharsets.UTF_8)).toFile();
        InputStream stream = new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8));

        assertEquals(ABC_SHA256, FileUtil.calcHash(file));
        assertEquals(ABC_SHA256, FileUtil.calcHash(stream));
        // ByteArrayInputStream.reset returns to position 0, so the second call reads the same
        // three bytes and must give the same digest.
        stream.reset();
        assertEquals(ABC_SHA256, FileUtil.calcHash(stream));
    }

    @Test
    void copyResourceToFileCopiesTheResourceAndRefusesAMissingOne() throws Exception {
        // The test's own compiled class is sure to be on the classpath;
        // com.oe.common.util.FileUtilTest becomes com/oe/common/util/FileUtilTest.class.
        String resource = FileUtilTest.class.getName().replace('.', '/') + ".class";
        File dest = tmp.resolve("copy").toFile();

        FileUtil.copyResourceToFile(getClass().getClassLoader(), resource, dest);

        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(dest.toPath()));
        }
        assertThrows(FileNotFoundException.class,
                () -> FileUtil.copyResourceToFile(getClass().getClassLoader(), "no/such/resource", dest));
    }

    @Test
    void removeDirectoryDeletesTheWholeTreeAndReportsAMissingOne() throws Exception {
        Path dir = tmp.resolve("cache");
        // Files at two depths, so the directories must be emptied before they can be deleted.
        Files.createDirectories(dir.resolve("a/b"));
        Files.write(dir.resolve("a/b/file.txt"), new byte[] {1});
        Files.write(dir.resolve("top.txt"), new byte[] {2});

        FileUtil.removeDirectory(dir);

        assertFalse(Files.exists(dir));
        // Removing the now missing directory throws NoSuchFileException rather than doing nothing.
        assertThrows(NoSuchFileException.class, () -> FileUtil.removeDirectory(dir));
    }
}
