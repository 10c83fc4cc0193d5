package com.alnolix.jllt.commandline;

import com.alnolix.jllt.core.util.StringUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that keeps the bundle context in a static field, so it is shared by every
 * instance and valid only between start and stop.
 */
public class Activator implements BundleActivator {

    /** OSGI Context. */
    private static BundleContext context;

    /**
     * Retrieve the current bundle context.
     * 
     * @return Bundle context
     */
    static BundleContext getContext() {
        return context;
    }

    /** {@inheritDoc} */
    @Override
    public void start(BundleContext bundleContext) throws Exception {

        Activator.context = bundleContext;
        displayHelp();
    }

    private void displayHelp() {
        String newLine = StringUtils.LINE_SEPARATOR;
        StringBuilder message = new StringBuilder(newLine);
        message.append("Usage:").append(newLine);

        // The usage text goes to standard error, so it never mixes with output a caller reads from
        // standard output.
        System.err.println(message);
    }

    /** {@inheritDoc} */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Clearing the static reference lets getContext return null after the bundle stops instead
        // of a stale context.
        Activator.context = null;
    }

}
