/*
 * Log4j pattern converter plugin for the msFromProcessStart key that appends the milliseconds
 * elapsed since the JVM started. It subtracts the runtime MXBean start time from the current wall
 * clock. Its newInstance ignores options and always returns the one shared instance.
 */
package com.ralvaza.container.logging;

import java.lang.management.ManagementFactory;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

@Plugin(name = "TimePatternConverter", category = "Converter")
@ConverterKeys({"msFromProcessStart"})
public class ReqIdConverterTime extends LogEventPatternConverter {
    /**
     * Singleton.
     */
    private static final ReqIdConverterTime INSTANCE = new ReqIdConverterTime();

    private ReqIdConverterTime() {
        super("msFromProcessStart", "msFromProcessStart");
    }

    protected ReqIdConverterTime(final String name, final String style) {
        super(name, style);
    }

    public static ReqIdConverterTime newInstance(final String[] options) {
        return INSTANCE;
    }

    @Override
    public void format(final LogEvent event, final StringBuilder toAppendTo) {
        long processStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        // The value reflects when formatting runs, not the log event's own timestamp.
        toAppendTo.append(System.currentTimeMillis() - processStartTime);
    }
}
