/*
 * Callers open and release connections of type T through functions they supply, and configuration
 * decides whether pooling sits between them.
 */
package com.ralvaza.container.server.pooling

import com.ralvaza.shared.configuration.ConnectionPoolConfiguration

trait ConnectionPool[T] {
  def openConnection(openSourceConnection: () => T, inputs: Object*): T

  def closeConnection(connection: T, doCloseConnection: (T) => Unit, inputs: Object*): Unit

  def terminate(): Unit
}

object ConnectionPool {
  def create[T](connectionPoolConfiguration: ConnectionPoolConfiguration): ConnectionPool[T] =
    // With pooling on, the concurrent pool gets the refresh period and idle timeout; otherwise a
    // pass-through pool is used.
    if (connectionPoolConfiguration.useConnectionPooling) {
      ConcurrentConnectionPool.create(
        connectionPoolConfiguration.refreshPeriod,
        connectionPoolConfiguration.connectionIdleTimeout
      )
    } else {
      new DirectConnectionPool[T]()
    }
}
