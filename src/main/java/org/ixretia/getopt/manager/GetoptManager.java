package org.ixretia.getopt.manager;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses command-line options with gnu.getopt and calls a named handler method on the handler
 * object for each option found. An option registered with hasArg 1 may take a value, one with
 * hasArg 2 needs one.
 */
public class GetoptManager {

    /**
     * Return values of long options start above every char value.
     */
    private static final int LONG_OPTION_BASE = 0x10000;

    private String programName;
    private String[] args;
    private Object handlerObject;
    private String errorHandlerName;

    private StringBuffer shortOptions = new StringBuffer();
    private List longOptions = new ArrayList();
    /** Maps getopt's return value of an option to the name of its handler method. */
    private Map handlers = new HashMap();

    public GetoptManager(String programName, String[] args, Object handlerObject,
            String errorHandlerName) {
        this.programName = programName;
        this.args = args;
        this.handlerObject = handlerObject;
        this.errorHandlerName = errorHandlerName;
    }

    public void addOption(String longName, int hasArg, String handler) {
        int value = LONG_OPTION_BASE + longOptions.size();
        longOptions.add(new LongOpt(longName, toLongOptArg(hasArg), null, value));
        handlers.put(Integer.valueOf(value), handler);
    }

    public void addOption(char shortName, int hasArg, String handler) {
        shortOptions.append(shortName);
        if (hasArg == 1) {
            shortOptions.append("::");
        } else if (hasArg == 2) {
            shortOptions.append(':');
        }
        handlers.put(Integer.valueOf(shortName), handler);
    }

    /**
     * Calls the handler of each option in the order given and returns the arguments left after
     * the options.
     */
    public String[] process() {
        Getopt getopt = new Getopt(programName, args, shortOptions.toString(),
                (LongOpt[]) longOptions.toArray(new LongOpt[0]));
        int c;
        while ((c = getopt.getopt()) != -1) {
            String handler = (String) handlers.get(Integer.valueOf(c));
            if (handler == null) {
                invoke(errorHandlerName, new Class[] {int.class, int.class},
                        new Object[] {Integer.valueOf(c), Integer.valueOf(getopt.getOptopt())});
            } else {
                invoke(handler, new Class[] {String.class}, new Object[] {getopt.getOptarg()});
            }
        }
        String[] rest = new String[args.length - getopt.getOptind()];
        System.arraycopy(args, getopt.getOptind(), rest, 0, rest.length);
        return rest;
    }

    private void invoke(String name, Class[] types, Object[] values) {
        try {
            Method method = handlerObject.getClass().getMethod(name, types);
            method.invoke(handlerObject, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeWrappedException(cause);
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private static int toLongOptArg(int hasArg) {
        if (hasArg == 1) {
            return LongOpt.OPTIONAL_ARGUMENT;
        }
        return hasArg == 2 ? LongOpt.REQUIRED_ARGUMENT : LongOpt.NO_ARGUMENT;
    }
}
