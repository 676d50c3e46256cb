/*
 * Base view for an address section. bind() copies the given details into the fields and wires up
 * the country picker and the error display. read() copies the fields back into a details object,
 * and validate() runs DetailsValidator. A failed check posts a MissingInfoEvent to missingInfo,
 * and the observer added in bind() turns it into an error naming the field and opens the section.
 * bind() must therefore run before validation errors can show. Subclasses decide whether the name
 * field shows and which checks apply.
 */
package com.payment.paymentsdk.creditcard.view.customs

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.payment.paymentsdk.R
import com.payment.paymentsdk.helper.extensions.collapseView
import com.payment.paymentsdk.helper.extensions.disableTemporarily
import com.payment.paymentsdk.helper.extensions.expandView
import com.payment.paymentsdk.helper.extensions.findViewByIdNonNull
import com.payment.paymentsdk.helper.extensions.hideView
import com.payment.paymentsdk.helper.extensions.setOnClick
import com.payment.paymentsdk.helper.extensions.setVisibleIf
import com.payment.paymentsdk.helper.extensions.showView
import com.payment.paymentsdk.helper.utilities.CountryUtils
import com.payment.paymentsdk.sharedclasses.base.BaseBillingShippingDetails
import com.payment.paymentsdk.sharedclasses.sealed.MissingInfoEvent
import com.payment.paymentsdk.sharedclasses.validator.DetailsValidator

/**
 * A billing or shipping section: a title that opens and closes the address fields, checked by
 * DetailsValidator, with the failing field shown as the section's error.
 */
abstract class ExpandableDetailsView(context: Context, attrs: AttributeSet?, @StringRes title: Int) :
    LinearLayout(context, attrs) {

    /**
     * This init runs before the properties below, since Kotlin initialises in declaration order,
     * so the layout is inflated before its views are looked up.
     */
    init {
        orientation = VERTICAL
        inflate(context, R.layout.view_expandable_details, this)
    }

    private val content = findViewByIdNonNull<LinearLayout>(R.id.payment_sdk_details_content)
    private val error = findViewByIdNonNull<TextView>(R.id.payment_sdk_details_error)
    protected val name = findViewByIdNonNull<EditText>(R.id.payment_sdk_details_name)
    private val email = findViewByIdNonNull<EditText>(R.id.payment_sdk_details_email)
    private val phone = findViewByIdNonNull<EditText>(R.id.payment_sdk_details_phone)
    private val country = findViewByIdNonNull<TextView>(R.id.payment_sdk_details_country)
    private val city = findViewByIdNonNull<EditText>(R.id.payment_sdk_details_city)
    private val state = findViewByIdNonNull<EditText>(R.id.payment_sdk_details_state)
    private val addressLine = findViewByIdNonNull<EditText>(R.id.payment_sdk_details_address)
    private val zip = findViewByIdNonNull<EditText>(R.id.payment_sdk_details_zip)
    /**
     * Changed only by selectCountry. read() copies it into the details, while the country field
     * shows just the name.
     */
    private var countryCode: String? = null
    /**
     * Filled by DetailsValidator when a check fails.
     */
    private val missingInfo = MutableLiveData<MissingInfoEvent>()

    init {
        findViewByIdNonNull<TextView>(R.id.payment_sdk_details_title).apply {
            setText(title)
            // Tapping the title opens or closes the fields.
            setOnClick { if (content.visibility == VISIBLE) content.collapseView() else content.expandView() }
        }
    }

    protected fun bind(details: BaseBillingShippingDetails?, owner: LifecycleOwner, onCountryClick: () -> Unit) {
        // Null details leave the fields as they are, but the click handler and error observer
        // below are still set up.
        details?.let {
            name.setText(it.name)
            email.setText(it.email)
            phone.setText(it.phone)
            city.setText(it.city)
            state.setText(it.state)
            addressLine.setText(it.addressLine)
            zip.setText(it.zip)
            // An unknown code gives a null name, which is shown as empty text.
            selectCountry(it.countryCode, CountryUtils.nameFor(it.countryCode).orEmpty())
        }
        // A second tap while the picker opens would open another one.
        country.setOnClick {
            country.disableTemporarily(500L)
            onCountryClick()
        }
        // LiveData delivers to this observer only while owner is at least started.
        missingInfo.observe(owner) { showError(it) }
    }

    /** What the payer typed, into the given details. */
    protected fun <T : BaseBillingShippingDetails> read(details: T): T = details.apply {
        // Inside apply, the bare names refer to the details' properties, so the view fields need
        // this@ExpandableDetailsView.
        name = this@ExpandableDetailsView.name.text.toString()
        email = this@ExpandableDetailsView.email.text.toString()
        phone = this@ExpandableDetailsView.phone.text.toString()
        countryCode = this@ExpandableDetailsView.countryCode
        city = this@ExpandableDetailsView.city.text.toString()
        state = this@ExpandableDetailsView.state.text.toString()
        addressLine = this@ExpandableDetailsView.addressLine.text.toString()
        zip = this@ExpandableDetailsView.zip.text.toString()
    }

    /**
     * The shipping section passes isShipping as true, and optionalName comes from the subclass.
     */
    protected fun validate(details: BaseBillingShippingDetails, isShipping: Boolean, optionalName: Boolean) =
        DetailsValidator(details, isShipping).validate(missingInfo, optionalName)

    fun selectCountry(code: String?, name: String) {
        countryCode = code
        country.text = name
    }

    fun hideError() {
        error.hideView()
    }

    private fun showError(event: MissingInfoEvent) {
        val field = when (event) {
            MissingInfoEvent.DetailsMissing -> R.string.payment_sdk_details
            is MissingInfoEvent.NameMissing -> R.string.payment_sdk_name
            is MissingInfoEvent.EmailMissing -> R.string.payment_sdk_email
            is MissingInfoEvent.PhoneMissing -> R.string.payment_sdk_phone
            is MissingInfoEvent.CountryMissing -> R.string.payment_sdk_country
            is MissingInfoEvent.CityMissing -> R.string.payment_sdk_city
            is MissingInfoEvent.StateMissing -> R.string.payment_sdk_state
            is MissingInfoEvent.AddressLineMissing -> R.string.payment_sdk_address_line
            is MissingInfoEvent.ZipMissing -> R.string.payment_sdk_zip
        }
        error.text = context.getString(R.string.payment_sdk_error_invalid_field, context.getString(field))
        error.showView()
        // A collapsed section is opened so that the failing field can be seen.
        if (content.visibility != VISIBLE) content.expandView()
    }

    /**
     * The billing section uses this, because whether its name field shows depends on the link to
     * the card holder's name.
     */
    protected fun showName(show: Boolean) = name.setVisibleIf(show)
}
