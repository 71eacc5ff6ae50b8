/*
 * Builds a small pause screen in code: a title from the intent, three buttons and a note, stacked
 * in one vertical column. Every button finishes the activity. Restart and Quit set a result code
 * first, while Resume leaves the default result.
 */
package app.marquee.android

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** The game's pause menu (Android): Resume (closes this), Restart, Quit (each closes this with the reason). */
class GameMenuActivity : AppCompatActivity() {

  companion object {
    const val EXTRA_TITLE = "title"
    /**
     * The launching screen reads these codes. Resume and the back key set none, so the caller sees
     * the platform's default canceled result.
     */
    const val RESULT_RESET = 3
    const val RESULT_QUIT = 2
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This is 24dp in pixels, used as the column padding. Half of it separates the title and the
    // note from the buttons.
    val dp = (24 * resources.displayMetrics.density).toInt()
    val col = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp, dp, dp, dp); setBackgroundColor(Color.parseColor("#15171F"))
    }
    col.addView(TextView(this).apply {
      text = intent.getStringExtra(EXTRA_TITLE) ?: "Paused"; setTextColor(Color.WHITE); textSize = 22f
      setPadding(0, 0, 0, dp / 2)
    })
    val resume = addButton(col, "Resume") { finish() }
    addButton(col, "Restart game") { setResult(RESULT_RESET); finish() }
    addButton(col, "Quit game") { setResult(RESULT_QUIT); finish() }
    col.addView(TextView(this).apply {
      text = "Your in-game saves are kept on your server."; setTextColor(Color.parseColor("#9AA0AE")); textSize = 14f
      setPadding(0, dp / 2, 0, 0)
    })
    setContentView(col)
    // Focus starts on Resume, so a directional key or remote press begins on the least disruptive
    // choice.
    resume.requestFocus()
  }

  /**
   * Returns the button so the caller can focus it. Each button is added full width to the column.
   */
  private fun addButton(col: LinearLayout, label: String, onClick: () -> Unit) =
    Button(this).apply {
      text = label; isAllCaps = false; textSize = 18f; setOnClickListener { onClick() }
      col.addView(this, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
