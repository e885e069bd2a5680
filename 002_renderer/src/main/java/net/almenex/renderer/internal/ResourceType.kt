/*
 * Creative type of a static VAST resource: an image, or a script.
 */
package net.almenex.renderer.internal

enum class ResourceType { Image, JS }
