package unnamed

object RetryDecisions {
  /**
   * Distinct marker objects typed Any, so they can share a slot with ordinary results and be told
   * apart from them.
   */
  val NO_DECISION: Any = SentinelValue("NO_DECISION")
  val RETRY_ATOMIC: Any = SentinelValue("RETRY_ATOMIC")
}

/**
 * A marker whose only state is its name, printed by toString.
 */
private class SentinelValue(val name: String) {
  override fun toString() = name
}
