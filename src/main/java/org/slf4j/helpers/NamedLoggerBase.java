package org.slf4j.helpers;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Base class for loggers.
 */
abstract class NamedLoggerBase implements Logger, Serializable {

    /**
     * Fixed so the serialized form stays compatible when the class is recompiled. Changing it
     * makes earlier serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 7535258609338176893L;

    /**
     * Subclasses must assign this after the no-arg constructor. It is the only value readResolve
     * uses to restore a deserialized logger, so a logger serialized with a wrong or unset name
     * comes back as a different logger.
     */
    protected String name;

    /**
     * Returns the name as a subclass set it; there is no default.
     */
    public String getName() {
        return name;
    }

    /**
     * Leaves name unset. Subclasses are expected to fill it in before the logger is used or
     * serialized.
     */
    public NamedLoggerBase() {}

    /**
     * Printing method in debug level.
     */
    @Override
    public abstract void debug(final String msg);

    /**
     * Debug in debug level a message with one parameter substitution.
     */
    public abstract void debug(final String format, final Object arg);

    /**
     * Debug in debug level a message with two parameter substitutions.
     */
    public abstract void debug(final String format, final Object arg1, final Object arg2);

    /**
     * Debug in debug level a message.
     */
    public abstract void debug(final String format, final Object... arguments);

    /**
     * Printing method in debug level.
     */
    public abstract void debug(final String msg, final Throwable t);

    /**
     * Printing method in debug level.
     */
    public abstract void debug(Marker marker, final String msg);

    /**
     * Debug in debug level a message with one parameter substitution.
     */
    public abstract void debug(Marker marker, final String format, final Object arg);

    /**
     * Debug in debug level a message with two parameter substitutions.
     */
    public abstract void debug(Marker marker, final String format, final Object arg1, final Object arg2);

    /**
     * Debug in debug level a message.
     */
    public abstract void debug(Marker marker, final String format, final Object... argArray);

    /**
     * Printing method in debug level.
     */
    public abstract void debug(Marker marker, final String msg, final Throwable t);

    /**
     * Print a message in error level.
     */
    @Override
    public abstract void error(final String msg);

    /**
     * print a message with one parameter substitution in error level.
     */
    public abstract void error(final String format, final Object arg);

    /**
     * print a message with two parameter substitution in error level.
     */
    public abstract void error(final String format, final Object arg1, final Object arg2);

    /**
     * * print a message with various parameter substitution in error level.
     */
    public abstract void error(final String format, final Object... arguments);

    /**
     * print a message with an exception in error level.
     */
    @Override
    public abstract void error(final String msg, final Throwable t);

    /**
     * Print a marked message in error level.
     */
    public abstract void error(Marker marker, final String msg);

    /**
     * Print a marked message with one parameter substitution in error level.
     */
    public abstract void error(Marker marker, final String format, final Object arg);

    /**
     * Print a marked message with two parameter substitutions in error level.
     */
    public abstract void error(Marker marker, final String format, final Object arg1, final Object arg2);

    /**
     * Print a marked message with various parameter substitutions in error level.
     */
    public abstract void error(Marker marker, final String format, final Object... argArray);

    /**
     * Print a marked message with an exception in error level.
     */
    public abstract void error(Marker marker, final String msg, final Throwable t);

    /**
     * Print a message at the INFO level.
     */
    @Override
    public abstract void info(final String msg);

    /**
     * Info method with one parameter substitution.
     */
    public abstract void info(final String format, final Object arg);

    /**
     * Info method with two parameter substitutions.
     */
    public abstract void info(final String format, final Object arg1, final Object arg2);

    /**
     * Info method with various parameter substitutions.
     */
    public abstract void info(final String format, final Object... arguments);

    /**
     * Log a message at the INFO level with an accompanying Throwable.
     */
    public abstract void info(final String msg, final Throwable t);

    /**
     * Print a message with  a Marker at the INFO level.
     */
    public abstract void info(Marker marker, final String msg);

    /**
     * Info method with marker and one parameter substitution.
     */
    public abstract void info(Marker marker, final String format, final Object arg);

    /**
     * Info method with marker and two parameter substitutions.
     */
    public abstract void info(Marker marker, final String format, final Object arg1, final Object arg2);

    /**
     * Info method with marker and various parameter substitutions.
     */
    public abstract void info(Marker marker, final String format, final Object... argArray);

    /**
     * Log a marked message at the INFO level with an accompanying Throwable.
     */
    public abstract void info(Marker marker, final String msg, final Throwable t);

