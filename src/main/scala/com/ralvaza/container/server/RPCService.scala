/*
 * Starts a connector's RPC endpoint by first building a ReaderService for the connector, then
 * asking the ThriftService environment to serve it on 0.0.0.0. Startup tries the connector's
 * configured static port with bounded retries. Only if that fails, or no port is configured, does
 * it fall back to retrying random ports from the configured list without limit. The bound
 * listening server and address are kept with the reader service in RPCService, which close later
 * shuts down.
 */
package com.ralvaza.container.server

import java.util.concurrent.TimeUnit

import com.ralvaza.connectors.Connector
import com.ralvaza.discovery.InetAddr
import com.ralvaza.shared.configuration.{ConnectorDescriptor, ContainerConfiguration}
import com.twitter.finagle.ListeningServer
import org.apache.logging.log4j.{LogManager, Logger}
import scalaz.zio.clock.Clock
import scalaz.zio.duration.Duration
import scalaz.zio.random.Random
import scalaz.zio.{Schedule, Task, UIO, ZIO}

/**
 * Holds what close must release; addr is the address the server reported after binding.
 */
case class RPCService(readerService: ReaderService, listeningServer: ListeningServer, addr: InetAddr)

object RPCService {
  private val logger: Logger = LogManager.getLogger

  def start(connectorInstanceMaker: () => Connector, description: ConnectorDescriptor,
            communicationConfig: CommunicationConfig,
            containerConfiguration: ContainerConfiguration = ContainerConfiguration()): ZIO[ThriftService with Clock with Random, Throwable, RPCService] = {
    for {
      readerService <- RPCService.startReaderService(connectorInstanceMaker, description, containerConfiguration)
      ip = "0.0.0.0"
      // With no configured limit the client cap becomes Int.MaxValue, so concurrency is
      // effectively unbounded.
      maxClients = containerConfiguration.serverParameters.maxConcurrentClients.getOrElse(Integer.MAX_VALUE)
      // Both schedules must agree to continue, so the static port is retried at most 10 times, one
      // second apart, giving 11 attempts in total.
      primaryStartupRetryPolicy = Schedule.spaced(Duration(1, TimeUnit.SECONDS)) && Schedule.recurs(10)
      /*
       * Looks up the port assigned to the connector in the configuration and attempts to start the server on that port,
       * retrying according to primaryStartupRetryPolicy.
       * If no port is assigned to the connector an error is logged
       * and the startup fails so that the backup startup logic runs.
       */
      assignedPort = RPCService.getAssignedPort(description, containerConfiguration)
      primaryStartup = assignedPort match {
        case Some(port) =>
          startThriftServer(InetAddr(ip, port), readerService, maxClients).foldM(
            err => logPortBusy(port, err) *> Task.fail(err),
            pair => logInfo(s"Starting on port $port") *> Task.succeed(pair)).retry[ThriftService with Clock, Throwable, (Int, Int)](primaryStartupRetryPolicy)

        case None =>
          logPortUndefined(description.provider) *> Task.fail(new Exception(s"No specified static port for ${description.provider}"))
      }
      backupStartupRetryPolicy = Schedule.forever && Schedule.spaced(Duration(1, TimeUnit.SECONDS))
      /*
       * Pick random ports from the configured port list and attempt to start the connector on them.
       * The policy is to retry indefinitely every second until success.
       */
      backupStartup = RPCService.getRandomPort(containerConfiguration).flatMap { randPort =>
        // Because retry reruns the whole flatMap, each attempt draws a new random port rather than
        // retrying the same one.
        startThriftServer(InetAddr(ip, randPort), readerService, maxClients).foldM(
          err => logPortBusy(randPort, err) *> Task.fail(err),
          pair => logInfo(s"Starting on port $randPort") *> Task.succeed(pair))

      }.retry[ThriftService with Clock with Random, Throwable, (Int, Int)](backupStartupRetryPolicy)

      // orElse drops the primary error, so any failure seen here comes only from the backup path,
      // which retries without limit.
      serverPairAddress <- primaryStartup orElse backupStartup
    } yield RPCService(readerService, serverPairAddress._1, serverPairAddress._2)
  }

  /**
   * Errors thrown while closing either resource are logged by message and dropped, so close cannot
   * fail; the reader service is closed only after the server close returns.
   */
  def close(rpcService: RPCService): UIO[Unit] =
    logInfo("Closing RPC service") *>
      (
        Task(rpcService.listeningServer.close()) *> Task(rpcService.readerService.close())
        ).catchAll(e => logInfo(e.getMessage)).void

  def startThriftServer(address: InetAddr, handler: ReaderService, maxClients: Int): ZIO[ThriftService, Throwable, (ListeningServer, InetAddr)] =
    // Binding is done by whatever ThriftService the environment provides, and its
    // (ListeningServer, InetAddr) result is what start stores.
    ZIO.accessM[ThriftService](_.thriftService.serveIface(address, handler, maxClients))

  def startReaderService(connectorInstanceMaker: () => Connector, description: ConnectorDescriptor, containerConfiguration: ContainerConfiguration = ContainerConfiguration()): Task[ReaderService] = {
    // Wrapping construction in Task turns a constructor exception into a failed effect instead of
    // letting it escape start.
    Task {
      new ReaderService(connectorInstanceMaker, description, containerConfiguration)
    }
  }

  def getAssignedPort(description: ConnectorDescriptor, containerConfiguration: ContainerConfiguration): Option[Int] =
    // Ports are keyed by the descriptor's provider name, and None sends start straight to the
    // random-port fallback.
    containerConfiguration.serverParameters.connectorsPorts.get(description.provider)

  def getRandomPort(containerConfiguration: ContainerConfiguration): ZIO[Random, Nothing, Int] = {
    def nextInt(n: Int) = ZIO.accessM[Random](_.random.nextInt(n))

    // Draws an index in [0, length) and returns the port at it, so with ports 9000, 9001 and 9002
    // a draw of 2 yields 9002.
    nextInt(containerConfiguration.serverParameters.ports.length).map(containerConfiguration.serverParameters.ports(_))
  }

  private def logInfo(msg: String): UIO[Unit] =
    UIO(logger.info(msg))

  private def logPortBusy(port: Int, e: Throwable): UIO[Unit] =
    logInfo(s"Can't start on port $port: ${e.toString}")

  private def logPortUndefined(provider: String): UIO[Unit] =
    // Logged at error level, unlike the other messages here, because a missing static port means
    // the configuration lacks an entry.
    UIO(logger.error(s"No specified port for $provider. Please check your configuration.json. Attempting to start on a random port within a predefined range."))

}
