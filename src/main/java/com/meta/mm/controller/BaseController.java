/*
 * Every controller answers isSupported, and searches return typed results or a failure through
 * OnSearchLoadedCallback, with the performed query passed back in both cases.
 */
package com.meta.mm.controller;

/**
 * Common interface of all controllers.
 */
public interface BaseController {

    boolean isSupported();

    interface OnSearchLoadedCallback<T> {
        void onSearchLoaded(String performedQuery, T results);

        void onSearchFailed(String performedQuery);
    }
}
