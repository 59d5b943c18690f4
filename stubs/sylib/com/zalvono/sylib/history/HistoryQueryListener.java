/*
 * Stand-in for the maker's library: told on the main thread when the history query is done.
 */
package com.zalvono.sylib.history;

public interface HistoryQueryListener {
    void onHistoryQueryComplete();
}
