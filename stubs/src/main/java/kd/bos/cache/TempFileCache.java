// Stands in for the host platform: the temporary file cache, where files to download are kept.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import host.Store;

/**
 * Files are kept in the folder "temp" of the host's files folder under their own name (a file of
 * the same name is replaced); a file's url is its path, and a file uploaded to a form is read by
 * its url the same way.
 */
public class TempFileCache {

    /** Keeps the file and gives its url; this host keeps it until it is replaced. */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            Path folder = Store.filesFolder().resolve("temp");
            Files.createDirectories(folder);
            Path file = folder.resolve(fileName);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toString().replace('\\', '/');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
