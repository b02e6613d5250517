/*
 * Does one of two things depending on the launch intent: it posts a next-train notification and
 * closes, or it builds a settings and status screen entirely in code. Both notification paths read
 * the last stored JSON from Prefs, decode a header, format a title and text, and send them as
 * "title" and "text" extras to NextTrainNotifyReceiver. The settings screen reads its starting
 * values from Prefs, writes changes back to Prefs, and then broadcasts an APPWIDGET_UPDATE to
 * NextTrainWidgetProvider so placed widgets redraw. Further buttons schedule an exact one-minute
 * test alarm or re-enqueue the NextTrainWorker jobs. The status lines are computed once, when the
 * screen is built, and stay fixed while it is open.
 */
package dev.eldeza.android.actions

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.work.WorkManager

import dev.eldeza.android.notify.NextTrainNotifyReceiver
import dev.eldeza.android.widget.Json
import dev.eldeza.android.widget.NextTrainWidgetProvider
import dev.eldeza.android.widget.NextTrainWorker
import dev.eldeza.android.widget.Prefs

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class QuickActionsActivity : Activity() {
    companion object {
        /**
         * When the launch intent carries this action, the activity sends the broadcast and
         * finishes without showing any UI.
         */
        const val ACTION_NOTIFY_NEXT = "dev.eldeza.android.action.NOTIFY_NEXT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Check if we're being called from a notification
        try {
            // The catch also covers handleNotificationAction, so if that throws, finish() is never
            // reached and the activity falls through to the settings screen.
            if (intent?.action == ACTION_NOTIFY_NEXT) {
                handleNotificationAction()
                finish()
                return
            }
        } catch (e: Exception) {
            // If intent is null or invalid, continue to show config interface
        }
        
        // If not from notification, show the configuration interface
        showConfigInterface()
    }

    /**
     * Builds the same title and text as sendNotification but lets exceptions escape to onCreate.
     * For example, coach "12", seat "45", train "6201", destination "Lyon" and a departure at
     * 14:05 local time give the title "Voiture 12 • Siège 45" and the text "Train 6201 à 14:05 →
     * Lyon".
     */
    private fun handleNotificationAction() {
        // Get the current header info to show in notification
        val json = Prefs.getLastJson(this)
        // With no stored JSON the header is null, so every field below is null and the fallbacks
        // apply.
        val header = json?.let { Json.decodeHeader(it) }
        
        val dest = header?.destinationLabel.orEmpty()
        // timeFr is used only when parsing departureDate throws. If departureDate is null, the let
        // block yields null and the elvis gives "", so the text reads "à " with nothing after it.
        val time = try {
            header?.departureDate?.let {
                val t = Instant.parse(it)
                val zdt = ZonedDateTime.ofInstant(t, ZoneId.systemDefault())
                // The HH:mm pattern gives a 24-hour time in the device's zone, such as 09:05.
                zdt.format(DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE))
            }
        } catch (_: Exception) {
            header?.timeFr
        } ?: ""
        
        val coachNum = header?.coachNumber
        val seatNum = header?.seatNumber
        
        // The seat title needs both values to be non-empty. If either one is missing, the generic
        // title is used instead.
        val title = if (!coachNum.isNullOrEmpty() && !seatNum.isNullOrEmpty()) {
            "Voiture $coachNum • Siège $seatNum"
        } else {
            "Prochain train"
        }
        val parts = mutableListOf<String>()
        val trainNumber = header?.trainNumber
        if (!trainNumber.isNullOrEmpty()) parts.add("Train $trainNumber")
        // The time part is always added, even when empty, while the train and destination parts
        // are optional.
        parts.add("à $time")
        if (dest.isNotEmpty()) parts.add("→ $dest")
        val text = parts.joinToString(" ")
        
        // This is an explicit broadcast to the receiver class, with the payload carried in the
        // "title" and "text" extras.
        val broadcast = Intent(this, NextTrainNotifyReceiver::class.java)
            .putExtra("title", title)
            .putExtra("text", text)
        sendBroadcast(broadcast)
    }

    /**
     * Builds the view tree FrameLayout > ScrollView > vertical LinearLayout. All paddings and
     * sizes in this class are raw pixels, not dp.
     */
    private fun showConfigInterface() {
        val mainLayout = android.widget.FrameLayout(this)
        val scrollView = android.widget.ScrollView(this)
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            // The alpha byte 0xB3 is 179 of 255, which is about 70% opacity.
            setBackgroundColor(0xB3000000.toInt()) // Semi-transparent black background
        }

        // Title
        val title = TextView(this).apply {
            text = "Widget Configuration"
            textSize = 20f
            setPadding(0, 0, 0, 24)
            setTextColor(0xFFFFFFFF.toInt())
        }
        layout.addView(title)

        // Appearance section
        val appearanceSection = android.widget.TextView(this).apply {
            text = "Appearance"
            textSize = 16f
            setPadding(0, 0, 0, 12)
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
        }
        layout.addView(appearanceSection)

        // Version transparency slider
        val versionText = android.widget.TextView(this).apply {
            // The stored alpha is a float from 0 to 1 shown as a truncated percent. For example,
            // 0.555 shows as 55%.
            text = "Version transparency: ${(Prefs.getVersionAlpha(this@QuickActionsActivity) * 100).toInt()}%"
        }
        layout.addView(versionText)

        // Progress 0..100 maps linearly onto alpha 0.0..1.0.
        val versionSeekBar = android.widget.SeekBar(this).apply {
            max = 100
            progress = (Prefs.getVersionAlpha(this@QuickActionsActivity) * 100).toInt()
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only the label follows the drag. Nothing is saved until the finger is
                    // lifted.
                    versionText.text = "Version transparency: $progress%"
                }
                override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {
                    // Save the transparency value immediately and refresh widget
                    val alpha = progress.toFloat() / 100f
                    // Here, progress is the SeekBar's own property from the apply receiver,
                    // because this callback has no parameter of that name. For example, releasing
                    // at 40 stores 0.4.
                    Prefs.setVersionAlpha(this@QuickActionsActivity, alpha)
                    // Prefs are written before the widget is told to redraw, so the redraw sees
                    // the new value.
                    updateWidget()
                }
            })
        }
        layout.addView(versionSeekBar)

        // Color settings
        val colorSection = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(0, 16, 0, 0)
        }

        // Main text color
        colorSection.addView(createColorButton("Main Text Color", Prefs.getMainTextColor(this)) {
            // Each key passed to showColorPicker must match a branch of its when blocks, or the
            // picker starts at -1 and Apply saves nothing. The swatch in this row keeps the color
            // from build time and does not change after Apply.
            showColorPicker("main")
        })

        // Secondary text color
        colorSection.addView(createColorButton("Secondary Text Color", Prefs.getSecondaryTextColor(this)) {
            showColorPicker("secondary")
        })

        // Highlight color
        colorSection.addView(createColorButton("Highlight Flash Color", Prefs.getHighlightColor(this)) {
            showColorPicker("highlight")
        })

        // Highlight text color
        colorSection.addView(createColorButton("Highlight Numbers Color", Prefs.getHighlightTextColor(this)) {
            showColorPicker("highlightText")
        })

        // Warning color
        colorSection.addView(createColorButton("Warning Color (Non-first Choice)", Prefs.getWarningColor(this)) {
            showColorPicker("warning")
        })

        // All five color rows sit in one vertical container, which is then added below the
        // transparency slider.
        layout.addView(colorSection)

        // Notifications section
        val separator = android.widget.TextView(this).apply {
            text = "Notifications"
            textSize = 16f
            setPadding(0, 24, 0, 12)
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
        }
        layout.addView(separator)

        // Notification timing setting
        val notificationTimeText = android.widget.TextView(this).apply {
            text = "Notify ${Prefs.getNotificationMinutesBefore(this@QuickActionsActivity)} minutes before departure"
        }
        layout.addView(notificationTimeText)

        // The bar runs from 0 to 60, but both callbacks raise anything under 5 to 5. Dragging to 3
        // shows and saves 5 while the thumb stays at 3.
        val notificationTimeSeekBar = android.widget.SeekBar(this).apply {
            max = 60
            progress = Prefs.getNotificationMinutesBefore(this@QuickActionsActivity)
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                    val minutes = if (progress < 5) 5 else progress
                    notificationTimeText.text = "Notify $minutes minutes before departure"
                }
                override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {
                    // Save the notification time immediately
                    val minutes = if (progress < 5) 5 else progress
                    // The clamped minutes are saved only on release, with no widget refresh,
                    // because this value does not affect widget drawing here.
                    Prefs.setNotificationMinutesBefore(this@QuickActionsActivity, minutes)
                }
            })
        }
        layout.addView(notificationTimeSeekBar)

        // Notification button
        val notificationButton = android.widget.Button(this).apply {
            text = "Send Notification"
            setPadding(0, 16, 0, 0)
            setOnClickListener {
                // Sends the same content as the notify-action path immediately, without an alarm.
                sendNotification()
            }
        }
        layout.addView(notificationButton)

        // Test alarm button
        val testAlarmButton = android.widget.Button(this).apply {
            text = "Test 1-Minute Alarm"
            setPadding(0, 8, 0, 0)
            setOnClickListener {
                // Checks the permissions first, then schedules an alarm one minute ahead.
                scheduleTestAlarm()
            }
        }
        layout.addView(testAlarmButton)

        // Restart auto-refresh button
        val restartAutoRefreshButton = android.widget.Button(this).apply {
            text = "Restart Auto-Refresh"
            setPadding(0, 8, 0, 0)
            setOnClickListener {
                // Cancels and re-enqueues the worker jobs, then shows a toast with the result.
                restartAutoRefresh()
            }
        }
        layout.addView(restartAutoRefreshButton)

        // Status section
        val autoRefreshSection = android.widget.TextView(this).apply {
            text = "Status"
            textSize = 16f
            setPadding(0, 24, 0, 12)
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
        }
        layout.addView(autoRefreshSection)

        // Next notification time
        val nextNotificationText = android.widget.TextView(this).apply {
            // The time is stored as epoch milliseconds, and 0 or less is treated as nothing
            // scheduled.
            val nextNotifTime = Prefs.getNextNotificationTime(this@QuickActionsActivity)
            val nextNotifId = Prefs.getNextNotificationId(this@QuickActionsActivity)
            val timeText = if (nextNotifTime > 0) {
                try {
                    val instant = Instant.ofEpochMilli(nextNotifTime)
                    val zdt = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())
                    // Renders, for example, "14:05 (03/07)", meaning day and then month.
                    zdt.format(DateTimeFormatter.ofPattern("HH:mm (dd/MM)", Locale.FRANCE))
                } catch (e: Exception) {
                    "Invalid time"
                }
            } else {
                "None scheduled"
            }
            // A null or blank id shows as "None".
            val idText = if (nextNotifId.isNullOrBlank()) "None" else nextNotifId
            text = "Next notification: $timeText\nNotification ID: $idText"
            textSize = 12f
            setPadding(0, 0, 0, 4)
            setTextColor(0xFF888888.toInt())
        }
        layout.addView(nextNotificationText)

        // Exact alarm permission status
        val exactAlarmStatus = android.widget.TextView(this).apply {
            // canScheduleExactAlarms exists only from API 31 (Android 12), so older versions are
            // reported as allowed.
            val canScheduleExact = if (Build.VERSION.SDK_INT >= 31) {
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.canScheduleExactAlarms()
            } else {
                true // Pre-Android 12 doesn't need permission
            }
            text = if (Build.VERSION.SDK_INT >= 31) {
                "Exact alarm permission: ${if (canScheduleExact) "✓ Granted" else "✗ Denied"}"
            } else {
                "Exact alarm permission: ✓ Not required (Android < 12)"
            }
            textSize = 12f
            setPadding(0, 0, 0, 4)
            // The color is green when exact alarms can be scheduled and red otherwise, including
            // the not-required case, which counts as granted.
            setTextColor(if (canScheduleExact) 0xFF00AA00.toInt() else 0xFFAA0000.toInt())
        }
        layout.addView(exactAlarmStatus)

        // Last auto-updated timestamp
        val autoUpdateStatusText = android.widget.TextView(this).apply {
            val lastAutoUpdated = Prefs.getLastAutoUpdated(this@QuickActionsActivity)
            val (timeText, color) = if (lastAutoUpdated > 0) {
                try {
                    // SimpleDateFormat uses the default locale and zone. The age is truncated by
                    // integer division, so 1,500,000 ms ago shows as 25 min.
                    val sdf = java.text.SimpleDateFormat("HH:mm")
                    val date = java.util.Date(lastAutoUpdated)
                    val timeStr = sdf.format(date)
                    val now = System.currentTimeMillis()
                    val minutesAgo = ((now - lastAutoUpdated) / 1000 / 60).toInt()
                    // An auto update up to 20 minutes old shows green, and anything older shows
                    // orange, never red.
                    val colorResult = if (minutesAgo <= 20) 0xFF00AA00.toInt() else 0xFFFF8800.toInt()
                    "Last auto update: $timeStr (${minutesAgo} min ago)" to colorResult
                } catch (e: Exception) {
                    "Last auto update: Invalid time" to 0xFFAA0000.toInt()
                }
            } else {
                "Last auto update: Never" to 0xFFAA0000.toInt()
            }
            text = timeText
            textSize = 12f
            setPadding(0, 0, 0, 4)
            setTextColor(color)
        }
        layout.addView(autoUpdateStatusText)

        // Last manually updated timestamp
        val manualUpdateStatusText = android.widget.TextView(this).apply {
            // The manual update line stays gray whatever its age. Only a formatting failure turns
            // it red.
            val lastManualUpdated = Prefs.getLastManualUpdated(this@QuickActionsActivity)
            val (timeText, color) = if (lastManualUpdated > 0) {
                try {
                    val sdf = java.text.SimpleDateFormat("HH:mm")
                    val date = java.util.Date(lastManualUpdated)
                    val timeStr = sdf.format(date)
                    val now = System.currentTimeMillis()
                    val minutesAgo = ((now - lastManualUpdated) / 1000 / 60).toInt()
                    "Last manual update: $timeStr (${minutesAgo} min ago)" to 0xFF888888.toInt()
                } catch (e: Exception) {
                    "Last manual update: Invalid time" to 0xFFAA0000.toInt()
                }
            } else {
                "Last manual update: Never" to 0xFF888888.toInt()
            }
            text = timeText
            textSize = 12f
            setPadding(0, 0, 0, 4)
            setTextColor(color)
        }
        layout.addView(manualUpdateStatusText)

        // Last successful update timestamp
        val lastUpdateStatusText = android.widget.TextView(this).apply {
            val lastUpdated = Prefs.getLastUpdated(this@QuickActionsActivity)
            val (timeText, color) = if (lastUpdated > 0) {
                try {
                    val sdf = java.text.SimpleDateFormat("HH:mm")
                    val date = java.util.Date(lastUpdated)
                    val timeStr = sdf.format(date)
                    val now = System.currentTimeMillis()
                    val minutesAgo = ((now - lastUpdated) / 1000 / 60).toInt()
                    // The successful update line has three bands: 25 min shows green, 45 min
                    // orange, and 130 min red.
                    val colorResult = when {
                        minutesAgo <= 30 -> 0xFF00AA00.toInt() // Green: Good
                        minutesAgo <= 120 -> 0xFFFF8800.toInt() // Orange: Getting old
                        else -> 0xFFAA0000.toInt() // Red: Very old
                    }
                    "Last successful update: $timeStr (${minutesAgo} min ago)" to colorResult
                } catch (e: Exception) {
                    "Last successful update: Invalid time" to 0xFFAA0000.toInt()
                }
            } else {
                "Last successful update: Never" to 0xFFAA0000.toInt()
            }
            text = timeText
            textSize = 12f
            setPadding(0, 0, 0, 4)
            setTextColor(color)
        }
        layout.addView(lastUpdateStatusText)

        // The content wraps its height inside the ScrollView, so it scrolls only when taller than
        // the screen.
        scrollView.addView(layout, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        
        val scrollLayoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Centering vertically keeps a short form in the middle of the screen instead of at
            // the top.
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        mainLayout.addView(scrollView, scrollLayoutParams)

        setContentView(mainLayout)
    }

    /**
     * Returns a horizontal row holding a button that runs onClick and a 60×60 px swatch of
     * currentColor.
     */
    private fun createColorButton(text: String, currentColor: Int, onClick: () -> Unit): android.widget.LinearLayout {
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, 8, 0, 0)

            val button = android.widget.Button(this@QuickActionsActivity).apply {
                this.text = text
                setOnClickListener { onClick() }
                // Width 0 with weight 1 lets the button take all the width left over after the
                // swatch and its margin.
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                )
            }

            val colorPreview = android.view.View(this@QuickActionsActivity).apply {
                // This plain color is replaced at the end of the block by the bordered drawable,
                // which carries the same color.
                setBackgroundColor(currentColor)
                layoutParams = android.widget.LinearLayout.LayoutParams(60, 60).apply {
                    setMargins(16, 0, 0, 0)
                }
                // Add border
                val border = android.graphics.drawable.GradientDrawable().apply {
                    setColor(currentColor)
                    setStroke(2, 0xFF666666.toInt())
                    // The swatch gets a 2 px gray stroke and 8 px rounded corners.
                    cornerRadius = 8f
                }
                background = border
            }

            addView(button)
            addView(colorPreview)
        }
    }

    private fun showColorPicker(colorType: String) {
        // An unknown key falls to -1, which is 0xFFFFFFFF, so the picker opens on opaque white.
        val currentColor = when (colorType) {
            "main" -> Prefs.getMainTextColor(this)
            "secondary" -> Prefs.getSecondaryTextColor(this)
            "highlight" -> Prefs.getHighlightColor(this)
            "warning" -> Prefs.getWarningColor(this)
            "highlightText" -> Prefs.getHighlightTextColor(this)
            else -> -1
        }

        // Simple RGB color picker using SeekBars and a hex input
        val dialogLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }

        // Color preview
        val colorPreview = android.view.View(this).apply {
            setBackgroundColor(currentColor)
            layoutParams = android.widget.LinearLayout.LayoutParams(100, 100).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        dialogLayout.addView(colorPreview)

        // RGB sliders
        var redValue = android.graphics.Color.red(currentColor)
        // These vars are captured by every listener below and read by Apply, so they are the
        // dialog's single color state. Color.rgb on Apply always gives an opaque color, so any
        // alpha in the stored color is dropped.
        var greenValue = android.graphics.Color.green(currentColor)
        var blueValue = android.graphics.Color.blue(currentColor)

        val redLabel = android.widget.TextView(this).apply {
            text = "Red: $redValue"
        }
        dialogLayout.addView(redLabel)

        val redSeekBar = android.widget.SeekBar(this).apply {
            max = 255
            progress = redValue
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                    redValue = progress
                    redLabel.text = "Red: $redValue"
                    // The preview is rebuilt from all three channels on each change, not just the
                    // one that moved.
                    colorPreview.setBackgroundColor(android.graphics.Color.rgb(redValue, greenValue, blueValue))
                }
                override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
            })
        }
        dialogLayout.addView(redSeekBar)

        val greenLabel = android.widget.TextView(this).apply {
            text = "Green: $greenValue"
        }
        dialogLayout.addView(greenLabel)

        val greenSeekBar = android.widget.SeekBar(this).apply {
            max = 255
            progress = greenValue
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                    greenValue = progress
                    greenLabel.text = "Green: $greenValue"
                    colorPreview.setBackgroundColor(android.graphics.Color.rgb(redValue, greenValue, blueValue))
                }
                override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
            })
        }
        dialogLayout.addView(greenSeekBar)

        val blueLabel = android.widget.TextView(this).apply {
            text = "Blue: $blueValue"
        }
        dialogLayout.addView(blueLabel)

        val blueSeekBar = android.widget.SeekBar(this).apply {
            max = 255
            progress = blueValue
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                    blueValue = progress
                    blueLabel.text = "Blue: $blueValue"
                    colorPreview.setBackgroundColor(android.graphics.Color.rgb(redValue, greenValue, blueValue))
                }
                override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
            })
        }
        dialogLayout.addView(blueSeekBar)

        // Hex input option
        val hexLabel = android.widget.TextView(this).apply {
            text = "Hex:"
            setPadding(0, 16, 0, 8)
        }
        dialogLayout.addView(hexLabel)

        val hexInput = android.widget.EditText(this).apply {
            // The mask drops the alpha byte. For example, 0x80FF8800 shows as "FF8800".
            val hex = "%06X".format(0xFFFFFF and currentColor)
            setText(hex)
            hint = "FFFFFF"
            inputType = android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // The length filter caps the input at 6 characters, which is exactly the RRGGBB length
            // accepted below.
            filters = arrayOf(android.text.InputFilter.LengthFilter(6))
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {
                    try {
                        val hexStr = s.toString().trim()
                        // Only a full six-character string is parsed. Non-hex characters make
                        // parseColor throw, and the catch leaves the current color unchanged.
                        if (hexStr.length == 6) {
                            val newColor = android.graphics.Color.parseColor("#$hexStr")
                            redValue = android.graphics.Color.red(newColor)
                            greenValue = android.graphics.Color.green(newColor)
                            blueValue = android.graphics.Color.blue(newColor)
                            redLabel.text = "Red: $redValue"
                            greenLabel.text = "Green: $greenValue"
                            blueLabel.text = "Blue: $blueValue"
                            // Setting progress here fires each bar's onProgressChanged, which
                            // writes the same channel values again and redraws the preview.
                            redSeekBar.progress = redValue
                            greenSeekBar.progress = greenValue
                            blueSeekBar.progress = blueValue
                            colorPreview.setBackgroundColor(newColor)
                        }
                    } catch (e: Exception) {
                        // Invalid hex, ignore
                    }
                }
            })
        }
        dialogLayout.addView(hexInput)

        // Color presets
        val presetsLabel = android.widget.TextView(this).apply {
            text = "Presets:"
            setPadding(0, 16, 0, 8)
        }
        dialogLayout.addView(presetsLabel)

        val presetLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
        }

        val presetColors = intArrayOf(
            0xFFFFFFFF.toInt(), // White
            0xFF000000.toInt(), // Black
            0xFF808080.toInt(), // Gray
            0xFFFF0000.toInt(), // Red
            0xFF00FF00.toInt(), // Green
            0xFF0000FF.toInt(), // Blue
            0xFFFFFF00.toInt(), // Yellow
            0xFFFF8000.toInt(), // Orange
            0xFF8000FF.toInt(), // Violet
            0xFF00FFFF.toInt()  // Cyan
        )

        // Each preset is a 40×40 px swatch that, when tapped, loads its color into the vars,
        // labels, bars, hex field and preview. Setting the hex text also runs afterTextChanged,
        // which parses the same six digits once more.
        presetColors.forEach { color ->
            val presetButton = android.view.View(this).apply {
                setBackgroundColor(color)
                layoutParams = android.widget.LinearLayout.LayoutParams(40, 40).apply {
                    setMargins(4, 4, 4, 4)
                }
                setOnClickListener {
                    redValue = android.graphics.Color.red(color)
                    greenValue = android.graphics.Color.green(color)
                    blueValue = android.graphics.Color.blue(color)
                    redLabel.text = "Red: $redValue"
                    greenLabel.text = "Green: $greenValue"
                    blueLabel.text = "Blue: $blueValue"
                    redSeekBar.progress = redValue
                    greenSeekBar.progress = greenValue
                    blueSeekBar.progress = blueValue
                    val hex = "%06X".format(0xFFFFFF and color)
                    hexInput.setText(hex)
                    colorPreview.setBackgroundColor(color)
                }
                // This makes the swatch's ColorDrawable fully opaque. The presets are already
                // opaque, so the shown color is unchanged.
                background?.alpha = 255
            }
            presetLayout.addView(presetButton)
        }
        dialogLayout.addView(presetLayout)

        // The title uses the raw key, such as "Choose highlightText color". Cancel discards the
        // edits, because only Apply writes to Prefs.
        android.app.AlertDialog.Builder(this)
            .setTitle("Choose $colorType color")
            .setView(dialogLayout)
            .setPositiveButton("Apply") { _, _ ->
                val newColor = android.graphics.Color.rgb(redValue, greenValue, blueValue)
                // A key with no branch saves nothing, but the widget is still told to refresh.
                when (colorType) {
                    "main" -> Prefs.setMainTextColor(this, newColor)
                    "secondary" -> Prefs.setSecondaryTextColor(this, newColor)
                    "highlight" -> Prefs.setHighlightColor(this, newColor)
                    "warning" -> Prefs.setWarningColor(this, newColor)
                    "highlightText" -> Prefs.setHighlightTextColor(this, newColor)
                }
                // Refresh the widget immediately
                updateWidget()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }


    /**
     * Builds the same title and text as handleNotificationAction, but any exception is swallowed,
     * so the button simply does nothing on failure.
     */
    private fun sendNotification() {
        try {
            // Get the current header info to show in notification
            val json = Prefs.getLastJson(this)
            val header = json?.let { Json.decodeHeader(it) }
            
            val dest = header?.destinationLabel.orEmpty()
            // The time falls back to timeFr only if parsing throws, and a null departureDate ends
            // as "".
            val time = try {
                header?.departureDate?.let {
                    val t = Instant.parse(it)
                    val zdt = ZonedDateTime.ofInstant(t, ZoneId.systemDefault())
                    zdt.format(DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE))
                }
            } catch (_: Exception) {
                header?.timeFr
            } ?: ""
            
            val coachNum = header?.coachNumber
            val seatNum = header?.seatNumber
            
            // The seat title needs both the coach and the seat.
            val title = if (!coachNum.isNullOrEmpty() && !seatNum.isNullOrEmpty()) {
                "Voiture $coachNum • Siège $seatNum"
            } else {
                "Prochain train"
            }
            val parts = mutableListOf<String>()
            val trainNumber = header?.trainNumber
            if (!trainNumber.isNullOrEmpty()) parts.add("Train $trainNumber")
            parts.add("à $time")
            if (dest.isNotEmpty()) parts.add("→ $dest")
            val text = parts.joinToString(" ")
            
            val broadcast = Intent(this, NextTrainNotifyReceiver::class.java)
                .putExtra("title", title)
                .putExtra("text", text)
            // The broadcast goes straight to the receiver, with no alarm and no permission check
            // in this method.
            sendBroadcast(broadcast)
        } catch (e: Exception) {
            // If something goes wrong, silently fail
        }
    }

    /**
     * On API 33+ it stops with a toast if POST_NOTIFICATIONS is not granted. On API 31+ it stops
     * if exact alarms are not allowed. Otherwise it sets an exact alarm 60,000 ms ahead.
     */
    private fun scheduleTestAlarm() {
        try {
            // Check notification permission on Android 13+
            if (Build.VERSION.SDK_INT >= 33) {
                val hasPermission = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasPermission) {
                    Toast.makeText(this, "Notification permission required", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            val intent = Intent(this, NextTrainNotifyReceiver::class.java).apply {
                putExtra("title", "Test Alarm")
                putExtra("text", "This is a 1-minute test alarm notification")
            }

            // The fixed request code 2002 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
            // Pressing the button again replaces the pending test alarm rather than adding a
            // second one, and FLAG_IMMUTABLE is required when targeting API 31+.
            val pi = PendingIntent.getBroadcast(
                this,
                2002,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                Toast.makeText(this, "Exact alarm permission required", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Schedule for 1 minute from now
            val testTime = System.currentTimeMillis() + 60000 // 1 minute
            // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock time even in Doze.
            // The time is then saved so the status line can show it the next time the screen is
            // built.
            am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                testTime,
                pi
            )
            
            // Save the test time for status display
            Prefs.setNextNotificationTime(this, testTime)
            
            Toast.makeText(this, "Test alarm scheduled for 1 minute", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure, including a SecurityException from the alarm call, is reported in a
            // long toast with its message.
            Toast.makeText(this, "Failed to schedule alarm: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Cancels the unique work named "next-train-refresh", then 100 ms later on the main thread
     * enqueues the periodic job and a one-off refresh.
     */
    private fun restartAutoRefresh() {
        try {
            // First cancel the existing periodic work
            WorkManager.getInstance(this).cancelUniqueWork("next-train-refresh")
            
            // Restart after a short delay
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // This runs inside the delayed lambda, so the enqueue happens after the cancel has
                // been issued.
                NextTrainWorker.enqueuePeriodic(this)
                // Also trigger immediate refresh
                NextTrainWorker.enqueueNow(this)
                Toast.makeText(this, "Auto-refresh restarted", Toast.LENGTH_SHORT).show()
            }, 100)
        } catch (e: Exception) {
            // Only failures from the cancel or the post are caught here. An exception inside the
            // delayed lambda is raised later, outside this try.
            Toast.makeText(this, "Failed to restart: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with every widget id bound to NextTrainWidgetProvider, so each
     * placed instance redraws with the current Prefs. With no widgets placed, the id array is
     * empty.
     */
    private fun updateWidget() {
        // Update all widget instances
        val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(this)
        val componentName = android.content.ComponentName(this, NextTrainWidgetProvider::class.java)
        // The ids are looked up at call time, so widgets added or removed since the screen opened
        // are handled correctly.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        
        // Trigger widget update
        val updateIntent = Intent(this, NextTrainWidgetProvider::class.java).apply {
            action = android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        }
        sendBroadcast(updateIntent)
    }
}
