/*
 * Maps stored string values to genders; fromValue falls back to Male for any unknown string.
 */
package com.drateto.chat

/**
 * Gender enum for the guide
 */
enum class GuideGender(val value: String) {
    Male("MALE"),
    Female("FEMALE");

    companion object {
        fun fromValue(raw: String): GuideGender {
            return entries.find { it.value == raw } ?: Male
        }
    }
}
