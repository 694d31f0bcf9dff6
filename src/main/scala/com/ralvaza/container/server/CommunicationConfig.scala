/*
 * Carries the settings for connecting to ZooKeeper and for the server's communication and optional
 * channel addresses.
 */
package com.ralvaza.container.server

import org.apache.curator.RetryPolicy

/**
 * Both address fields default to None, so callers may leave them out.
 */
case class CommunicationConfig(
                 zookeeperConnectionString: String,
                 retryPolicy: RetryPolicy,
                 communicationString: String,
                 stagingManagementAddress: Option[String] = None,
                 controlChannelAddress: Option[String] = None)
