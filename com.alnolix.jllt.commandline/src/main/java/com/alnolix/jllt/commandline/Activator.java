/*
 * OSGi bundle activator for the command-line bundle. start keeps the framework's bundle context in
 * a static field, which classes in this package read through getContext, and then prints the usage
 * text of the Ant-driven llt task to standard error. stop clears that field, so the context is
 * only available between start and stop.
 */
package com.alnolix.jllt.commandline;

import com.alnolix.jllt.core.util.StringUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    /** OSGI Context. */
    private static BundleContext context;

    /**
     * Retrieve the current bundle context.
     * 
     * @return Bundle context
     */
    static BundleContext getContext() {
        // Returns null before start has run and after stop; the field is static, so all callers
        // share one context.
        return context;
    }

    /** {@inheritDoc} */
    @Override
    public void start(BundleContext bundleContext) throws Exception {

        // Assigned through the class name because the field is static; a later start replaces any
        // earlier context.
        Activator.context = bundleContext;
        displayHelp();
    }

    private void displayHelp() {
        String newLine = StringUtils.LINE_SEPARATOR;
        // Seeding the builder with a separator puts a blank line before "Usage:", so the text
        // begins on its own line.
        StringBuilder message = new StringBuilder(newLine);
        message.append("Usage:").append(newLine);
        message.append("  jllt.sh -application org.eclipse.ant.core.antRunner -buildfile FILE.xml [TARGET...] [-Dport=PORT] [-Dverbose]").append(newLine);
        message.append("  -Dport=PORT   terminal port to use in every task (overrides the device attribute)").append(newLine);
        message.append("  -Dverbose     debug logging").append(newLine);
        message.append("Task: <llt action=\"ACTION\" device=\"PORT\" source=\"...\" target=\"...\" property=\"...\" mode=\"...\" option=\"...\"/>").append(newLine);
        message.append("  (without port or device, the first plugged terminal is used)").append(newLine);
        message.append("Actions:").append(newLine);
        message.append("  terminals   [target]           list the plugged terminals: port, range, identifier, state").append(newLine);
        message.append("  connect                        connect to the terminal (first action on a terminal)").append(newLine);
        message.append("  download    source [target]    send a local file or a catalogue's files to the terminal").append(newLine);
        message.append("  upload      source target      copy a terminal file to a local file or folder").append(newLine);
        message.append("  delete      target             delete a terminal file, a folder (ending with /) or a Tetra package (its file name)").append(newLine);
        message.append("  clean       [option]           clean the terminal; option \"uninstall packages\" also uninstalls packages").append(newLine);
        message.append("  query       property [target]  read a terminal property, \"Terminal Model\" or \"Islero Serial Number\"").append(newLine);
        message.append("  activity    mode               DOWNLOAD, DIAGNOSTIC or MAINTENANCE (legacy terminals only)").append(newLine);
        message.append("  disconnect                     disconnect from the terminal").append(newLine);
        message.append("  enable      option [target]    \"ignore errors\", \"result file\" (target: the result file) or \"force uppercase\"").append(newLine);
        message.append("  disable     option             turn one of the enable options off").append(newLine);
        message.append("  parse       source target      write the parsed content of a file; option \"terminal source\": source is a").append(newLine);
        message.append("                                 terminal file; property \"use id\": write identifiers").append(newLine);

        // Printed on each start; println adds a separator after the final one, leaving a trailing
        // blank line.
        System.err.println(message);
    }

    /** {@inheritDoc} */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Clearing the field makes getContext return null again once the bundle stops.
        Activator.context = null;
    }

}
