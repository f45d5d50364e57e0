package com.zq.webdav.ui;

import java.util.ArrayList;
import java.util.List;

public class ListenerList<L> {

    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    private List<L> listenerList = new ArrayList<L>();

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void remove(L listener) {
        listenerList.remove(listener);
    }

    /**
     * Calls the handler for each listener, on a copy of the list, so a listener may remove itself.
     */
    public void fireEvent(FireHandler<L> fireHandler) {
        for (L listener : new ArrayList<L>(listenerList)) {
            fireHandler.fireEvent(listener);
        }
    }
}
