/*
 * Tests the pieces of the reader chain one at a time on in-memory sources. It covers pooling rows
 * and unpooling them, the block and limit readers, the asynchronous fetcher with its timeouts and
 * failure passing, the DataResult wrapper and the synchronized reader's locking. Every source
 * follows the DataReader contract: next() advances and getValues reads the current item. readAll
 * drains a reader that way.
 */
package com.ralvaza.container.readers

import java.nio.ByteBuffer
import java.util.concurrent.{CountDownLatch, TimeoutException}
import java.util.concurrent.atomic.AtomicInteger

import com.ralvaza.connectors.ConnectorDataReader
import com.ralvaza.container.serialization.DataReader
import com.ralvaza.container.thrift.api.DataResult
import com.ralvaza.shared.configuration.AsyncReaderParameters
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer

class ReadersTest {
  /** A connector's rows, each row given by next() first and getValues then. */
  private def rows(values: Seq[Array[AnyRef]], beforeNext: () => Unit = () => ()): ConnectorReaderAdapter =
    new ConnectorReaderAdapter(new ConnectorDataReader {
      private val remaining = values.iterator
      private var current: Array[AnyRef] = _

      override def next(): Boolean = {
        beforeNext()
        // && keeps remaining.next() from being called once the iterator is empty. current then
        // keeps the last row.
        remaining.hasNext && { current = remaining.next(); true }
      }

      override def getValues: Array[AnyRef] = current
    })

  /**
   * Row n holds width copies of n, so numbered(2, 2) gives the rows (1, 1) and (2, 2).
   */
  private def numbered(count: Int, width: Int = 1): Seq[Array[AnyRef]] =
    (1 to count).map(row => Array.fill[AnyRef](width)(Int.box(row)))

  private def readAll[T](reader: DataReader[T]): List[T] = {
    val read = ListBuffer[T]()
    while (reader.next()) read += reader.getValues
    read.toList
  }

  /**
   * Arrays compare by reference, so pools are turned into nested Seqs before assertEquals.
   */
  private def asLists(pools: Seq[Array[Array[AnyRef]]]): Seq[Seq[Seq[AnyRef]]] = pools.map(_.toSeq.map(_.toSeq))

  @Test def poolsRowsAndGivesThemBackRowByRow(): Unit = {
    val pools = readAll(new RowsToPoolReader(rows(numbered(5)), 2))
    // Five rows in pools of two give pools of 2, 2 and 1 rows. The last pool is short, not padded.
    assertEquals(asLists(List(numbered(2).toArray, numbered(4).drop(2).toArray, numbered(5).drop(4).toArray)), asLists(pools))
    assertEquals(numbered(5).map(_.toSeq), readAll(new PoolToRowsReader(new RowsToPoolReader(rows(numbered(5)), 2))).map(_.toSeq))
    // A pool is flattened row by row into one array: the rows (1, 1) and (2, 2) give 1, 1, 2, 2.
    assertEquals(List(1, 1, 2, 2), readAll(new PoolBlockDataReader(new RowsToPoolReader(rows(numbered(2, 2)), 2))).head.toList)
    // an empty pool after a full one gives an empty row, not the earlier pool's rows again
    val afterEmptyPool = new PoolToRowsReader(results(numbered(2).toArray, Array.empty[Array[AnyRef]]))
    assertEquals(List(List(1), List(2), List()), readAll(afterEmptyPool).map(_.toList))
  }

  @Test def blockAndLimitReadersGatherWholeSourceArrays(): Unit = {
    // With rows of 4 values and a limit of 10, the first block stops at 8 values, because a third
    // row would pass 10 and rows are not split.
    val block = new BlockDataReader(rows(numbered(5, 4)), 10)
    block.next()
    assertEquals(List(1, 1, 1, 1, 2, 2, 2, 2), block.getValues.toList)

    val improved = new BlockDataReader(rows(numbered(5, 4)), 10)
    val blocks = ListBuffer[List[AnyRef]]()
    // getValuesImproved packs the same way on every next(): 8 values, then 8, then the 4 that are
    // left.
    while (improved.next()) blocks += improved.getValuesImproved.toList
    assertEquals(List(List(1, 1, 1, 1, 2, 2, 2, 2), List(3, 3, 3, 3, 4, 4, 4, 4), List(5, 5, 5, 5)), blocks.toList)

    // At most 3 values are gathered into one array, after which the reader reports no more.
    val limited = new DataReaderWithLimit(rows(numbered(5)), 3)
    limited.next()
    assertEquals(List(1, 2, 3), limited.getValues.toList)
    assertFalse(limited.hasNext())
  }

  /**
   * The 200 read timeout lies well below the 2000 ms sleep of the stalled source, so the stall
   * test fails quickly.
   */
  private val asyncParameters = AsyncReaderParameters(sleepDuration = 10, readTimeout = 200, idleTimeout = 5000)

