namespace java com.ralvaza.container.thrift.api

include "api_types.thrift"
include "data.thrift"

service ReaderService {
  string openSession(1: map<string, string> parameters) throws (1: api_types.InvalidParametersException e)
  data.DataResult getData(1: api_types.LiveSession liveSession) throws (1: api_types.InvalidParametersException e)
  void closeSession(1: string session) throws (1: api_types.InvalidParametersException e)
  string getManifest() throws (1: api_types.InvalidParametersException e)
}
