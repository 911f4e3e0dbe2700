/*
 * Connects a resource to a parent resource by int id, by object and by string id, labelled with an
 * association type.
 */
package com.pelriza.searchlight.model.resource

class ResourceAssociation(var resourceId: Int,
                          var parentResourceId: Int,
                          var resource: Resource,
                          var parentResource: Resource,
                          var associationType: String,
                          var resourceIdAsString: String,
                          var parentResourceIdAsString: String)
