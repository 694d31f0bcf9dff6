package com.ralvaza.container.server

import com.ralvaza.container.serialization.DataReader
import com.ralvaza.container.thrift.api.DataResult

/**
 * A session's connection and the reader of the query running on it, None until getData starts one.
 */
case class ReaderConnectionPair(reader: Option[DataReader[DataResult]], connection: AnyRef)
