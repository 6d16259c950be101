/*
 * Static registry of applications keyed by name. initialize must run first: it creates the map and
 * builds one application per configured setting. Only LIVE and CLOUD_ORIGIN settings produce an
 * application; the other types produce nothing. add, get, remove and getAsArray then share the map
 * under one lock, while a counter records how many applications were attempted at startup or added
 * later.
 */
package com.nordara.storm.server;

import com.nordara.storm.Config;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.streaming.applications.CloudOriginApplication;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.LiveApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class
ApplicationManager
{
    /**
     * Counts every configured setting, even types that create nothing, plus every successful add,
     * and is never decremented by remove. For example, three settings including one EDGE, then one
     * add, gives 4.
     */
    private static AtomicInteger createdApplications = new AtomicInteger(0);
    /**
     * Null until initialize runs, so any add, get, remove or getAsArray before that throws
     * NullPointerException.
     */
    private static HashMap<String, IApplication> applicationList;

    /**
     * The lock for add, get, remove and getAsArray. initialize fills the map without taking it.
     */
    private static Object synchObject = new Object();

    private static Logger logger;

    public static void
    initialize()
    {
        logger = LogManager.getLogger(ApplicationManager.class);

        logger.info("ApplicationManager is ready, creating applications...");

        applicationList = new HashMap<>();

        ArrayList<ApplicationSettings> applicationSettings = Config.getApplicationList();

        for ( int i = 0; i < applicationSettings.size(); i++ )
        {
            createdApplications.incrementAndGet();
            
            IApplication application = null;

            switch ( applicationSettings.get(i).getType() )
            {
                case LIVE:
                    application = new LiveApplication(applicationSettings.get(i));
                    break;
                case EDGE:
                    break;
                case ORIGIN:
                    break;
                case CLOUD_EDGE:
                    break;
                case CLOUD_ORIGIN:
                    application = new CloudOriginApplication(applicationSettings.get(i));
                    break;
                default:
                    logger.warn("Unknown app-type!");
                    break;
            }

            if(application != null)
            {
                // Names are the keys, so a later configured application with the same name
                // replaces an earlier one, while the counter still counts both.
                applicationList.put(application.getName(), application);
            }
        }

        logger.info("All applications are now in place");
    }

    public static boolean
    add(IApplication app)
    {
        boolean isSuccessful = false;
        String applicationName = app.getName();

        synchronized ( synchObject )
        {
            // On a duplicate name the existing entry is kept, the counter is left unchanged and
            // false is returned.
            if( applicationList.get(applicationName) == null)
            {
                createdApplications.incrementAndGet();
                applicationList.put(applicationName, app);
                isSuccessful = true;
            }
            else
            {
                isSuccessful = false;
            }
        }

        return isSuccessful;
    }

    public static IApplication
    get(String id)
    {
        synchronized ( synchObject )
        {
            return applicationList.get(id);
        }
    }

    public static boolean
    remove(String id)
    {
        boolean isSuccessful = false;

        synchronized ( synchObject )
        {
            IApplication app = applicationList.get(id);

            if( app != null )
            {
                // delete runs while the lock is held, so a concurrent get waits and then finds the
                // entry already gone.
                app.delete();
                applicationList.remove(id);
                isSuccessful = true;
            }
            else
            {
                isSuccessful = false;
            }
        }

        return isSuccessful;
    }

    public static IApplication[]
    getAsArray()
    {
        synchronized ( synchObject )
        {
            // Returns a copy, so later changes to the map do not affect the array.
            return applicationList.values().toArray(new IApplication[0]);
        }
    }

    public static int
    getTotalApplicationsCreated()
    {
        return createdApplications.get();
    }
}
