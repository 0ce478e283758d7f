/*
 * A hidden debug settings dialog. It reads each override from shared preferences in onCreate and
 * fills the widgets in onViewCreated. Radio groups and check boxes write their preferences as soon
 * as they change. The text fields are compared with their loaded values and saved only in
 * onDestroy, which then kills the process 800 ms later if a restart-relevant value changed. The
 * companion object holds the preference wrappers and the check box controllers, most stored in a
 * preferences file named by TAG, plus refreshShowIconState, which publishes whether any override
 * differs from its default.
 */
package com.norvenia.photolab.fragments

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData

import com.evernote.android.state.State
import com.google.android.material.color.MaterialColors
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.services.WebBannerPreloaderService
import com.norvenia.photolab.sync.Constants
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.sync.SyncConfigService.ConfigType
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.GDPRChecker
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType
import com.waynejo.androidndkgif.GifEncoder

import java.util.Locale
import java.util.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import unnamed.CacheCleanupTask
import unnamed.CacheDeleteResultHandler
import unnamed.CameraPreviewHelper
import unnamed.FragmentLongClickListener
import unnamed.ParentStateObserver

/**
 * One instance is the listener for clicks, check box toggles, radio group changes and focus on the
 * AID field. Each of these handlers first returns if UtilsCommon.isFragmentDead reports the
 * fragment gone.
 */
