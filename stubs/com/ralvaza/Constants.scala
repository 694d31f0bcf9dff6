// Stand-in for the maker's shared constants.
package com.ralvaza

object Constants {
  /** The environment variable that names the working folder. */
  val unitTestsWorkingFolderKey: String = "UNIT_TESTS_WORKING_FOLDER"
}
