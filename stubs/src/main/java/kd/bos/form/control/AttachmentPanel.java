// Stands in for the host platform: an attachment panel, where a person uploads files.
package kd.bos.form.control;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import kd.bos.form.IFormView;

public class AttachmentPanel extends Control {

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    /** The files uploaded to the panel and not yet saved with the record: name, url and size of each. */
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> files = new ArrayList<>();
        for (Path path : ((FormView) getView()).getUploads(getKey())) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", path.getFileName().toString());
            file.put("url", path.toString());
            try {
                file.put("size", Files.size(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            files.add(file);
        }
        return files;
    }
}
