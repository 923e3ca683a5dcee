/*
 * Update prompt levels that VersionPolicy.decide returns: none, optional or required.
 */
package com.renlato.app

enum class VersionNotice { NONE, OPTIONAL, REQUIRED }
