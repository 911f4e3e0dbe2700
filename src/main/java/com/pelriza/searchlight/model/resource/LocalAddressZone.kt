/*
 * Holds a zone's addresses, with its HTTP and HTTPS ports stored as strings.
 */
package com.pelriza.searchlight.model.resource

class LocalAddressZone(var address: Array<String>?,
                       var httpPort: String?,
                       var httpsPort: String?)
