// Stands in for the host platform: hears a list grid about to make the provider of its rows.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
