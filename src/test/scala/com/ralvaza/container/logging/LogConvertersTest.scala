/*
 * Checks that the Console appender's layout writes the process id in brackets and the milliseconds
 * since JVM start after a plus sign, before the level and the message.
 */
package com.ralvaza.container.logging

import java.lang.management.ManagementFactory

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.impl.Log4jLogEvent
import org.apache.logging.log4j.message.SimpleMessage
import org.junit.Assert._
import org.junit.Test

class LogConvertersTest {
  @Test def logLinesCarryProcessIdAndMillisecondsSinceStart(): Unit = {
    val before = ManagementFactory.getRuntimeMXBean.getUptime
    // The configured layout is used directly on a built event, so no console output has to be
    // captured.
    val layout = LoggerContext.getContext(false).getConfiguration.getAppenders.get("Console").getLayout
    val line = layout.toSerializable(Log4jLogEvent.newBuilder().setLoggerName("test").setLevel(Level.INFO).setMessage(new SimpleMessage("hello")).build()).toString
    val after = ManagementFactory.getRuntimeMXBean.getUptime
    val pattern = """.*\[(\d+)\] \+(\d+) ms INFO .*hello\s*""".r
    // If the line does not fit the pattern, this binding throws a MatchError and the test fails.
    val pattern(pid, elapsed) = line
    assertEquals(ProcessHandle.current().pid().toString, pid)
    // start time and uptime come from different clocks: allow a second either way
    assertTrue(s"$elapsed ms against an uptime of $before to $after ms", elapsed.toLong > before - 1000 && elapsed.toLong < after + 1000)
  }
}
