/*
 * Keeps reusable connections per key, where the key is built from the caller's inputs. Idle
 * connections live in recycleConnections and handed-out ones in activeConnections, and each
 * per-key update goes through a ConcurrentHashMap compute call. openConnection takes the head of
 * the idle list or opens a new connection, then records it as active. closeConnection moves a
 * connection from its active list to the tail of the idle list, stamped with the current time. A
 * background thread started by create wakes every refreshPeriod milliseconds and closes idle
 * connections older than connectionIdleTimeout, and terminate interrupts that thread and closes
 * every idle connection.
 */
package com.ralvaza.container.server.pooling

import org.apache.logging.log4j.LogManager

import java.util.concurrent.ConcurrentHashMap
import scala.annotation.tailrec
import scala.language.implicitConversions

case class ConcurrentConnectionPool[T](recycleConnections: ConcurrentHashMap[PoolKey, List[RecycleInfo[T]]],
                                       activeConnections: ConcurrentHashMap[PoolKey, List[T]],
                                       evictionThread: Thread) extends ConnectionPool[T] {
  private val logger = LogManager.getLogger

  override def openConnection(openSourceConnection: () => T, inputs: Object*): T = {
    val key = PoolKey(inputs: _*)

    var connection = Option.empty[(T, PoolKey)]

    // The lambda runs under this key's lock, so two callers can't take the same idle connection,
    // and opening a new connection also happens under that lock. A key with no entry gets an empty
    // list. Example: an idle list [a, b] returns a and leaves [b].
    recycleConnections.compute(key, (_, connections) => {
      connections match {
        case null =>
          logger.debug(s"No reusable connection, creating a new one at key: $key")
          val sourceConnection = openSourceConnection()
          connection = Some((sourceConnection, key))
          List.empty
        case Nil =>
          logger.debug(s"No reusable connection (empty list), creating a new one at key: $key")
          val sourceConnection = openSourceConnection()
          connection = Some((sourceConnection, key))
          List.empty
        case firstConnection :: theRest =>
          logger.debug(s"Reusing existing connection. Key: $key")
          val sourceConnection = firstConnection.connection
          connection = Some((sourceConnection, key))
          theRest
      }
    })

    // The active list is updated in a separate compute call, so for a moment the connection is in
    // neither map.
    connection.foreach { case (connection, key) => appendToActiveConnections(key, connection) }
    connection.map(_._1).getOrElse(openSourceConnection())
  }

  override def closeConnection(connection: T, doCloseConnection: T => Unit, inputs: Object*): Unit = {
    val key = PoolKey(inputs: _*)
    assert(activeConnections.containsKey(key))

    logger.debug(s"Close connection. Key: $key")
    var maybeRecycleInfo = Option.empty[RecycleInfo[T]]

    // Matching uses ==, and filter drops every equal entry. If nothing matches, the exception
    // escapes computeIfPresent and the active list stays as it was.
    activeConnections.computeIfPresent(key, (_, connections) => {
      connections
        .find(_ == connection)
        .map(c => RecycleInfo(c, doCloseConnection, System.currentTimeMillis()))
        .fold(throw new Exception("No active connection found")) { recycleInfo =>
          maybeRecycleInfo = Some(recycleInfo)
          connections.filter(_ != connection)
        }
    })

    // Appending at the tail while openConnection takes from the head means the longest-idle
    // connection is reused first. The timestamp set above is what eviction measures from.
    maybeRecycleInfo.foreach(recycleInfo => {
      recycleConnections.compute(key, (_, recycleInfos) => {
        recycleInfos match {
          case null =>
            logger.debug("No recycables yet, creating a singleton list")
            List(recycleInfo)
          case recycleInfos =>
            logger.debug(s"Recycable already exists, adding. New length: ${recycleInfos.length + 1}")
            recycleInfos :+ recycleInfo
        }
      })
    })
    logger.debug(s"Status after closing. Recycable pool length: ${recycleConnections.size()}, active pool length: ${activeConnections.size()}")
  }

  /**
   * Interrupting makes the eviction thread's sleep throw, which ends its loop. Only idle
   * connections are closed here, and neither map is cleared.
   */
  override def terminate(): Unit = {
    logger.debug(s"Terminating connection pool. Recycable pool length: ${recycleConnections.size()}, active pool length: ${activeConnections.size()}")
    evictionThread.interrupt()
    recycleConnections.forEach((_, connections) => {
      connections.foreach(ri => ri.doCloseConnection(ri.connection))
    })
  }

  private def appendToActiveConnections(key: PoolKey, connection: T): List[T] = {
    activeConnections.compute(key, (_, connections) =>
      connections match {
        case null =>
          logger.debug(s"First addition to the active connections under $key")
          List(connection)
        case connections =>
          logger.debug(s"Addition to the active connections under: $key. New length: ${connections.length + 1}")
          connections :+ connection
      }
    )
  }
}

