/*
 * Groups a nullable name, address, HTTP port and HTTPS port as strings.
 */
package com.pelriza.searchlight.model.resource

class UserAddressZone constructor(var name: String?, var address: String?, var httpPort: String?, var httpsPort: String?)
