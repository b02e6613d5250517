/*
 * Keeps the widget's shared state in one private SharedPreferences file, so any component holding
 * a Context can read or write it by key. Each getter opens the store and reads a single key. Each
 * setter writes a single key through apply(), which updates the in-memory copy at once and saves
 * to disk in the background. Absent keys fall back to fixed defaults: 0 for timestamps, false for
 * flags, null for strings and a constant int for each color. No key depends on another, so the
 * calls need no particular order.
 */
package dev.eldeza.android.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences wrapper pour le widget.
 *
 * Centralise :
 * - le dernier JSON train affiché
 * - l'état "refreshing"
 * - l'état d'erreur de la dernière tentative de rafraîchissement
 * - un token de version en attente
 * - les timestamps "last click" par widgetId
 * - les couleurs et réglages de notification
 */
object Prefs {
  /**
   * Store file name shared by every accessor; renaming it leaves earlier values behind in the old
   * file, and all getters then return their defaults.
   */
  private const val NAME = "next_train_widget"

  /**
   * Each key string is the on-disk identity of its value; changing one makes the stored value
   * unreachable, as if it had never been set.
   */
  private const val KEY_LAST_JSON = "last_json"
  private const val KEY_REFRESHING = "refreshing"
  private const val KEY_LAST_UPDATED = "last_updated"
  private const val KEY_LAST_ERROR = "last_error"
  private const val KEY_PENDING_UPDATE_VERSION = "pending_update_version"
  /**
   * Concatenated with the widget id, so widget 42 uses "last_click_42"; nothing in this object
   * ever removes these per-widget entries.
   */
  private const val KEY_LAST_CLICK_PREFIX = "last_click_" // + widgetId
  private const val KEY_MAIN_TEXT_COLOR = "main_text_color"
  private const val KEY_SECONDARY_TEXT_COLOR = "secondary_text_color"
  private const val KEY_HIGHLIGHT_COLOR = "highlight_color"
  private const val KEY_HIGHLIGHT_TEXT_COLOR = "highlight_text_color"
  private const val KEY_VERSION_ALPHA = "version_alpha"
  private const val KEY_NEXT_NOTIFICATION_TIME = "next_notification_time"
  private const val KEY_NOTIFICATION_MINUTES_BEFORE = "notification_minutes_before"
  private const val KEY_LAST_AUTO_UPDATED = "last_auto_updated"
  private const val KEY_LAST_MANUAL_UPDATED = "last_manual_updated"
  private const val KEY_NEXT_NOTIFICATION_ID = "next_notification_id"
  private const val KEY_WARNING_COLOR = "warning_color"

