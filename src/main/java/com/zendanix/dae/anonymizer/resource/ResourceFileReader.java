/*
 * Reads classpath resources: getInputStream strips a leading slash, because ClassLoader lookups
 * take names without one, and throws FileNotFoundException when nothing is found; getContent reads
 * that stream fully as UTF-8 text and closes it.
 */
package com.zendanix.dae.anonymizer.resource;

import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

public class ResourceFileReader {

    @SneakyThrows
    public static String getContent(String fullResourcePath) {
        try (InputStream inputStream = getInputStream(fullResourcePath)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Prepare path so the file could be accessed with {@link ClassLoader#getResourceAsStream(String)}
     *
     * @param fullResourcePath the full path to resource
     * @return input stream for given resource
     */
    @SneakyThrows(IOException.class)
    public static InputStream getInputStream(String fullResourcePath) {
        Preconditions.checkNotNull(fullResourcePath, "Path must not be null");
        // Only the first slash is removed, so "/a.txt" becomes "a.txt" but "//a.txt" still starts
        // with a slash.
        if (fullResourcePath.startsWith("/")) {
            fullResourcePath = fullResourcePath.substring(1);
        }
        InputStream resourceAsStream = ResourceFileReader.class.getClassLoader()
            .getResourceAsStream(fullResourcePath);
        if (resourceAsStream == null) {
            // SneakyThrows lets this checked exception reach callers, including getContent's,
            // without being declared.
            throw new FileNotFoundException("Resource file is missing " + fullResourcePath);
        }
        return resourceAsStream;
    }
}
