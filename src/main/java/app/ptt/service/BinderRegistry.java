/*
 * Keeps one process-wide map from string ids to PTT service interfaces, created lazily as a single
 * instance. Add, get and remove log the id, and clear empties the map without logging.
 */
package app.ptt.service;

import com.welviro.slnkptt.IPttServiceInterface;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;

import logging.Logger;

public class BinderRegistry
{
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private final HashMap<String, IPttServiceInterface> binders;

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile BinderRegistry instance = null;

    private BinderRegistry()
    {
        binders = new HashMap<>();
    }

    public static BinderRegistry getInstance()
    {
        // The lock is taken only while no instance exists, and the second check stops two racing
        // threads from each creating one.
        if (instance == null)
        {
            synchronized (BinderRegistry.class)
            {
                if (instance == null)
                {
                    instance = new BinderRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * A later call with the same id replaces the binder stored earlier.
     */
    public void addBinder(String id, IPttServiceInterface binder)
    {
        Logger.debug("PTT", logTag, "addBinder", "TAG : " + id);
        binders.put(id, binder);
    }

    public IPttServiceInterface getBinder(String id)
    {
        Logger.debug("PTT", logTag, "getBinder", "TAG : " + id);
        // Returns null when no binder is stored under the id.
        return binders.get(id);
    }

    public void removeBinder(String id)
    {
        Logger.debug("PTT", logTag, "removeBinder", "TAG : " + id);
        binders.remove(id);
    }

    public void clearBinders()
    {
        binders.clear();
    }

}