  /**
   * Returns null until setLastJson has run once, so callers must handle a first launch with
   * nothing to show.
   */
  fun getLastJson(context: Context): String? =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_LAST_JSON, null)

  /**
   * The JSON is stored as given, with no parsing or size check.
   */
  fun setLastJson(context: Context, json: String) {
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    sp.edit().putString(KEY_LAST_JSON, json).apply()
  }

  /**
   * The flag survives process restarts and stays at its last value until this setter is called
   * again.
   */
  fun setRefreshing(context: Context, refreshing: Boolean) {
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    sp.edit().putBoolean(KEY_REFRESHING, refreshing).apply()
  }

  fun isRefreshing(context: Context): Boolean =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_REFRESHING, false)

  /** Enregistre le timestamp de la dernière mise à jour. */
  fun setLastUpdated(context: Context, millis: Long) {
    // Independent of the auto and manual timestamps below; setting this one leaves them unchanged.
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    sp.edit().putLong(KEY_LAST_UPDATED, millis).apply()
  }

  /** Timestamp de la dernière mise à jour (0 = jamais). */
  fun getLastUpdated(context: Context): Long =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_UPDATED, 0L)

  /**
   * État de la dernière tentative de rafraîchissement.
   *
   * - true : échec
   * - false : succès
   */
  fun setLastError(context: Context, error: Boolean) {
    // Stores only the outcome of the latest attempt; each call replaces the previous one, so no
    // history is kept.
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    sp.edit().putBoolean(KEY_LAST_ERROR, error).apply()
  }

  /** Voir [setLastError]. */
  fun getLastError(context: Context): Boolean =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_LAST_ERROR, false)

  /** Token de version en attente ; une valeur nulle ou vide le supprime. */
  fun setPendingUpdateVersion(context: Context, version: String?) {
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    val edit = sp.edit()
    // isNullOrBlank also covers whitespace, so "  " deletes the key; this setter therefore never
    // stores a blank token, and the getter returns null rather than an empty value.
    if (version.isNullOrBlank()) edit.remove(KEY_PENDING_UPDATE_VERSION) else edit.putString(KEY_PENDING_UPDATE_VERSION, version)
    edit.apply()
  }

  fun getPendingUpdateVersion(context: Context): String? =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_PENDING_UPDATE_VERSION, null)

  /** Stocke le dernier clic (ms) pour un widgetId. */
  fun setLastClick(context: Context, appWidgetId: Int, whenMs: Long) {
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    // A negative id such as -1 still yields a valid key, "last_click_-1".
    sp.edit().putLong(KEY_LAST_CLICK_PREFIX + appWidgetId, whenMs).apply()
  }

  /** Lit le dernier timestamp de clic (ms) pour un widgetId. */
  fun getLastClick(context: Context, appWidgetId: Int): Long {
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    // Returns 0 when this widget has no recorded click, which reads as a click at the epoch.
    return sp.getLong(KEY_LAST_CLICK_PREFIX + appWidgetId, 0L)
  }

  // Colors
  fun getMainTextColor(context: Context): Int =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_MAIN_TEXT_COLOR, 0xFFFFFFFF.toInt())

  /**
   * The color is stored as given, with no check on its value; the getter above returns its
   * constant only while the key is absent.
   */
  fun setMainTextColor(context: Context, color: Int) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(KEY_MAIN_TEXT_COLOR, color).apply()
  }

  fun getSecondaryTextColor(context: Context): Int =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_SECONDARY_TEXT_COLOR, 0xFF888888.toInt())

  fun setSecondaryTextColor(context: Context, color: Int) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SECONDARY_TEXT_COLOR, color).apply()
  }

  fun getHighlightColor(context: Context): Int =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_HIGHLIGHT_COLOR, 0xFFFFFFFF.toInt())

  fun setHighlightColor(context: Context, color: Int) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(KEY_HIGHLIGHT_COLOR, color).apply()
  }

  fun getHighlightTextColor(context: Context): Int =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_HIGHLIGHT_TEXT_COLOR, 0xFFFFFF00.toInt())

  fun setHighlightTextColor(context: Context, color: Int) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(KEY_HIGHLIGHT_TEXT_COLOR, color).apply()
  }

  /**
   * A missing key yields 0.6f; the setter below stores any float, including values outside 0 to 1.
   */
  fun getVersionAlpha(context: Context): Float =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getFloat(KEY_VERSION_ALPHA, 0.6f)

  fun setVersionAlpha(context: Context, alpha: Float) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putFloat(KEY_VERSION_ALPHA, alpha).apply()
  }

  /** Timestamp (ms) du prochain départ sélectionné (pour notification). */
  fun getNextNotificationTime(context: Context): Long =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_NEXT_NOTIFICATION_TIME, 0L)

  /** Stocke le timestamp (ms) du prochain départ sélectionné (pour notification). */
  fun setNextNotificationTime(context: Context, timeMs: Long) {
    // Overwrites the previous departure time; storing 0 makes the value the same as the absent
    // default.
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
      .edit().putLong(KEY_NEXT_NOTIFICATION_TIME, timeMs).apply()
  }

  /** Minutes avant le départ pour afficher la notification (par défaut 30). */
  fun getNotificationMinutesBefore(context: Context): Int =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_NOTIFICATION_MINUTES_BEFORE, 30)

  /**
   * Stored without a range check, so zero or negative minutes are kept as given.
   */
  fun setNotificationMinutesBefore(context: Context, minutes: Int) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
      .edit().putInt(KEY_NOTIFICATION_MINUTES_BEFORE, minutes).apply()
  }

  /* -------------------------------------------------------------------------------
   * Timestamps (ms) des dernières mises à jour automatique et manuelle
   * ------------------------------------------------------------------------------- */

  fun getLastAutoUpdated(context: Context): Long =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_AUTO_UPDATED, 0L)

  /**
   * Kept separate from the manual timestamp, so updating one never changes the other.
   */
  fun setLastAutoUpdated(context: Context, millis: Long) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
      .edit().putLong(KEY_LAST_AUTO_UPDATED, millis).apply()
  }

  /**
   * Returns 0 until a manual update has been recorded.
   */
  fun getLastManualUpdated(context: Context): Long =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_MANUAL_UPDATED, 0L)

  fun setLastManualUpdated(context: Context, millis: Long) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
      .edit().putLong(KEY_LAST_MANUAL_UPDATED, millis).apply()
  }

  fun getNextNotificationId(context: Context): String? =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_NEXT_NOTIFICATION_ID, null)

  /**
   * Uses the same blank-means-remove rule as setPendingUpdateVersion, so clearing the id is done
   * by passing null or "".
   */
  fun setNextNotificationId(context: Context, id: String?) {
    val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    val edit = sp.edit()
    if (id.isNullOrBlank()) edit.remove(KEY_NEXT_NOTIFICATION_ID) else edit.putString(KEY_NEXT_NOTIFICATION_ID, id)
    edit.apply()
  }

  fun getWarningColor(context: Context): Int =
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_WARNING_COLOR, 0xFFFF8800.toInt())

  /**
   * Overwrites any earlier value; the getter above returns its constant only while no warning
   * color has ever been stored.
   */
  fun setWarningColor(context: Context, color: Int) {
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(KEY_WARNING_COLOR, color).apply()
  }
}
