/*
 * Compact card that previews up to two discount titles and a see-all link showing the total count.
 * Every constructor inflates view_discounts into this view and caches the three text views, so
 * setTitles and setOnSeeAllClickListener work any time after construction.
 */
package com.payment.paymentsdk.creditcard.view.customs

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.payment.paymentsdk.R

class DiscountsView : FrameLayout {
    private lateinit var view: FrameLayout
    private lateinit var discount1Title: AppCompatTextView
    private lateinit var discount2Title: AppCompatTextView
    private lateinit var seeAllDiscounts: AppCompatTextView
    constructor(context: Context) : super(context) {
        initViews(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        initViews(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    ){
        initViews(context)
    }

    private fun initViews(context: Context) {
        // With attachToRoot true, inflate returns this view itself, which is why the cast to
        // FrameLayout holds.
        view = LayoutInflater.from(context).inflate(R.layout.view_discounts, this, true) as FrameLayout

        discount1Title = view.findViewById(R.id.payment_sdk_discount_title_1)
        discount2Title = view.findViewById(R.id.payment_sdk_discount_title_2)
        seeAllDiscounts = view.findViewById(R.id.payment_sdk_discount_see_all)

    }
    /**
     * Titles must hold at least one entry, and the second line is made visible only for two or
     * more. For example, three titles fill both lines and pass 3 to the see-all string.
     */
    fun setTitles(titles: List<String>){
        discount1Title.text = titles[0]
        if (titles.size > 1){
            discount2Title.visibility = View.VISIBLE
            discount2Title.text = titles[1]
        }
        seeAllDiscounts.text = context.getString(R.string.payment_sdk_discount_see_all, titles.size)
    }

    fun setOnSeeAllClickListener(onClickListener: View.OnClickListener){
        seeAllDiscounts.setOnClickListener(onClickListener)
    }
}
