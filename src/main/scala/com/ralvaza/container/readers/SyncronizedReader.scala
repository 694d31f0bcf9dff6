package com.ralvaza.container.readers

import java.util.concurrent.Semaphore

import com.ralvaza.container.serialization.DataReader
import com.ralvaza.container.thrift.api.DataResult
import org.apache.logging.log4j.LogManager

/**
  * This class wraps DataReader to support multi-thread access.
  * This is the wrapper over DataReader, it uses Semaphore to synchronize access to the
  * internal reader.
  *
  * @param reader - not thread-safe reader.
  */
class SyncronizedReader(reader: DataReader[DataResult]) extends DataReader[DataResult] {
  private val logger = LogManager.getLogger
  logger.info("SyncronizedReader created")
  val mutex = new Semaphore(1)

  override def hasNext(): Boolean = {
    reader.hasNext()
  }

  override def next(): Boolean = {
    // The permit stays held after a successful next() until getValues has read the row, so
    // another thread's next() blocks in between. On false or a failure it is released here.
    mutex.acquire()
    val nxt = try {
      reader.next()
    } catch {
      case e: Throwable =>
        mutex.release()
        throw e
    }
    if (!nxt)
      mutex.release()
    nxt
  }

  override def getValues: DataResult = {
    try {
      reader.getValues
    }
   catch {
      // OutOfMemoryError is turned into an ordinary Exception that keeps its message.
      case oo: OutOfMemoryError => throw new Exception(s"The application had an out of memory exception. ( Internal connector error : ${oo.getMessage})")
      case e: Exception => throw e
    }
    finally {
      mutex.release()
    }
  }

  override def close(): Unit = {
    reader.close()
  }
}