object ConcurrentConnectionPool {
  private val logger =  LogManager.getLogger

  /**
   * Both arguments are in milliseconds. The eviction thread starts before the pool object exists
   * and shares only the idle map with it.
   */
  def create[T](refreshPeriod: Long, connectionIdleTimeout: Long): ConcurrentConnectionPool[T] = {
    val recycleConnections = new ConcurrentHashMap[PoolKey, List[RecycleInfo[T]]]()
    val activeConnections = new ConcurrentHashMap[PoolKey, List[T]]()

    val evictionThread = createEvictionThread(recycleConnections, refreshPeriod, connectionIdleTimeout)
    evictionThread.start()

    ConcurrentConnectionPool(recycleConnections, activeConnections, evictionThread)
  }

  private def createEvictionThread[T](recycleConnections: ConcurrentHashMap[PoolKey, List[RecycleInfo[T]]],
                                      refreshPeriod: Long,
                                      connectionIdleTimeout: Long): Thread = {
    new Thread(new Runnable {
      // tailrec turns the self-call into a loop, so running indefinitely does not grow the stack.
      @tailrec
      override def run(): Unit = {
        Thread.sleep(refreshPeriod)
        // Emptied keys remain mapped to an empty list, which openConnection treats as no reusable
        // connection. computeIfPresent runs once per key under that key's lock, so openConnection
        // can't take a connection that is being closed here.
        recycleConnections.keySet().forEach(key => recycleConnections.computeIfPresent(key, (_, connections) => {
          val timestamp = System.currentTimeMillis()
          // Example: with a timeout of 30000, a connection returned at 1000 and checked at 32000
          // has an age of 31000, which is over 30000, so it is closed. An age exactly equal to the
          // timeout is kept.
          val (expiredConnections, validConnections) = connections.partition(recycleInfo => {
            timestamp - recycleInfo.timestamp > connectionIdleTimeout
          })

          // Closing happens inside computeIfPresent, so this key's lock is held until every
          // expired connection is closed.
          expiredConnections.foreach(recycleInfo => {
            logger.debug(s"Connection in the recycling pool has expired, closing. Number of connections in the recycling pool: ${validConnections.length}")
            recycleInfo.doCloseConnection(recycleInfo.connection)
          })

          validConnections
        }))

        run()
      }
    })
  }

  // implicit functions to convert lambdas to java's Function, BiFunction and BiConsumer required in ConcurrentHashMap methods
  implicit def toJavaFunction[U, V](f: Function[U, V]): java.util.function.Function[U, V] = new java.util.function.Function[U, V] {
    override def apply(t: U): V = f(t)
  }

  implicit def toJavaBiFunction[U, V, Z](f: Function2[U, V, Z]): java.util.function.BiFunction[U, V, Z] = new java.util.function.BiFunction[U, V, Z] {
    override def apply(t: U, v: V): Z = f(t, v)
  }

  implicit def toJavaBiConsumer[T, U](f: Function2[T, U, Unit]): java.util.function.BiConsumer[T, U] = new java.util.function.BiConsumer[T, U] {
    override def accept(t: T, u: U): Unit = f(t, u)
  }
}
