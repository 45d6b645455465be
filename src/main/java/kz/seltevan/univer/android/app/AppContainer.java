/*
 * Holds one set of shared helpers per application context, plus a key-value map kept in memory.
 * Each helper is built on its first request and kept for later calls, except the database helper,
 * which is built fresh on every call. The getters synchronize on the container, so two threads
 * asking at the same time receive the same helper.
 */
package kz.seltevan.univer.android.app;

import android.content.Context;

import java.util.HashMap;

import app.data.ObjectCache;
import app.data.ResourceManager;
import app.data.db.UniverDatabase;
import app.net.api.CookieStore;
import kz.seltevan.univer.android.accounts.UserSessionManager;

/**
 * One instance per process, built on the application context. It hands out the shared helpers
 * and keeps the in-memory side of ObjectCache.
 */
public class AppContainer {

    private static AppContainer instance;

    private final Context context;
    private final HashMap<String, Object> memoryCache = new HashMap<>();
    private ResourceManager resourceManager;
    private ObjectCache objectCache;
    private CookieStore cookieStore;
    private UserSessionManager sessionManager;

    private AppContainer(Context context) {
        this.context = context;
    }

    public static synchronized AppContainer getInstance(Context context) {
        // The container is tied to an application context. A call carrying a different application
        // context replaces the container and drops all its helpers and memory entries.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppContainer(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) resourceManager = new ResourceManager(context);
        return resourceManager;
    }

    public synchronized ObjectCache getObjectCache() {
        if (objectCache == null) objectCache = new ObjectCache(context);
        return objectCache;
    }

    /**
     * Returns the map itself, so reads and writes made through it bypass the container's lock.
     */
    public synchronized HashMap<String, Object> getMemoryCache() {
        return memoryCache;
    }

    /**
     * Putting the same key a second time replaces the earlier value.
     */
    public synchronized void putInMemory(String key, Object value) {
        memoryCache.put(key, value);
    }

    public synchronized Object getFromMemory(String key) {
        return memoryCache.get(key);
    }

    public synchronized CookieStore getCookieStore() {
        if (cookieStore == null) cookieStore = new CookieStore(context);
        return cookieStore;
    }

    public synchronized UserSessionManager getSessionManager() {
        if (sessionManager == null) sessionManager = new UserSessionManager(context);
        return sessionManager;
    }

    /**
     * A new database helper each call: it reads pref_lang once, when it is built.
     */
    public UniverDatabase getDatabase() {
        return new UniverDatabase(context);
    }
}
