package unnamed

/**
 * [ResourceBase] that wraps a [resource].
 */
class ResourceHolder3(val resource: ResourceHolder) : ResourceBase()
