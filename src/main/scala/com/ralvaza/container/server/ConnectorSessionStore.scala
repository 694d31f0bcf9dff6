package com.ralvaza.container.server

import java.util.UUID

import scala.collection.concurrent

class ConnectorSessionStore {
  private val sessionStore: concurrent.TrieMap[String, ConnectorSession] =
    concurrent.TrieMap[String, ConnectorSession]()

  /**
   * A random UUID makes clashing with an existing id practically impossible.
   */
  def put(session: ConnectorSession): String = {
    val sessionId = UUID.randomUUID().toString
    sessionStore.put(sessionId, session)
    sessionId
  }

  def put(sessionId: String, session: ConnectorSession): String = {
    // put replaces the session in one step, so a concurrent get finds the old or the new one.
    sessionStore.put(sessionId, session)
    sessionId
  }

  def size(): Int = sessionStore.size

  def get(sessionId: String): Option[ConnectorSession] = sessionStore.get(sessionId)

  def remove(sessionId: String): Option[ConnectorSession] = sessionStore.remove(sessionId)

  def contains(sessionId: String): Boolean = sessionStore.contains(sessionId)

  def sessionIds: Seq[String] = sessionStore.keys.toList
}
