/*
 * Builds a pool key by hashing any sequence of inputs with MurmurHash3.
 */
package com.ralvaza.container.server.pooling

import scala.util.hashing.MurmurHash3

case class PoolKey(repr: Int)

object PoolKey {
  def apply(inputs: Any*): PoolKey = PoolKey(MurmurHash3.seqHash(inputs))
}
