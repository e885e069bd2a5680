package unnamed

/**
 * Click-through target together with its click tracking and custom click lists.
 */
internal class ClickTrackers(
    val clickThrough: ClickThrough?,
    val clickTrackingList: List<String>,
    val customClickList: List<String>
)
