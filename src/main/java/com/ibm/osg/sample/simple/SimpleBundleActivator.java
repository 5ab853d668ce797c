package com.ibm.osg.sample.simple;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * SimpleBundleActivator is a BundleActivator that will log messages to the
 * OSGi Log service if it is available. When the start and stop methods are 
 * called, it will log "Hi" and "Bye" respectively. A bundle can also subclass
 * this SimpleBundleActivator and log messages. 
 */
public class SimpleBundleActivator implements BundleActivator {
    private BundleContext bc;

   /**
    * {@inheritDoc}
    */
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        String message = getBundleName() + ": Hi";
        if (!log(LogService.LOG_INFO, message, null)) // try to log
            print(LogService.LOG_INFO, message, null); // can't log, print instead
    }

    /**
     * {@inheritDoc}
     */
    public void stop(BundleContext context) throws Exception {
        String message = getBundleName() + ": Bye";
        if (!log(LogService.LOG_INFO, message, null)) // try to log
            print(LogService.LOG_INFO, message, null); // can't log, print instead
        // Cleared only after the "Bye" message, because logging and getBundleName both need the
        // context.
        bc = null;
    }

    protected boolean log(int level, String message, Throwable exception) {
        // Looked up on each call rather than cached, so a log service started or stopped after
        // this bundle is still picked up; bc must be non-null, so this only works between start
        // and stop.
        ServiceReference ref = bc.getServiceReference(logServiceName);
        if (ref != null) {
            LogService ls = (LogService) bc.getService(ref);
            if (ls != null)
                try {
                    ls.log(level, message, exception);
                    return true;
                } finally {
                    // Released on every path once the service was obtained, so the framework's use
                    // count stays balanced even if log throws.
                    bc.ungetService(ref);
                }
        }
        return false;
    }

    protected void print(int level, String message, Throwable exception) {
        switch (level) {
        case LogService.LOG_ERROR :
            System.err.println("Error: " + message);
            break;
        case LogService.LOG_WARNING :
            System.out.println("Warning: " + message);
            break;
        case LogService.LOG_INFO :
            System.out.println(message);
            break;
        }
        // The stack trace goes to System.err at every level; levels other than error, warning and
        // info print only the trace.
        if (exception != null)
            exception.printStackTrace(System.err);
    }

    public String getBundleName() {
        // Returns null on failure, so messages may read "null: Hi".
        try {
            return bc.getBundle().getHeaders().get("Bundle-Name");
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Resolving the class makes a missing log API fail when this class loads rather than on the
     * first log call.
     */
    static final String logServiceName = classForName("org.osgi.service.log.LogService").getName();

    static Class classForName(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
