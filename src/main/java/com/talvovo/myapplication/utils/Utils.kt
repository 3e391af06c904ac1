/*
 * Shared helpers used across screens: building a chat id from participant keys, parsing and
 * labelling dates, building dialogs, tallying badge tiers from user scores, and emailing a
 * new-message notice. The date helpers parse strings with the shared formatters declared at the
 * top of the object. They then compare Calendar YEAR, DAY_OF_YEAR or HOUR_OF_DAY fields against
 * the current clock, and the public string overloads pass the parsed Date to private Date
 * versions. Each dialog helper inflates a layout, creates an AlertDialog, shows it and returns it
 * already on screen. getBadgesAndMedals passes each score to addBadgeInfo, which adds to one
 * shared MedalBadgeInfo.
 */
package com.talvovo.myapplication.utils

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import co.garterel.maildroidx.MaildroidX
import co.garterel.maildroidx.MaildroidXType
import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.Badge
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.models.UserQuery
import timber.log.Timber
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Utils {
    /**
     * Day-only format read by the string overloads of isToday and isYesterday, by isTodayOrPast
     * and by howFarDaysInThePast; no Locale is given, so it uses the device default.
     */
    val shortDate = SimpleDateFormat("yyyy-MM-dd")
    val dateTimePattern = "yyyy-MM-dd'T'HH:mm"
    /**
     * Minute-precision format read by getFormattedOperationDateString and by the String overload
     * of getDisplayDateDateTime.
     */
    val dateTime = SimpleDateFormat(dateTimePattern, Locale.ENGLISH)
    /**
     * Millisecond timestamp with a colon before the milliseconds; generateTimestamp writes this
     * form and howFarHoursInThePast parses it back.
     */
    val timeStampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS", Locale.ENGLISH)
    val BRONZE_WALKS_TOGETHER = 0
    val SILVER_WALKS_TOGETHER = 10
    val GOLD_WALKS_TOGETHER = 50

    /**
     * Shortens each key to a prefix, sorts the prefixes and joins them, so the same set of users
     * gives the same id whatever the map order. Example: keys "abcdef" and "zyxwvu" with 2 users
     * keep 3 characters each, giving "abc" and "zyx", then "abczyx". Equal prefixes are both kept.
     */
    fun getChatId(users: Map<String, UserPreference>): String {
        return users.keys.map {
            it.take(idTakeAmountDependingOnUsers(it.length, users.size))
        }.toMutableList().also {
            it.sort()
        }.joinToString("")
    }

    /**
     * Divides the key length by the number of users but never goes below 2. A 10-character key
     * among 3 users gives 3; a 4-character key among 3 users gives 1, which is raised to 2. take()
     * returns a key shorter than that whole.
     */
    private fun idTakeAmountDependingOnUsers(idLength: Int, usersCount: Int) =
        (idLength / usersCount).takeIf { it >= 2 } ?: 2

    /**
     * Null or empty input gives "". Otherwise the string is parsed with dateTime, and a string
     * that doesn't match that pattern throws ParseException. Today or yesterday is shown as a
     * localized word plus the time only; any other day is formatted with the given flags.
     */
    fun getFormattedOperationDateString(
        date: String?,
        context: Context?,
        flags: Int = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    ): String? {
        if (date.isNullOrEmpty()) return ""

        val dateTimeObject = dateTime.parse(date)

        // The today check comes first, so a date can never match both branches.
        if (isToday(dateTimeObject)) {
            return "${context?.getString(R.string.today)} ${getDisplayDateTime(dateTimeObject, context)}"
        }
        if (isYesterday(dateTimeObject)) {
            return "${context?.getString(R.string.yesterday)} ${getDisplayDateTime(dateTimeObject, context)}"
        }
        return getDisplayDateDateTime(dateTimeObject, context, flags)
    }

    /**
     * Compares only year and day of year in the default time zone, so any time on the current
     * calendar day counts as today.
     */
    private fun isToday(date: Date): Boolean {
        val today = Calendar.getInstance()
        val specificDate = Calendar.getInstance()
        specificDate.time = date
        return today.get(Calendar.YEAR) == specificDate.get(Calendar.YEAR) && today.get(
            Calendar.DAY_OF_YEAR
        ) == specificDate.get(Calendar.DAY_OF_YEAR)
    }

    private fun isYesterday(date: Date): Boolean {
        val yesterday = Calendar.getInstance()
        // Calendar.add rolls across the year boundary, so on the first day of a year, yesterday
        // has the previous YEAR and its last DAY_OF_YEAR, and both comparisons still match.
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        val specificDate = Calendar.getInstance()
        specificDate.time = date
        return yesterday.get(Calendar.YEAR) == specificDate.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == specificDate.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Parses with shortDate, so only the day part counts. Empty input gives false, and malformed
     * input throws ParseException.
     */
    fun isToday(dateString: String?): Boolean {
        if (dateString.isNullOrEmpty()) return false
        return isToday(shortDate.parse(dateString))
    }

    fun isYesterday(dateString: String?): Boolean {
        if (dateString.isNullOrEmpty()) return false
        return isYesterday(shortDate.parse(dateString))
    }

    /**
     * Takes epoch milliseconds. Returns null both for null input and for any day other than today
     * or yesterday, so callers need their own fallback text.
     */
    fun showTodayOrYesterdayFromEpoch(time: Long?, context: Context?): String? {
        if (time==null) return null
        val date = Date(time)
        if (isToday(date)) {
            return context?.getString(R.string.today)
        }
        if (isYesterday(date)) {
            return context?.getString(R.string.yesterday)
        }
        return null
    }

    /**
     * DateUtils.formatDateTime renders the millisecond value using the device locale and the given
     * flags. A null date gives "".
     */
    fun getDisplayDateDateTime(
        date: Date?,
        context: Context?,
        flags: Int = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    ): String {
        if (date == null) return ""
        return DateUtils.formatDateTime(
            context, date.time, flags
        )
    }

    fun getDisplayDateDateTime(
        date: String?,
        context: Context?,
        flags: Int = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    ): String {
        // Unlike the Date overload, there is no empty check before parsing with dateTime.
        return getDisplayDateDateTime(dateTime.parse(date), context, flags)
    }

    /**
     * Time only; it follows the today or yesterday word in getFormattedOperationDateString.
     */
    private fun getDisplayDateTime(date: Date?, context: Context?): String {
        if (date == null) return ""
        return DateUtils.formatDateTime(
            context, date.time, DateUtils.FORMAT_SHOW_TIME
        )
    }

    /**
     * True when the day is today or earlier. Any earlier year wins whatever its day of year.
     * Within one year, day-of-year 40 against today's 40 is true and 41 is false. Empty input
     * gives false.
     */
    @Throws(ParseException::class)
    fun isTodayOrPast(dateString: String?): Boolean {
        if (dateString.isNullOrEmpty()) return false
        val requiredDate = shortDate.parse(dateString)

        val today = Calendar.getInstance()
        val specificDate = Calendar.getInstance()
        specificDate.time = requiredDate
        return today.get(Calendar.YEAR) > specificDate.get(Calendar.YEAR) ||
                (today.get(Calendar.YEAR) == specificDate.get(Calendar.YEAR) &&
                        today.get(Calendar.DAY_OF_YEAR) >= specificDate.get(Calendar.DAY_OF_YEAR))
    }

    fun howFarDaysInThePast(dateString: String?): Int {
        if (dateString.isNullOrEmpty()) return 0
        val requiredDate = shortDate.parse(dateString)

        val today = Calendar.getInstance()
        val specificDate = Calendar.getInstance()
        specificDate.time = requiredDate
        // Counts every year gap as 365 days plus the day-of-year difference. A date 3 days earlier
        // in the same year gives 3, and future dates give negative numbers.
        return (today.get(Calendar.YEAR) - specificDate.get(Calendar.YEAR)) * 365 +
                (today.get(Calendar.DAY_OF_YEAR) - specificDate.get(Calendar.DAY_OF_YEAR))
    }

    /**
     * Empty input returns defaultHours. Otherwise the result is year gap × 8760 + day gap × 24 +
     * hour gap; minutes are ignored. Same day with now at 14h and the stamp at 9h gives 5.
     */
    fun howFarHoursInThePast(dateString: String?, defaultHours: Int = 0): Int {
        if (dateString.isNullOrEmpty()) return defaultHours
        val requiredDate = timeStampFormat.parse(dateString)

        val today = Calendar.getInstance()
        val specificDate = Calendar.getInstance()
        specificDate.time = requiredDate
        return (today.get(Calendar.YEAR) - specificDate.get(Calendar.YEAR)) * 24 * 365 +
                (today.get(Calendar.DAY_OF_YEAR) - specificDate.get(Calendar.DAY_OF_YEAR)) * 24 +
                (today.get(Calendar.HOUR_OF_DAY) - specificDate.get(Calendar.HOUR_OF_DAY))
    }

    /**
     * Produces the string form that howFarHoursInThePast parses back.
     */
    fun generateTimestamp(): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        return timeStampFormat.format(calendar.time)
    }

    fun hideKeyboard(activity: FragmentActivity){
        // Uses the window token of the activity content view; if that view is not found, nothing
        // happens.
        activity.findViewById<View>(android.R.id.content)?.let {
            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Shows the dialog pre-filled with the previous comment. Start sends the possibly edited
     * comment to the callback and then closes the dialog; Not now only closes it.
     */
    fun showWalkNowDialog(
        context: Context,
        commentHistory: String?,
        onClickListener: (String?) -> Unit
    ): AlertDialog? {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_walking_now, null)
        builder.setView(dialogView)


        val startWalking: TextView = dialogView.findViewById(R.id.startWalking)
        val notNow: View = dialogView.findViewById(R.id.notNow)
        val walkComment: TextView = dialogView.findViewById(R.id.comment)
        walkComment.text = commentHistory
        val dialog: AlertDialog = builder.create()

        notNow.setOnClickListener{
            dialog.dismiss()
        }

        startWalking.setOnClickListener{
            // The text is read at click time, so the user's edits reach the callback.
            onClickListener(walkComment.text?.toString())
            dialog.dismiss()
        }

        // A transparent window background lets the layout's own background shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        return dialog
    }

    /**
     * Every tier row shows the same badge name and the current score against that tier's
     * threshold. A score of 12 with thresholds 0, 10 and 50 reads "12 / 0", "12 / 10" and "12 /
     * 50".
     */
    @SuppressLint("SetTextI18n")
    fun showBadgeInfoDialog(
        context: Context,
        badge: MedalBadgeInfo.Badge
    ): AlertDialog? {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_badge_info, null)
        builder.setView(dialogView)
        val mainView = dialogView.findViewById<MaterialTextView>(R.id.score)
        val bronze = dialogView.findViewById<MaterialTextView>(R.id.badgeBronze)
        val silver = dialogView.findViewById<MaterialTextView>(R.id.badgeSilver)
        val gold = dialogView.findViewById<MaterialTextView>(R.id.badgeGold)
        val bronzeScore = dialogView.findViewById<MaterialTextView>(R.id.bronzeScore)
        val silverScore = dialogView.findViewById<MaterialTextView>(R.id.silverScore)
        val goldScore = dialogView.findViewById<MaterialTextView>(R.id.goldScore)
        mainView.text = badge.currentScore.toString()
        bronze.text = badge.name
        silver.text = badge.name
        gold.text = badge.name
        bronzeScore.text = "${badge.currentScore} / ${badge.bronze}"
        silverScore.text = "${badge.currentScore} / ${badge.silver}"
        goldScore.text = "${badge.currentScore} / ${badge.gold}"
        val dialog: AlertDialog = builder.create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        return dialog
    }

    fun showWalkInfoDialog(
        context: Context,
        userInfo: UserPreference,
        glideManager: RequestManager
    ): AlertDialog? {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val dialogView: View = LayoutInflater.from(context).inflate(R.layout.walk_info_dialog, null)
        builder.setView(dialogView)


        val intro: TextView = dialogView.findViewById(R.id.textOther)
        val image: ImageView = dialogView.findViewById(R.id.image1)
        val imageLeft: ImageView = dialogView.findViewById(R.id.imageLeft)
        val name: TextView = dialogView.findViewById(R.id.nameOther)
        val time: TextView = dialogView.findViewById(R.id.time)
        intro.text = userInfo.walkInfo
        // walkStartTime is parsed with the dateTime pattern, and only the time of day is shown.
        time.text = getDisplayDateDateTime(userInfo.walkStartTime, context, DateUtils.FORMAT_SHOW_TIME)
        name.text = userInfo.name
        // Using imageVersion as the Glide signature makes a new version load fresh instead of
        // reusing the cached image for the same URL.
        glideManager
            .load(userInfo.image)
            .signature(ObjectKey(userInfo.imageVersion))
            .into(imageLeft)

        val dialog: AlertDialog = builder.create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        return dialog
    }

    /**
     * Switches start from the query's current flags; a null query leaves them all off. On Next,
     * the switch states are written back into the same UserQuery object, the dialog closes, and
     * that same object (or null) goes to the callback.
     */
    fun showFilterDialog(
        info: UserQuery?,
        context: Context,
        onClickListener: (UserQuery?) -> Unit
    ): AlertDialog? {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val dialogView: View = LayoutInflater.from(context).inflate(R.layout.user_filter_dialog, null)
        val ageZeroCheckBox: SwitchCompat = dialogView.findViewById(R.id.ageZeroCheckBox)
        val ageOneTwoCheckBox: SwitchCompat = dialogView.findViewById(R.id.ageOneTwoCheckBox)
        val ageThreeCheckBox: SwitchCompat = dialogView.findViewById(R.id.ageThreeCheckBox)
        val sonCheckBox: SwitchCompat = dialogView.findViewById(R.id.sonCheckBox)
        val daughterCheckBox: SwitchCompat = dialogView.findViewById(R.id.daughterCheckBox)

        ageZeroCheckBox.isChecked = info?.age0Checked() ?: false
        ageOneTwoCheckBox.isChecked = info?.age1Checked() ?: false
        ageThreeCheckBox.isChecked = info?.age3Checked() ?: false
        sonCheckBox.isChecked = info?.sonChecked() ?: false
        daughterCheckBox.isChecked = info?.daughterChecked() ?: false

        val btnNext: View = dialogView.findViewById(R.id.btnNext)

        builder.setView(dialogView)
        val dialog: AlertDialog = builder.create()
        btnNext.setOnClickListener{
            info?.checkKidsZeroToMore(ageZeroCheckBox.isChecked)
            info?.checkKidsOneToTwo(ageOneTwoCheckBox.isChecked)
            info?.checkKidsThreeMore(ageThreeCheckBox.isChecked)
            info?.checkHasDaughter(daughterCheckBox.isChecked)
            info?.checkHasSon(sonCheckBox.isChecked)
            // The dialog closes before the callback runs.
            dialog.dismiss()
            onClickListener(info)
        }

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        return dialog
    }


    /**
     * The list order must match Badge.values(), because the list index selects the badge: the
     * first score maps to the first Badge entry, and so on. Badge therefore needs at least four
     * entries in that order.
     */
    fun getBadgesAndMedals(
        user: UserPreference,
        context: Context?,
        skipBadges: Boolean = false
    ): MedalBadgeInfo {
        val scores = mutableListOf(
            user.walksTogether,
            user.walkingNowScore,
            user.postScore,
            user.commentScore
        )
        val info = MedalBadgeInfo()
        scores.forEachIndexed { index, score ->
            addBadgeInfo(
                info, context, Badge.values()[index],
                score,
                skipBadges
            )
        }
        return info
    }

    // Ranking: 0 = bronze, 1 = silver, 2 = gold
    private fun addBadgeInfo(
        info: MedalBadgeInfo,
        context: Context?,
        badge: Badge,
        score: Long,
        skipBadges: Boolean
    ): MedalBadgeInfo {
        // Checks each tier on its own, so a score that reaches gold also counts for silver and
        // bronze and adds three entries. With thresholds 0, 10 and 50, a score of 12 adds bronze
        // and silver. skipBadges still updates the counters but adds no entries. name is null when
        // context is null.
        val name = context?.getString(badge.nameRes)
        if (score >= badge.bronze) {
            info.bronze++
            if (!skipBadges) {
                info.badges.add(
                    MedalBadgeInfo.Badge(
                        currentScore = score,
                        targetScore = badge.bronze,
                        name = name,
                        ranking = 0,
                        bronze = badge.bronze,
                        gold = badge.gold,
                        silver = badge.silver,
                        count = 1
                    )
                )
            }
        }
        if (score >= badge.silver) {
            info.silver++
            if (!skipBadges) {
                info.badges.add(
                    MedalBadgeInfo.Badge(
                        currentScore = score,
                        targetScore = badge.silver,
                        name = name,
                        ranking = 1,
                        bronze = badge.bronze,
                        gold = badge.gold,
                        silver = badge.silver,
                        count = 1
                    )
                )
            }
        }
        if (score >= badge.gold) {
            info.gold++
            if (!skipBadges) {
                info.badges.add(
                    MedalBadgeInfo.Badge(
                        currentScore = score,
                        targetScore = badge.gold,
                        name = name,
                        ranking = 2,
                        bronze = badge.bronze,
                        gold = badge.gold,
                        silver = badge.silver,
                        count = 1
                    )
                )
            }
        }
        return info
    }

    /**
     * Totals of tiers reached across all scored badges, plus one entry for each tier reached
     * unless entries were skipped.
     */
    data class MedalBadgeInfo(
        var gold: Int = 0,
        var silver: Int = 0,
        var bronze: Int = 0,
        var badges: MutableList<com.talvovo.myapplication.utils.Utils.MedalBadgeInfo.Badge> = mutableListOf()
    ) {
        /**
         * Holds all three thresholds, not just the one reached, so showBadgeInfoDialog can show
         * progress against every tier.
         */
        data class Badge(
            var currentScore: Long,
            var targetScore: Int,
            var gold: Int,
            var silver: Int,
            var bronze: Int,
            var name: String?,
            var ranking: Int,
            var count: Int
        )
    }
    /**
     * Returns quietly when there is no context or the recipient has no email. The body is HTML, so
     * the sender's name is HTML-escaped before it goes into the body; the subject uses the raw
     * name. The sender address falls back to "" when the current user has none.
     */
    fun sendEmailAboutNewMessage(
        context: Context?,
        currentUser: UserPreference?,
        userToSendTo: UserPreference?
    ) {
        if (context==null) return
        userToSendTo?.email?.let {

            val maildroidX = MaildroidX.Builder()
                .smtp("smtp.gmail.com")
                .smtpUsername("noreply@app.example")
                .smtpPassword("SMTP_PASSWORD_PLACEHOLDER")
                .port("465")
                .type(MaildroidXType.HTML)
                .subject(context.getString(R.string.email_title, currentUser?.name))
                .from(currentUser?.email ?: "")
                .to(it)
                .body(context.getString(R.string.email_text, currentUser?.name?.let { name -> TextUtils.htmlEncode(name) }))
                .onCompleteCallback(object : MaildroidX.onCompleteCallback {
                    // Timeout of 3000 milliseconds for the mail callback.
                    override val timeout: Long = 3000
                    override fun onSuccess() {
                        // Outcomes are only logged; the caller gets no result.
                        Timber.d("EMAIL SUCCESS")
                    }

                    override fun onFail(errorMessage: String) {
                        Timber.e("FAIL $errorMessage")
                    }
                })
            // Exceptions thrown by mail() are logged instead of reaching the caller.
            try {
                maildroidX.mail()
            } catch (e: Exception) {
                Timber.e("FAIL ${e.message}")
            }
        }
    }
}
