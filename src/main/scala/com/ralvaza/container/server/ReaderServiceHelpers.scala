/*
 * Finds an optional manifest.json in the working directory and reads a whole file as text, giving
 * None when it is missing or unreadable.
 */
package com.ralvaza.container.server

import java.io.File

import com.ralvaza.ConfigPaths.fileInWorkingDir
import com.ralvaza.Constants

import scala.io.Source
import scala.util.Try

object ReaderServiceHelpers {

  val WorkingFolderEnvName: String = Constants.unitTestsWorkingFolderKey

  def getManifestFile: Option[File] = {
    val file = fileInWorkingDir("manifest.json")
    if (file.exists()) Some(file) else None
  }

  def readTextFromFile(file: File): Option[String] = Try({
    val bufferedSource = Source.fromFile(file)
    // The source is closed even if reading throws, and Try turns that exception into None.
    try bufferedSource.mkString finally bufferedSource.close()
  }).toOption

}
