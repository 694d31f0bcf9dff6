/*
 * Prefetches arrays from a slow DataReader on a background thread into an unbounded queue, which
 * the consumer drains through getValues. The constructor queues an optional first entry, then
 * starts the thread, which sets done when the source runs out. A fetch exception, a consumer read
 * timeout or a producer idle timeout is stored in the shared volatile fields. After that, every
 * hasNext, next and getValues call rethrows the same error.
 */
package com.ralvaza.container.readers

import java.util.concurrent.{LinkedBlockingQueue, TimeoutException}

import com.ralvaza.container.serialization.DataReader
import com.ralvaza.shared.configuration.AsyncReaderParameters
import org.apache.logging.log4j.LogManager

import scala.reflect.ClassTag

class AsyncReader[T: ClassTag](reader : DataReader[Array[T]], asyncReaderParameters: AsyncReaderParameters, queueSize : Int,
                               uuid: String = "", firstQueueEntry: Option[Array[T]] = None) extends DataReader[Array[T]] {

  private val logger = LogManager.getLogger
  private val queue = new LinkedBlockingQueue[Array[T]]()
  private val queueId = uuid

  /**
   * These fields are written by the fetch thread or by getValues, and read by the other thread.
   * Each writer sets interruptedException before interrupt, so a reader that sees interrupt as
   * true also sees the exception.
   */
  @volatile var done: Boolean = false
  @volatile var interrupt: Boolean = false
  @volatile var interruptedException: Throwable = null
  logger.info(s"[$queueId] AsyncReader created with the parameters: $asyncReaderParameters")

  // This entry is queued before the fetch thread starts, so it is the first array that getValues
  // returns.
  if (firstQueueEntry.nonEmpty) {
    queue.put(firstQueueEntry.get)
    logger.info(s"[$queueId] AsyncReader: Constructed with firstQueueEntry. Queue size == ${queue.size()}")
  }

  private val NUM_THREAD_STOP_RETRIES = 10
  private val fetchThreadHandle: Thread = createFetchingThread()
  fetchThreadHandle.start()

  override def hasNext(): Boolean = {
    if (interrupt)
      throw interruptedException
    !queue.isEmpty || !done
  }

  /**
   * The fetch thread does all the advancing, so this call moves nothing and answers the same as
   * hasNext.
   */
  override def next(): Boolean = {
    if (interrupt)
      throw interruptedException
    !queue.isEmpty || !done
  }

  override def getValues: Array[T] = {
    if (interrupt)
      throw interruptedException
    var waitingForDataTime: Long = 0
    // Polls instead of calling take so the wait can time out. With sleepDuration 100 and
    // readTimeout 1000, the tenth sleep throws a TimeoutException, which is also stored so later
    // calls fail too.
    while (queue.isEmpty && !done) {
      Thread.sleep(asyncReaderParameters.sleepDuration)
      waitingForDataTime += asyncReaderParameters.sleepDuration
      printWaitingForData(waitingForDataTime)
      if (waitingForDataTime >= asyncReaderParameters.readTimeout) {
        interruptedException = new TimeoutException(s"[$queueId] Couldn't get data from the data source in specified timeout value: ${asyncReaderParameters.readTimeout}")
        interrupt = true
        throw interruptedException
      }
    }

    // The queue can only be empty here when done is true, so the empty array means the source is
    // exhausted.
    if(queue.isEmpty) {
      logger.info(s"[$queueId] AsyncReader: getValues return empty array, queueSize: ${queue.size()}, done: $done")
      Array.empty
    } else {
      queue.take()
    }
  }

  override def close(): Unit = {
    if (fetchThreadHandle.isAlive) {
      logger.info(s"[$queueId] AsyncReader: Terminating Reader - a termination exception for the fetch thread might appear, it's OK..")
      fetchThreadHandle.interrupt()

      var threadStopCounter: Int = 0
      // Waits for at most NUM_THREAD_STOP_RETRIES sleeps, then logs and goes on to close the
      // wrapped reader anyway.
      while (fetchThreadHandle.isAlive && threadStopCounter < NUM_THREAD_STOP_RETRIES) {
        Thread.sleep(asyncReaderParameters.sleepDuration)
        threadStopCounter += 1
        logger.info(s"[$queueId] AsyncReader: waiting for fetch thread to terminate.. sleep session : $threadStopCounter")
      }

      if (threadStopCounter == NUM_THREAD_STOP_RETRIES) {
        logger.error(s"[$queueId] AsyncReader: Couldn't kill fetch thread!!..")
      }
      queue.clear()
    }
    reader.close()
  }

  private def createFetchingThread() : Thread = {
    val fetchThreadHandle = new Thread(new Runnable {
      def run() {
        try {
          logger.info(s"[$queueId] Started fetching data in background...")
          var iteration: Int = 0
          var idleTime: Long = 0
          // Advances once before the first hasNext, because readers such as ConnectorReaderAdapter
          // report no data until next has been called.
          reader.next()
          while (reader.hasNext() && !interrupt) {
            // Because the check uses <=, the queue can hold queueSize + 1 arrays, for example 6
            // when queueSize is 5.
            if (queue.size() <= queueSize) {
              idleTime = 0
              queue.put(reader.getValues)
              reader.next()
            }
            else {
              Thread.sleep(asyncReaderParameters.sleepDuration)
              idleTime +=  asyncReaderParameters.sleepDuration
              printWaitingForConsumers(idleTime)
              // If no consumer drains the queue for longer than idleTimeout, the source is closed
              // and interrupt is set. That also ends the loop, and done is then set.
              if (idleTime > asyncReaderParameters.idleTimeout) {
                logger.warn(s"[$queueId] Fetching thread has been idling for too long (no consumers), interrupting the thread")
                queue.clear()
                reader.close()
                interruptedException = new Exception("Fetching thread has been idling for too long (no consumers)")
                interrupt = true
              }
            }

            iteration += 1
            printNumberOfPoolsRead(iteration)
          }
          done = true
          logger.info(s"[$queueId] Finished asynchronous data fetching, current number of buffers available in queue is ${queue.size()}")
        } catch {
          // The original exception is stored for the consumer before the wrapped rethrow, so
          // hasNext throws e itself, not the wrapper.
          case e: Throwable =>
            interruptedException = e
            interrupt = true
            done = true
            logger.error(s"[$queueId] Async thread terminated with an exception: $e, queue size before clearing it out: ${queue.size()}")
            queue.clear()
            reader.close()
            throw new Exception(e)
        }
        logger.info(s"[$queueId] Async thread finished read from database, current number of buffers available in queue is ${queue.size()}")
      }
    })
    fetchThreadHandle
  }

  private def printWaitingForData(time: Long): Unit = {
    if (time % 3000 == 0) {
      logger.info(s"[$queueId] Consumer asked async reader for data from the queue, waits for $time")
    }
  }

  private def printWaitingForConsumers(time: Long): Unit = {
    if (time % 2000 == 0) {
      logger.info(s"[$queueId] Waiting for consumers for $time, queue size ${queue.size()}")
    }
  }

  private def printNumberOfPoolsRead(iteration: Int): Unit = {
    if (iteration % 100 == 0) {
      logger.info(s"[$queueId] Framework async reader number of read iterations : $iteration , queue size = ${queue.size()}")
    }
  }
}
