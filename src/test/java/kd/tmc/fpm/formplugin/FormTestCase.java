package kd.tmc.fpm.formplugin;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import host.FormView;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

/**
 * Opens forms through the host's session, as the console does, on a store that holds only the
 * data a test loads.
 */
public abstract class FormTestCase {

    protected Session session;

    @BeforeEach
    void newSession() {
        Store.reset();
        session = new Session();
    }

    /** Loads src/test/resources/data/NAME.json into the store. */
    protected void load(String name) throws Exception {
        try {
            Store.get().loadData(Paths.get(getClass().getResource("/data/" + name + ".json").toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids a lookup of a field of the current form offers; the lookup is closed again. */
    protected List<Object> lookup(String field) {
        session.f7(field, 0);
        List<Object> ids = ((ListView) session.current()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        session.close(null);
        return ids;
    }

    protected FormView open(String formId, Object pk) {
        session.open(formId, pk, Collections.emptyMap());
        return session.current();
    }
}
