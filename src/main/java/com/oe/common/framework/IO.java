/*
 * Serialises and deserialises Simple XML documents to files, strings and in-memory streams. Every
 * call builds a fresh Persister around one shared matcher. The matcher first forces the type's
 * class to initialise, then looks the type up in a static registry of transforms. Types may
 * register their transform through registerTransform from their own static initialisers, so a
 * transform is seen by every read or write that starts after it was registered.
 */
package com.oe.common.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Reads and writes the Simple XML annotated documents, applying the transforms registered here.
 */
public class IO {
    /**
     * Shared by all Persisters and filled by registerTransform from any caller.
     */
    private static final RegistryMatcher registry = new RegistryMatcher();

    /**
     * Initialises a class before its transform is looked up, because a class may register its
     * transform from its own static fields or constructors (JcaId does).
     */
    private static final Matcher matcher = type -> {
        // Primitive types cannot be loaded by name through Class.forName, so they are skipped, and
        // so are arrays.
        if (!type.isPrimitive() && !type.isArray()) {
            // Passing true runs the static initialisers, which lets a class bind its transform
            // before the registry lookup below.
            Class.forName(type.getName(), true, type.getClassLoader());
        }
        // Null when nothing is bound for the type, and Simple then handles the type with its own
        // rules.
        return registry.match(type);
    };

    /**
     * Values of the given type are written as the transform's text. Registering the same type
     * again replaces the transform, so repeated calls are harmless.
     */
    public static void registerTransform(Class<?> type, Transform<?> transform) {
        registry.bind(type, transform);
    }

    public static <T> T read(Class<T> type, File file) throws Exception {
        return serializer().read(type, file);
    }

    public static <T> T readFromText(Class<T> type, String xml) throws Exception {
        return serializer().read(type, xml);
    }

    public static String writeToText(Object doc) throws Exception {
        StringWriter writer = new StringWriter();
        serializer().write(doc, writer);
        return writer.toString();
    }

    /**
     * The document as UTF-8 XML in memory. The stream supports mark and reset, so it can be read
     * twice (hashed, then uploaded).
     */
    public static InputStream getInputStream(Object doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer().write(doc, out);
        // The whole document is buffered in memory before the stream is returned.
        return new ByteArrayInputStream(out.toByteArray());
    }

    public static void write(Object doc, String path) throws Exception {
        serializer().write(doc, new File(path));
    }

    /**
     * A new Persister per call: a Persister remembers which types had no transform, and a
     * transform may be registered after an earlier call.
     */
    private static Serializer serializer() {
        return new Persister(matcher);
    }
}
