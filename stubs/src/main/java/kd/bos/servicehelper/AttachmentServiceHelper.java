// Stands in for the host platform: the files attached to a record's attachment panel.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import host.Store;

public class AttachmentServiceHelper {

    /** Each file with its uid, name, size and url. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return Store.get().attachments(formId, pkId, attachKey);
    }

    /**
     * Moves a file of the temporary file cache to the file service, which keeps it in the files
     * folder under "APP/FORM/PK/NAME"; gives its path there.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName) {
        try {
            Path file = Store.filesFolder().resolve(String.valueOf(appId)).resolve(formId).resolve(String.valueOf(pkId)).resolve(fileName);
            Files.createDirectories(file.getParent());
            Files.move(Paths.get(tempUrl), file, StandardCopyOption.REPLACE_EXISTING);
            return file.toString().replace('\\', '/');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
