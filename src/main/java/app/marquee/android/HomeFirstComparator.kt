package app.marquee.android

/** Orders home URLs before the others. */
class HomeFirstComparator : Comparator<String> {
  /**
   * Each URL maps to 0 when Net.isHomeUrl accepts it and 1 otherwise. Ties return 0, so a stable
   * sort keeps their existing order.
   */
  override fun compare(a: String, b: String) =
    compareValues(if (Net.isHomeUrl(a)) 0 else 1, if (Net.isHomeUrl(b)) 0 else 1)
}
