package unnamed

/**
 * Wraps a [StaticResource] as a [ResourceBase].
 */
class ResourceHolder2(val resource: StaticResource) : ResourceBase()
