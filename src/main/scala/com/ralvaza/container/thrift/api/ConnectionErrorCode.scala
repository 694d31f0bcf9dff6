/*
 * Models connection error codes as a closed set of Scrooge Thrift enum singletons, each with a
 * fixed integer value and name. Integers read from the wire map back to singletons through three
 * lookups. apply throws on an unknown value, get returns an Option, and getOrUnknown wraps unknown
 * values so they are kept rather than rejected. valueOf matches names without regard to case. The
 * cached Some instances let get and valueOf return shared Options instead of building new ones per
 * call.
 */
package com.ralvaza.container.thrift.api

import com.twitter.scrooge.{EnumItemUnknown, ThriftEnum, ThriftEnumObject}

sealed trait ConnectionErrorCode extends ThriftEnum with Serializable

case object ConnectionErrorCode  extends ThriftEnumObject[ConnectionErrorCode] {

  /**
   * Carries an integer that matches no known code, so its raw value is kept; for example, 42 gets
   * the name "EnumUnknownConnectionErrorCode42".
   */
  case class EnumUnknownConnectionErrorCode(value: Int) extends ConnectionErrorCode with EnumItemUnknown {
    val name: String = s"EnumUnknownConnectionErrorCode$value"
    def originalName: String = name
  }

  val annotations: Map[String, String] = Map.empty
  /**
   * method invoke is not supported
   */
  case object NotSupported extends ConnectionErrorCode {
    val value: Int = 0
    val name: String = "NotSupported"
    val originalName: String = "NotSupported"
    val annotations: Map[String, String] = Map.empty
  }
  /**
   * Shared Option handed out by get(0) and valueOf("notsupported"); each code below has a matching
   * cached Some.
   */
  private[this] val _SomeNotSupported = Some(NotSupported)
  case object Success extends ConnectionErrorCode {
    val value: Int = 1
    val name: String = "Success"
    val originalName: String = "Success"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeSuccess = Some(Success)
  /**
   * invalid operation requested
   */
  case object InvalidOperation extends ConnectionErrorCode {
    val value: Int = 2
    val name: String = "InvalidOperation"
    val originalName: String = "InvalidOperation"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeInvalidOperation = Some(InvalidOperation)
  /**
   * user credentials are not valid
   */
  case object InvalidCredentials extends ConnectionErrorCode {
    val value: Int = 3
    val name: String = "InvalidCredentials"
    val originalName: String = "InvalidCredentials"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeInvalidCredentials = Some(InvalidCredentials)
  /**
   * parameter sent to the broker was invalid
   */
  case object InvalidParameter extends ConnectionErrorCode {
    val value: Int = 4
    val name: String = "InvalidParameter"
    val originalName: String = "InvalidParameter"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeInvalidParameter = Some(InvalidParameter)
  /**
   * an internal server error has occured
   */
  case object ServerError extends ConnectionErrorCode {
    val value: Int = 5
    val name: String = "ServerError"
    val originalName: String = "ServerError"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeServerError = Some(ServerError)
  /**
   * network error occured between the client and the broker
   */
  case object NetworkError extends ConnectionErrorCode {
    val value: Int = 6
    val name: String = "NetworkError"
    val originalName: String = "NetworkError"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeNetworkError = Some(NetworkError)
  /**
   * operation timedout
   */
  case object Timeout extends ConnectionErrorCode {
    val value: Int = 7
    val name: String = "Timeout"
    val originalName: String = "Timeout"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeTimeout = Some(Timeout)
  /**
   * a different error
   */
  case object Other extends ConnectionErrorCode {
    val value: Int = 8
    val name: String = "Other"
    val originalName: String = "Other"
    val annotations: Map[String, String] = Map.empty
  }
  private[this] val _SomeOther = Some(Other)

  /**
   * Strict lookup for values that must be known; for example, apply(9) throws
   * NoSuchElementException with the message "9".
   */
  def apply(value: Int): ConnectionErrorCode = value match {
    case 0 => NotSupported
    case 1 => Success
    case 2 => InvalidOperation
    case 3 => InvalidCredentials
    case 4 => InvalidParameter
    case 5 => ServerError
    case 6 => NetworkError
    case 7 => Timeout
    case 8 => Other
    case _ =>
      throw new NoSuchElementException(value.toString)
  }

  /**
   * Never throws for any Int, since anything get rejects falls back to the unknown wrapper; for
   * example, getOrUnknown(-1) yields EnumUnknownConnectionErrorCode(-1) with value -1.
   */
  def getOrUnknown(value: Int): ConnectionErrorCode =
    get(value) match {
      case Some(e) => e
      case None => EnumUnknownConnectionErrorCode(value) 
  }

  /**
   * Each case must agree with the value field of its object; adding a code means updating apply,
   * get, valueOf and list together.
   */
  def get(value: Int): Option[ConnectionErrorCode] = value match {
    case 0 => _SomeNotSupported
    case 1 => _SomeSuccess
    case 2 => _SomeInvalidOperation
    case 3 => _SomeInvalidCredentials
    case 4 => _SomeInvalidParameter
    case 5 => _SomeServerError
    case 6 => _SomeNetworkError
    case 7 => _SomeTimeout
    case 8 => _SomeOther
    case _ => None
  }

  /**
   * Lowercases the input before matching, so "TIMEOUT" and "TimeOut" both give Some(Timeout); the
   * generated names of unknown wrappers give None.
   */
  def valueOf(name: String): Option[ConnectionErrorCode] = name.toLowerCase match {
    case "notsupported" => _SomeNotSupported
    case "success" => _SomeSuccess
    case "invalidoperation" => _SomeInvalidOperation
    case "invalidcredentials" => _SomeInvalidCredentials
    case "invalidparameter" => _SomeInvalidParameter
    case "servererror" => _SomeServerError
    case "networkerror" => _SomeNetworkError
    case "timeout" => _SomeTimeout
    case "other" => _SomeOther
    case _ => None
  }

  /**
   * Built on first access, in ascending value order from 0 to 8; unknown wrappers are never
   * included.
   */
  lazy val list: List[ConnectionErrorCode] = _root_.scala.List[ConnectionErrorCode](
    NotSupported,
    Success,
    InvalidOperation,
    InvalidCredentials,
    InvalidParameter,
    ServerError,
    NetworkError,
    Timeout,
    Other
  )
}
