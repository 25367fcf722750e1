package unnamed;

import java.util.Collections;
import java.util.List;

/** Kotlin's EmptyList. */
public final class EmptyListHolder {

    public static final List EMPTY_LIST = Collections.emptyList();

    private EmptyListHolder() {
    }
}
