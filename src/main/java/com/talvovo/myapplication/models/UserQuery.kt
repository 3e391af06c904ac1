/*
 * Tracks which kid-age and son/daughter filters are on, as a map from flag key to true. Each
 * setter adds its key when checked and removes it when unchecked, so the map only holds true
 * values and its size equals the number of active filters. The getters read the same map and treat
 * a missing key as unchecked.
 */
package com.talvovo.myapplication.models

class UserQuery {
    val query: HashMap<String, Boolean> = hashMapOf()

    /**
     * Returns the shared map itself, so callers holding it see later toggles.
     */
    private fun check(check: Boolean, key: String): HashMap<String, Boolean> {
        if (check) {
            query[key] = check
        } else {
            query.remove(key)
        }
        return query
    }

    fun checkKidsOneToTwo(check: Boolean) = check(check, KIDS_AGE_ONE_TO_TWO)

    fun checkKidsZeroToMore(check: Boolean) = check(check, KIDS_AGE_ZERO_TO_MORE)

    fun checkKidsThreeMore(check: Boolean) = check(check, KIDS_AGE_THREE_OR_MORE)

    fun checkHasSon(check: Boolean) = check(check, HAS_SON)

    fun checkHasDaughter(check: Boolean) = check(check, HAS_DAUGHTER)

    fun sonChecked() = query[HAS_SON] == true

    fun daughterChecked() = query[HAS_DAUGHTER] == true

    fun age0Checked() = query[KIDS_AGE_ZERO_TO_MORE] == true

    fun age1Checked() = query[KIDS_AGE_ONE_TO_TWO] == true

    fun age3Checked() = query[KIDS_AGE_THREE_OR_MORE] == true

    companion object {
        const val KIDS_AGE_ZERO_TO_MORE = "kidsAgeZeroAndMore"
        const val KIDS_AGE_ONE_TO_TWO = "kidsAgeOneToTwo"
        const val KIDS_AGE_THREE_OR_MORE = "kidsAgeThreeAndMore"
        const val HAS_SON = "hasSon"
        const val HAS_DAUGHTER = "hasDaughter"
    }
}
