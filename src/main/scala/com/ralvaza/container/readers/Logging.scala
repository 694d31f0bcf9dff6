/*
 * Logs a message at info when iteration is a multiple of logInfoAfter, and at debug when it is a
 * multiple of logDebugAfter.
 */
package com.ralvaza.container.readers

import org.apache.logging.log4j.Logger

object Logging {
  def printPeriodically(logger: Logger, msg: String, iteration: Long, logInfoAfter: Long, logDebugAfter: Long): Unit = {
    if (iteration % logInfoAfter == 0) {
      logger.info(msg)
    }
    if (iteration % logDebugAfter == 0) {
      logger.debug(msg)
    }
  }
}
