/*
 * Serves the Thrift reader API for one kind of connector. openSession makes a fresh connector
 * instance, takes a connection from the shared pool and stores both as a session under a new id.
 * getData builds a reader chain for the session's query on its first call and hands out one
 * serialized block per call. closeSession removes the session, closes any running reader and hands
 * the connection back to the pool. Every call reads and rewrites the shared session store by id,
 * and close ends all stored sessions before terminating the pool.
 */
package com.ralvaza.container.server

import java.io.{PrintWriter, StringWriter}
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

import com.ralvaza.connectors.Connector
import com.ralvaza.container.monitoring.MonitoringContext.Context
import com.ralvaza.container.readers._
import com.ralvaza.container.serialization.DataReader
import com.ralvaza.container.server.pooling.ConnectionPool
import com.ralvaza.container.thrift.api.{ConnectionErrorCode, DataResult, InvalidParametersException, LiveSession}
import com.ralvaza.container.thrift.api.{ReaderService => ThriftReaderService}
import com.ralvaza.shared.configuration.{ConnectorDescriptor, ContainerConfiguration}
import com.twitter.util.{Closable, Future, FuturePool, Time}
import org.apache.logging.log4j.LogManager

import scala.util.control.NonFatal

/**
 * Serves the Thrift ReaderService: sessions on the data source through the connector, their
 * connections through the pool, and each session's query rows as protobuf blocks. Calls run on a
 * future pool, since the connector blocks.
 */