    /**
     * Print a message at the TRACE level
     */
    public abstract void trace(final String msg);

    /**
     * Trace a message with one parameter substitution.
     */
    public abstract void trace(final String format, final Object arg);

    /**
     * Trace a message with two parameter substitutions.
     */
    public abstract void trace(final String format, final Object arg1, final Object arg2);

    /**
     * Trace a message with various parameter substitutions.
     */
    public abstract void trace(final String format, final Object... arguments);

    /**
     * Log a message at the TRACE level with the specified throwable.
     */
    public abstract void trace(final String msg, final Throwable t);

    /**
     * Print a marked message at the TRACE level
     */
    public abstract void trace(Marker marker, final String msg);

    /**
     * Print a marked message with one parameter substitution at the TRACE level.
     */
    public abstract void trace(Marker marker, final String format, final Object arg);

    /**
     * Print a marked message with two parameter substitutions at the TRACE level.
     */
    public abstract void trace(Marker marker, final String format, final Object arg1, final Object arg2);

    /**
     * Print a marked message with various parameter substitutions at the TRACE level.
     */
    public abstract void trace(Marker marker, final String format, final Object... argArray);

    /**
     * Print a marked message with the specified throwable at the TRACE level.
     */
    public abstract void trace(Marker marker, final String msg, final Throwable t);

    /**
     * Logs a message at the WARN level.
     */
    @Override
    public abstract void warn(final String msg);

    /**
     * Warn the user by printing a message with one parameter substitution at the WARN level.
     */
    @Override
    public abstract void warn(final String format, final Object arg);

    /**
     * Warn the user by printing a message with two parameter substitutions at the WARN level.
     */
    @Override
    public abstract void warn(final String format, final Object arg1, final Object arg2);

    /**
     * Warn the user by logging a message with various parameter substitutions at the WARN level.
     */
    public abstract void warn(final String format, final Object... arguments);

    /**
     * Warn the user by printing a message at the WARN level given a Throwable.
     */
    public abstract void warn(final String msg, final Throwable t);

    /**
     * Logs a message with a marker at the WARN level.
     */
    public abstract void warn(Marker marker, final String msg);

    /**
     * Warn the user by printing a message with one parameter substitution and a marker at the WARN level.
     */
    public abstract void warn(Marker marker, final String format, final Object arg);

    /**
     * Warn the user by printing a message with two parameter substitutions and a marker at the WARN level.
     */
    public abstract void warn(Marker marker, final String format, final Object arg1, final Object arg2);

    /**
     * Warn the user by logging a message with various parameter substitutions and a marker at the WARN level.
     */
    public abstract void warn(Marker marker, final String format, final Object... argArray);

    /**
     * Warn the user by printing a message and a Throwable with a marker at the WARN level.
     */
    public abstract void warn(Marker marker, final String msg, final Throwable t);

    /**
     * Is error logging enabled?
     */
    public abstract boolean isErrorEnabled();

    /**
     * Is error logging enabled for the supplied marker?
     */
    public abstract boolean isErrorEnabled(Marker marker);

    /**
     * Is info logging enabled?
     */
    public abstract boolean isInfoEnabled();

    /**
     * Is info logging enabled for the supplied marker?
     */
    public abstract boolean isInfoEnabled(Marker marker);

    /**
     * Is trace logging enabled?
     */
    public abstract boolean isTraceEnabled();

    /**
     * Is trace logging enabled for the supplied marker?
     */
    public abstract boolean isTraceEnabled(Marker marker);

    /**
     * Is warn logging enabled?
     */
    public abstract boolean isWarnEnabled();

    /**
     * Is warn logging enabled for the supplied marker?
     */
    public abstract boolean isWarnEnabled(Marker marker);

    /**
     * Is debug logging enabled?
     */
    public abstract boolean isDebugEnabled();

    /**
     * Is debug logging enabled for the supplied marker?
     */
    public abstract boolean isDebugEnabled(Marker marker);

    /**
     * Java serialization calls this after reading an instance. The deserialized object is then
     * replaced by whatever LoggerFactory returns for the same name, so the caller gets the
     * factory's logger with its current configuration and level settings instead of a detached
     * copy carrying stale state. Being public, it is inherited by subclasses, so each of them gets
     * the same replacement without declaring its own readResolve. The return type must stay Object
     * and the signature must declare ObjectStreamException, or serialization will not recognize
     * the method.
     */
    public Object readResolve() throws ObjectStreamException {
        // The returned logger may be of a different class than the one that was serialized.
        return LoggerFactory.getLogger(getName());
    }
}
