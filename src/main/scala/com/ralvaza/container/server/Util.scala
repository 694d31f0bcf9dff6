package com.ralvaza.container.server

import java.net.ServerSocket

import scala.util.{Failure, Success, Try}

object Util {
  //5672 is rabbitmq port
  val excludedPorts = List[Int](5672)
  /**
   * Get an available (currently unused) port.
   *
   * @return the port
   */
  def getFreePort: Int = {
    var result = -1
    var done = false

    while (!done) {
      Try(new ServerSocket(0)) match {
        case Success(socket) =>
          val port = socket.getLocalPort
          socket.close()
          result = port
          // A port in excludedPorts sends the loop round for another port.
          done = !excludedPorts.contains(port)
        case Failure(exception) =>
          // If no socket can be opened at all, the loop stops and -1 is returned.
          done = true
          result = -1
      }
    }
    result
  }

  /**
   * Check given ports consecutively and return first available.
   *
   * @param ports ports to check
   * @return first available port from list
   */
  def getAvailablePortFrom(ports: List[Int]): Option[Int] = {
    // After the first free port is found, later ports are not probed; an empty list gives None.
    ports.foldLeft[Option[Int]](None)((opt: Option[Int], port: Int) =>
      opt.fold[Option[Int]](if (isPortAvailable(port)) Some(port) else None)((availablePort: Int) => Some(availablePort)))
  }

  /**
   * Checks to see if a specific port is available.
   *
   * @param port the port to check for availability
   */
  def isPortAvailable(port: Int): Boolean = Try(new ServerSocket(port)) match {
    case Success(socket) =>
      socket.close()
      true
    case Failure(exception) =>
      false
  }
}
