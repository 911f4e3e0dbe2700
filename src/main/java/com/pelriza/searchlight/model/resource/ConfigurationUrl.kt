/*
 * Holds a scheme, a relative URL and a port, each of which may be null.
 */
package com.pelriza.searchlight.model.resource

class ConfigurationUrl(var scheme: String?, var relativeUrl: String?, var port: Int?)
