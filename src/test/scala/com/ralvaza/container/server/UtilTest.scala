/*
 * Checks that Util reports a port held by an open ServerSocket as unavailable, skips it when
 * choosing from a list, and returns None when none is free.
 */
package com.ralvaza.container.server

import java.net.ServerSocket

import org.junit.Assert._
import org.junit.Test

class UtilTest {
  @Test def portsHeldOpenAreSkipped(): Unit = {
    val held = new ServerSocket(0)
    val free = Util.getFreePort
    try {
      assertFalse(Util.isPortAvailable(held.getLocalPort))
      assertEquals(Some(free), Util.getAvailablePortFrom(List(held.getLocalPort, free)))
      assertEquals(None, Util.getAvailablePortFrom(List(held.getLocalPort)))
      // Binding the port succeeds only if getFreePort really returned a free one.
      new ServerSocket(free).close()
    } finally held.close()
  }
}
