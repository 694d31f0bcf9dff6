// Stand-in for the connector application's start: serves the JDBC connector on the port given as
// the first argument, or on a port of the configured list when none is given.
package com.ralvaza.example

import com.ralvaza.connectors.jdbc.JdbcConnector
import com.ralvaza.container.server.{CommunicationConfig, LiveThriftService, RPCService}
import com.ralvaza.shared.configuration.{ConnectorDescriptor, ContainerConfiguration, ServerParameters}
import com.twitter.util.Await
import org.apache.curator.retry.RetryOneTime
import scalaz.zio.DefaultRuntime

object Main {
  def main(args: Array[String]): Unit = {
    val descriptor = ConnectorDescriptor("jdbc")
    val configuration = ContainerConfiguration(serverParameters =
      ServerParameters(connectorsPorts = args.headOption.map(descriptor.provider -> _.toInt).toMap))
    val runtime = new DefaultRuntime {}
    val service = runtime.unsafeRun(RPCService.start(() => new JdbcConnector, descriptor,
      CommunicationConfig("", new RetryOneTime(1000), ""), configuration).provide(LiveThriftService))
    sys.addShutdownHook(runtime.unsafeRun(RPCService.close(service)))
    Await.ready(service.listeningServer)
  }
}
