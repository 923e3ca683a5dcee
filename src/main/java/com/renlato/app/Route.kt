/*
 * A two-value choice between IN_APP and EXTERNAL routing.
 */
package com.renlato.app

enum class Route {
    IN_APP,
    EXTERNAL
}
