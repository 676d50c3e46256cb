/*
 * Runs the card payment screen. It builds the form from the configuration in its arguments, checks
 * what the payer enters, and passes the card data to the view model, whose LiveData streams then
 * lead to a payment result, an error or a 3DS page. onCreateView wires the form, buttons, header,
 * amount, logo, observers, scanner and result listeners. Steps that need the fragment's view
 * property (theme attributes, saved-card locking, discount tracking) wait for onViewCreated.
 * config is read lazily and shared by every step, and takeTypedDetails writes the typed billing
 * and shipping into it just before submission. Once a 3DS redirect stores transactionRef,
 * validateAndGo refuses any further new-card submission.
 */
package com.payment.paymentsdk.creditcard.view

import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.getbouncer.cardscan.ui.f
import com.getbouncer.cardscan.ui.h
import com.payment.paymentsdk.PaymentActivity
import com.payment.paymentsdk.R
import com.payment.paymentsdk.creditcard.model.repo.CardRepository
import com.payment.paymentsdk.creditcard.view.cardform.view.CardEditText
import com.payment.paymentsdk.creditcard.view.cardform.view.CardForm
import com.payment.paymentsdk.creditcard.view.cardform.view.CvvEditText
import com.payment.paymentsdk.creditcard.view.customs.DiscountsView
import com.payment.paymentsdk.creditcard.view.customs.ExpandableBillingInfo
import com.payment.paymentsdk.creditcard.view.customs.ExpandableShippingInfo
import com.payment.paymentsdk.creditcard.viewmodel.CardPaymentViewModel
import com.payment.paymentsdk.creditcard.viewmodel.factory.CardPaymentViewModelFactory
import com.payment.paymentsdk.d3s.view.D3sFragment
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.helper.extensions.alert
import com.payment.paymentsdk.helper.extensions.findViewByIdNonNull
import com.payment.paymentsdk.helper.extensions.hideView
import com.payment.paymentsdk.helper.extensions.setOnClick
import com.payment.paymentsdk.helper.extensions.setFragmentResultListener
import com.payment.paymentsdk.helper.extensions.setVisibleIf
import com.payment.paymentsdk.helper.extensions.toast
import com.payment.paymentsdk.helper.utilities.CurrencyNameResolver
import com.payment.paymentsdk.integrationmodels.PaymentSdkCardDiscount
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkTokenise
import com.payment.paymentsdk.sharedclasses.base.PaymentFragment
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils
import com.payment.paymentsdk.sharedclasses.validator.ConfigurationValidator
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CardPaymentFragment : PaymentFragment() {

    /**
     * Set only by onThreeDsRedirect. While it is non-empty, validateAndGo returns error code "4"
     * instead of submitting again.
     */
    private var transactionRef: String? = null
    /**
     * These three lateinit fields are assigned in bindViews, which runs from onCreateView.
     * Anything that reads them, such as submitPayment or the country result handlers, must come
     * after that.
     */
    private lateinit var discountsView: DiscountsView
    private lateinit var expandableShippingInfo: ExpandableShippingInfo
    private lateinit var expandableBillingInfo: ExpandableBillingInfo
    /**
     * Created once in onCreateView by createCardScanner. startCardScan does nothing while it is
     * null.
     */
    private var cardScanner: f? = null

    /**
     * Read once, on first access, under the "ptConfig" key that newInstance writes. It is null
     * when the fragment was built without newInstance, and every use below tolerates that except
     * the paths guarded by isSavedCardWith3ds or setupCardNumberListener.
     */
    private val config: PaymentSdkConfigurationDetails? by lazy {
        arguments?.getParcelable("ptConfig")
    }

    /**
     * The factory runs on first access, which is the deviceInfo assignment in onCreateView. It
     * receives this same config object, and takeTypedDetails later mutates that object.
     */
    private val viewModel: CardPaymentViewModel by viewModels {
        CardPaymentViewModelFactory(
            CardRepository(SdkServiceUtils(AppConfig.apiKey)),
            ConfigurationValidator(config),
            config
        )
    }

    /**
     * Lazy because requireContext throws before the fragment is attached.
     */
    private val currencyNameResolver: CurrencyNameResolver by lazy { CurrencyNameResolver(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_payment_sdk_credit_card, container, false)
        // The insets listener has to be on the root before it is returned, so that padding is
        // applied when the view is attached.
        applyWindowInsets(view)
        val cardForm = view.findViewById<CardForm>(R.id.card_form)
        // This is the first use of viewModel, so the view model is created here. A missing plugin
        // name or version becomes an empty string.
        viewModel.deviceInfo = deviceInfoProvider.buildDeviceInfo(
            config?.pluginName.orEmpty(),
            config?.pluginVersion.orEmpty()
        )

        setupCardForm(cardForm)
        setupPayButton(view, cardForm)
        setupHeader(view)
        setupAmountAndLogo(view)
        // Observers are bound to viewLifecycleOwner, so they stop when this view is destroyed and
        // are re-added with a new view.
        observeViewModel(view)
        cardScanner = createCardScanner(cardForm)
        registerResultListeners()
        // The footer is set up last. It can return early when the app declares no manifest
        // meta-data, so nothing after it would run.
        setupFooter(view)
        return view
    }

    /**
     * Reads the app manifest's meta-data. Bundle.getBoolean gives false when the key is absent, so
     * the footer shows by default.
     */
    private fun hidePoweredBy(metaData: Bundle): Boolean = metaData.getBoolean("HidePTPoweredBy")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here and not in onCreateView because these helpers go through the fragment's view
        // property, which is null until onCreateView returns.
        applyThemeAttributes()
        // For a stored card with 3DS, the number field is locked to the masked card and the other
        // card fields are hidden before the countdown starts.
        if (isSavedCardWith3ds()) {
            hideSavedCardFields()
        }
        onBaseViewCreated()
        startCountdown()
        setupCardNumberListener()
    }

    private fun applyThemeAttributes() {
        // Passing a null attribute set with zero style arguments reads the values only from the
        // current theme. recycle in finally releases the TypedArray even if an apply step throws.
        val customThemeAttrs = requireContext().obtainStyledAttributes(
            null,
            R.styleable.PaymentSdkTheme,
            0,
            0
        )
        try {
            applyHideTitleBackground(customThemeAttrs)
            applyTitleAlignment(customThemeAttrs)
            applyShadowSettings(customThemeAttrs)
        } finally {
            customThemeAttrs.recycle()
        }
    }

    private fun applyHideTitleBackground(customThemeAttrs: TypedArray) {
        val hideScreenTitleBackground = customThemeAttrs.getBoolean(R.styleable.PaymentSdkTheme_payment_sdk_hideScreenTitleBackground, false)
        if (hideScreenTitleBackground) {
            view?.findViewById<TextView>(R.id.payment_sdk_tv_title)?.background = null
        }
    }

    private fun applyTitleAlignment(customThemeAttrs: TypedArray) {
        // An unset attribute yields Gravity.CENTER. That value is none of 0, 1 or 2, so
        // computeGravity's else branch gives a plain CENTER.
        val alignment = customThemeAttrs.getInt(
            R.styleable.PaymentSdkTheme_payment_sdk_screenTitleAlignment,
            Gravity.CENTER
        )
        view?.findViewById<TextView>(R.id.payment_sdk_tv_title)?.let { textView ->
            textView.gravity = computeGravity(alignment, textView.gravity)
        }
    }

    // Alignment values: 0 = start, 1 = center, 2 = end; anything else falls back to center.
    private fun computeGravity(alignment: Int, currentGravity: Int): Int {
        // The first three branches OR the new flag into the existing gravity instead of replacing
        // it, so bits the layout already set stay in place. Only the fallback overwrites the
        // gravity outright.
        return when (alignment) {
            0 -> currentGravity or Gravity.START
            1 -> currentGravity or Gravity.CENTER
            2 -> currentGravity or Gravity.END
            else -> Gravity.CENTER
        }
    }

    private fun applyShadowSettings(customThemeAttrs: TypedArray) {
        // When the theme sets this flag, the elevation of the discounts, card, amount and
        // pay-button views is zeroed, which removes their shadows.
        val hideViewsShadow = customThemeAttrs.getBoolean(R.styleable.PaymentSdkTheme_payment_sdk_hideViewsShadow, false)
        if (hideViewsShadow) {
            clearElevation(R.id.payment_sdk_discounts_container)
            clearElevation(R.id.pt_cl_credit_card)
            clearElevation(R.id.payment_sdk_ll_amount)
            clearElevation(R.id.pt2_pay_button_id)
        }
    }

    private fun clearElevation(@IdRes viewId: Int) {
        view?.findViewById<View>(viewId)?.elevation = 0f
    }

    private fun readMetaData(): Bundle? {
        // GET_META_DATA is needed for applicationInfo.metaData to be filled. Without it the bundle
        // would be null.
        val appInfo = requireContext().let { context ->
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }
        return appInfo.metaData
    }

    private fun setPoweredByLogo(metaData: Bundle, poweredByLogo: ImageView) {
        // getInt returns 0 for an absent key, and the takeIf drops it, so the layout's default
        // logo stays unless a positive resource id is configured.
        metaData.getInt("PTPoweredByLogo").takeIf { it > 0 }?.let {
            poweredByLogo.setImageResource(it)
        }
    }

    private fun setupFooter(view: View) {
        // If the app declares no meta-data, the footer keeps its layout defaults.
        val metaData = readMetaData() ?: return

        val footerLayout: ConstraintLayout = view.findViewByIdNonNull(R.id.payment_sdk_rl_footer)
        val poweredByLabel: TextView = view.findViewByIdNonNull(R.id.pt_tv_powered_by)
        val poweredByLogo: ImageView = view.findViewByIdNonNull(R.id.iv_powered_by)

        // Hiding the whole footer returns early, so the label and logo settings below only apply
        // to a visible footer.
        if (hidePoweredBy(metaData)) {
            hideFooter(footerLayout)
            return
        }
        if (hidePoweredByLabel(metaData)) {
            poweredByLabel.visibility = View.GONE
        }

        setPoweredByLogo(metaData, poweredByLogo)
    }

    private fun hideFooter(footerLayout: ConstraintLayout) {
        footerLayout.visibility = View.GONE
    }

    private fun hidePoweredByLabel(metaData: Bundle): Boolean =
        metaData.getBoolean("HidePTPoweredByLabel")

    private fun setupCardForm(cardForm: CardForm) {
        // The builder calls run before setup(requireActivity()). The scanner is hidden only when
        // hideCardScanner is explicitly true.
        cardForm.mobileNumberRequired(true).countryRequired(true).saveCardRequired(true).displayMode(2)
            .hideCardScanner(config?.hideCardScanner == true).setup(requireActivity())
        // A null flag or null config counts as linked, so the holder name is prefilled unless
        // linking is explicitly false. With no config, this sets null text.
        if (config?.linkBillingNameWithCardHolderName != false) {
            cardForm.cardholderNameEditText.setText(config?.billingDetails?.name)
        }
    }

    private fun applyWindowInsets(v: View) {
        // Only the top and bottom are padded, by the system bar sizes. Returning the insets
        // unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(v) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                top = systemBars.top,
                bottom = systemBars.bottom
            )
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-registered on every resume so that this callback sits above any callback added while
        // the fragment was paused.
        registerBackCallback()
    }

    /**
     * Created enabled, so back presses always go to the cancel confirmation while it is
     * registered.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBack()
        }
    }

    /**
     * One callback, bound to the view: each resume moves it to the top instead of adding another,
     * and it goes with the view.
     */
    private fun registerBackCallback() {
        backCallback.remove()
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }

    private fun setupHeader(v: View) {
        // pressBack calls the activity's onBackPressed, which goes through the dispatcher to
        // backCallback. The header arrow therefore shows the same confirmation as the system back
        // button.
        v.findViewByIdNonNull<View>(R.id.iv_back).setOnClick { pressBack() }
        val tvTitle: TextView = v.findViewByIdNonNull(R.id.payment_sdk_tv_title)
        // The title shows only for a non-empty screenTitle. A null or empty title hides it.
        tvTitle.setVisibleIf(!config?.screenTitle.isNullOrEmpty())
        tvTitle.text = config?.screenTitle
        // Without any logo the header is capped at 100 dp, converted by dpToPx.
        if (hasNoLogo()) {
            v.findViewByIdNonNull<ConstraintLayout>(R.id.payment_sdk_cl_header)
                .maxHeight = dpToPx(100)
        }
    }
    fun dpToPx(dp: Int): Int {
        // For example, 420 dpi gives a factor of 2.625, so 100 dp becomes 262 px.
        val density = resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return (dp * density).toInt()
    }
    private fun hasNoLogo() = config?.logoBitmap == null && config?.logoUrl == null

    private fun setupAmountAndLogo(v: View) {
        // Shows the configured amount first, or 0.0 with no amount. calculateDiscount later
        // rewrites it as the card number changes.
        setAmountText(v, config?.amount ?: 0.0)

        val ivLogo: ImageView = v.findViewByIdNonNull(R.id.pt_iv_logo)
        loadLogo(ivLogo)

        // bindViews calls setupDiscounts, which can make the discount view visible. The saved-card
        // check below runs afterward, so hiding it wins.
        bindViews(v)
        setupSaveCard(v)
        if (isSavedCardWith3ds()) {
            v.findViewById<View>(R.id.payment_sdk_discount_view).visibility = View.GONE
        }
    }

    private fun setupSaveCard(v: View) {
        val checkBox: AppCompatCheckBox = v.findViewByIdNonNull(R.id.cb_save_card)
        val tvSaveCard: TextView = v.findViewByIdNonNull(R.id.tv_save_card)
        val btPay: Button = v.findViewByIdNonNull(R.id.pt2_pay_button_id)
        val tvMust: TextView = v.findViewByIdNonNull(R.id.tv_must_check_toggle)
        // Both controls are hidden only when tokeniseType is NONE. With no config the type is
        // null, which counts as enabled.
        checkBox.setVisibleIf(isTokeniseEnabled())
        tvSaveCard.setVisibleIf(isTokeniseEnabled())
        // Merchant-mandatory tokenising locks the box checked. User-optional-default-on starts it
        // checked but leaves it clickable.
        checkBox.isClickable = !isMerchantMandatory()
        checkBox.isChecked = isMerchantMandatory() || isUserOptionalDefaultOn()
        tvMust.setVisibleIf(isUserMandatory())
        // In user-mandatory mode, pay stays disabled until the box is checked. The saved-card 3DS
        // path skips that gate.
        if (!isSavedCardWith3ds()) {
            btPay.isEnabled = !isUserMandatory()
        }
        // Only user-mandatory mode reacts to toggling: the pay button follows the box, and the
        // must-check message shows while pay is disabled.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isUserMandatory()) {
                btPay.isEnabled = isChecked
                tvMust.setVisibleIf(!btPay.isEnabled)
            }
        }
    }

    private fun setupPayButton(view: View, cardForm: CardForm) {
        view.findViewByIdNonNull<View>(R.id.pt2_pay_button_id).setOnClick { submitPayment(cardForm) }
        // The scanner touch handling is attached only when hideCardScanner is explicitly false, so
        // a null config gets none.
        if (config?.hideCardScanner == false) {
            setCardTouchListener(cardForm)
        }
    }

    private fun hideSavedCardFields() {
        // Called only when isSavedCardWith3ds holds, which guarantees the config, savedCardInfo
        // and token that the !! below rely on.
        view?.let { v ->
            v.findViewById<CardEditText>(R.id.bt_card_form_card_number)?.apply {
                isFocusableInTouchMode = false
                isEnabled = false
                // Clearing the key listener and focus-in-touch makes the field show the masked
                // card but accept no typing.
                keyListener = null
                setText(config!!.savedCardInfo!!.maskedCard)
                setIcon(config!!.savedCardInfo!!.cardType)
            }
            v.findViewById<View>(R.id.cardExpirationLayout).visibility = View.GONE
            v.findViewById<View>(R.id.showSaveCardNoLayout).visibility = View.GONE
            v.findViewById<View>(R.id.cardHolderLayout).visibility = View.GONE
            v.findViewById<View>(R.id.tv_must_check_toggle).visibility = View.GONE
        }
    }

    private fun setCardTouchListener(cardForm: CardForm) {
        cardForm.cardEditText.setOnTouchListener { _, event ->
            if (onCardTouched(cardForm, event)) return@setOnTouchListener true
            false
        }
    }

    private fun bindViews(v: View) {
        expandableBillingInfo = v.findViewByIdNonNull(R.id.payment_sdk_expandable_billing_info)
        expandableShippingInfo = v.findViewByIdNonNull(R.id.payment_sdk_expandable_shipping_info)
        discountsView = v.findViewById(R.id.payment_sdk_discount_view)
        setupDiscounts()
        setDiscountClickListener()
        expandableShippingInfo.setVisibleIf(config?.showShippingInfo == true)
        expandableBillingInfo.setVisibleIf(config?.showBillingInfo == true)
        // The billing section gets the configured details, this view's lifecycle, and
        // onBillingCountryClick for opening the country picker.
        expandableBillingInfo.setBillingDetails(
            config?.billingDetails,
            viewLifecycleOwner,
            ::onBillingCountryClick
        )
        // The value passed is the inverse of setupCardForm's check: true only when linking is
        // explicitly false.
        expandableBillingInfo.setLinkBillingName(config?.linkBillingNameWithCardHolderName == false)
        expandableShippingInfo.setShippingDetails(
            config?.shippingDetails,
            viewLifecycleOwner,
            config?.forceShippingInfoValidation
        ) {
            onShippingCountryClick()
        }
    }

    private fun setupCardNumberListener() {
        // This early return guarantees a non-null config for the !! in calculateDiscount, which
        // runs only through the listener set up here.
        if (config == null) return

        val cardForm = view?.findViewById<CardForm>(R.id.card_form) ?: return
        val originalAmountView = view?.findViewById<TextView>(R.id.pt_tv_original_amount) ?: return

        // Each change of card number recomputes the discount and rewrites the amount text.
        cardForm.setOnCardNumberChanged { number ->
            calculateDiscount(number, originalAmountView)
        }
    }

    private fun calculateDiscount(number: String, originalAmountView: TextView) {
        // For example, an amount of 200 with a matching 10 percent discount returns 180.0. The
        // original amount is then shown struck through as "200.0" plus the currency name, and the
        // main amount becomes "180.0" plus the currency name.
        val discount = discountedAmount(number, config!!.amount ?: 0.0, config!!.cardDiscount ?: emptyList())
        if (discount == null) {
            originalAmountView.visibility = View.GONE
        } else {
            originalAmountView.visibility = View.VISIBLE
            originalAmountView.paintFlags = originalAmountView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            val currency = currencyNameResolver.resolveCurrencyName(config?.currencyCode)
            originalAmountView.text = "${config?.amount} $currency"
        }

        // With no matching discount, the configured amount is restored, so deleting digits undoes
        // an earlier discount.
        val finalAmount = discount ?: config?.amount ?: 0.0

        view?.let { setAmountText(it, finalAmount) }

    }

    // Picks the first matching card prefix (longest first) and applies that discount to the amount.
    private fun discountedAmount(
        cardNo: String,
        amount: Double,
        discounts: List<PaymentSdkCardDiscount>
    ): Double? {
        // Fewer than four digits never gets a discount, even if a shorter prefix would match.
        if (cardNo.length < 4) return null
        // For example, with prefixes "41" (fixed 5) and "4111" (10 percent), the number 411111
        // matches "4111" first because longer prefixes are tried first.
        val matchingBin = discounts.flatMap { it.discountCards }
            .sortedByDescending { it.length }
            .firstOrNull { bin -> cardNo.startsWith(bin) }
            ?: return null
        // When the same prefix appears in several discounts, the first discount in the list that
        // holds it is applied.
        val hit = discounts.firstOrNull { matchingBin in it.discountCards } ?: return null
        val discountValue = hit.discountValue
        // A percentage takes value times amount over 100 off the amount. Otherwise the value is
        // subtracted as a fixed sum. For example, 15 percent of 80 leaves 68.0.
        return if (hit.isPercentage) amount - (discountValue * amount / 100.0)
        else amount - discountValue
    }

    private fun setupDiscounts() {
        // With no card discounts, the view keeps its layout visibility.
        if (!hasCardDiscounts()) return
        discountsView.apply {
            visibility = View.VISIBLE
            setTitles(getDiscountTitles())
        }
    }

    private fun onBillingCountryClick() {
        // The picker gets KEY_BILLING. registerResultListeners listens on that same key, so the
        // picked country returns through onBillingCountrySelected.
        showCountryPicker(KEY_BILLING)
    }

    private fun setDiscountClickListener() {
        discountsView.setOnSeeAllClickListener {
            showDiscountsDialog(getDiscountTitles())
        }
    }

    private fun hasCardDiscounts() = !config?.cardDiscount.isNullOrEmpty()

    private fun getDiscountTitles(): List<String> {
        return config?.cardDiscount?.map { it.discountTitle } ?: emptyList()
    }

    private fun showDiscountsDialog(discountsTitles: List<String>) {
        DiscountTitlesFragment.newInstance(discountsTitles)
            .show(childFragmentManager, "")
    }

    private fun onShippingCountryClick() {
        showCountryPicker(KEY_SHIPPING)
    }

    private fun showCountryPicker(key: String) {
        CountryPickerFragment.newInstance(key).show(childFragmentManager, "")
    }

    private fun pressBack() {
        requireActivity().onBackPressed()
    }

    private fun observeViewModel(v: View) {
        // Loading state drives the spinner and the pay button. Success returns the payment result.
        // The failure-data stream leads to the 3DS page. Error events are returned as is, while
        // cancel and network events become "-1" errors with fixed messages.
        viewModel.loadingState.observe(viewLifecycleOwner) { setProgressState(v, it) }
        viewModel.getSuccessData().observe(viewLifecycleOwner) { returnPaymentResult(it!!) }
        viewModel.getFailureData().observe(viewLifecycleOwner) { onThreeDsRedirect(it) }
        viewModel.errorEvents.observe(viewLifecycleOwner) { returnError(it) }
        viewModel.cancelEvents.observe(viewLifecycleOwner) { onGenericError(it) }
        viewModel.networkErrorEvents.observe(viewLifecycleOwner) { onNetworkError(it) }
    }


    private fun setProgressState(view: View, isLoading: Boolean) {
        view.findViewByIdNonNull<View>(R.id.cc_progress_bar).setVisibleIf(isLoading)
        // The pay button is disabled while a request runs, so it cannot be tapped again until
        // loading ends.
        view.findViewByIdNonNull<Button>(R.id.pt2_pay_button_id).isEnabled = !isLoading
    }

    private fun onThreeDsRedirect(response: TransactionResponseBody) {
        // Stored before navigating so that validateAndGo can refuse a new submission later.
        transactionRef = response.tranRef
        navigateTo(
            D3sFragment.newInstance(config?.profileId, response.redirectUrl, response.returnX, response.tranRef)
        )
    }

    private fun onGenericError(hasError: Boolean) {
        returnError(
            ErrorResponseBody(
                "-1",
                getString(R.string.payment_sdk_error_generic)
            )
        )
    }

    private fun onNetworkError(hasError: Boolean) {
        returnError(
            ErrorResponseBody(
                "-1",
                getString(R.string.payment_sdk_error_network)
            )
        )
    }

    private fun isUserMandatory() = config?.tokeniseType == PaymentSdkTokenise.USER_MANDATORY

    private fun isMerchantMandatory() = config?.tokeniseType == PaymentSdkTokenise.MERCHANT_MANDATORY

    private fun isUserOptionalDefaultOn() = config?.tokeniseType == PaymentSdkTokenise.USER_OPTIONAL_DEFAULT_ON

    /**
     * True for every tokenise type except NONE, including a null type.
     */
    private fun isTokeniseEnabled() = config?.tokeniseType != PaymentSdkTokenise.NONE

    private fun handleBack() {
        showConfirmation()
    }

    private fun showConfirmation() {
        alert(
            getString(R.string.payment_sdk_confirmation),
            getString(R.string.payment_sdk_cancel_alert),
            ::cancelPayment
        )
    }

    private fun loadLogo(logo: ImageView) {
        // A bitmap takes priority over a URL. With neither, the logo view is hidden.
        if (hasNoLogo()) logo.hideView()
        else if (config?.logoBitmap != null) logo.setImageBitmap(config?.logoBitmap)
        else loadLogoUrl(logo)
    }

    private fun loadLogoUrl(logo: ImageView) {
        // Only a URI whose scheme is "file" loads synchronously through setImageURI. Any other
        // value, including an unparsable scheme, goes to the network loader.
        val isLocal = config?.logoUrl?.let { Uri.parse(it) }?.scheme == "file"

        if (isLocal) {
            logo.setImageURI(config?.logoUrl?.let { Uri.parse(it) })
        } else {
            loadLogoAsync(logo)
        }
    }

    private fun loadLogoAsync(logo: ImageView) {
        // The download runs on the IO dispatcher, and ends with the view. The ImageView is touched
        // only on Main, including when any exception hides the logo.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL(config?.logoUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connect()
                // The connection is disconnected even when decoding throws. If the stream is not
                // an image, decodeStream yields null and the image is cleared.
                val bitmap = try {
                    connection.inputStream.use(BitmapFactory::decodeStream)
                } finally {
                    connection.disconnect()
                }
                withContext(Dispatchers.Main) { logo.setImageBitmap(bitmap) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { logo.hideView() }
            }
        }
    }

    private fun setAmountText(v: View, amount: Double) {
        val currency = currencyNameResolver.resolveCurrencyName(config?.currencyCode)
        // The Double is printed as it stands, so 90 shows as "90.0" before the currency name.
        v.findViewByIdNonNull<TextView>(R.id.pt_tv_amount).text = "$amount $currency"
    }

    private fun submitPayment(cardForm: CardForm) {
        // The countdown is cancelled on every pay tap, even if validation then fails.
        cancelCountdown()
        // The billing and shipping error clearing and validation below run only when
        // AppConfig.loggingEnabled is false. When it is true, those sections are submitted without
        // checks.
        if (!AppConfig.loggingEnabled) expandableBillingInfo.hideError()
        if (isSavedCardWith3ds()) validateSavedCardAndGo(cardForm)
        else validateAndGo(cardForm)
    }

    private fun isSavedCardWith3ds() =
        config?.request3DS == true && config?.savedCardInfo != null && config?.token != null

    private fun validateAndGo(cardForm: CardForm) {
        // Checks run in order: card form, then billing, then shipping, then the duplicate check.
        // Invalid billing returns before shipping is checked.
        if (!AppConfig.loggingEnabled) expandableShippingInfo.hideError()
        if (cardForm.isValid()) {
            if (!AppConfig.loggingEnabled) {
                if (!expandableBillingInfo.isValid()) return
                if (!expandableShippingInfo.isValid()) return
            }
            if (!transactionRef.isNullOrEmpty()) {
                returnError(
                    ErrorResponseBody(
                        "4",
                        "Duplicate transaction"
                    )
                )
                return
            }
            hideError()
            // The typed details must be copied into config before submitCard so that the request
            // uses them.
            takeTypedDetails()
            viewModel.submitCard(
                cardForm.cardNumber,
                cardForm.expirationYear,
                cardForm.expirationMonth,
                cardForm.cardholderName,
                cardForm.cvv,
                isSaveCardChecked()
            )
        }
    }

    private fun validateSavedCardAndGo(cardForm: CardForm) {
        // Only the CVV and, when logging is off, billing are validated. Shipping is not checked,
        // and there is no duplicate-reference check on this path. With no CVV view, nothing is
        // submitted.
        view?.findViewById<CvvEditText>(R.id.bt_card_form_cvv)?.let { cvvText ->
            cvvText.validate()
            if (cvvText.isValid()) {
                if (!AppConfig.loggingEnabled && !expandableBillingInfo.isValid()) return
                hideError()
                takeTypedDetails()
                viewModel.submitCard(
                    cardForm.cardNumber,
                    cardForm.expirationYear,
                    cardForm.expirationMonth,
                    cardForm.cardholderName,
                    cardForm.cvv,
                    isSaveCardChecked()
                )
            }
        }
    }

    /**
     * The billing and shipping that the payer typed replace the configured ones in the request.
     */
    private fun takeTypedDetails() {
        // The section's details replace the config's only when the section is shown. Hidden
        // sections keep the configured details.
        if (config?.showBillingInfo == true) config?.billingDetails = expandableBillingInfo.billingDetails
        if (config?.showShippingInfo == true) config?.shippingDetails = expandableShippingInfo.shippingDetails
    }

    private fun isSaveCardChecked(): Boolean =
        isTokeniseEnabled() && view?.findViewByIdNonNull<CheckBox>(R.id.cb_save_card)?.isChecked == true

    private fun registerResultListeners() {
        setFragmentResultListener(KEY_BILLING) { data ->
            onBillingCountrySelected(data)
        }
        setFragmentResultListener(KEY_SHIPPING) { data ->
            onShippingCountrySelected(data)
        }
    }

    private fun onBillingCountrySelected(data: Bundle) {
        // The result is read as "code,name": the part before the first comma is the country code
        // and the part after it is the name. With no "countryIso" entry, the code is null and the
        // name is empty.
        val countrySelected = data.getString("countryIso")?.split(",")
        val billingCountryCode = countrySelected?.get(0)
        val billingCountryName = countrySelected?.get(1) ?: ""

        expandableBillingInfo.selectCountry(billingCountryCode, billingCountryName)
    }

    private fun onShippingCountrySelected(data: Bundle) {
        val countrySelected = data.getString("countryIso")?.split(",")
        val shippingCountryCode = countrySelected?.get(0)
        val shippingCountryName = countrySelected?.get(1) ?: ""

        expandableShippingInfo.selectCountry(shippingCountryCode, shippingCountryName)
    }

    private fun onCardTouched(form: CardForm, event: MotionEvent): Boolean {
        // Only the finger lift is checked, so press and move events still reach the EditText.
        if (event.action == MotionEvent.ACTION_UP) {
            val touchX = event.rawX
            val drawableLeftEdge = getRightDrawableLeftEdge(form.cardEditText)
            // A lift at or right of the end icon's left edge starts a scan.
            if (touchX >= drawableLeftEdge) {
                startCardScan()
                return true
            }
        }
        return false
    }

    private fun getRightDrawableLeftEdge(et: EditText): Int {
        // Index 2 of compoundDrawables is the right-hand drawable. For example, a field whose
        // right is 1000 with a 96-px icon gives an edge of 904.
        val drawable = et.compoundDrawables[2]
        return et.right - drawable.bounds.width()
    }

    private fun createCardScanner(form: CardForm) =
        f.a(requireActivity(), { result -> onCardScanned(form, result) })

    private fun onCardScanned(form: CardForm, result: h?) {
        // Any other result, including null, shows the scanner-failed toast and leaves the fields
        // unchanged.
        when (result) {
            is h.b -> {
                val card = result.a()
                form.cardEditText.setText(card.d())
                card.a()?.let { form.cardholderNameEditText.setText(it) }
                // The expiry is filled only when both values exist. It is the first value followed
                // by the second with its first two characters dropped.
                if (card.b() != null && card.c() != null) {
                    form.expirationDateEditText.setText(
                        card.b() + card.c()!!.drop(2)
                    )
                }
            }
            else -> {
                toast(getString(R.string.payment_sdk_error_card_scanner_failed))
            }
        }
    }

    private fun startCardScan() {
        cardScanner?.a(true, true, true)
    }

    private fun startCountdown() {
        (activity as? PaymentActivity)?.startCountdownTimer()
    }

    private fun cancelCountdown() {
        (activity as? PaymentActivity)?.cancelCountdownTimer()
    }

    private fun navigateTo(fragment: Fragment) {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.addToBackStack(null)
        // The whole content area is replaced, and adding to the back stack lets back return to
        // this form.
        transaction.replace(android.R.id.content, fragment, "").commit()
    }

    companion object Factory {
        /**
         * Request keys shared by the country pickers and the fragment result listeners. Each side
         * must use the same key.
         */
        private const val KEY_BILLING = "kb"
        private const val KEY_SHIPPING = "ks"

        fun newInstance(ptConfig: PaymentSdkConfigurationDetails) = CardPaymentFragment().apply {
            arguments = Bundle().apply {
                // Stored under "ptConfig", the key the config property reads.
                putParcelable("ptConfig", ptConfig)
            }
        }
    }
}
