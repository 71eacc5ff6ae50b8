/*
 * The native game player, started by Games.intent. The emulator core that plays a game natively is
 * not part of this project: the screen below is a plain full-screen stand-in for it, showing which
 * game would run. The back key opens GameMenuActivity; Restart starts the game over and Quit goes
 * back to the web app with Games.RESULT_WEB.
 */
package app.marquee.android

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class GameActivity : AppCompatActivity() {
  companion object { const val REQ_MENU = 1 }

  private lateinit var screen: TextView
  private var starts = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    screen = TextView(this).apply { setTextColor(Color.WHITE); setBackgroundColor(Color.BLACK); gravity = Gravity.CENTER; textSize = 20f }
    setContentView(screen)
    start()
  }

  /** (Re)starts the game: the stand-in only counts the starts. */
  private fun start() {
    starts++
    screen.text = "Game ${intent.getLongExtra("id", 0)} from ${intent.getStringExtra("origin")}\n(start $starts)"
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    startActivityForResult(Intent(this, GameMenuActivity::class.java), REQ_MENU)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != REQ_MENU) return
    when (resultCode) {
      GameMenuActivity.RESULT_RESET -> start()
      GameMenuActivity.RESULT_QUIT -> {
        setResult(Games.RESULT_WEB, Intent().putExtra(Games.EXTRA_WEB_URL, intent.getStringExtra(Games.EXTRA_WEB_URL)))
        finish()
      }
    }
  }
}
