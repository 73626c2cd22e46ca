// Stand-in for the mediation host's com.cleversolutions.ads package: only what the adapter calls.
package com.cleversolutions.ads

class AdSize(val width: Int, val height: Int)

class AdsSettings {
    var mutedAdSounds = false
}
