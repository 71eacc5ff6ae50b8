/*
 * Builds the intent that starts GameActivity with the server origin, token, game id and web URL as
 * extras, and fixes the extra name and result code shared with that activity.
 */
package app.marquee.android

import android.content.Context
import android.content.Intent

/** Launch and result contract for the native game player ([GameActivity]). */
object Games {
  /** Intent extra carrying the web URL of the game. */
  const val EXTRA_WEB_URL = "webUrl"
  /** Result code of the player for going back to the web app. */
  const val RESULT_WEB = 8

  fun intent(ctx: Context, origin: String, token: String, id: Long, webUrl: String) =
    Intent(ctx, GameActivity::class.java)
      .putExtra("origin", origin).putExtra("token", token).putExtra("id", id).putExtra(EXTRA_WEB_URL, webUrl)
}