class ReaderService(connectorInstanceMaker: () => Connector, description: ConnectorDescriptor,
                    containerConfiguration: ContainerConfiguration = ContainerConfiguration())
  extends ThriftReaderService.MethodPerEndpoint with Closable {

  private val logger = LogManager.getLogger
  /**
   * Unbounded, so each blocking connector call gets a thread of its own instead of waiting for one
   * to be free.
   */
  private val futurePool = FuturePool.unboundedPool
  private val sessionStore = new ConnectorSessionStore
  /**
   * One pool is shared by all sessions; openSession and closeSession both pass it the session's
   * parameters through toMap, so it sees the same map on open and on close.
   */
  private val connectionPool = ConnectionPool.create[AnyRef](containerConfiguration.connectionPoolConfiguration)

  override def openSession(parameters: collection.Map[String, String]): Future[String] = futurePool {
    val connector = connectorInstanceMaker()
    // Any non-fatal failure of the connector or the pool turns into an InvalidParametersException
    // carrying the source's message and the full stack trace. The client receives it as the
    // failure of the returned future. Fatal errors pass through unchanged.
    val connection = try {
      connectionPool.openConnection(() => connector.openConnection(parameters), parameters.toMap)
    } catch {
      case NonFatal(e) =>
        throw InvalidParametersException(ConnectionErrorCode.InvalidParameter, s"Can't open a connection for ${description.provider}",
          dbSourceErrorMessage = Option(e.getMessage), trace = Some(traceOf(e)))
    }
    // A session starts with its connection but no reader. The provider and the opening time go
    // into its context, and the parameters are kept for closeSession. put returns the new
    // session's id.
    val sessionId = sessionStore.put(ConnectorSession(connector, Some(ReaderConnectionPair(None, connection)), None,
      Context(description.provider, System.currentTimeMillis()), parameters))
    logger.info(s"[$sessionId] Session opened, open sessions: ${sessionStore.size()}")
    sessionId
  }

  /**
   * Starts the session's query on its first call, then returns one block a call. Once the rows are
   * done, the reader is closed and the result says hasNext false; the session may then run another
   * query.
   */
  override def getData(liveSession: LiveSession): Future[DataResult] = futurePool {
    val sessionId = liveSession.session
    val session = getSession(sessionId)
    val pair = session.dataSourceConnection.get
    // On the first call of a query there is no reader yet. The chain is started with this call's
    // query text and the session is stored again with it, so later calls reuse that reader and
    // ignore their own query text.
    val reader = pair.reader.getOrElse {
      val started = startReading(session.connector, pair.connection, sessionId, liveSession.query.query)
      sessionStore.put(sessionId, session.copy(dataSourceConnection = Some(pair.copy(reader = Some(started)))))
      started
    }
    if (reader.next()) {
      reader.getValues
    } else {
      // When next() gives false, the reader is closed and the session is stored back without it,
      // so the following getData starts the query afresh on the same connection.
      reader.close()
      sessionStore.put(sessionId, session.copy(dataSourceConnection = Some(pair.copy(reader = None))))
      // Callers stop on this result: hasNext is false and the buffer is empty.
      DataResult(hasNext = false, hasData = false, data = ByteBuffer.wrap(Array.empty[Byte]))
    }
  }

  override def closeSession(session: String): Future[Unit] = futurePool {
    // getSession throws for an unknown id before anything is removed, so a second close of the
    // same id fails with that id as wrongParameter.
    val connectorSession = getSession(session)
    sessionStore.remove(session)
    connectorSession.dataSourceConnection.foreach { pair =>
      pair.reader.foreach(_.close())
      // The connector's closeConnection is handed to the pool as the way to close this connection,
      // together with the session's parameters.
      connectionPool.closeConnection(pair.connection, connectorSession.connector.closeConnection, connectorSession.parameters.toMap)
    }
    logger.info(s"[$session] Session closed, open sessions: ${sessionStore.size()}")
  }

  /**
   * Future.apply runs the block at once on the calling thread, not on the future pool. A missing
   * or unreadable manifest becomes a failed future with ServerError.
   */
  override def getManifest(): Future[String] = Future {
    ReaderServiceHelpers.getManifestFile.flatMap(ReaderServiceHelpers.readTextFromFile).getOrElse(
      throw InvalidParametersException(ConnectionErrorCode.ServerError,
        s"No readable manifest.json in the working folder (${ReaderServiceHelpers.WorkingFolderEnvName})"))
  }

  override def close(deadline: Time): Future[Unit] =
    // Every stored session is closed through closeSession, and the calls run together. ensure
    // terminates the pool whether or not those closes succeed.
    Future.collect(sessionStore.sessionIds.map(closeSession)).unit.ensure(connectionPool.terminate())

  private def getSession(sessionId: String): ConnectorSession =
    sessionStore.get(sessionId).getOrElse(
      throw InvalidParametersException(ConnectionErrorCode.InvalidParameter, s"Unknown session $sessionId", Some(sessionId)))

  /**
   * Builds the chain innermost first. The connector's rows are adapted and grouped into pools of
   * rowsInPool rows. The pools are fetched ahead on a background thread into a queue of queueSize
   * pools, serialized into protobuf blocks and wrapped into DataResults. The outermost reader
   * makes next and getValues exclusive across threads.
   */
  private def startReading(connector: Connector, connection: AnyRef, sessionId: String, queryText: String): DataReader[DataResult] = {
    val query = connector.getQuery(connection, queryText)
    val rows = new ConnectorReaderAdapter(connector.executeQuery(connection, queryText))
    val pools = new AsyncReader(new RowsToPoolReader(rows, containerConfiguration.rowsInPool, sessionId),
      containerConfiguration.asyncReaderParameters, containerConfiguration.queueSize, sessionId)
    val recyclingBuffers = new LinkedBlockingQueue[Array[Byte]]()
    val blocks = new ProtobufSerializedReader(pools, query, recyclingBuffers = recyclingBuffers,
      serParams = containerConfiguration.serializationParameters)
    new SyncronizedReader(new DataResultReader(blocks, recyclingBuffers))
  }

  /**
   * printStackTrace also writes any causes, so the trace field carries the whole chain as text.
   */
  private def traceOf(e: Throwable): String = {
    val writer = new StringWriter()
    e.printStackTrace(new PrintWriter(writer))
    writer.toString
  }
}
