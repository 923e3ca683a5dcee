/*
 * Holds the latest and minimum version codes and the download URL.
 */
package com.renlato.app

data class VersionInfo(val latestCode: Int, val minCode: Int, val downloadUrl: String)
