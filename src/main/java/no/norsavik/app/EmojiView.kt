/*
 * One anti-aliased, centre-aligned paint shared by every emoji shadow node for measuring.
 */
package no.norsavik.app

import android.graphics.Paint
import android.text.TextPaint

internal val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
