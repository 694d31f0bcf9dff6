/*
 * Holds an idle connection, the function that closes it, and when it was returned, in
 * milliseconds.
 */
package com.ralvaza.container.server.pooling

case class RecycleInfo[T](connection: T, doCloseConnection: T => Unit, timestamp: Long)
