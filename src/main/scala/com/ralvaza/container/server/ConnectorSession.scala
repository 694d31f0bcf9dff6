/*
 * Bundles a connector with its connections, monitoring context and parameters for use as a single
 * session value.
 */
package com.ralvaza.container.server

import com.ralvaza.connectors.Connector
import com.ralvaza.container.monitoring.MonitoringContext.Context

/**
 * Either connection pair may be absent; parameters is typed as collection.Map, so it accepts
 * mutable or immutable maps.
 */
case class ConnectorSession(
                    connector: Connector,
                    dataSourceConnection: Option[ReaderConnectionPair],
                    stagingConnection: Option[ReaderConnectionPair],
                    monitoringContext: Context,
                    parameters: collection.Map[String, String])
