// Stand-in for the ad service's reward; the service serves no ad, so none is ever granted.
package unnamed

class AdReward(val amount: Int)
