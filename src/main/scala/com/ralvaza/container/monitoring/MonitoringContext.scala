package com.ralvaza.container.monitoring

object MonitoringContext {
  /**
   * What a session was opened for and when, in epoch millis.
   */
  case class Context(provider: String, openedAt: Long)
}
