/*
 * A card screen that marks its card completed once it is consumed and blocks back until then.
 */
package com.renrirel.knownuggetssdk.lms.activities

class LMSOverlayActivity : LMSCardBaseActivity()  {

    override fun onCardConsumed(cardId: String, fromQuiz: Boolean) {
        setCardCompleted(true)
    }

    override fun onBackPressed() {
        if (isConsumed()) super.onBackPressed()
    }
}
