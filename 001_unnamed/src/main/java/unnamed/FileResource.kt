package unnamed

import java.io.File

/**
 * Resource backed by a local file.
 */
internal class FileResource(val file: File) : BaseAdException()
