// Stand-in for the maker's shared configuration types: the fields that the container reads.
package com.ralvaza.shared.configuration

case class ConnectorDescriptor(provider: String)

case class ServerParameters(maxConcurrentClients: Option[Int] = None,
                            connectorsPorts: Map[String, Int] = Map.empty,
                            ports: List[Int] = (20000 to 20100).toList)

case class ConnectionPoolConfiguration(useConnectionPooling: Boolean = true,
                                       refreshPeriod: Long = 10000,
                                       connectionIdleTimeout: Long = 60000)

case class AsyncReaderParameters(sleepDuration: Long = 100,
                                 readTimeout: Long = 600000,
                                 idleTimeout: Long = 600000)

case class SerializationParameters(maxColumnSize: Int = 0, boolToTextCapitalized: Boolean = false)

case class ContainerConfiguration(serverParameters: ServerParameters = ServerParameters(),
                                  connectionPoolConfiguration: ConnectionPoolConfiguration = ConnectionPoolConfiguration(),
                                  asyncReaderParameters: AsyncReaderParameters = AsyncReaderParameters(),
                                  serializationParameters: SerializationParameters = SerializationParameters(),
                                  rowsInPool: Int = 1000,
                                  queueSize: Int = 10)
