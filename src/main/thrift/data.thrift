namespace java com.ralvaza.container.thrift.api

struct EtlQuery {
  1: string query
}

struct DataResult {
  1: bool hasNext,
  2: bool hasData,
  3: binary data
}
