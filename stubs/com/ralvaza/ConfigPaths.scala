// Stand-in for the maker's shared configuration paths.
package com.ralvaza

import java.io.File

object ConfigPaths {
  /** The file in the folder that Constants.unitTestsWorkingFolderKey names, else in the current folder. */
  def fileInWorkingDir(name: String): File =
    sys.env.get(Constants.unitTestsWorkingFolderKey).map(new File(_, name)).getOrElse(new File(name))
}
