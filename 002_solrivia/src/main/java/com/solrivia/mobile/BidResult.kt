/*
 * Models a bid outcome as either a Success, which carries response data and expiry, win and loss
 * callbacks, or a Failure, which carries an error string.
 */
package com.solrivia.mobile

sealed class BidResult {
    data class Success(
        val responseData: ResponseData
    ) : BidResult() {
        /**
         * Called when the bid has expired.
         */
        var onExpired: (() -> Unit)? = null

        /**
         * Internal callbacks invoked by notifyLoss/notifyWin.
         */
        internal var notifyLossAction: ((String, Double) -> Unit)? = null
        internal var notifyWinAction: (() -> Unit)? = null

        /**
         * Does nothing until notifyLossAction is assigned; notifyWin behaves the same way.
         */
        fun notifyLoss(winnerNetwork: String, winnerPrice: Double) {
            notifyLossAction?.invoke(winnerNetwork, winnerPrice)
        }

        fun notifyWin() {
            notifyWinAction?.invoke()
        }
    }

    data class Failure(
        val error: String
    ) : BidResult()
}
