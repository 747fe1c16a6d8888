/*
 * Body for the Octopus cancel call; cancelBy defaults to system.
 */
package com.fenletor.gocoffee.network

class OctopusCancelRequest(val cancelBy: String = "system")
