/*
 * Log4j pattern converter plugin for the PID key that appends the current process ID to each log
 * line. It takes the part of the runtime MXBean name before '@'. Its newInstance ignores options
 * and always returns the one shared instance. If that name has no '@', indexOf returns -1 and
 * substring throws.
 */
package com.ralvaza.container.logging;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

@Plugin(name = "PIDConverter", category = "Converter")
@ConverterKeys({"PID"})
public class ReqIdConverterPID extends LogEventPatternConverter {
    /**
     * Singleton.
     */
    private static final ReqIdConverterPID INSTANCE = new ReqIdConverterPID();

    private ReqIdConverterPID() {
        super("PID", "PID");
    }

    protected ReqIdConverterPID(final String name, final String style) {
        super(name, style);
    }

    public static ReqIdConverterPID newInstance(final String[] options) {
        return INSTANCE;
    }

    @Override
    public void format(final LogEvent event, final StringBuilder toAppendTo) {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        toAppendTo.append(runtimeMXBean.getName().substring(0, runtimeMXBean.getName().indexOf("@")));
    }
}
