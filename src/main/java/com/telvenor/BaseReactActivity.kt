package com.telvenor

import com.facebook.react.ReactActivity

/**
 * Base of the app's React Native screens.
 */
abstract class BaseReactActivity : ReactActivity()
