/*
 * Pass-through pool: each open calls the supplied opener and each close calls the supplied closer,
 * with inputs ignored and no state kept.
 */
package com.ralvaza.container.server.pooling

case class DirectConnectionPool[T]() extends ConnectionPool[T] {
  override def openConnection(openSourceConnection: () => T, inputs: Object*): T =
    openSourceConnection()

  override def closeConnection(connection: T, doCloseConnection: (T) => Unit, inputs: Object*): Unit =
    doCloseConnection(connection)

  override def terminate(): Unit = {
    //nothing to terminate for DirectConnectionPool
  }
}
