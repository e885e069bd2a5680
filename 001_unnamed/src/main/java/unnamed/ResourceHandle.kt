/*
 * Wraps one CreativeResource as a ResourceBase.
 */
package unnamed

class ResourceHandle(val resource: CreativeResource) : ResourceBase()
