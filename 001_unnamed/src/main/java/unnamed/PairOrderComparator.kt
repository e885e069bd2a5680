/*
 * Sorts IconData in descending order of the paired values that AdRankingUtils.compareSlotCounts
 * computes from both items and both keys.
 */
package unnamed

internal class PairOrderComparator(
  private val keyOne: Int?,
  private val keyTwo: Int?
) : Comparator<IconData> {
  override fun compare(
    a: IconData,
    b: IconData
  ): Int {
    val (keyOneA, keyOneB) = AdRankingUtils.compareSlotCounts(a, b, keyOne, keyTwo)
    return keyOneB.compareTo(keyOneA)
  }
}
