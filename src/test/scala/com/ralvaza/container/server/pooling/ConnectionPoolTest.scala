/*
 * Tests ConcurrentConnectionPool, which reuses a connection handed back under a key, evicts idle
 * ones and closes them through the close function given on hand-back. It also tests the
 * non-pooling variant from ConnectionPool.create, which opens a new connection on every request.
 * Every close function appends to the shared closed queue, so each test can check exactly which
 * connections were closed and in what order.
 */
package com.ralvaza.container.server.pooling

import java.util.concurrent.ConcurrentLinkedQueue

import com.ralvaza.shared.configuration.ConnectionPoolConfiguration
import org.junit.Assert._
import org.junit.Test

class ConnectionPoolTest {
  /**
   * A concurrent queue because eviction runs on another thread; the tests poll it until the closed
   * connection shows up.
   */
  private val closed = new ConcurrentLinkedQueue[AnyRef]()
  private var opened = 0

  private def open(): AnyRef = { opened += 1; new Object }

  @Test def reusesHandedBackConnectionForTheSameKeyOnly(): Unit = {
    // Both timings are 60000 ms, so nothing is evicted while this test runs.
    val pool = ConcurrentConnectionPool.create[AnyRef](60000, 60000)
    val first = pool.openConnection(() => open(), "a")
    pool.closeConnection(first, closed.add, "a")
    assertSame(first, pool.openConnection(() => open(), "a"))
    assertNotSame(first, pool.openConnection(() => open(), "b"))
    // One connection for the first "a" request and one for "b"; the second "a" request reused the
    // one handed back.
    assertEquals(2, opened)
    // Handing a connection back to the pool must not call its close function.
    assertTrue(closed.isEmpty)
    pool.terminate()
  }

  @Test def closesIdleConnectionsOnEvictionAndTerminate(): Unit = {
    // Timings of 20 and 50 ms let eviction close the idle connection well within the 5-second
    // polling deadline.
    val evicting = ConcurrentConnectionPool.create[AnyRef](20, 50)
    val idle = evicting.openConnection(() => open(), "a")
    evicting.closeConnection(idle, closed.add, "a")
    val deadline = System.currentTimeMillis() + 5000
    while (closed.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertSame(idle, closed.poll())
    evicting.terminate()

    val terminating = ConcurrentConnectionPool.create[AnyRef](60000, 60000)
    val returned = terminating.openConnection(() => open(), "a")
    // "returned" is still active at this point, so this second request under "a" must get a new
    // connection.
    val active = terminating.openConnection(() => open(), "a")
    terminating.closeConnection(returned, closed.add, "a")
    // Only the idle connection is closed; "active" was never handed back, so no close function was
    // given for it.
    terminating.terminate()
    assertArrayEquals(Array[AnyRef](returned), closed.toArray)
    assertNotSame(active, returned)
  }

  @Test def evictionNeverHandsOutTheConnectionItCloses(): Unit = {
    // With a zero timing, the handed-back connection is due for eviction almost at once.
    val pool = ConcurrentConnectionPool.create[AnyRef](20, 0)
    val idle = pool.openConnection(() => open(), "a")
    var taken: AnyRef = null
    val taker = new Thread(() => taken = pool.openConnection(() => open(), "a"))
    // another caller asks for a connection under the key while eviction closes its idle one
    pool.closeConnection(idle, { connection => closed.add(connection); taker.start(); taker.join(500) }, "a")
    val deadline = System.currentTimeMillis() + 5000
    while (closed.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(20)
    taker.join(5000)
    assertSame(idle, closed.poll())
    // "taker" must get a fresh connection, not the one being closed.
    assertNotSame(idle, taken)
    pool.terminate()
  }

  @Test def refusesConnectionsItNeverHandedOut(): Unit = {
    val pool = ConcurrentConnectionPool.create[AnyRef](60000, 60000)
    pool.openConnection(() => open(), "a")
    // An unknown connection under a key with active connections gives this message; under key "b",
    // which has none, it gives an AssertionError.
    assertEquals("No active connection found", intercept(pool.closeConnection(new Object, closed.add, "a")).getMessage)
    assertTrue(intercept(pool.closeConnection(new Object, closed.add, "b")).isInstanceOf[AssertionError])
    pool.terminate()
  }

  @Test def directPoolOpensAndClosesEveryTimeWhenPoolingIsOff(): Unit = {
    val pool = ConnectionPool.create[AnyRef](ConnectionPoolConfiguration(useConnectionPooling = false))
    val first = pool.openConnection(() => open(), "a")
    pool.closeConnection(first, closed.add, "a")
    assertNotSame(first, pool.openConnection(() => open(), "a"))
    assertArrayEquals(Array[AnyRef](first), closed.toArray)
  }

  /**
   * Returns what the call throws; if the call throws nothing, the guard lets the
   * IllegalStateException escape and the test fails.
   */
  private def intercept(call: => Unit): Throwable =
    try { call; throw new IllegalStateException("no failure") } catch { case e: Throwable if !e.isInstanceOf[IllegalStateException] => e }
}
