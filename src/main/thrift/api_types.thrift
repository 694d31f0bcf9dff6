// Declares the types whose Scala code is kept in src/main/scala; the build does not generate it.
namespace java com.ralvaza.container.thrift.api

include "data.thrift"

enum ConnectionErrorCode {
  NotSupported = 0,
  Success = 1,
  InvalidOperation = 2,
  InvalidCredentials = 3,
  InvalidParameter = 4,
  ServerError = 5,
  NetworkError = 6,
  Timeout = 7,
  Other = 8
}

exception InvalidParametersException {
  1: required ConnectionErrorCode errorCode,
  2: required string errorMessage,
  3: optional string wrongParameter,
  4: optional string dbSourceErrorMessage,
  5: optional string trace
}

struct LiveSession {
  1: string session,
  2: data.EtlQuery query
}
