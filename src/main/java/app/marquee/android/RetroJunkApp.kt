/*
 * Sets up process-wide state at start-up: build info, then the server store, then media, with
 * WebView debugging only in debuggable builds.
 */
package app.marquee.android

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView

class RetroJunkApp : Application() {
    lateinit var store: ServerStore
        private set
    override fun onCreate() {
        super.onCreate()
        BuildInfo.init(this)
        store = ServerStore(this)
        MediaCenter.init(this)
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true)
    }
}
