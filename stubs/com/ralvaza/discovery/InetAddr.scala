// Stand-in for the maker's discovery types: a host and port.
package com.ralvaza.discovery

case class InetAddr(host: String, port: Int)

object InetAddr {
  def toString(addr: InetAddr): String = s"${addr.host}:${addr.port}"
}