  @Test def asyncReaderHandsOverEveryPoolThenAnEmptyArray(): Unit = {
    var sourceClosed = false
    val async = new AsyncReader(new RowsToPoolReader(rows(numbered(5)), 2) { override def close(): Unit = sourceClosed = true },
      asyncParameters, 10)
    val pools = readAll(async)
    // Pools arrive in order. After the last one, getValues gives an empty array rather than
    // failing.
    assertEquals(List(1, 2, 3, 4, 5), pools.flatten.map(_.head).toList)
    assertTrue(async.getValues.isEmpty)
    // the fetch thread has ended by now
    Thread.sleep(100)
    // Closing the AsyncReader closes its source, as the overridden close records.
    async.close()
    assertTrue(sourceClosed)
  }

  @Test def asyncReaderFailsOnStallAndOnSourceFailure(): Unit = {
    // Every next() of the source sleeps 2 s, so getValues gives up with a TimeoutException.
    val stalled = new AsyncReader(new RowsToPoolReader(rows(numbered(5), () => Thread.sleep(2000)), 2), asyncParameters, 10)
    try { stalled.getValues; fail() } catch { case _: TimeoutException => }
    stalled.close()

    val failure = new IllegalStateException("source broke")
    val failing = new AsyncReader(new RowsToPoolReader(rows(numbered(5), () => throw failure), 2), asyncParameters, 10)
    val deadline = System.currentTimeMillis() + 5000
    // The failure is raised on the fetch thread, and hasNext is polled until it rethrows that same
    // instance. If 5 s pass first, next() yields None and assertSame fails on null.
    val thrown = Iterator.continually(try { failing.hasNext(); Thread.sleep(10); None } catch { case e: Throwable => Some(e) })
      .dropWhile(_.isEmpty && System.currentTimeMillis() < deadline).next()
    assertSame(failure, thrown.orNull)
  }

  /**
   * A DataReader over fixed items. hasNext looks one item ahead of next, so it is false while the
   * last item is current.
   */
  private def results[T](blocks: T*): DataReader[T] = new DataReader[T] {
    private var index = -1
    override def hasNext(): Boolean = index < blocks.length - 1
    override def next(): Boolean = { index += 1; index < blocks.length }
    override def getValues: T = blocks(index)
  }

  @Test def dataResultReaderSetsHasNextAndHasData(): Unit = {
    // The first, non-empty block gives hasNext and hasData both true. The last, empty block, with
    // nothing after it, gives both false.
    val reader = new DataResultReader(results(Array[Byte](1, 2), Array.empty[Byte]))
    reader.next()
    val first = reader.getValues
    assertEquals((true, true, ByteBuffer.wrap(Array[Byte](1, 2))), (first.hasNext, first.hasData, first.data))
    reader.next()
    val last = reader.getValues
    assertEquals((false, false), (last.hasNext, last.hasData))
  }

  @Test def syncronizedReaderPassesFailuresOnAndFreesTheReader(): Unit = {
    val reader = new SyncronizedReader(new DataReader[DataResult] {
      override def hasNext(): Boolean = true
      override def next(): Boolean = true
      override def getValues: DataResult = throw new OutOfMemoryError("no heap left")
    })
    assertTrue(reader.next())
    // An Error thrown inside the wrapped reader reaches the caller as an Exception that keeps its
    // message.
    try { reader.getValues; fail() } catch {
      case e: Exception => assertTrue(e.getMessage.contains("no heap left"))
    }

    val failing = new SyncronizedReader(new DataReader[DataResult] {
      override def hasNext(): Boolean = true
      override def next(): Boolean = throw new IllegalStateException("source broke")
      override def getValues: DataResult = null
    })
    try { failing.next(); fail() } catch { case _: IllegalStateException => }
    // After a failing next() the mutex's permit has been released, so the reader is not left
    // locked.
    assertEquals(1, failing.mutex.availablePermits)
  }

  @Test def syncronizedReaderKeepsOtherThreadsOffUntilTheRowIsRead(): Unit = {
    val row = new AtomicInteger()
    val reading = new CountDownLatch(1)
    val reader = new SyncronizedReader(new DataReader[DataResult] {
      override def hasNext(): Boolean = true
      override def next(): Boolean = { row.incrementAndGet(); true }
      override def getValues: DataResult = {
        reading.countDown()
        Thread.sleep(200)
        DataResult(hasNext = true, hasData = true, data = ByteBuffer.wrap(Array(row.get.toByte)))
      }
    })
    // The other thread calls next() while getValues of row 1 sleeps. The lock taken by the first
    // next() is held until that getValues ends, so the block still shows row 1 and the counter
    // reaches 2 only afterwards.
    val other = new Thread(() => { reading.await(); reader.next() })
    other.start()
    reader.next()
    assertEquals(ByteBuffer.wrap(Array[Byte](1)), reader.getValues.data)
    other.join(5000)
    assertEquals(2, row.get)
  }
}