open class EasterEggDialogFragment : EasterEggDialogFragmentBase(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {
    var aidEdit: EditText? = null
    /**
     * Device id hash read in onCreate. onDestroy compares the edited AID text against it to decide
     * whether a custom AID must be stored.
     */
    var aid: String? = null

    var currentConfigLabel: TextView? = null
    var configTestButton: RadioButton? = null
    var configDevButton: RadioButton? = null
    var configProdButton: RadioButton? = null
    var configCustomButton: RadioButton? = null

    var compositionTestButton: RadioButton? = null
    var compositionProdButton: RadioButton? = null
    var placementTestButton: RadioButton? = null
    var placementDevButton: RadioButton? = null
    var placementProdButton: RadioButton? = null

    var resetButton: Button? = null

    var memoryButton: AppCompatButton? = null
    var deleteImagesButton: AppCompatButton? = null
    var expireImagesButton: AppCompatButton? = null
    var copyTokenButton: AppCompatButton? = null
    var copyStoredParamsButton: AppCompatButton? = null
    var crashAppButton: AppCompatButton? = null
    var nativeCrashAppButton: AppCompatButton? = null
    var consumeInAppPurchaseButton: AppCompatButton? = null
    var mediationTestButton: AppCompatButton? = null
    var gdprResetButton: AppCompatButton? = null

    var configGroup: RadioGroup? = null
    lateinit var configType: ConfigType
    /**
     * Snapshot of RestClient.isUseTestServer from onCreate, used only to pick the initially
     * checked composition button.
     */
    var useTestServer = false
    var compositionGroup: RadioGroup? = null
    var placementGroup: RadioGroup? = null
    var subscriptionGroup: RadioGroup? = null
    var subsStateGroup: RadioGroup? = null
    lateinit var subsStateActiveButton: RadioButton
    lateinit var subsStateCancelledButton: RadioButton
    lateinit var subsStateInGraceButton: RadioButton
    lateinit var subsStateOnHoldButton: RadioButton
    lateinit var subsStatePausedButton: RadioButton
    lateinit var subsStateExpiredButton: RadioButton
    lateinit var subsStateLabel: TextView
    lateinit var subsSkuLabel: TextView
    lateinit var subsSkuEdit: EditText
    var subsSku: String? = null
    var geoIpCountry: String? = null
    lateinit var geoIpCountryEdit: EditText
    lateinit var geoIpCountryCleanButton: Button
    var playCountry: String? = null
    lateinit var playCountryEdit: EditText
    lateinit var playCountryCleanButton: Button
    var deviceName: String? = null
    lateinit var deviceNameEdit: EditText
    lateinit var deviceNameCleanButton: Button
    /**
     * Null means no ICU override is stored; icuPref.get returns null when its key is absent.
     */
    var icuValue: Int? = null
    lateinit var icuEdit: EditText
    lateinit var icuCleanButton: Button
    lateinit var eventTestEdit: EditText
    lateinit var eventTestButton: Button

    /**
     * 0, 1 or 2, matching the "actual", "on" and "off" subscription buttons in onViewCreated. Mode
     * 0 hides the whole subscription-state block in updateSubsVisibility.
     */
    var subscriptionMode = 0
    lateinit var checkBoxContainer: LinearLayout
    /**
     * One entry per controller in checkBoxControllers order, captured in onViewCreated. onDestroy
     * compares each user-editable box against it to decide on a restart.
     */
    lateinit var initialCheckStates: BooleanArray

    /**
     * Saved and restored by the generated StateSaver, so after recreation it still holds the
     * placement value seen when the dialog first opened, not the value written since.
     */
    @JvmField
    @State
    var mStartPlacementBannerValue = 0

    /**
     * Set by the config and composition radio handlers and by onDestroy. When true at the end of
     * onDestroy, the process is killed.
     */
    var settingsChanged = false
    var webTabUrl: String? = null
    lateinit var webTabUrlEdit: EditText
    lateinit var webTabUrlTestButton: Button
    lateinit var webTabUrlCleanButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.EasterEggDialogStyle)
        val context = requireContext()
        // All snapshots are taken before the view exists, so onViewCreated can fill widgets and
        // onDestroy can compare against these values.
        aid = Utils.getDeviceIdHash(context, true)
        configType = SyncConfigService.getConfigType(context)
        useTestServer = RestClient.isUseTestServer(context)
        geoIpCountry = geoIpCountryPref.get(context)
        playCountry = playCountryPref.get(context)
        deviceName = deviceNamePref.get(context)
        icuValue = icuPref.get(context)
        subsSku = subsSkuPref.get(context)
        webTabUrl = webTabUrlPref.get(context)
        subscriptionMode = subscriptionPref[context]

        // Read only on first creation. On recreation the restored @State value is kept, so
        // placement changes made before a rotation still count in onDestroy.
        if (savedInstanceState == null) {
            mStartPlacementBannerValue = placementBannersPref[context]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_easter_egg, container, false)
        resetButton = rootView.findViewById<Button>(R.id.easter_egg_btn_reset)

        // showIconStateAlias is the same LiveData instance as showIconState. Observing with the
        // view lifecycle owner ends the observation when the view is destroyed.
        showIconStateAlias.observe(getViewLifecycleOwner(), ParentStateObserver(this, 0))
        aidEdit = rootView.findViewById<EditText>(R.id.easter_egg_et_aid)

        currentConfigLabel = rootView.findViewById<TextView>(R.id.easter_egg_tv_current_config)
        configGroup = rootView.findViewById<RadioGroup>(R.id.easter_egg_rg_choose_config)
        configTestButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_config_test)
        configDevButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_config_dev)
        configProdButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_config_prod)
        configCustomButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_config_custom)

        compositionGroup = rootView.findViewById<RadioGroup>(R.id.easter_egg_rg_choose_composition)
        compositionTestButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_composition_test)
        compositionProdButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_composition_prod)

        placementGroup = rootView.findViewById<RadioGroup>(R.id.easter_egg_rg_choose_placement)
        placementTestButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_placement_test)
        placementDevButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_placement_dev)
        placementProdButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_placement_prod)

        subscriptionGroup = rootView.findViewById<RadioGroup>(R.id.easter_egg_rg_subscription)
        // The subscription group and its label are hidden here, yet onViewCreated still checks a
        // button in the group and attaches a listener to it.
        subscriptionGroup!!.visibility = View.GONE
        rootView.findViewById<View>(R.id.easter_egg_tv_subscription).visibility = View.GONE

        subsStateGroup = rootView.findViewById<RadioGroup>(R.id.easter_egg_rg_subs_state)
        subsStateActiveButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_subs_state_active)
        subsStateCancelledButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_subs_state_cancelled)
        subsStateInGraceButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_subs_state_in_grace)
        subsStateOnHoldButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_subs_state_on_hold)
        subsStatePausedButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_subs_state_paused)
        subsStateExpiredButton = rootView.findViewById<RadioButton>(R.id.easter_egg_rb_subs_state_expired)
        subsStateLabel = rootView.findViewById<TextView>(R.id.easter_egg_tv_subs_state)
        subsSkuLabel = rootView.findViewById<TextView>(R.id.easter_egg_tv_subs_sku)
        subsSkuEdit = rootView.findViewById<EditText>(R.id.easter_egg_et_subs_sku)

        geoIpCountryEdit = rootView.findViewById<EditText>(R.id.easter_egg_et_geoip_country)
        geoIpCountryCleanButton = rootView.findViewById<Button>(R.id.easter_egg_btn_geoip_country_clean)

        playCountryEdit = rootView.findViewById<EditText>(R.id.easter_egg_et_play_country)
        playCountryCleanButton = rootView.findViewById<Button>(R.id.easter_egg_btn_play_country_clean)

        deviceNameEdit = rootView.findViewById<EditText>(R.id.easter_egg_et_device_name)
        deviceNameCleanButton = rootView.findViewById<Button>(R.id.easter_egg_btn_device_name_clean)

        icuEdit = rootView.findViewById(R.id.easter_egg_et_icu)
        icuCleanButton = rootView.findViewById(R.id.easter_egg_btn_icu_clean)

        eventTestEdit = rootView.findViewById(R.id.easter_egg_et_event_test)
        eventTestButton = rootView.findViewById(R.id.easter_egg_btn_event_test)

        checkBoxContainer = rootView.findViewById<LinearLayout>(R.id.easter_egg_check_box_container)
        deleteImagesButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_del_imgs)
        crashAppButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_crash_app)
        nativeCrashAppButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_native_crash_app)
        expireImagesButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_expire_imgs)
        copyTokenButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_copy_token)
        copyStoredParamsButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_copy_stored_params)
        consumeInAppPurchaseButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_consume_in_app_purchase)
        consumeInAppPurchaseButton!!.visibility = View.GONE
        mediationTestButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_mediation_test)
        gdprResetButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_gdpr_reset)
        memoryButton = rootView.findViewById<AppCompatButton>(R.id.easter_egg_btn_memory)
        // Must come after memoryButton is assigned, because updateMemoryInfo dereferences it with
        // !!.
        updateMemoryInfo()
        webTabUrlEdit = rootView.findViewById(R.id.easter_egg_et_web_tab_url)
        webTabUrlTestButton = rootView.findViewById(R.id.easter_egg_btn_web_tab_url_test)
        webTabUrlCleanButton = rootView.findViewById(R.id.easter_egg_btn_web_tab_url_clean)

        val supportAppLabel = rootView.findViewById<TextView>(R.id.easter_egg_support_app)
        supportAppLabel.text = "Support EasterEggApp v2.0.0"

        val context = rootView.context
        val container1 = checkBoxContainer
        // One AppCompatCheckBox is appended per controller, in list order. Child index i therefore
        // maps to checkBoxControllers[i], which onCheckedChanged, onViewCreated and onDestroy all
        // rely on.
        for (checkBoxController in checkBoxControllers) {
            val res = context.resources
            // The tint comes from the theme attribute accentTintAlias, falling back to black when
            // the theme does not define it.
            val tint = ColorStateList.valueOf(MaterialColors.getColor(context, R.attr.accentTintAlias, Color.BLACK))
            val textColor = res.getColor(R.color.easter_egg_text)

            val checkBox = AppCompatCheckBox(context)
            checkBox.text = checkBoxController.label
            // The state is set before any listener exists, so filling the boxes writes nothing
            // back.
            checkBox.isChecked = checkBoxController.get(context)
            checkBox.setPadding(0, 6, 0, 0)
            checkBox.setTextColor(textColor)
            CompoundButtonCompat.setButtonTintList(checkBox, tint)
            container1.addView(checkBox)
        }
        return rootView
    }

    override fun onDestroy() {
        // trim with it <= ' ' strips spaces and ASCII control characters from both ends. Every
        // field below is compared in this trimmed form.
        val aid = aidEdit!!.text.toString().trim { it <= ' ' }
        val geoIpCountry = geoIpCountryEdit.text.toString().trim { it <= ' ' }
        val playCountry = playCountryEdit.text.toString().trim { it <= ' ' }
        val newDeviceName = deviceNameEdit.text.toString().trim { it <= ' ' }
        val eventTest = icuEdit.text.toString().trim { it <= ' ' }
        val newWebTabUrl = webTabUrlEdit.text.toString().trim { it <= ' ' }
        val subsSku = subsSkuEdit.text.toString().trim { it <= ' ' }
        val context = requireContext()
        // Any edit stores the text as the custom AID, including an emptied field, and forces a
        // restart. Example: "ab12" edited to "ab13" stores "ab13".
        if (this.aid != aid) {
            customAidPref[context] = aid
            settingsChanged = true
        }
        // The placement radio writes its preference immediately, so here the current value is
        // compared with the first-open value. Example: opened at 2, switched to 0 and back to 2,
        // gives no restart.
        if (mStartPlacementBannerValue != placementBannersPref[context]) {
            settingsChanged = true
        }

        // A change counts only if the values differ and are not both empty, so null versus "" is
        // no change. An emptied field stores null. Geo-IP, play country and SKU edits do not set
        // settingsChanged.
        if (!TextUtils.equals(this.geoIpCountry, geoIpCountry) && !(TextUtils.isEmpty(this.geoIpCountry) && TextUtils.isEmpty(geoIpCountry))) {
            geoIpCountryPref[context] = if (TextUtils.isEmpty(geoIpCountry)) null else geoIpCountry
        }

        if (!TextUtils.equals(this.playCountry, playCountry) && !(TextUtils.isEmpty(this.playCountry) && TextUtils.isEmpty(playCountry))) {
            playCountryPref[context] = if (TextUtils.isEmpty(playCountry)) null else playCountry
        }

        // The same rule as the country fields applies, but a device name change also forces a
        // restart.
        if (!TextUtils.equals(deviceName, newDeviceName) && !(TextUtils.isEmpty(deviceName) && TextUtils.isEmpty(newDeviceName))) {
            deviceNamePref[context] = if (TextUtils.isEmpty(newDeviceName)) null else newDeviceName
            settingsChanged = true
        }

        // eventTest holds the ICU field text. Empty text with no stored value does nothing; empty
        // text with a stored value removes it. Text that is not a number makes toInt throw; the
        // exception is printed and the preference is left as it was. Example: stored 12 and text
        // "12" does nothing, while "13" stores 13 and restarts.
        if (!(eventTest.isEmpty() && icuValue == null)) {
            if (eventTest.isEmpty()) {
                icuPref.set(context, null)
                settingsChanged = true
            } else {
                try {
                    val newIcuValue = eventTest.toInt()
                    if (icuValue == null || newIcuValue != icuValue) {
                        icuPref.set(context, newIcuValue)
                        settingsChanged = true
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        if (!TextUtils.equals(this.subsSku, subsSku) && !(TextUtils.isEmpty(this.subsSku) && TextUtils.isEmpty(subsSku))) {
            subsSkuPref[context] = if (TextUtils.isEmpty(subsSku)) null else subsSku
        }

        // An emptied URL is stored as an empty string rather than null. refreshShowIconState
        // treats a blank URL as unset, so the icon result is the same.
        if (!TextUtils.equals(webTabUrl, newWebTabUrl) && !(TextUtils.isEmpty(webTabUrl) && TextUtils.isEmpty(newWebTabUrl))) {
            webTabUrlPref[context] = newWebTabUrl
            settingsChanged = true
        }

        // Runs after every write above so the icon flag reflects the committed values.
        // SharedPreferences.apply updates the in-memory map at once, so the reads see the new
        // values.
        refreshShowIconState(requireContext())

        // Only user-editable check boxes that differ from their initial state require a restart
        var checkBoxesChanged = false
        // Boxes with userEditable false, such as "Without camera", were already saved by
        // onCheckedChanged but never force a restart.
        for (i in checkBoxContainer.childCount - 1 downTo 0) {
            if (checkBoxControllers[i].userEditable && (checkBoxContainer.getChildAt(i) as CheckBox).isChecked != initialCheckStates[i]) {
                checkBoxesChanged = true
                break
            }
        }
        settingsChanged = settingsChanged or checkBoxesChanged

        if (settingsChanged) {
            Utils.showToastText(context, "Application will now restart", ToastType.TIP)
            // Handler() binds to the current thread's looper, the main thread here. The 800 ms
            // delay lets super.onDestroy and the toast run before the process ends.
            Handler().postDelayed({ Process.killProcess(Process.myPid()) }, 800)
        }
        super.onDestroy()
    }

    /**
     * Widgets are filled before any listener is attached further down, so setting checked states
     * here neither writes preferences nor sets settingsChanged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        aidEdit!!.setText(aid)
        currentConfigLabel!!.text = SyncConfigService.getConfigVersion(context)
        when (configType) {
            ConfigType.TEST -> configTestButton!!.isChecked = true
            ConfigType.DEV -> configDevButton!!.isChecked = true
            ConfigType.PROD -> configProdButton!!.isChecked = true
            ConfigType.CUSTOM -> configCustomButton!!.isChecked = true
        }
        // The custom radio button is labelled with the id stored under custom_config_id in the
        // "remote_config" preferences, or "Custom" when that id is empty.
        val config = requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
        val customConfigId = config.getString("custom_config_id", null)
        configCustomButton!!.text = if (TextUtils.isEmpty(customConfigId)) "Custom" else customConfigId

        if (useTestServer) {
            compositionTestButton!!.isChecked = true
        } else {
            compositionProdButton!!.isChecked = true
        }

        // A stored value outside 0..2 leaves all three placement buttons unchecked.
        when (placementBannersPref[requireContext()]) {
            0 -> placementTestButton!!.isChecked = true
            1 -> placementDevButton!!.isChecked = true
            2 -> placementProdButton!!.isChecked = true
        }

        subscriptionGroup!!.check(
                when (subscriptionMode) {
                    1 -> R.id.easter_egg_rb_subscription_on
                    2 -> R.id.easter_egg_rb_subscription_off
                    else -> R.id.easter_egg_rb_subscription_actual
                }
        )
        // When the mode is non-zero, updateSubsVisibility checks "active" or "expired". The check
        // just below then replaces that with the stored state, so this order must stay.
        updateSubsVisibility(subscriptionMode)

        val subsState = subsStatePref[context]
        // Unknown or null stored states fall back by mode. Example: null with mode 2 selects
        // "expired", while null with mode 1 selects "active". A stored "paused" wins even in mode
        // 1, although updateSubsVisibility hides that button there.
        subsStateGroup!!.check(
                if ("active" == subsState)
                    R.id.easter_egg_rb_subs_state_active
                else if ("cancelled" == subsState)
                    R.id.easter_egg_rb_subs_state_cancelled
                else if ("in_grace" == subsState)
                    R.id.easter_egg_rb_subs_state_in_grace
                else if ("on_hold" == subsState)
                    R.id.easter_egg_rb_subs_state_on_hold
                else if ("paused" == subsState)
                    R.id.easter_egg_rb_subs_state_paused
                else if ("expired" == subsState || subscriptionMode == 2)
                    R.id.easter_egg_rb_subs_state_expired
                else
                    R.id.easter_egg_rb_subs_state_active
        )

        subsSkuEdit.setText(subsSku ?: "")

        geoIpCountryEdit.setText(geoIpCountry)
        // The hints show the values currently in effect from their sources, so an empty field
        // still shows what applies.
        geoIpCountryEdit.hint = SyncConfigService.getGeoIpCountry(context)

        playCountryEdit.setText(playCountry)
        playCountryEdit.hint = AnalyticsDeviceInfo.getCountry(context)

        deviceNameEdit.setText(deviceName)
        deviceNameEdit.hint = UtilsCommon.f

        // A null icuValue passes null to setText, which leaves the field empty.
        icuEdit.setText(icuValue?.let { String.format("%s", it) })

        webTabUrlEdit.setText(webTabUrl)

        // The baseline is re-read from the preferences rather than copied from the boxes.
        // getChildAt(i) as CheckBox assumes the container holds only the boxes added in
        // onCreateView.
        initialCheckStates = BooleanArray(checkBoxControllers.size)
        val context1 = view.context
        for (i in checkBoxControllers.size - 1 downTo 0) {
            val checked = checkBoxControllers[i].get(context1)
            initialCheckStates[i] = checked
            val checkBox = checkBoxContainer.getChildAt(i) as CheckBox
            checkBox.isChecked = checked
        }

        resetButton!!.setOnClickListener(this)
        aidEdit!!.onFocusChangeListener = this
        configGroup!!.setOnCheckedChangeListener(this)
        // This click listener runs alongside the group listener. The group still records CUSTOM as
        // the config type; this only resets the label and warns when no custom id is stored.
        configCustomButton!!.setOnClickListener { v ->
            val clickContext = v.context
            val customConfig = clickContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
            val currentCustomConfigId = customConfig.getString("custom_config_id", null)
            if (TextUtils.isEmpty(currentCustomConfigId)) {
                configCustomButton!!.text = "Custom"
                Utils.showToastText(clickContext, "Current custom config is empty", ToastType.TIP)
            }
        }
        compositionGroup!!.setOnCheckedChangeListener(this)
        placementGroup!!.setOnCheckedChangeListener(this)
        subscriptionGroup!!.setOnCheckedChangeListener(this)
        subsStateGroup!!.setOnCheckedChangeListener(this)
        geoIpCountryCleanButton.setOnClickListener(this)
        playCountryCleanButton.setOnClickListener(this)
        deviceNameCleanButton.setOnClickListener(this)
        icuCleanButton.setOnClickListener(this)
        eventTestButton.setOnClickListener(this)
        copyTokenButton!!.setOnClickListener(this)
        copyStoredParamsButton!!.setOnClickListener(this)
        deleteImagesButton!!.setOnClickListener(this)
        expireImagesButton!!.setOnClickListener(this)
        crashAppButton!!.setOnClickListener(this)
        nativeCrashAppButton!!.setOnClickListener(this)
        consumeInAppPurchaseButton!!.setOnClickListener(this)
        mediationTestButton!!.setOnClickListener(this)
        gdprResetButton!!.setOnClickListener(this)
        webTabUrlTestButton.setOnClickListener(this)
        webTabUrlCleanButton.setOnClickListener(this)

        memoryButton!!.setOnClickListener(this)
        memoryButton!!.setOnLongClickListener(FragmentLongClickListener(this, 1))
        // A tap on the background container reaches onClick, which hides the soft keyboard for the
        // AID field.
        view.findViewById<View>(R.id.easter_egg_container).setOnClickListener(this)

        // Check box listeners are attached last, after the baseline loop above has set every box,
        // so that loop's setChecked calls write nothing.
        for (i in checkBoxContainer.childCount - 1 downTo 0) {
            val checkBox = checkBoxContainer.getChildAt(i) as CheckBox
            checkBox.setOnCheckedChangeListener(this)
        }

        // The touchable overlay stays visible for the first second after creation. The
        // dead-fragment check guards the delayed callback in case the dialog closed in the
        // meantime.
        view.postDelayed({
            if (UtilsCommon.isFragmentDead(this@EasterEggDialogFragment)) {
                return@postDelayed
            }
            view.findViewById<View>(R.id.easter_egg_touchable_overlay).visibility = View.GONE
        }, 1000)


        val resources = view.context.resources

        // getIdentifier returns 0 when the system dimension is missing; UtilsCommon.dpToPx(24) is used
        // instead.
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarHeightId > 0) resources.getDimensionPixelSize(statusBarHeightId) else UtilsCommon.dpToPx(24)

        // The overlay covers the status bar plus the toolbar. Example: a 63 px status bar and a
        // 168 px toolbar_height give 231 px.
        val toolbarOverlayHeight = statusBarHeight + resources.getDimensionPixelSize(R.dimen.toolbar_height)

        val toolOverlayView = view.findViewById<View>(R.id.easter_egg_toolbar_overlay)
        val layoutParams = toolOverlayView.layoutParams
        // The overlay is resized only when it already has layout params; otherwise its height is
        // left as is.
        if (layoutParams != null) {
            layoutParams.height = toolbarOverlayHeight
            toolOverlayView.layoutParams = layoutParams
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(view: View) {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }

        val context = requireContext()
        when (view.id) {
            // Writes the default for every override listed below and kills the process 800 ms
            // later, whether or not settingsChanged is set. The text fields on screen are not
            // cleared.
            R.id.easter_egg_btn_reset -> {
                customAidPref[context] = null
                val defaultConfig = SyncConfigService.defaultConfigType
                // The config type is stored as its enum ordinal under ConfigType.EXTRA. Reordering
                // ConfigType entries would change what stored values mean.
                context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
                    .putInt(ConfigType.EXTRA, defaultConfig.ordinal)
                    .apply()
                RestClient.setUseTestServer(context, false)
                // IntPrefsWrapper.set takes the value first and the context second, the reverse of
                // the other wrappers.
                placementBannersPref.set(placementBannersPref.resolveDefault(context), context)
                subscriptionPref.set(subscriptionPref.defaultValue, context)
                geoIpCountryPref[context] = null
                playCountryPref[context] = null
                deviceNamePref[context] = null
                icuPref.set(context, null)
                useHttpsController.reset(context)
                testAdController.reset(context)
                withoutCameraController.reset(context)
                alwaysShowOnLaunchController.reset(context)
                alreadyShownController.reset(context)
                unlockScreenshotsController.reset(context)
                lowMemoryController.reset(context)
                shareWithoutApiController.reset(context)
                trialSubsController.reset(context)
                opeApiTestController.reset(context)
                ishkController.reset(context)
                webTabUrlPref[context] = null
                Handler().postDelayed({ Process.killProcess(Process.myPid()) }, 800)
            }

            R.id.easter_egg_btn_geoip_country_clean -> geoIpCountryEdit.setText("")
            R.id.easter_egg_btn_play_country_clean -> playCountryEdit.setText("")
            R.id.easter_egg_btn_device_name_clean -> deviceNameEdit.setText("")
            R.id.easter_egg_btn_icu_clean -> icuEdit.setText("")
            R.id.easter_egg_btn_event_test -> {
                // The payload is size / 10 ten-digit zero-padded counters. Example: size 6000
                // gives "0000000001" through "0000000600", 6000 characters. A size of 25 gives
                // only two counters, 20 characters.
                var size = UtilsCommon.parseInt(eventTestEdit.text.toString(), 6000)
                val keyLength = 10
                val builder = StringBuilder(size)
                var index = 1
                while (index <= size / keyLength) {
                    builder.append(String.format("%010d", index))
                    index++
                }
                val manager = AnalyticsWrapper.getManager(context)
                val eventParams = EventParams.builder()
                eventParams.putString("test", builder.toString())
                manager.logEvent("test", eventParams.build(), false)
            }
            // The application context is passed so the async task and its result handler keep no
            // reference to the dialog's activity. The second argument, 0 here and 1 for expire, is
            // passed identically to both.
            R.id.easter_egg_btn_del_imgs -> {
                val applicationContext = context.applicationContext
                KtUtils.executeAsync(
                    "DeleteCachedImages",
                    null,
                    CacheCleanupTask(applicationContext, 0),
                    CacheDeleteResultHandler(applicationContext, 0)
                )
            }

            R.id.easter_egg_btn_expire_imgs -> {
                val applicationContext = context.applicationContext
                KtUtils.executeAsync(
                    "ForceExpireClicked",
                    null,
                    CacheCleanupTask(applicationContext, 1),
                    CacheDeleteResultHandler(applicationContext, 1)
                )
            }

            // Deliberately throws from the click handler to crash the app on the main thread.
            R.id.easter_egg_btn_crash_app -> {
                throw NullPointerException()
            }
            R.id.easter_egg_btn_native_crash_app -> {
                GifEncoder().a()
            }
            R.id.easter_egg_btn_copy_token -> {
                val lastToken = Utils.getLastFcmToken(context)
                // Without a stored token, an empty string is copied.
                Utils.copyToClipboard(context, "Cloud Messaging token", lastToken ?: "")
            }
            R.id.easter_egg_btn_copy_stored_params -> {
                val manager = AnalyticsWrapper.getManager(context)
                // The properties are stringified while holding their monitor, so the copy does not
                // interleave with writers that lock the same object.
                val params = synchronized(manager.properties) {
                    manager.properties.toString()
                }
                Utils.copyToClipboard(context, "Params:", params)
            }
            R.id.easter_egg_btn_consume_in_app_purchase -> requireActivity() as BaseActivity
            R.id.easter_egg_btn_gdpr_reset -> {
                val consentManager = GDPRChecker.getConsentManager(context)
                consentManager.consentInformation.reset()
                Utils.showToastText(
                    context,
                    "Reset consent state: simulate a user's first install experience",
                    ToastType.TIP
                )
            }

            // Only fills the field. The URL is stored when onDestroy compares the field with
            // webTabUrl.
            R.id.easter_egg_btn_web_tab_url_test -> webTabUrlEdit.setText("http://" + Constants.getApiHost() + "/hackathon_2018_10/callback.html")
            R.id.easter_egg_btn_web_tab_url_clean -> webTabUrlEdit.setText("")
            R.id.easter_egg_btn_memory -> {
                //allocate 40 MB
                val width = 5000
                val height = 2000
                // 5000 × 2000 pixels × 4 bytes ARGB_8888 = 40,000,000 bytes. eraseColor writes
                // every pixel with a random color.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Random().nextInt())
                // The bitmaps sit in a companion list, so they stay reachable after the dialog
                // closes, until the process ends.
                memoryBitmaps.add(bitmap)
                updateMemoryInfo()
            }

            R.id.easter_egg_container -> Utils.hideSoftKeyboard(activity, aidEdit)
        }
    }

    /**
     * Labels the memory button as available memory followed by total memory in parentheses, for
     * example "1.2 GB(3.7 GB)", using ActivityManager.MemoryInfo.
     */
    fun updateMemoryInfo() {
        val context = requireContext()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val text = StringBuilder()
        text.append(Formatter.formatShortFileSize(context, mi.availMem))
        text.append("(")
        val memory = Formatter.formatShortFileSize(context, mi.totalMem)
        Formatter.formatShortFileSize(context, mi.threshold)
        text.append(memory)
        text.append(")")
        memoryButton!!.text = text
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }
        val context = requireContext()
        // Relies on child order matching checkBoxControllers. Each toggle is persisted at once
        // through the controller's set, so overrides such as testAdController's also run.
        val index = checkBoxContainer.indexOfChild(buttonView)
        checkBoxControllers[index].set(context, isChecked)
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }
        val context = requireContext()
        when (group.id) {
            R.id.easter_egg_rg_choose_config -> {
                // Any id other than test, dev or custom maps to PROD.
                val newConfigType =
                    if (checkedId == configTestButton!!.id) ConfigType.TEST else if (checkedId == configDevButton!!.id) ConfigType.DEV else if (checkedId == configCustomButton!!.id) ConfigType.CUSTOM else ConfigType.PROD
                context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
                    .putInt(ConfigType.EXTRA, newConfigType.ordinal)
                    .apply()
                settingsChanged = true
            }

            R.id.easter_egg_rg_choose_composition -> {
                RestClient.setUseTestServer(
                    context,
                    checkedId == compositionTestButton!!.id
                )
                settingsChanged = true
            }

            R.id.easter_egg_rg_choose_placement -> {
                val banners =
                    if (checkedId == placementTestButton!!.id) 0 else if (checkedId == placementDevButton!!.id) 1 else if (checkedId == placementProdButton!!.id) 2 else return
                placementBannersPref[banners] = context
            }

            R.id.easter_egg_rg_subscription -> {
                val subscriptionMode =
                    if (checkedId == R.id.easter_egg_rb_subscription_on) 1 else if (checkedId == R.id.easter_egg_rb_subscription_off) 2 else 0
                // With the subs-state listener already attached, updateSubsVisibility's check
                // writes "active" for mode 1 or "expired" for mode 2 into subsStatePref, before
                // the mode itself is stored.
                updateSubsVisibility(subscriptionMode)
                if (subscriptionMode != 1) {
                    // The pro tutorial banner flag is reset unless the subscription is forced on.
                    Settings.resetProTutorialBannerShowed(context)
                }
                subscriptionPref[subscriptionMode] = context
                // Runs after the mode is stored, so loadProState sees the new forced mode.
                BillingWrapper.updateProLiveData(BillingWrapper.loadProState(context))
            }

            R.id.easter_egg_rg_subs_state -> {
                // Maps the checked button to its state string; an unknown id stores null.
                val state = if (checkedId == R.id.easter_egg_rb_subs_state_active)
                    "active"
                else if (checkedId == R.id.easter_egg_rb_subs_state_cancelled)
                    "cancelled"
                else if (checkedId == R.id.easter_egg_rb_subs_state_in_grace)
                    "in_grace"
                else if (checkedId == R.id.easter_egg_rb_subs_state_on_hold)
                    "on_hold"
                else if (checkedId == R.id.easter_egg_rb_subs_state_paused)
                    "paused"
                else if (checkedId == R.id.easter_egg_rb_subs_state_expired)
                    "expired"
                else
                    null
                subsStatePref[context] = state

                // After storing, database observers, the feed and the web banners are notified so
                // screens reload under the new state.
                DbHelper.notifyAllChanged(context.contentResolver)
                FeedLoader.notifyFeedChanged(context)
                WebBannerPreloaderService.notifyBannersChanged(context)
            }
        }
    }

    /**
     * Mode 0 hides the whole block. Mode 1 shows active, cancelled and in-grace; mode 2 shows
     * on-hold, paused and expired. In modes 1 and 2 it also checks active or expired, the first
     * button of each set.
     */
    fun updateSubsVisibility(subscriptionMode: Int) {
        subsStateGroup?.visibility = if (subscriptionMode == 0) View.GONE else View.VISIBLE
        subsStateLabel.visibility = if (subscriptionMode == 0) View.GONE else View.VISIBLE
        subsSkuLabel.visibility = if (subscriptionMode == 0) View.GONE else View.VISIBLE
        subsSkuEdit.visibility = if (subscriptionMode == 0) View.GONE else View.VISIBLE

        if (subscriptionMode != 0) {
            subsStateActiveButton.visibility = if (subscriptionMode == 1) View.VISIBLE else View.GONE
            subsStateCancelledButton.visibility = if (subscriptionMode == 1) View.VISIBLE else {
                context
                View.GONE
            }
            subsStateInGraceButton.visibility = if (subscriptionMode == 1) View.VISIBLE else View.GONE
            subsStateOnHoldButton.visibility = if (subscriptionMode == 2) View.VISIBLE else View.GONE
            subsStatePausedButton.visibility = if (subscriptionMode == 2) View.VISIBLE else View.GONE
            subsStateExpiredButton.visibility = if (subscriptionMode == 2) View.VISIBLE else View.GONE

            subsStateGroup?.check(if (subscriptionMode == 1) R.id.easter_egg_rb_subs_state_active else R.id.easter_egg_rb_subs_state_expired)
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }
        if (v.id == R.id.easter_egg_et_aid) {
            val editText = this.aidEdit
            if (hasFocus) {
                // selectAll is posted so it runs after the focus change has finished, when the
                // EditText has already placed its cursor.
                editText!!.post { editText.selectAll() }
            }
        }
    }


    companion object {
        @JvmField
        val TAG = UtilsCommon.getTag("EasterEggDialogFragment")
        @JvmField
        val showIconState = MutableLiveData<Boolean>(false)
        @JvmField
        val showIconStateAlias: MutableLiveData<Boolean> = showIconState

        @JvmField
        val customAidPref: StringPrefsWrapper =
            object : EasterEggDialogFragment.StringPrefsWrapper("custom_aid") {
                override fun resolveDefault(context: Context): String? {
                    return defaultValue
                }
            }
        @JvmField
        val placementBannersPref: IntPrefsWrapper =
            object : EasterEggDialogFragment.IntPrefsWrapper("placement_banners", 2) {
                override fun resolveDefault(context: Context): Int {
                    return defaultValue
                }
            }
        @JvmField
        val geoIpCountryPref =
            object : EasterEggDialogFragment.StringPrefsWrapper("geoip_country") {
                override fun resolveDefault(context: Context): String? {
                    return defaultValue
                }

                override fun set(context: Context, country: String?) {
                    // Stored uppercase in the device's default locale. Example: "us" is stored as
                    // "US".
                    super.set(context, country?.uppercase(Locale.getDefault()))
                }
            }
        @JvmField
        val playCountryPref =
            object : EasterEggDialogFragment.StringPrefsWrapper("play_country") {
                override fun set(context: Context, country: String?) {
                    super.set(context, country?.uppercase(Locale.getDefault()))
                }
            }
        @JvmField
        val icuPref = object : EasterEggDialogFragment.IntegerPrefsWrapper() {
        }

        /**
         * Must stay above every CheckBoxController in this companion, because each controller's
         * init adds itself here while the companion initializes. Declaration order sets the
         * on-screen order, so useHttpsController is the first row.
         */
        @JvmField
        val checkBoxControllers = ArrayList<CheckBoxController>()

        @JvmField
        val useHttpsController: CheckBoxController =
            object : CheckBoxController("Use HTTPS", "use_https", true, true) {
                override fun resolveDefault(context: Context): Boolean {
                    return defaultValue
                }
            }

        @JvmField
        val testAdController: CheckBoxController =
            object : CheckBoxController("Test advertisement", "test_ad", false, true) {
                override fun set(
                    context: Context, enabled: Boolean
                ) {
                    super.set(context, enabled)
                    // After storing, the same flag configures the ad test devices.
                    AdHelper.setupTestDevices(context, enabled)
                }
            }
        @JvmField
        val strictModeController: CheckBoxController =
            object : CheckBoxController("Strict Mode", "strict_mode", false, true) {
                // set only shows a toast and never stores, so get keeps returning the default and
                // the box shows it again when the dialog next opens.
                override fun set(
                    context: Context, enabled: Boolean
                ) {
                    Utils.showToastText(context, "Debug only", ToastType.TIP)
                }
            }
        @JvmField
        val withoutCameraController = CheckBoxController(
            "Without camera",
            "without_hardware_camera",
            false,
            false
        )
        @JvmField
        val alwaysShowOnLaunchController =
            CheckBoxController("Banners: always show on_launch", "on_launch_always", false, true)
        @JvmField
        val alreadyShownController =
            CheckBoxController("banners: suppress already_shown", "already_shown", false, true)
        @JvmField
        val unlockScreenshotsController =
            CheckBoxController("Unlock screenshots", "unlock_screenshots", false, true)
        @JvmField
        val lowMemoryController: CheckBoxController =
            object : CheckBoxController("Low memory device", "low_memory", false, true) {
                override fun resolveDefault(context: Context): Boolean {
                    // The default is computed per device, so isDefault and reset follow
                    // UtilsCommon.isLowMemoryDevice rather than a fixed value.
                    return UtilsCommon.isLowMemoryDevice(context, true)
                }
            }
        @JvmField
        val shareWithoutApiController =
            CheckBoxController("Share without API (Fb, Snapchat, TikTok)", "share_without_api", false, false)
        @JvmField
        val webTabUrlPref = StringPrefsWrapper("web_tab_url")
        @JvmField
        val deviceNamePref = EasterEggDialogFragment.StringPrefsWrapper("device_name")
        @JvmField
        val subscriptionPref = EasterEggDialogFragment.IntPrefsWrapper("force_sbscr", 0)
        @JvmField
        val subsStatePref = EasterEggDialogFragment.StringPrefsWrapper("subs_state")
        @JvmField
        val subsSkuPref = EasterEggDialogFragment.StringPrefsWrapper("subs_sku")
        @JvmField
        val trialSubsController =
            CheckBoxController("Trial subs", "subs_trial", false, true)
        @JvmField
        val opeApiTestController =
            CheckBoxController("OpeApi Test url", "ope_api_test", false, false)
        @JvmField
        val ishkController: CheckBoxController =
            object : CheckBoxController("ishk", "ishk", false, false) {
                override fun resolveDefault(context: Context): Boolean {
                    return !AnalyticsUtils.isIgnoredScreen(AnalyticsUtils.getApkHash(context))
                }
            }
        @JvmField
        val memoryBitmaps = ArrayList<Bitmap>()

        @JvmStatic
        fun refreshShowIconState(context: Context) {
            // Checks the overrides in a fixed order, logs the first one that differs from its
            // default and stops. Only when none differs and the web tab URL is blank does the flag
            // become false.
            var newShowIcon = true
            val currentAid = Utils.getDeviceIdHash(context, false)
            val aid = customAidPref[context]
            // A stored custom AID counts only when it differs from the current device id hash.
            if (aid != null && aid != currentAid) {
                Log.i(TAG, CameraPreviewHelper.joinFive("show icon: aid \"", aid, "\" != \"", currentAid, "\""))
            } else if (SyncConfigService.defaultConfigType != SyncConfigService.getConfigType(context)) {
                Log.i(
                    TAG,
                    "show icon: config \"" + SyncConfigService.defaultConfigType
                        .name + "\" != \"" + SyncConfigService.getConfigType(
                        context
                    ).name + "\""
                )
            } else if (RestClient.isUseTestServer(context)) {
                Log.i(
                    TAG,
                    "show icon: " + "composition \"" + RestClient.isUseTestServer(
                        context
                    ) + "\" != \"false\""
                )
            } else if (placementBannersPref.get(context) != placementBannersPref.resolveDefault(context)) {
                Log.i(TAG, "show icon: placement_banners = " + placementBannersPref.get(context))
            } else if (subscriptionPref.get(context) != subscriptionPref.defaultValue) {
                Log.i(
                    TAG,
                    "show icon: subscription \"" + subscriptionPref[context] + "\" != \"" + subscriptionPref.defaultValue + "\""
                )
            } else {
                val geoIp = geoIpCountryPref[context]
                // A blank geo-IP override counts as unset, and one equal to the service's value
                // counts as default. Example: "DE" against "DE" falls through.
                if (geoIp != null && !geoIp.trim { it <= ' ' }.isEmpty() && SyncConfigService.getGeoIpCountry(
                        context
                    ) != geoIp
                ) {
                    Log.i(
                        TAG,
                        "show icon: geo_ip \"" + geoIp + "\" != \"" + SyncConfigService.getGeoIpCountry(
                            context
                        ) + "\""
                    )
                } else {
                    val playIp = playCountryPref[context]
                    if (playIp != null && !playIp.trim { it <= ' ' }.isEmpty() && !TextUtils.equals(
                            AnalyticsDeviceInfo.getCountry(context), playIp
                        )
                    ) {
                        Log.i(
                            TAG,
                            "show icon: play_country \"" + playIp + "\" != \"" + AnalyticsDeviceInfo.getCountry(
                                context
                            ) + "\""
                        )
                    } else {
                        val currentDeviceName = deviceNamePref[context]
                        val defaultDeviceName = UtilsCommon.f
                        if (currentDeviceName != null && !currentDeviceName.trim { it <= ' ' }.isEmpty() && !TextUtils.equals(
                                defaultDeviceName,
                                currentDeviceName
                            )
                        ) {
                            Log.i(
                                TAG,
                                CameraPreviewHelper.joinFive(
                                    "show icon: device \"",
                                    currentDeviceName,
                                    "\" != \"",
                                    defaultDeviceName,
                                    "\""
                                )
                            )
                        } else {
                            val currentIcu = icuPref.get(context)
                            // The ICU override counts only when it differs from
                            // AnalyticsDeviceInfo.icuDefault.
                            if (currentIcu != null && currentIcu != AnalyticsDeviceInfo.icuDefault.get()) {
                                Log.i(
                                    TAG,
                                    "show icon: icu \"" + currentIcu + "\" != \"" + AnalyticsDeviceInfo.icuDefault
                                        .get() + "\""
                                )
                            } else if (!useHttpsController.isDefault(context)) {
                                Log.i(TAG, "show icon: use_http = " + useHttpsController[context])
                            } else if (!testAdController.isDefault(context)) {
                                Log.i(TAG, "show icon: test_ad = " + testAdController[context])
                            } else if (!strictModeController.isDefault(context)) {
                                Log.i(TAG, "show icon: strict_mode = " + strictModeController[context])
                            } else if (!withoutCameraController.isDefault(context)) {
                                Log.i(TAG, "show icon: without_hw_camera = " + withoutCameraController[context])
                            } else if (!alwaysShowOnLaunchController.isDefault(context)) {
                                Log.i(
                                    TAG,
                                    "show icon: always_show_on_launch_banner = " + alwaysShowOnLaunchController.get(context)
                                )
                            } else if (!alreadyShownController.isDefault(context)) {
                                Log.i(
                                    TAG,
                                    "show icon: banners_suppress_already_shown = " + alreadyShownController[context]
                                )
                            } else if (!unlockScreenshotsController.isDefault(context)) {
                                Log.i(
                                    TAG,
                                    "show icon: unlock_screenshots = " + unlockScreenshotsController[context]
                                )
                            } else if (!lowMemoryController.isDefault(context)) {
                                Log.i(TAG, "show icon: low_memory = " + lowMemoryController[context])
                            } else if (!shareWithoutApiController.isDefault(context)) {
                                Log.i(TAG, "show icon: share_without_api = " + shareWithoutApiController[context])
                            } else if (!trialSubsController.isDefault(context)) {
                                Log.i(TAG, "show icon: subs_trial = " + trialSubsController[context])
                            } else if (!opeApiTestController.isDefault(context)) {
                                Log.i(TAG, "show icon: ope_api_test = " + opeApiTestController[context])
                            } else if (!ishkController.isDefault(context)) {
                                Log.i(TAG, "show icon: ishk = " + ishkController[context])
                            } else {
                                val webTabUrl = webTabUrlPref[context]
                                if (webTabUrl == null || webTabUrl.trim { it <= ' ' }.isEmpty()) {
                                    Log.i(TAG, "show icon: false")
                                    newShowIcon = false
                                } else {
                                    Log.i(TAG, "show icon: web_tab_url = \"$webTabUrl\"")
                                }
                            }
                        }
                    }
                }
            }

            // postValue, since this may run on a Dispatchers.Default thread.
            showIconState.postValue(newShowIcon)
        }

        @JvmStatic
        fun updateAttentionIcon(context: Context) {
            val job = attentionJob
            var restartJob = false
            // With no job, or a finished one, a new job is launched. Otherwise the running job is
            // asked, through attentionRequested, to loop once more.
            if (job == null || !job.isActive) {
                restartJob = true
            } else {
                // Mark a pending request while the current job is still running
                attentionRequested.set(true)
                if (!job.isActive && attentionRequested.get()) {
                    restartJob = true
                }
            }

            if (restartJob) {
                attentionJob = GlobalScope.launch(Dispatchers.Default) {
                    // The flag is cleared before each refresh, so a request arriving during a
                    // refresh causes exactly one more pass. Two requests during one pass still
                    // give one extra pass.
                    do {
                        attentionRequested.set(false)
                        refreshShowIconState(context)
                    } while (attentionRequested.get())
                }
            }
        }
    }

    open class StringPrefsWrapper(
        val key: String
    ) {
        /**
         * Always null in this class; subclasses supply defaults by overriding resolveDefault.
         */
        val defaultValue: String? = null

        open fun resolveDefault(context: Context): String? {
            return defaultValue
        }

        /**
         * resolveDefault is used only when the key is absent from the preferences file named by
         * TAG.
         */
        operator fun get(context: Context): String? {
            return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(key, resolveDefault(context))
        }

        /**
         * Passing null to SharedPreferences.putString removes the key, so a later get falls back
         * to resolveDefault.
         */
        open operator fun set(context: Context, value: String?) {
            context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply()
        }
    }

    open class IntPrefsWrapper(
        val key: String,
        val defaultValue: Int
    ) {

        open fun resolveDefault(context: Context): Int {
            return defaultValue
        }

        operator fun get(context: Context): Int {
            return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getInt(key, resolveDefault(context))
        }

        /**
         * Takes value before context, so callers write pref[value] = context, as the radio
         * handlers do.
         */
        operator fun set(value: Int, context: Context) {
            context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .edit()
                .putInt(key, value)
                .apply()
        }
    }

    open class IntegerPrefsWrapper {
        val key = "icu"
        val defaultValue: Int? = null

        fun get(context: Context): Int? {
            val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            // contains tells an absent key from a stored value, so any stored int, including -1,
            // is returned as is and absence gives null.
            return if (preferences.contains(key)) preferences.getInt(key, -1) else defaultValue
        }

        fun set(context: Context, value: Int?) {
            val editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
            if (value == null) editor.remove(key) else editor.putInt(key, value)
            editor.apply()
        }
    }

    open class CheckBoxController(val label: String, val key: String, val defaultValue: Boolean, val userEditable: Boolean) {

        init {
            // Each construction appends to checkBoxControllers, which therefore must be
            // initialized before any controller.
            checkBoxControllers.add(this)
        }

        open fun resolveDefault(context: Context): Boolean {
            return defaultValue
        }

        operator fun get(context: Context): Boolean {
            return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getBoolean(key, resolveDefault(context))
        }

        fun isDefault(context: Context): Boolean {
            // Compares the stored value with the resolved default; for controllers with a computed
            // default, the result can change while the stored value stays the same.
            return get(context) == resolveDefault(context)
        }

        fun reset(context: Context) {
            set(context, resolveDefault(context))
        }

        open operator fun set(
            context: Context,
            newValue: Boolean
        ) {
            context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, newValue)
                .apply()
        }
    }
}
