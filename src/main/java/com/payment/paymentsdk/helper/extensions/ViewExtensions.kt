/*
 * Extensions that toggle a View's visibility, temporarily disable it, and animate its height open
 * or closed. expandView measures the view's natural height first and grows it from 1 px to that
 * height. collapseView shrinks it from its last measured height and finally sets it to GONE.
 */
package com.payment.paymentsdk.helper.extensions

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Re-enables the view after delay milliseconds through a Handler on the calling thread's Looper,
 * which blocks repeated taps meanwhile.
 */
fun View.disableTemporarily(
    delay: Long
) {
    isEnabled = false

    Handler().postDelayed(
        {

            isEnabled = true

        },
        delay
    )
}


/**
 * Measures at the parent's exact width with unbounded height to find the natural height; a parent
 * that is not a View fails the cast.
 */
fun View.expandView() {
    val v = this
    val matchParentMeasureSpec =
        View.MeasureSpec.makeMeasureSpec(
            (v.parent as View).width,
            View.MeasureSpec.EXACTLY
        )
    val wrapContentMeasureSpec =
        View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )

    v.measure(
        matchParentMeasureSpec,
        wrapContentMeasureSpec
    )

    val targetHeight =
        v.measuredHeight

    // Starts at 1 px rather than 0 so the now-visible view grows from a sliver.
    layoutParams.height = 1
    v.showView()

    val animation : Animation = object : Animation() {
        override fun applyTransformation(
            interpolatedTime: Float,
            t: Transformation?
        ) {
            layoutParams.height =
                when (interpolatedTime) {
                    // At the end, height switches to WRAP_CONTENT so later content changes resize
                    // the view; e.g. with targetHeight 200 at time 0.5, height is 100.
                    1f -> ViewGroup.LayoutParams.WRAP_CONTENT
                    else -> (targetHeight * interpolatedTime).toInt()
                }

            v.requestLayout()
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    animation.duration = 100L
    startAnimation(animation)
}


fun View.collapseView() {
    val v = this
    // Uses the height from the last measure pass; e.g. with 200 px at time 0.25, height becomes
    // 200 - 50 = 150.
    val height = v.measuredHeight
    val animation = object : Animation() {
        override fun applyTransformation(
            interpolatedTime: Float,
            t: Transformation?
        ) {
            when (interpolatedTime) {
                // On the final frame the view turns GONE, and its last partial height stays in
                // layoutParams.
                1f -> hideView()
                else -> {
                    v.layoutParams.height =
                        height - (height * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }
    animation.duration = 100L
    startAnimation(animation)
}


fun View.setVisibleIf(
    visible: Boolean?
) {
    // Null counts as false, so the view is hidden (GONE).
    when (visible) {
        true -> showView()
        else -> hideView()
    }
}

fun View.hideView() {
    visibility = View.GONE
}

fun View.showView() {
    visibility = View.VISIBLE
}

fun View.setOnClick(
    func: () -> Unit
) {
    setOnClickListener {
        func()
    }
}

fun <T : View> View.findViewByIdNonNull(
    id: Int
) : T =
    findViewById(
        id
    )
