/*
 * Groups an icon's resource, click-through URL, and click and view trackers.
 */
package unnamed

class IconResource(
  val resource:AdResource,
  val url:String?,
  val clickTracking:List<String>,
  val creativeViewTracking:ArrayList<String>
)
