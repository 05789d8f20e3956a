/*
 * Keeps a local SQLite store of contacts and, for each contact, memory notes, one relationship
 * summary, reminder hooks and chat-analysis records, and maps rows back to the app's data objects.
 * All callers share one helper from getInstance. Its first call opens the writable database, so
 * schema creation, the versioned upgrade and the column patches in onOpen have all run; after the
 * upgrade that adds the is_new columns it then tags existing rows as new. Server results enter
 * through executeMemoryMerge, which compares them with stored memories and hands the outcome to
 * mergeContactData for one transactional write. Per-row is_new and is_notified flags are set on
 * insert or reschedule and cleared by the mark methods, while lifetime counters live in
 * SharedPreferences beside the tables.
 */
package com.drateto.chat.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.drateto.chat.TimeScene
import com.drateto.chat.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Passes no cursor factory and DATABASE_VERSION to SQLiteOpenHelper, so raising the version makes
 * the framework call onUpgrade with the old number on the next open. The context is kept for the
 * SharedPreferences counters further down.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Table and column names are shared constants so that SQL strings, ContentValues keys and
     * cursor lookups stay in step. Several tables reuse the same column text, such as contact_id
     * and created_at, under different constant names.
     */
    companion object {
        const val COL_CHAT_HISTORY_ANALYSIS = "analysis"
        const val COL_CHAT_HISTORY_CONTACT_ID = "contact_id"
        const val COL_CHAT_HISTORY_CREATED_AT = "created_at"
        const val COL_CHAT_HISTORY_ID = "id"
        const val COL_CHAT_HISTORY_IMAGE_URI = "image_uri"
        const val COL_CHAT_HISTORY_OCR_CONTENT = "ocr_content"
        const val COL_CHAT_HISTORY_REPLY = "reply"
        const val COL_CONTACT_ACQUAINTANCE_YEAR = "acquaintance_year"
        const val COL_CONTACT_AGE = "age"
        const val COL_CONTACT_BIRTHDAY = "birthday"
        const val COL_CONTACT_CHAT_COUNT = "chat_count"
        const val COL_CONTACT_CITY = "city"
        const val COL_CONTACT_CREATED_AT = "created_at"
        const val COL_CONTACT_GENDER = "gender"
        const val COL_CONTACT_ID = "contact_id"
        const val COL_CONTACT_LAST_CHAT_TIME = "last_chat_time"
        const val COL_CONTACT_MBTI = "mbti"
        const val COL_CONTACT_MEMORY_LAST_UPDATED_TIME = "memory_last_updated_time"
        const val COL_CONTACT_MEMORY_TASK_ID = "memory_task_id"
        const val COL_CONTACT_MEMORY_TASK_STATUS = "memory_task_status"
        const val COL_CONTACT_NAME = "name"
        const val COL_CONTACT_NICKNAME = "nickname"
        const val COL_CONTACT_OCCUPATION = "occupation"
        const val COL_CONTACT_PENDING_MEMORY_HISTORY = "pending_memory_history"
        const val COL_CONTACT_RELATIONSHIP = "relationship"
        const val COL_CONTACT_SOCIAL_GOAL = "social_goal"
        const val COL_CONTACT_UPDATED_AT = "updated_at"
        const val COL_CONTACT_ZODIAC = "zodiac"
        const val COL_HOOK_CONTACT_ID = "contact_id"
        const val COL_HOOK_CONTENT = "hook_content"
        const val COL_HOOK_CREATED_AT = "created_at"
        const val COL_HOOK_ID = "id"
        const val COL_HOOK_IS_NEW = "is_new"
        const val COL_HOOK_IS_NOTIFIED = "is_notified"
        const val COL_HOOK_SUGGESTED_REPLY = "suggested_reply"
        const val COL_HOOK_TRIGGER_TIME = "trigger_time"
        const val COL_MEMORY_CONTACT_ID = "contact_id"
        const val COL_MEMORY_CONTENT = "content"
        const val COL_MEMORY_ID = "id"
        const val COL_MEMORY_IS_NEW = "is_new"
        const val COL_MEMORY_LAST_UPDATED = "last_updated"
        const val COL_SUMMARY_CONTACT_ID = "contact_id"
        const val COL_SUMMARY_CONTENT = "summary_content"
        const val COL_SUMMARY_IS_NEW = "is_new"
        const val COL_SUMMARY_RELATIONSHIP_STATUS = "relationship_status"
        const val COL_SUMMARY_UPDATED_AT = "updated_at"
        private const val DATABASE_NAME = "drateto_memories.db"
        /**
         * Version 6 is the step whose upgrade block adds the is_new columns. onUpgrade runs every
         * block whose threshold is above the stored version.
         */
        private const val DATABASE_VERSION = 6
        const val TABLE_CHAT_HISTORY = "chat_history"
        const val TABLE_CONTACTS = "contacts"
        const val TABLE_HOOKS = "contact_memory_hooks"
        const val TABLE_MEMORIES = "contact_memories"
        const val TABLE_SUMMARIES = "contact_summaries"

        @Volatile
        private var instance: DatabaseHelper? = null

        /**
         * Double-checked locking: the fast path returns the cached helper without taking the lock,
         * and the second null check inside synchronized stops two threads that both saw null from
         * building two helpers. Only the application context is stored, so no Activity is held for
         * the life of the process.
         */
        fun getInstance(context: Context): DatabaseHelper {
            return instance ?: synchronized(this) {
                instance ?: DatabaseHelper(context.applicationContext).also {
                    instance = it
                    // This runs only when the instance is first created, which is once per
                    // process. Because it opens the writable database, onCreate, onUpgrade and
                    // onOpen have all finished before the tagging runs, and it tags only after the
                    // upgrade that added the is_new columns.
                    it.ensureInitialNewTagsForExistingData()
                }
            }
        }

        /**
         * Removes every whitespace character, inner ones included, so "Ab Cd " becomes "AbCd".
         * saveContact, updateContactProfile and mergeContactData all store names in this form, and
         * that is why getContactByName queries with it first.
         */
        fun cleanContactName(name: String): String {
            return name.filterNot { it.isWhitespace() }
        }

        /**
         * Builds a comparison key by dropping the ASCII and full-width punctuation in the
         * character class and all whitespace, then lowercasing without locale rules. "Likes tea."
         * and "likes tea" both become "likestea", so executeMemoryMerge treats them as one memory.
         */
        fun normalize(text: String): String {
            return text.replace(Regex("[.,。，！？!?、\\s]"), "").lowercase(Locale.ROOT)
        }

        /**
         * 静态辅助方法：解析提醒/钩子的原始内容，拆分为自然语言主体与附加部分
         */
        fun parseHookContent(rawContent: String): Pair<String, String> {
            // Three layouts are tried in order and the first that fits wins: text ending in a
            // full-width bracket group, then text with a line break, then text with a full-width
            // colon. "买票（明天 10:00）" gives ("买票", "明天 10:00"), and "周日提醒：提醒她买票" gives ("周日提醒",
            // "提醒她买票"). When none fits, the trimmed input comes back with an empty second part.
            var content = rawContent.trim()
            var time = ""

            // The bracket test reads the untrimmed input and needs the opening bracket after the
            // first character. So a bracket at position 0, or a space after the closing bracket,
            // passes the text on to the later branches.
            return if (rawContent.indexOf("（") > 0 && rawContent.endsWith("）")) {
                val idx = rawContent.indexOf("（")
                content = rawContent.substring(0, idx).trim()
                time = rawContent.substring(idx + 1, rawContent.length - 1).trim()
                Pair(content, time)
            } else if (rawContent.contains("\n")) {
                // limit = 2 splits only at the first separator, so any later line breaks or colons
                // stay inside the second part.
                val list = rawContent.split("\n", limit = 2)
                content = list[0].trim()
                time = list.getOrElse(1) { "" }.trim()
                Pair(content, time)
            } else if (rawContent.contains("：")) {
                val list = rawContent.split("：", limit = 2)
                content = list[0].trim()
                time = list.getOrElse(1) { "" }.trim()
                Pair(content, time)
            } else {
                Pair(content, time)
            }
        }

        fun formatRelativeTriggerTime(rawTime: String?): String {
            // Null or blank input returns the fixed label "近期" without calling TimeUtils. A blank
            // TimeUtils result falls back to the trimmed raw text. Either way the caller gets a
            // non-blank string.
            if (rawTime.isNullOrBlank()) return "近期"
            val trimmed = rawTime.trim()
            val formatted = TimeUtils.formatRelativeTime(rawTime, TimeScene.REMINDER)
            return if (formatted.isNotBlank()) formatted else trimmed
        }

        /**
         * Turns free-form reminder time text into a Date, or returns null when no listed pattern
         * fits. A leading 今天, 明天 or 后天 (today, tomorrow, the day after) is first replaced by that
         * day's yyyy-MM-dd. "明天 09:30" therefore becomes tomorrow's date plus " 09:30" and then
         * matches the yyyy-MM-dd HH:mm pattern.
         */
        fun parseTriggerDate(rawTime: String?): Date? {
            if (rawTime.isNullOrBlank()) return null
            var str = rawTime.trim()
            val calendar = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            
            val todayStr = sdf.format(calendar.time)
            val tomorrowCalendar = calendar.clone() as Calendar
            tomorrowCalendar.add(Calendar.DAY_OF_YEAR, 1)
            val tomorrowStr = sdf.format(tomorrowCalendar.time)
            
            val dayAfterTomorrowCalendar = calendar.clone() as Calendar
            dayAfterTomorrowCalendar.add(Calendar.DAY_OF_YEAR, 2)
            val dayAfterTomorrowStr = sdf.format(dayAfterTomorrowCalendar.time)

            // Only a leading word is recognised, but replace swaps every occurrence of that word
            // in the string.
            if (str.startsWith("今天")) {
                str = str.replace("今天", todayStr).trim()
            } else if (str.startsWith("明天")) {
                str = str.replace("明天", tomorrowStr).trim()
            } else if (str.startsWith("后天")) {
                str = str.replace("后天", dayAfterTomorrowStr).trim()
            }
            
            val currentYear = calendar.get(Calendar.YEAR)

            // Order matters because SimpleDateFormat.parse(String) accepts a match on a prefix and
            // ignores the rest. If "yyyy-MM-dd" came first, it would also accept a full date-time
            // and drop the clock part, so longer patterns come first. A "yyyy-MM-dd HH:mm" string
            // fails the T pattern at the space and the seconds pattern at the end of input, then
            // matches the third pattern.
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy/MM/dd HH:mm",
                "yyyy-MM-dd",
                "MM-dd HH:mm",
                "MM.dd HH:mm"
            )
            
            for (fmt in formats) {
                // A ParseException from one pattern is caught below and the loop moves to the
                // next. null is returned only after all seven patterns have failed.
                try {
                    val sdfParse = SimpleDateFormat(fmt, Locale.CHINA)
                    // Only the pattern with a literal Z is read as UTC, which matches what
                    // getIso8601Timestamp writes. Every other pattern is read in the device's
                    // default time zone.
                    if (fmt.contains("'Z'")) {
                        sdfParse.timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val date = sdfParse.parse(str)
                    if (date != null) {
                        val cal = Calendar.getInstance()
                        cal.time = date
                        // Patterns without a year parse to the formatter's default year, so the
                        // current year is set afterwards. "12-31 20:00" therefore always lands in
                        // this calendar year, even when that moment has already passed.
                        if (!fmt.contains("yyyy")) {
                            cal.set(Calendar.YEAR, currentYear)
                        }
                        return cal.time
                    }
                } catch (e: Exception) {
                    // ignore and try next
                }
            }
            return null
        }

        /**
         * Text that contains the expiry wording counts as expired. Otherwise the text must parse,
         * and the trigger must lie more than 24 hours in the past: a trigger 30 hours ago is
         * expired, one 5 hours ago is not. Unparseable text is never expired.
         */
        fun isHookExpired(rawTime: String?): Boolean {
            if (rawTime.isNullOrBlank()) return false
            if (rawTime.contains("已过期") || rawTime.contains("过期")) return true
            
            val triggerDate = parseTriggerDate(rawTime) ?: return false
            val now = System.currentTimeMillis()
            val oneDayMillis = 24 * 60 * 60 * 1000L
            
            // 已经过期 1 天以上
            return now - triggerDate.time > oneDayMillis
        }

        /**
         * Covers the window that isHookExpired leaves out: the trigger passed more than 0 ms and
         * at most 24 hours ago. A trigger 5 hours ago, or exactly 24 hours ago, is overdue; a
         * future trigger or unparseable text is not. Unlike isHookExpired, this check ignores any
         * expiry wording in the text.
         */
        fun isHookOverdue(rawTime: String?): Boolean {
            if (rawTime.isNullOrBlank()) return false
            val triggerDate = parseTriggerDate(rawTime) ?: return false
            val now = System.currentTimeMillis()
            val oneDayMillis = 24 * 60 * 60 * 1000L
            
            val diff = now - triggerDate.time
            return diff > 0 && diff <= oneDayMillis
        }
    }

    /** Set by the upgrade that adds the is_new columns, so existing data is tagged only then. */
    private var isNewColumnsAdded = false

    /**
     * Maps the current cursor row to DbContact. Columns read inside runCatching become null, or 0
     * for chat_count, when getColumnIndexOrThrow throws because the query lacks them. The
     * unwrapped columns, such as name, gender, occupation and created_at, must be present or the
     * call throws.
     */
    private fun cursorToContact(cursor: Cursor): DbContact {
        // 尝试获取 memory_count 列，如果没有查询该列（例如旧查询），则默认 0
        val memoryCountIndex = cursor.getColumnIndex("memory_count")
        val memoryCount = if (memoryCountIndex != -1) cursor.getInt(memoryCountIndex) else 0
        return DbContact(
            contactId = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_ID)),
            name = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_NAME)),
            nickname = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_NICKNAME)),
            gender = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_GENDER)),
            age = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_AGE)) }.getOrNull(),
            birthday = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_BIRTHDAY)) }.getOrNull(),
            zodiac = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_ZODIAC)) }.getOrNull(),
            mbti = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_MBTI)) }.getOrNull(),
            occupation = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_OCCUPATION)),
            city = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_CITY)),
            acquaintanceYear = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_ACQUAINTANCE_YEAR)) }.getOrNull(),
            relationship = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_RELATIONSHIP)) }.getOrNull(),
            socialGoal = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_SOCIAL_GOAL)) }.getOrNull(),
            lastChatTime = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_LAST_CHAT_TIME)) }.getOrNull(),
            chatCount = runCatching { cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONTACT_CHAT_COUNT)) }.getOrDefault(0),
            createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_CREATED_AT)),
            updatedAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_UPDATED_AT)),
            memoryCount = memoryCount,
            memoryTaskStatus = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_MEMORY_TASK_STATUS)) }.getOrNull(),
            memoryTaskId = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_MEMORY_TASK_ID)) }.getOrNull(),
            memoryLastUpdatedTime = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_MEMORY_LAST_UPDATED_TIME)) }.getOrNull(),
            pendingMemoryHistory = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTACT_PENDING_MEMORY_HISTORY)) }.getOrNull()
        )
    }

    /**
     * Looks a contact up in three stages and stops at the first hit. Stage one matches the
     * whitespace-free name exactly; stage two matches the trimmed input when that differs; stage
     * three compares every contact's name case-insensitively, with whitespace removed from both
     * sides. Input " Ab Cd " tries "AbCd", then "Ab Cd", and finally matches a stored "abcd". A
     * name that is empty after cleaning returns null.
     */
    fun getContactByName(name: String): DbContact? {
        val clean = cleanContactName(name)
        if (clean.isBlank()) return null
        val db = readableDatabase
        
        // 1. 优先尝试精确匹配
        val selectQueryExact = """
            SELECT *, (SELECT COUNT(*) FROM $TABLE_MEMORIES m WHERE m.$COL_MEMORY_CONTACT_ID = c.$COL_CONTACT_ID) AS memory_count 
            FROM $TABLE_CONTACTS c 
            WHERE c.$COL_CONTACT_NAME = ?
        """.trimIndent()
        // The correlated subquery adds a memory_count column to each contact, and cursorToContact
        // reads it. moveToFirst takes only the first row when several contacts share the name.
        val cursorExact = db.rawQuery(selectQueryExact, arrayOf(clean))
        var contact = if (cursorExact.moveToFirst()) cursorToContact(cursorExact) else null
        cursorExact.close()

        if (contact != null) return contact

        // 如果原名与 clean 不同，且未匹配，再尝试用去掉首尾空白的原名匹配
        if (name != clean) {
            // Every write path here stores cleaned names, so this query finds only a stored name
            // that still holds inner whitespace.
            val cursorRaw = db.rawQuery(selectQueryExact, arrayOf(name.trim()))
            if (cursorRaw.moveToFirst()) {
                contact = cursorToContact(cursorRaw)
            }
            cursorRaw.close()
            if (contact != null) return contact
        }

        // 2. 如果精确匹配不到，获取所有联系人，在内存中去空白后忽略大小写匹配
        val allContacts = getAllContacts()
        // The last stage reads the whole contacts table, memory counts included. find returns the
        // first match in getAllContacts order, so among several matches the most recently chatted
        // contact wins.
        contact = allContacts.find {
            cleanContactName(it.name).equals(clean, ignoreCase = true)
        }
        
        return contact
    }

    /**
     * contact_id is the primary key, so at most one row comes back. The cursor is closed on both
     * paths.
     */
    fun getContactById(contactId: String): DbContact? {
        val db = readableDatabase
        val selectQuery = """
            SELECT *, (SELECT COUNT(*) FROM $TABLE_MEMORIES m WHERE m.$COL_MEMORY_CONTACT_ID = c.$COL_CONTACT_ID) AS memory_count 
            FROM $TABLE_CONTACTS c 
            WHERE c.$COL_CONTACT_ID = ?
        """.trimIndent()
        val cursor = db.rawQuery(selectQuery, arrayOf(contactId))
        return if (cursor.moveToFirst()) {
            cursorToContact(cursor).also { cursor.close() }
        } else {
            cursor.close()
            null
        }
    }

    /**
     * ISO timestamps compare correctly as text, so the most recently chatted contacts come first.
     * SQLite sorts NULL as the smallest value, so contacts with no last_chat_time go last and are
     * ordered among themselves by updated_at.
     */
    fun getAllContacts(): List<DbContact> {
        val db = readableDatabase
        val list = mutableListOf<DbContact>()
        val selectQuery = """
            SELECT c.*, (SELECT COUNT(*) FROM $TABLE_MEMORIES m WHERE m.$COL_MEMORY_CONTACT_ID = c.$COL_CONTACT_ID) AS memory_count 
            FROM $TABLE_CONTACTS c 
            ORDER BY c.$COL_CONTACT_LAST_CHAT_TIME DESC, c.$COL_CONTACT_UPDATED_AT DESC
        """.trimIndent()
        val cursor = db.rawQuery(selectQuery, null)
        while (cursor.moveToNext()) {
            list.add(cursorToContact(cursor))
        }
        cursor.close()
        return list
    }

    fun searchContacts(query: String): List<DbContact> {
        val db = readableDatabase
        val list = mutableListOf<DbContact>()
        val selectQuery = """
            SELECT c.*, (SELECT COUNT(*) FROM $TABLE_MEMORIES m WHERE m.$COL_MEMORY_CONTACT_ID = c.$COL_CONTACT_ID) AS memory_count 
            FROM $TABLE_CONTACTS c 
            WHERE c.$COL_CONTACT_NAME LIKE ? OR c.$COL_CONTACT_NICKNAME LIKE ?
            ORDER BY c.$COL_CONTACT_LAST_CHAT_TIME DESC, c.$COL_CONTACT_UPDATED_AT DESC
        """.trimIndent()
        // The query is wrapped as %query%, so it matches anywhere in the name or nickname. A % or
        // _ typed by the user acts as a wildcard, and an empty query matches every contact because
        // name is NOT NULL. SQLite's LIKE ignores case only for ASCII letters.
        val cursor = db.rawQuery(selectQuery, arrayOf("%$query%", "%$query%"))
        while (cursor.moveToNext()) {
            list.add(cursorToContact(cursor))
        }
        cursor.close()
        return list
    }

    /**
     * Memories come newest first by last_updated text. is_new is looked up with getColumnIndex, so
     * a table without that column reads as not new instead of throwing.
     */
    fun getMemoriesForContact(contactId: String): List<DbContactMemory> {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_MEMORIES,
            null,
            "$COL_MEMORY_CONTACT_ID = ?",
            arrayOf(contactId),
            null,
            null,
            "$COL_MEMORY_LAST_UPDATED DESC"
        )
        val list = mutableListOf<DbContactMemory>()
        while (cursor.moveToNext()) {
            val isNewIndex = cursor.getColumnIndex(COL_MEMORY_IS_NEW)
            val isNewVal = if (isNewIndex != -1) cursor.getInt(isNewIndex) == 1 else false
            list.add(
                DbContactMemory(
                    id = cursor.getString(cursor.getColumnIndexOrThrow(COL_MEMORY_ID)),
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(COL_MEMORY_CONTACT_ID)),
                    content = cursor.getString(cursor.getColumnIndexOrThrow(COL_MEMORY_CONTENT)),
                    lastUpdated = cursor.getString(cursor.getColumnIndexOrThrow(COL_MEMORY_LAST_UPDATED)),
                    isNew = isNewVal
                )
            )
        }
        cursor.close()
        return list
    }

    /**
     * Counts the contact's memories still flagged is_new. Any SQL error, such as a missing is_new
     * column, is swallowed and 0 is returned.
     */
    fun getNewMemoryCountForContact(contactId: String): Int {
        val db = readableDatabase
        var count = 0
        try {
            val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_MEMORIES WHERE $COL_MEMORY_CONTACT_ID = ? AND $COL_MEMORY_IS_NEW = 1", arrayOf(contactId))
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
            cursor.close()
        } catch (e: Exception) {
        }
        return count
    }

    /**
     * Works the same way as the memory count, over the hooks table.
     */
    fun getNewHookCountForContact(contactId: String): Int {
        val db = readableDatabase
        var count = 0
        try {
            val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_HOOKS WHERE $COL_HOOK_CONTACT_ID = ? AND $COL_HOOK_IS_NEW = 1", arrayOf(contactId))
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
            cursor.close()
        } catch (e: Exception) {
        }
        return count
    }

    /**
     * contact_id is the summaries primary key, so at most one row exists. relationship_status and
     * is_new are looked up optionally and read as null and false when the columns are absent.
     */
    fun getSummaryForContact(contactId: String): DbContactSummary? {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_SUMMARIES,
            null,
            "$COL_SUMMARY_CONTACT_ID = ?",
            arrayOf(contactId),
            null,
            null,
            null
        )
        val summary = if (cursor.moveToFirst()) {
            val relStatusIndex = cursor.getColumnIndex(COL_SUMMARY_RELATIONSHIP_STATUS)
            val relStatusVal = if (relStatusIndex != -1) cursor.getString(relStatusIndex) else null
            val isNewIndex = cursor.getColumnIndex(COL_SUMMARY_IS_NEW)
            val isNewVal = if (isNewIndex != -1) cursor.getInt(isNewIndex) == 1 else false
            DbContactSummary(
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUMMARY_CONTACT_ID)),
                summaryContent = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUMMARY_CONTENT)),
                updatedAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUMMARY_UPDATED_AT)),
                relationshipStatus = relStatusVal,
                isNew = isNewVal
            )
        } else null
        cursor.close()
        return summary
    }

    /**
     * Hooks come newest first by created_at. trigger_time and suggested_reply go through
     * runCatching, and is_new and is_notified through getColumnIndex, so a hooks table lacking any
     * of them still maps.
     */
    fun getHooksForContact(contactId: String): List<DbContactMemoryHook> {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_HOOKS,
            null,
            "$COL_HOOK_CONTACT_ID = ?",
            arrayOf(contactId),
            null,
            null,
            "$COL_HOOK_CREATED_AT DESC"
        )
        val list = mutableListOf<DbContactMemoryHook>()
        while (cursor.moveToNext()) {
            val isNewIndex = cursor.getColumnIndex(COL_HOOK_IS_NEW)
            val isNewVal = if (isNewIndex != -1) cursor.getInt(isNewIndex) == 1 else false
            val isNotifiedIndex = cursor.getColumnIndex(COL_HOOK_IS_NOTIFIED)
            val isNotifiedVal = if (isNotifiedIndex != -1) cursor.getInt(isNotifiedIndex) == 1 else false
            
            list.add(
                DbContactMemoryHook(
                    id = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_ID)),
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_CONTACT_ID)),
                    hookContent = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_CONTENT)),
                    triggerTime = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_TRIGGER_TIME)) }.getOrNull(),
                    suggestedReply = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_SUGGESTED_REPLY)) }.getOrNull(),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_CREATED_AT)),
                    isNew = isNewVal,
                    isNotified = isNotifiedVal
                )
            )
        }
        cursor.close()
        return list
    }

    /**
     * The LEFT JOIN keeps hooks whose contact row no longer exists; their name columns come back
     * null. The display name uses the name, then the nickname if the name is blank, then the fixed
     * label "联系人".
     */
    fun getAllHooksWithContacts(): List<DbHookWithContact> {
        val db = readableDatabase
        val query = """
            SELECT h.*, c.$COL_CONTACT_NAME AS contact_name, c.$COL_CONTACT_NICKNAME AS contact_nickname
            FROM $TABLE_HOOKS h
            LEFT JOIN $TABLE_CONTACTS c ON h.$COL_HOOK_CONTACT_ID = c.$COL_CONTACT_ID
            ORDER BY h.$COL_HOOK_CREATED_AT DESC
        """.trimIndent()
        val cursor = db.rawQuery(query, null)
        val list = mutableListOf<DbHookWithContact>()
        while (cursor.moveToNext()) {
            val contactName = runCatching { cursor.getString(cursor.getColumnIndexOrThrow("contact_name")) }.getOrNull()
            val contactNickname = runCatching { cursor.getString(cursor.getColumnIndexOrThrow("contact_nickname")) }.getOrNull()
            val displayName = when {
                !contactName.isNullOrBlank() -> contactName
                !contactNickname.isNullOrBlank() -> contactNickname
                else -> "联系人"
            }
            
            val isNewIndex = cursor.getColumnIndex(COL_HOOK_IS_NEW)
            val isNewVal = if (isNewIndex != -1) cursor.getInt(isNewIndex) == 1 else false
            val isNotifiedIndex = cursor.getColumnIndex(COL_HOOK_IS_NOTIFIED)
            val isNotifiedVal = if (isNotifiedIndex != -1) cursor.getInt(isNotifiedIndex) == 1 else false
            
            list.add(
                DbHookWithContact(
                    id = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_ID)),
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_CONTACT_ID)),
                    contactName = displayName,
                    hookContent = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_CONTENT)),
                    triggerTime = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_TRIGGER_TIME)) }.getOrNull(),
                    suggestedReply = runCatching { cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_SUGGESTED_REPLY)) }.getOrNull(),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_HOOK_CREATED_AT)),
                    isNew = isNewVal,
                    isNotified = isNotifiedVal
                )
            )
        }
        cursor.close()
        return list
    }

    /**
     * Rows come newest first by created_at text. The id is the AUTOINCREMENT row id and is read as
     * a Long.
     */
    fun getChatHistoryForContact(contactId: String): List<DbChatHistory> {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_CHAT_HISTORY,
            null,
            "$COL_CHAT_HISTORY_CONTACT_ID = ?",
            arrayOf(contactId),
            null,
            null,
            "$COL_CHAT_HISTORY_CREATED_AT DESC"
        )
        val list = mutableListOf<DbChatHistory>()
        while (cursor.moveToNext()) {
            list.add(
                DbChatHistory(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_CHAT_HISTORY_ID)),
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(COL_CHAT_HISTORY_CONTACT_ID)),
                    imageUri = cursor.getString(cursor.getColumnIndexOrThrow(COL_CHAT_HISTORY_IMAGE_URI)),
                    ocrContent = cursor.getString(cursor.getColumnIndexOrThrow(COL_CHAT_HISTORY_OCR_CONTENT)),
                    analysis = cursor.getString(cursor.getColumnIndexOrThrow(COL_CHAT_HISTORY_ANALYSIS)),
                    reply = cursor.getString(cursor.getColumnIndexOrThrow(COL_CHAT_HISTORY_REPLY)),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_CHAT_HISTORY_CREATED_AT))
                )
            )
        }
        cursor.close()
        return list
    }

    /**
     * Inserts one analysis record stamped with the current UTC time and returns the new row id.
     * SQLiteDatabase.insert reports failure as -1 rather than throwing. Null arguments are stored
     * as NULL.
     */
    fun saveChatHistory(contactId: String, imageUri: String?, ocrContent: String?, analysis: String?, reply: String?): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CHAT_HISTORY_CONTACT_ID, contactId)
            put(COL_CHAT_HISTORY_IMAGE_URI, imageUri)
            put(COL_CHAT_HISTORY_OCR_CONTENT, ocrContent)
            put(COL_CHAT_HISTORY_ANALYSIS, analysis)
            put(COL_CHAT_HISTORY_REPLY, reply)
            put(COL_CHAT_HISTORY_CREATED_AT, getIso8601Timestamp())
        }
        return db.insert(TABLE_CHAT_HISTORY, null, values)
    }

    fun deleteChatHistory(id: Long) {
        val db = writableDatabase
        db.delete(TABLE_CHAT_HISTORY, "$COL_CHAT_HISTORY_ID = ?", arrayOf(id.toString()))
    }

    fun saveContact(contact: DbContact) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_ID, contact.contactId)
            // The name is stored in cleaned form, and the exact-match stage of getContactByName
            // depends on that.
            put(COL_CONTACT_NAME, cleanContactName(contact.name))
            put(COL_CONTACT_NICKNAME, contact.nickname)
            put(COL_CONTACT_GENDER, contact.gender)
            put(COL_CONTACT_AGE, contact.age)
            put(COL_CONTACT_BIRTHDAY, contact.birthday)
            put(COL_CONTACT_ZODIAC, contact.zodiac)
            put(COL_CONTACT_MBTI, contact.mbti)
            put(COL_CONTACT_OCCUPATION, contact.occupation)
            put(COL_CONTACT_CITY, contact.city)
            put(COL_CONTACT_ACQUAINTANCE_YEAR, contact.acquaintanceYear)
            put(COL_CONTACT_RELATIONSHIP, contact.relationship)
            put(COL_CONTACT_SOCIAL_GOAL, contact.socialGoal)
            put(COL_CONTACT_LAST_CHAT_TIME, contact.lastChatTime)
            put(COL_CONTACT_CHAT_COUNT, contact.chatCount)
            put(COL_CONTACT_CREATED_AT, contact.createdAt)
            put(COL_CONTACT_UPDATED_AT, contact.updatedAt)
            put(COL_CONTACT_MEMORY_TASK_STATUS, contact.memoryTaskStatus)
            put(COL_CONTACT_MEMORY_TASK_ID, contact.memoryTaskId)
            put(COL_CONTACT_MEMORY_LAST_UPDATED_TIME, contact.memoryLastUpdatedTime)
            put(COL_CONTACT_PENDING_MEMORY_HISTORY, contact.pendingMemoryHistory)
        }
        // The row is updated in place, or inserted when missing. Every column comes from contact,
        // so the caller must pass complete current values. A null field clears the stored one.
        if (db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contact.contactId)) == 0) {
            db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Writes only the profile columns plus a fresh updated_at. Social goal, chat statistics and
     * memory-task fields keep their stored values. A missing contact is not created, because the
     * update then touches zero rows. A null field clears the stored value.
     */
    fun updateContactProfile(contact: DbContact) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_NAME, cleanContactName(contact.name))
            put(COL_CONTACT_NICKNAME, contact.nickname)
            put(COL_CONTACT_GENDER, contact.gender)
            put(COL_CONTACT_AGE, contact.age)
            put(COL_CONTACT_BIRTHDAY, contact.birthday)
            put(COL_CONTACT_ZODIAC, contact.zodiac)
            put(COL_CONTACT_MBTI, contact.mbti)
            put(COL_CONTACT_OCCUPATION, contact.occupation)
            put(COL_CONTACT_CITY, contact.city)
            put(COL_CONTACT_ACQUAINTANCE_YEAR, contact.acquaintanceYear)
            put(COL_CONTACT_RELATIONSHIP, contact.relationship)
            put(COL_CONTACT_UPDATED_AT, getIso8601Timestamp())
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contact.contactId))
    }

    /**
     * Passing null for status or taskId clears that column. updated_at is refreshed on every call.
     */
    fun updateContactMemoryTaskStatus(contactId: String, status: String?, taskId: String?) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_MEMORY_TASK_STATUS, status)
            put(COL_CONTACT_MEMORY_TASK_ID, taskId)
            put(COL_CONTACT_UPDATED_AT, getIso8601Timestamp())
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contactId))
    }

    fun updateContactMemoryLastUpdatedTime(contactId: String, timestamp: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_MEMORY_LAST_UPDATED_TIME, timestamp)
            put(COL_CONTACT_UPDATED_AT, getIso8601Timestamp())
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contactId))
    }

    fun updateContactPendingMemoryHistory(contactId: String, pendingHistory: String?) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_PENDING_MEMORY_HISTORY, pendingHistory)
            put(COL_CONTACT_UPDATED_AT, getIso8601Timestamp())
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contactId))
    }

    fun updateContactRelationship(contactId: String, relationship: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_RELATIONSHIP, relationship)
            put(COL_CONTACT_UPDATED_AT, getIso8601Timestamp())
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contactId))
    }

    fun updateContactSocialGoal(contactId: String, socialGoal: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_SOCIAL_GOAL, socialGoal)
            put(COL_CONTACT_UPDATED_AT, getIso8601Timestamp())
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contactId))
    }

    /**
     * The caller's timestamp goes into both last_chat_time and updated_at, so both sort keys of
     * getAllContacts get the same string.
     */
    fun updateContactLastChatTime(contactId: String, timestamp: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_LAST_CHAT_TIME, timestamp)
            put(COL_CONTACT_UPDATED_AT, timestamp)
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contactId))
    }

    fun incrementChatCount(contactId: String) {
        val db = writableDatabase
        // The increment happens inside one SQL statement, so the old count never has to be read. A
        // NULL chat_count stays NULL, because NULL + 1 is NULL in SQL.
        val query = "UPDATE $TABLE_CONTACTS SET $COL_CONTACT_CHAT_COUNT = $COL_CONTACT_CHAT_COUNT + 1, $COL_CONTACT_UPDATED_AT = ? WHERE $COL_CONTACT_ID = ?"
        db.execSQL(query, arrayOf(getIso8601Timestamp(), contactId))
    }

    fun deleteContact(contactId: String) {
        val db = writableDatabase
        // The name is read before the transaction starts, because the row is gone after the first
        // delete.
        val contact = getContactById(contactId)
        val contactName = contact?.name
        
        // Each table is cleared explicitly, so the result does not depend on whether the
        // foreign-key cascade fires. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back every delete and the exception propagates.
        db.beginTransaction()
        try {
            db.delete(TABLE_CONTACTS, "$COL_CONTACT_ID = ?", arrayOf(contactId))
            db.delete(TABLE_MEMORIES, "$COL_MEMORY_CONTACT_ID = ?", arrayOf(contactId))
            db.delete(TABLE_SUMMARIES, "$COL_SUMMARY_CONTACT_ID = ?", arrayOf(contactId))
            db.delete(TABLE_HOOKS, "$COL_HOOK_CONTACT_ID = ?", arrayOf(contactId))
            // 清除该联系人的聊天历史
            db.delete(TABLE_CHAT_HISTORY, "$COL_CHAT_HISTORY_CONTACT_ID = ?", arrayOf(contactId))
            // Chat history rows whose contact_id column holds the contact's name rather than its
            // id are deleted too. A null or blank name skips this step.
            if (!contactName.isNullOrBlank()) {
                db.delete(TABLE_CHAT_HISTORY, "$COL_CHAT_HISTORY_CONTACT_ID = ?", arrayOf(contactName))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteMemory(memoryId: String) {
        val db = writableDatabase
        db.delete(TABLE_MEMORIES, "$COL_MEMORY_ID = ?", arrayOf(memoryId))
    }

    fun deleteHook(hookId: String) {
        val db = writableDatabase
        db.delete(TABLE_HOOKS, "$COL_HOOK_ID = ?", arrayOf(hookId))
    }

    /**
     * CONFLICT_REPLACE makes a repeated id overwrite the whole row with this hook's values, is_new
     * and is_notified included.
     */
    fun insertHook(hook: DbContactMemoryHook) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_HOOK_ID, hook.id)
            put(COL_HOOK_CONTACT_ID, hook.contactId)
            put(COL_HOOK_CONTENT, hook.hookContent)
            put(COL_HOOK_TRIGGER_TIME, hook.triggerTime)
            put(COL_HOOK_SUGGESTED_REPLY, hook.suggestedReply)
            put(COL_HOOK_CREATED_AT, hook.createdAt)
            put(COL_HOOK_IS_NEW, if (hook.isNew) 1 else 0)
            put(COL_HOOK_IS_NOTIFIED, if (hook.isNotified) 1 else 0)
        }
        db.insertWithOnConflict(TABLE_HOOKS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only the flag changes; content and trigger time are kept. An unknown id updates nothing.
     */
    fun markHookAsNotified(hookId: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_HOOK_IS_NOTIFIED, 1)
        }
        db.update(TABLE_HOOKS, values, "$COL_HOOK_ID = ?", arrayOf(hookId))
    }

    fun updateHookTriggerTime(hookId: String, newTriggerTime: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_HOOK_TRIGGER_TIME, newTriggerTime)
            put(COL_HOOK_IS_NOTIFIED, 0) // 重新排期，标记为未通知
            put(COL_HOOK_IS_NEW, 1)       // 重新排期，标记红点为新状态
        }
        db.update(TABLE_HOOKS, values, "$COL_HOOK_ID = ?", arrayOf(hookId))
    }

    /**
     * Child tables are emptied before contacts. An exception is printed and swallowed, so the
     * transaction is never marked successful. endTransaction then rolls back every delete, and the
     * method returns normally with all data still in place.
     */
    fun clearAllTables() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_CHAT_HISTORY, null, null)
            db.delete(TABLE_HOOKS, null, null)
            db.delete(TABLE_SUMMARIES, null, null)
            db.delete(TABLE_MEMORIES, null, null)
            db.delete(TABLE_CONTACTS, null, null)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * This delete, like the one in clearSummaryForContact, runs outside any transaction and leaves
     * the contact row and the other tables alone.
     */
    fun clearMemoriesForContact(contactId: String) {
        val db = writableDatabase
        db.delete(TABLE_MEMORIES, "$COL_MEMORY_CONTACT_ID = ?", arrayOf(contactId))
    }

    fun clearSummaryForContact(contactId: String) {
        val db = writableDatabase
        db.delete(TABLE_SUMMARIES, "$COL_SUMMARY_CONTACT_ID = ?", arrayOf(contactId))
    }

    /**
     * Removes everything derived for the contact in one transaction: memories, summary, hooks and
     * pending memory history. The contact row, its other profile fields and its chat history stay.
     */
    fun clearAiMemoryForContact(contactId: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_MEMORIES, "$COL_MEMORY_CONTACT_ID = ?", arrayOf(contactId))
            db.delete(TABLE_SUMMARIES, "$COL_SUMMARY_CONTACT_ID = ?", arrayOf(contactId))
            db.delete(TABLE_HOOKS, "$COL_HOOK_CONTACT_ID = ?", arrayOf(contactId))
            // Also clear pending history
            val values = ContentValues().apply {
                putNull(COL_CONTACT_PENDING_MEMORY_HISTORY)
            }
            db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(contactId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun mergeContactData(
        updatedProfile: DbContact,
        memoriesToSave: List<DbContactMemory>,
        memoryIdsToDelete: List<String>,
        summaryToSave: DbContactSummary,
        hooksToSave: List<DbContactMemoryHook> = emptyList()
    ) {
        // Applies a prepared change set in one transaction; any exception rolls back all five
        // steps and propagates. The profile row is written first, so with foreign keys on, the
        // child rows have their contact when they are inserted. Deletions run before saves, so an
        // id listed both for deletion and for saving ends up stored.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // 1. Update profile
            val profileValues = ContentValues().apply {
                put(COL_CONTACT_ID, updatedProfile.contactId)
                put(COL_CONTACT_NAME, cleanContactName(updatedProfile.name))
                put(COL_CONTACT_NICKNAME, updatedProfile.nickname)
                put(COL_CONTACT_GENDER, updatedProfile.gender)
                put(COL_CONTACT_AGE, updatedProfile.age)
                put(COL_CONTACT_BIRTHDAY, updatedProfile.birthday)
                put(COL_CONTACT_ZODIAC, updatedProfile.zodiac)
                put(COL_CONTACT_MBTI, updatedProfile.mbti)
                put(COL_CONTACT_OCCUPATION, updatedProfile.occupation)
                put(COL_CONTACT_CITY, updatedProfile.city)
                put(COL_CONTACT_ACQUAINTANCE_YEAR, updatedProfile.acquaintanceYear)
                put(COL_CONTACT_RELATIONSHIP, updatedProfile.relationship)
                put(COL_CONTACT_SOCIAL_GOAL, updatedProfile.socialGoal)
                put(COL_CONTACT_LAST_CHAT_TIME, updatedProfile.lastChatTime)
                put(COL_CONTACT_CHAT_COUNT, updatedProfile.chatCount)
                put(COL_CONTACT_CREATED_AT, updatedProfile.createdAt)
                put(COL_CONTACT_UPDATED_AT, updatedProfile.updatedAt)
                put(COL_CONTACT_MEMORY_TASK_STATUS, updatedProfile.memoryTaskStatus)
                put(COL_CONTACT_MEMORY_TASK_ID, updatedProfile.memoryTaskId)
                put(COL_CONTACT_MEMORY_LAST_UPDATED_TIME, updatedProfile.memoryLastUpdatedTime)
                put(COL_CONTACT_PENDING_MEMORY_HISTORY, updatedProfile.pendingMemoryHistory)
            }
            // The whole contacts row is updated in place, or inserted when missing. Every column
            // comes from updatedProfile, so a null field clears what was stored.
            if (db.update(TABLE_CONTACTS, profileValues, "$COL_CONTACT_ID = ?", arrayOf(updatedProfile.contactId)) == 0) {
                db.insertWithOnConflict(TABLE_CONTACTS, null, profileValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // 2. Delete specified memories
            if (memoryIdsToDelete.isNotEmpty()) {
                // joinToString separates with ", " by default, so three ids give "?, ?, ?", with
                // one bound argument per placeholder.
                val placeholders = memoryIdsToDelete.joinToString { "?" }
                db.delete(TABLE_MEMORIES, "$COL_MEMORY_ID IN ($placeholders)", memoryIdsToDelete.toTypedArray())
            }

            // 3. Insert/Update specified memories
            for (mem in memoriesToSave) {
                val memValues = ContentValues().apply {
                    put(COL_MEMORY_ID, mem.id)
                    put(COL_MEMORY_CONTACT_ID, mem.contactId)
                    put(COL_MEMORY_CONTENT, mem.content)
                    put(COL_MEMORY_LAST_UPDATED, mem.lastUpdated)
                    put(COL_MEMORY_IS_NEW, if (mem.isNew) 1 else 0)
                }
                // REPLACE overwrites any memory with the same id, so matched memories passed back
                // unchanged are rewritten with the same values.
                db.insertWithOnConflict(TABLE_MEMORIES, null, memValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // 4. Update/Replace summary
            val summaryValues = ContentValues().apply {
                put(COL_SUMMARY_CONTACT_ID, summaryToSave.contactId)
                put(COL_SUMMARY_CONTENT, summaryToSave.summaryContent)
                put(COL_SUMMARY_UPDATED_AT, summaryToSave.updatedAt)
                put(COL_SUMMARY_RELATIONSHIP_STATUS, summaryToSave.relationshipStatus)
                put(COL_SUMMARY_IS_NEW, if (summaryToSave.isNew) 1 else 0)
            }
            // The summary row, keyed by contact_id, is replaced as a whole, so a null
            // relationshipStatus in summaryToSave clears the stored status.
            db.insertWithOnConflict(TABLE_SUMMARIES, null, summaryValues, SQLiteDatabase.CONFLICT_REPLACE)

            // 5. Insert/Update hooks
            for (hook in hooksToSave) {
                val hookMapValues = ContentValues().apply {
                    put(COL_HOOK_ID, hook.id)
                    put(COL_HOOK_CONTACT_ID, hook.contactId)
                    put(COL_HOOK_CONTENT, hook.hookContent)
                    put(COL_HOOK_TRIGGER_TIME, hook.triggerTime)
                    put(COL_HOOK_SUGGESTED_REPLY, hook.suggestedReply)
                    put(COL_HOOK_CREATED_AT, hook.createdAt)
                    put(COL_HOOK_IS_NEW, if (hook.isNew) 1 else 0)
                    put(COL_HOOK_IS_NOTIFIED, if (hook.isNotified) 1 else 0)
                }
                db.insertWithOnConflict(TABLE_HOOKS, null, hookMapValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Creates three demo contacts in one transaction. Each gets a summary flagged new, three
     * memories of which only the first is flagged new, and one hook flagged new. Columns that are
     * not set, such as gender, stay NULL, and chat_count takes its default.
     */
    fun insertSampleContactsAndMemories() {
        val nowStr = getIso8601Timestamp()
        
        val sampleDataList = listOf(
            SampleData(
                name = "林婉清",
                nickname = "婉清",
                relationship = "朋友",
                socialGoal = "准备下个月一起去理塘旅行",
                memories = listOf(
                    "非常喜欢手冲单品咖啡，偏好埃塞俄比亚浅烘豆",
                    "对猫咪毛发轻微过敏，家里养了一只小柴犬",
                    "每周二和周四晚上会在羽毛球馆打球"
                ),
                hooks = listOf(
                    "周日提醒：提醒她买去理塘的高铁票"
                )
            ),
            SampleData(
                name = "张晨",
                nickname = "老张",
                relationship = "同事",
                socialGoal = "交流人工智能与 Android 架构设计",
                memories = listOf(
                    "正在准备 9 月份的 PMP 项目管理认证考试",
                    "习惯早起跑步，每天步数都在 1 万步以上",
                    "喜欢喝无糖气泡水，午餐偏好粤式烧腊"
                ),
                hooks = listOf(
                    "下周一提醒：沟通项目季度总结报告"
                )
            ),
            SampleData(
                name = "陈思语",
                nickname = "思语",
                relationship = "闺蜜",
                socialGoal = "分享日常与电影体验",
                memories = listOf(
                    "讨厌聊天时连续发送问号或单字“嗯”",
                    "正在准备下周的教师资格证面试",
                    "最喜欢的电影类型是悬疑科幻片"
                ),
                hooks = listOf(
                    "周五提醒：约周六晚上一起看新上映的科幻电影"
                )
            )
        )
        
        val db = writableDatabase
        db.beginTransaction()
        try {
            for ((index, data) in sampleDataList.withIndex()) {
                // Ids combine the current millisecond with the list index, so contacts created in
                // the same millisecond still differ. Memory and hook ids add their own index for
                // the same reason.
                val contactId = "sample_c_${System.currentTimeMillis()}_$index"
                
                // 1. 插入普通联系人资料
                val contactValues = ContentValues().apply {
                    put(COL_CONTACT_ID, contactId)
                    put(COL_CONTACT_NAME, cleanContactName(data.name))
                    put(COL_CONTACT_NICKNAME, data.nickname)
                    put(COL_CONTACT_RELATIONSHIP, data.relationship)
                    put(COL_CONTACT_SOCIAL_GOAL, data.socialGoal)
                    put(COL_CONTACT_CREATED_AT, nowStr)
                    put(COL_CONTACT_UPDATED_AT, nowStr)
                }
                db.insertWithOnConflict(TABLE_CONTACTS, null, contactValues, SQLiteDatabase.CONFLICT_REPLACE)
                
                // 2. 插入关系倾向小结记录，初始默认 is_new = 1 表示待查看
                val summaryValues = ContentValues().apply {
                    put(COL_SUMMARY_CONTACT_ID, contactId)
                    put(COL_SUMMARY_CONTENT, "与${data.name}保持良好沟通，关系稳定发展中")
                    put(COL_SUMMARY_UPDATED_AT, nowStr)
                    put(COL_SUMMARY_RELATIONSHIP_STATUS, "关系推进中")
                    put(COL_SUMMARY_IS_NEW, 1)
                }
                db.insertWithOnConflict(TABLE_SUMMARIES, null, summaryValues, SQLiteDatabase.CONFLICT_REPLACE)
                
                // 3. 插入该联系人的记忆
                for ((memIdx, memContent) in data.memories.withIndex()) {
                    val memId = "sample_m_${System.currentTimeMillis()}_${index}_${memIdx}"
                    val memValues = ContentValues().apply {
                        put(COL_MEMORY_ID, memId)
                        put(COL_MEMORY_CONTACT_ID, contactId)
                        put(COL_MEMORY_CONTENT, memContent)
                        put(COL_MEMORY_LAST_UPDATED, nowStr)
                        put(COL_MEMORY_IS_NEW, if (memIdx == 0) 1 else 0) // 只给第一条记忆打新标
                    }
                    db.insertWithOnConflict(TABLE_MEMORIES, null, memValues, SQLiteDatabase.CONFLICT_REPLACE)
                }
                
                // 4. 插入该联系人的预定提醒/钩子，默认 is_new = 1
                for ((hIdx, hContent) in data.hooks.withIndex()) {
                    val hookId = "sample_h_${System.currentTimeMillis()}_${index}_${hIdx}"
                    val hookValues = ContentValues().apply {
                        put(COL_HOOK_ID, hookId)
                        put(COL_HOOK_CONTACT_ID, contactId)
                        put(COL_HOOK_CONTENT, hContent)
                        // The trigger is the current UTC time, so parseTriggerDate reads it
                        // through the Z pattern. isHookOverdue then reports it as overdue for the
                        // next 24 hours, after which isHookExpired reports it as expired.
                        put(COL_HOOK_TRIGGER_TIME, nowStr) // 默认当前时间
                        put(COL_HOOK_SUGGESTED_REPLY, "好的，我这就发消息问问她")
                        put(COL_HOOK_CREATED_AT, nowStr)
                        put(COL_HOOK_IS_NEW, 1)
                    }
                    db.insertWithOnConflict(TABLE_HOOKS, null, hookValues, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Merges one server result into the contact found by name through getContactByName. When no
     * contact matches, a new id of the form u_<millis>_<four random digits> is made. The stored
     * profile, memories and summary are read first, and mergeContactData then writes all changes
     * in one transaction.
     */
    fun executeMemoryMerge(
        contactName: String,
        serverProfile: JSONObject,
        serverMemories: List<String>,
        serverRecentSummary: String
    ) {
        val now = getIso8601Timestamp()
        
        val existingContact = getContactByName(contactName)
        val contactId = existingContact?.contactId
            ?: "u_${System.currentTimeMillis()}_${(1000..9999).random()}"

        // 1. 结构更新：仅提取设定内的字段名，其余原封不动
        val baseContact = existingContact ?: DbContact(
            contactId = contactId,
            name = contactName,
            createdAt = now,
            updatedAt = now
        )

        // optString returns an empty string for a missing key, and takeIf turns blank text into
        // null, so the stored value is kept. A JSON null, however, comes back as the text "null"
        // and does replace it. Zodiac, acquaintance year, relationship and social goal are never
        // taken from the server object.
        val updatedContact = baseContact.copy(
            name = cleanContactName(serverProfile.optString("name").takeIf { it.isNotBlank() } ?: baseContact.name),
            nickname = serverProfile.optString("nickname").takeIf { it.isNotBlank() } ?: baseContact.nickname,
            gender = serverProfile.optString("gender").takeIf { it.isNotBlank() } ?: baseContact.gender,
            age = serverProfile.optString("age").takeIf { it.isNotBlank() } ?: baseContact.age,
            birthday = serverProfile.optString("birthday").takeIf { it.isNotBlank() } ?: baseContact.birthday,
            mbti = serverProfile.optString("mbti").takeIf { it.isNotBlank() } ?: baseContact.mbti,
            occupation = serverProfile.optString("occupation").takeIf { it.isNotBlank() } ?: baseContact.occupation,
            city = serverProfile.optString("city").takeIf { it.isNotBlank() } ?: baseContact.city,
            memoryTaskStatus = "completed", // 将后台状态更新为完成
            memoryTaskId = null,
            memoryLastUpdatedTime = now,
            updatedAt = now
        )

        val existingMemories = getMemoriesForContact(contactId)
        // associateBy keeps the last memory for each normalized key, so when two stored memories
        // normalize alike, only one of them can be matched below.
        val existingMap = existingMemories.associateBy { normalize(it.content) }

        // 2. 记忆滚动更新与去重合并
        val resultMemories = mutableListOf<DbContactMemory>()
        val processedContents = mutableSetOf<String>()
        
        // 现有记忆加上新增记忆，用于数量裁剪
        val activeMemories = existingMemories.toMutableList()
        var hasNewMemory = false

        // A server memory is skipped when it is blank or its normalized form was already seen in
        // this list. A match keeps the stored row unchanged, including its id, timestamp and new
        // flag. Otherwise a new memory with a fresh id, the current time and isNew true goes into
        // both the save list and the list used for the size limit.
        for (serverContent in serverMemories) {
            if (serverContent.isBlank()) continue
            val contentKey = normalize(serverContent)
            if (processedContents.contains(contentKey)) continue
            processedContents.add(contentKey)

            val matchedExisting = existingMap[contentKey]

            if (matchedExisting != null) {
                // 已存在，保留本地旧记忆，保持原样不复写
                resultMemories.add(matchedExisting)
            } else {
                // 真正全新的记忆，进行插入
                val newId = "m_${System.currentTimeMillis()}_${(1000..9999).random()}"
                val newMemory = DbContactMemory(
                    id = newId,
                    contactId = contactId,
                    content = serverContent,
                    lastUpdated = now,
                    isNew = true
                )
                resultMemories.add(newMemory)
                activeMemories.add(newMemory)
                hasNewMemory = true
            }
        }

        // 裁剪机制与 LRU 删除
        val serverContentKeys = serverMemories.map { normalize(it) }.toSet()
        // An existing memory whose normalized text is missing from the server list is deleted. The
        // server list is treated as the full set to keep, unless it holds no memory at all, as in a
        // profile-only update; then none is deleted.
        val memoryIdsToDelete = existingMemories.filter { existing ->
            val key = normalize(existing.content)
            // 只要在服务器返回的记忆里不存在，就认为是需要被清洗/合并掉的旧记忆
            processedContents.isNotEmpty() && !serverContentKeys.contains(key)
        }.map { it.id }.toMutableList()
        // Deleted memories leave the size-limit list, so they take no slot among the 50.
        activeMemories.removeAll { memoryIdsToDelete.contains(it.id) }

        // 最多保留 50 条记忆
        if (activeMemories.size > 1) {
            // 将所有记忆按照最近修改时间(lastUpdated)从新到旧排序
            activeMemories.sortByDescending { it.lastUpdated }
        }
        val maxMemories = 50
        // activeMemories holds the existing memories the server still lists plus the new ones, sorted by lastUpdated text
        // from newest to oldest. Only the first 50 survive, and the rest are deleted. Example: 48
        // existing and 5 new give 53, so the 3 oldest are dropped. New memories carry the current
        // timestamp, so they sort to the top.
        val keepMemories = activeMemories.take(maxMemories)
        val discardMemories = activeMemories.drop(maxMemories)
        
        // Memories cut by the limit are left out of the save list. So a cut new memory is never
        // written, and a cut stored memory is deleted without being rewritten.
        val keepIds = keepMemories.map { it.id }.toSet()
        // 被 LRU 淘汰的本地记忆也需要从数据库删除
        memoryIdsToDelete.addAll(discardMemories.map { it.id })

        // 只保存保留范围内的记忆；有新增记忆时，旧记忆去掉新增标记
        val finalMemoriesToSave = resultMemories.filter { keepIds.contains(it.id) }.map { memory ->
            if (hasNewMemory && existingMemories.any { it.id == memory.id }) {
                // Only memories that were already stored lose their new flag here, so this call's
                // fresh memories stay new. Nothing changes when no new memory was added.
                if (memory.isNew) memory.copy(isNew = false) else memory
            } else {
                memory
            }
        }

        // 更新关系小结：内容非空且与现有小结不同时标记为 is_new = true
        val existingSummary = getSummaryForContact(contactId)
        val serverSummary = serverRecentSummary
        // The summary counts as new only when the server sent non-blank text that differs from the
        // stored text. A blank server summary still replaces the stored one: it is written as
        // empty text with isNew false.
        val isSummaryNew = if (serverSummary.isNotBlank()) {
            existingSummary == null || existingSummary.summaryContent != serverSummary
        } else {
            false
        }

        // No relationshipStatus is passed, so the replaced summary row takes whatever
        // DbContactSummary supplies for it. No hooks are passed to mergeContactData either, so
        // stored hooks are left alone.
        val summary = DbContactSummary(
            contactId = contactId,
            summaryContent = serverSummary,
            updatedAt = now,
            isNew = isSummaryNew
        )

        // 3. 当场执行落库
        mergeContactData(
            updatedProfile = updatedContact,
            memoriesToSave = finalMemoriesToSave,
            memoryIdsToDelete = memoryIdsToDelete.distinct(),
            summaryToSave = summary
        )
    }

    /**
     * Clears the new flag on every memory, the summary and every hook of the contact in one
     * transaction. The unread counts from getNewMemoryCountForContact and
     * getNewHookCountForContact therefore drop to zero together.
     */
    fun markMemoriesAndSummaryAsViewed(contactId: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val memValues = ContentValues().apply {
                put(COL_MEMORY_IS_NEW, 0)
            }
            db.update(TABLE_MEMORIES, memValues, "$COL_MEMORY_CONTACT_ID = ?", arrayOf(contactId))

            val summaryValues = ContentValues().apply {
                put(COL_SUMMARY_IS_NEW, 0)
            }
            db.update(TABLE_SUMMARIES, summaryValues, "$COL_SUMMARY_CONTACT_ID = ?", arrayOf(contactId))

            val hookValues = ContentValues().apply {
                put(COL_HOOK_IS_NEW, 0)
            }
            db.update(TABLE_HOOKS, hookValues, "$COL_HOOK_CONTACT_ID = ?", arrayOf(contactId))

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Clears the new flag on the hooks of every contact. Memories and summaries keep their flags.
     */
    fun markAllHooksAsViewed() {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_HOOK_IS_NEW, 0)
        }
        db.update(TABLE_HOOKS, values, null, null)
    }

    /**
     * All three steps run in one transaction, and only when this open upgraded the database to
     * version 6, which added the is_new columns. Any exception is swallowed, so a failure rolls
     * every step back and getInstance still returns normally. Summaries count as new when their
     * content is not empty or they have a relationship status. Every hook is marked new.
     */
    fun ensureInitialNewTagsForExistingData() {
        val db = writableDatabase
        // Reading writableDatabase first matters: on the open that upgrades, that read runs
        // onUpgrade, which sets isNewColumnsAdded, and only then is the flag checked. On later
        // calls, or on a new install where onCreate runs instead of onUpgrade, the flag stays
        // false and nothing is tagged.
        if (!isNewColumnsAdded) return
        db.beginTransaction()
        try {
            // 1. Act as first-load: mark the latest memory entry of each contact as new, 
            // if none of its memory entries is new yet, avoiding pollution of already-marked data.
            db.execSQL("""
                UPDATE $TABLE_MEMORIES SET $COL_MEMORY_IS_NEW = 1 
                WHERE $COL_MEMORY_ID IN (
                    SELECT $COL_MEMORY_ID FROM $TABLE_MEMORIES 
                    GROUP BY $COL_MEMORY_CONTACT_ID 
                    HAVING MAX($COL_MEMORY_LAST_UPDATED)
                ) AND $COL_MEMORY_CONTACT_ID NOT IN (
                    SELECT DISTINCT $COL_MEMORY_CONTACT_ID FROM $TABLE_MEMORIES WHERE $COL_MEMORY_IS_NEW = 1
                )
            """.trimIndent())

            // 2. Mark summaries with content or relationship status as new
            db.execSQL("""
                UPDATE $TABLE_SUMMARIES SET $COL_SUMMARY_IS_NEW = 1 
                WHERE ($COL_SUMMARY_CONTENT != '' OR $COL_SUMMARY_RELATIONSHIP_STATUS IS NOT NULL)
            """.trimIndent())

            // 3. Mark all reminders/hooks as new
            db.execSQL("UPDATE $TABLE_HOOKS SET $COL_HOOK_IS_NEW = 1")

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // 静默捕获
        } finally {
            db.endTransaction()
        }
    }

    /**
     * With no contacts, it inserts the sample set instead and returns. Otherwise each contact, in
     * getAllContacts order, loses the new flag on its stored memories and gains one new memory, a
     * replaced summary and one new hook, all in one transaction. The index modulo each list's size
     * picks the texts: the contact at index 6 gets memory 1 (6 % 5), relation 2 (6 % 4) and hook 0
     * (6 % 3).
     */
    fun addSimulatedNewMemoryAndReminderForExistingContacts() {
        val db = writableDatabase
        val contacts = getAllContacts()
        if (contacts.isEmpty()) {
            insertSampleContactsAndMemories()
            return
        }
        
        val now = getIso8601Timestamp()
        val simulatedMemories = listOf(
            "最新近况：最近开启了一项新的健身计划，每周进行 3 次力量训练",
            "最新近况：本周刚购入了全新设计的智能降噪耳机，体验非常优秀",
            "最新近况：正在规划今年金秋时节前往川西自驾与摄影路线",
            "最新近况：最近尝试学习手冲咖啡冲煮技巧，偏好中轻度烘焙豆",
            "最新近况：刚看完近期热门的科幻电影，对剧情细节印象极其深刻"
        )
        val simulatedRelation = listOf(
            "关系更进一步，聊天氛围十分融洽，近期交流频繁",
            "双方互动热度上升，近期聊到了许多共同的兴趣爱好与未来规划",
            "近况沟通顺畅，对方表现出较高的回应意愿与积极情绪",
            "关系持续推进，聊到了近期生活近况与工作心得"
        )
        val simulatedHooks = listOf(
            "周末提醒：问问 TA 健身计划进行得如何",
            "下周提醒：约 TA 一起去尝尝新开的咖啡馆",
            "周三提醒：交流近期看的科幻电影观后感"
        )
        
        db.beginTransaction()
        try {
            for ((index, contact) in contacts.withIndex()) {
                val contactId = contact.contactId
                
                // 1. 清除旧记忆的新标记，并增加 1 条全新的记忆
                val clearNewVal = ContentValues().apply {
                    put(COL_MEMORY_IS_NEW, 0)
                }
                db.update(TABLE_MEMORIES, clearNewVal, "$COL_MEMORY_CONTACT_ID = ?", arrayOf(contactId))
                
                val newMemId = "sim_m_${System.currentTimeMillis()}_$index"
                val newMemContent = simulatedMemories[index % simulatedMemories.size]
                val memValues = ContentValues().apply {
                    put(COL_MEMORY_ID, newMemId)
                    put(COL_MEMORY_CONTACT_ID, contactId)
                    put(COL_MEMORY_CONTENT, newMemContent)
                    put(COL_MEMORY_LAST_UPDATED, now)
                    put(COL_MEMORY_IS_NEW, 1)
                }
                db.insertWithOnConflict(TABLE_MEMORIES, null, memValues, SQLiteDatabase.CONFLICT_REPLACE)
                
                // 2. 更新关系倾向小结
                val newSumContent = simulatedRelation[index % simulatedRelation.size]
                val sumValues = ContentValues().apply {
                    put(COL_SUMMARY_CONTACT_ID, contactId)
                    // The summary text is the picked memory with its leading label swapped for
                    // another one; the relationship-status column gets the relation text.
                    put(COL_SUMMARY_CONTENT, "最新动态：${newMemContent.replace("最新近况：", "")}")
                    put(COL_SUMMARY_UPDATED_AT, now)
                    put(COL_SUMMARY_RELATIONSHIP_STATUS, newSumContent)
                    put(COL_SUMMARY_IS_NEW, 1)
                }
                db.insertWithOnConflict(TABLE_SUMMARIES, null, sumValues, SQLiteDatabase.CONFLICT_REPLACE)
                
                // 3. 添加新的提醒或钩子
                val newHookId = "sim_h_${System.currentTimeMillis()}_$index"
                val newHookContent = simulatedHooks[index % simulatedHooks.size]
                val hookValues = ContentValues().apply {
                    put(COL_HOOK_ID, newHookId)
                    put(COL_HOOK_CONTACT_ID, contactId)
                    put(COL_HOOK_CONTENT, newHookContent)
                    put(COL_HOOK_TRIGGER_TIME, now) // 设为当前时刻
                    put(COL_HOOK_SUGGESTED_REPLY, "好的，我这就发消息问问 TA")
                    put(COL_HOOK_CREATED_AT, now)
                    put(COL_HOOK_IS_NEW, 1)
                }
                db.insertWithOnConflict(TABLE_HOOKS, null, hookValues, SQLiteDatabase.CONFLICT_REPLACE)
                
                // 更新联系人的记忆更新时间
                val updateProfile = ContentValues().apply {
                    put(COL_CONTACT_MEMORY_LAST_UPDATED_TIME, now)
                    put(COL_CONTACT_UPDATED_AT, now)
                }
                db.update(TABLE_CONTACTS, updateProfile, "$COL_CONTACT_ID = ?", arrayOf(contactId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // -----------------------------------------------------------------
    // 以下是客户端获取真实数据概览记忆池与累计价值转化的核心模型与查询方法
    // -----------------------------------------------------------------

    /**
     * 1. 历史累计价值转化数据 (存储于 SharedPreferences)
     */
    fun incrementCumulativeCounters(chatsDelta: Int = 0, memoriesDelta: Int = 0, remindersDelta: Int = 0) {
        // Adds positive deltas to lifetime counters in a private SharedPreferences file. A zero or
        // negative delta leaves its counter as it is, so these totals never go down here. apply
        // writes asynchronously, and getExpiredValueConversionStats reads the same keys.
        val prefs = context.getSharedPreferences("app_stats_persistent_counters", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        
        if (chatsDelta > 0) {
            val oldVal = prefs.getInt("cumulative_analyzed_chats", 0)
            editor.putInt("cumulative_analyzed_chats", oldVal + chatsDelta)
        }
        if (memoriesDelta > 0) {
            val oldVal = prefs.getInt("cumulative_memories", 0)
            editor.putInt("cumulative_memories", oldVal + memoriesDelta)
        }
        if (remindersDelta > 0) {
            val oldVal = prefs.getInt("cumulative_reminders", 0)
            editor.putInt("cumulative_reminders", oldVal + remindersDelta)
        }
        editor.apply()
    }

    /**
     * Returns lifetime totals as high-water marks: each stored counter is compared with a live
     * count from the tables and raised when the live count is higher. With 40 stored memories and
     * 35 in the table it reports 40; with 45 in the table it stores and reports 45. Deleting rows
     * therefore never lowers a reported total.
     */
    fun getExpiredValueConversionStats(): ValueConversionStats {
        val db = readableDatabase
        
        // 实时统计库里聊天分析量
        var currentChatCountNum = 0
        val chatCursor1 = db.rawQuery("SELECT COUNT(*) FROM $TABLE_CHAT_HISTORY", null)
        if (chatCursor1.moveToFirst()) {
            currentChatCountNum = chatCursor1.getInt(0)
        }
        chatCursor1.close()
        
        // 如果历史表为空，可以累加联系人记录的互动聊天总次数
        if (currentChatCountNum == 0) {
            // When the chat history table is empty, the summed chat_count of all contacts stands
            // in as the live chat count.
            val chatCursor2 = db.rawQuery("SELECT SUM($COL_CONTACT_CHAT_COUNT) FROM $TABLE_CONTACTS", null)
            if (chatCursor2.moveToFirst()) {
                currentChatCountNum = chatCursor2.getInt(0)
            }
            chatCursor2.close()
        }

        // 实时统计真实表中记忆数量
        var currentMemoryCountNum = 0
        val memCursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_MEMORIES", null)
        if (memCursor.moveToFirst()) {
            currentMemoryCountNum = memCursor.getInt(0)
        }
        memCursor.close()

        // 实时统计真实表中的提醒钩子总量
        var currentHookCountNum = 0
        val hookCursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_HOOKS", null)
        if (hookCursor.moveToFirst()) {
            currentHookCountNum = hookCursor.getInt(0)
        }
        hookCursor.close()

        val prefs = context.getSharedPreferences("app_stats_persistent_counters", Context.MODE_PRIVATE)
        val cumulativeAnalyzedChats = prefs.getInt("cumulative_analyzed_chats", 0)
        val cumulativeMemories = prefs.getInt("cumulative_memories", 0)
        val cumulativeReminders = prefs.getInt("cumulative_reminders", 0)

        // 动态比对与更新：如果数据库中实时数据超过了历史记录，自动提升并储存
        val editor = prefs.edit()
        var isUpdating = false

        val updatedAnalyzedChats = if (currentChatCountNum > cumulativeAnalyzedChats) {
            isUpdating = true
            editor.putInt("cumulative_analyzed_chats", currentChatCountNum)
            currentChatCountNum
        } else {
            cumulativeAnalyzedChats
        }

        val updatedMemories = if (currentMemoryCountNum > cumulativeMemories) {
            isUpdating = true
            editor.putInt("cumulative_memories", currentMemoryCountNum)
            currentMemoryCountNum
        } else {
            cumulativeMemories
        }

        val updatedReminders = if (currentHookCountNum > cumulativeReminders) {
            isUpdating = true
            editor.putInt("cumulative_reminders", currentHookCountNum)
            currentHookCountNum
        } else {
            cumulativeReminders
        }

        // Preferences are written only when at least one counter rose.
        if (isUpdating) {
            editor.apply()
        }

        return ValueConversionStats(
            analyzedChatsCount = updatedAnalyzedChats,
            newMemoriesCount = updatedMemories,
            smartRemindersCount = updatedReminders
        )
    }

    /**
     * 2. 查询本地数据库中的 MemoryWallItem
     */
    fun getRealMemoryWallItems(): List<MemoryWallItem> {
        // Builds a mixed list. First comes every non-blank memory, newest first, then every hook
        // with a non-blank parsed description, prefixed "提醒: ". Summaries are appended only if
        // there are fewer than 6 items so far, and chat OCR snippets only if there are still fewer
        // than 6. Each stage adds all its rows, not just enough to reach 6: with 2 memories and 1
        // hook, every summary is added, and with 10 summaries the OCR stage is skipped.
        val db = readableDatabase
        val wallItems = mutableListOf<MemoryWallItem>()

        // a) 加载真实的记忆列表
        val memQuery = """
            SELECT m.id, c.name, c.nickname, m.content
            FROM $TABLE_MEMORIES m
            LEFT JOIN $TABLE_CONTACTS c ON m.$COL_MEMORY_CONTACT_ID = c.$COL_CONTACT_ID
            ORDER BY m.$COL_MEMORY_LAST_UPDATED DESC
        """.trimIndent()
        val memCursor = db.rawQuery(memQuery, null)
        while (memCursor.moveToNext()) {
            // Columns are read by position, so they must stay in the SELECT order: id, name,
            // nickname, content.
            val memId = memCursor.getString(0)
            val contactNameRaw = memCursor.getString(1)
            val contactNickRaw = memCursor.getString(2)
            val memContent = memCursor.getString(3)

            val displayName = when {
                !contactNameRaw.isNullOrBlank() -> contactNameRaw
                !contactNickRaw.isNullOrBlank() -> contactNickRaw
                else -> "联系人"
            }

            if (!memContent.isNullOrBlank()) {
                wallItems.add(
                    MemoryWallItem(
                        id = memId,
                        contactName = displayName,
                        content = memContent,
                        isReminder = false
                    )
                )
            }
        }
        memCursor.close()

        // b) 加载真实的提醒钩子列表
        val hookQuery = """
            SELECT h.id, c.name, c.nickname, h.hook_content
            FROM $TABLE_HOOKS h
            LEFT JOIN $TABLE_CONTACTS c ON h.$COL_HOOK_CONTACT_ID = c.$COL_CONTACT_ID
            ORDER BY h.$COL_HOOK_CREATED_AT DESC
        """.trimIndent()
        val hookCursor = db.rawQuery(hookQuery, null)
        while (hookCursor.moveToNext()) {
            val hookId = hookCursor.getString(0)
            val contactNameRaw = hookCursor.getString(1)
            val contactNickRaw = hookCursor.getString(2)
            val hookContentRaw = hookCursor.getString(3)

            val displayName = when {
                !contactNameRaw.isNullOrBlank() -> contactNameRaw
                !contactNickRaw.isNullOrBlank() -> contactNickRaw
                else -> "联系人"
            }

            // 调用上方封装的解析方法，只展示自然语言主体
            val (description, _) = parseHookContent(hookContentRaw ?: "")

            if (description.isNotBlank()) {
                wallItems.add(
                    MemoryWallItem(
                        id = hookId,
                        contactName = displayName,
                        content = "提醒: $description",
                        isReminder = true
                    )
                )
            }
        }
        hookCursor.close()

        // c) 如果钩子与记忆不足 6 条，补充关系倾向小结摘要
        if (wallItems.size < 6) {
            val sumQuery = """
                SELECT s.$COL_SUMMARY_CONTACT_ID, c.name, c.nickname, s.$COL_SUMMARY_CONTENT
                FROM $TABLE_SUMMARIES s
                LEFT JOIN $TABLE_CONTACTS c ON s.$COL_SUMMARY_CONTACT_ID = c.$COL_CONTACT_ID
                ORDER BY s.$COL_SUMMARY_UPDATED_AT DESC
            """.trimIndent()
            val sumCursor = db.rawQuery(sumQuery, null)
            while (sumCursor.moveToNext()) {
                val sumContactId = sumCursor.getString(0)
                val contactNameRaw = sumCursor.getString(1)
                val contactNickRaw = sumCursor.getString(2)
                val sumContent = sumCursor.getString(3)

                val displayName = when {
                    !contactNameRaw.isNullOrBlank() -> contactNameRaw
                    !contactNickRaw.isNullOrBlank() -> contactNickRaw
                    else -> "联系人"
                }

                // Summary and chat items get sum_ and chat_ prefixes on their ids, so they cannot
                // collide with memory and hook ids in the same list.
                if (!sumContent.isNullOrBlank()) {
                    wallItems.add(
                        MemoryWallItem(
                            id = "sum_$sumContactId",
                            contactName = displayName,
                            content = sumContent,
                            isReminder = false
                        )
                    )
                }
            }
            sumCursor.close()
        }

        // d) 如果仍不足 6 条，补充聊天历史中的 OCR 文案
        if (wallItems.size < 6) {
            val chatQuery = """
                SELECT h.id, c.name, c.nickname, h.ocr_content
                FROM chat_history h
                LEFT JOIN $TABLE_CONTACTS c ON h.$COL_CHAT_HISTORY_CONTACT_ID = c.$COL_CONTACT_ID
                ORDER BY h.created_at DESC
            """.trimIndent()
            val chatCursor = db.rawQuery(chatQuery, null)
            while (chatCursor.moveToNext()) {
                val chatId = chatCursor.getLong(0)
                val contactNameRaw = chatCursor.getString(1)
                val contactNickRaw = chatCursor.getString(2)
                val ocrContent = chatCursor.getString(3)

                val displayName = when {
                    !contactNameRaw.isNullOrBlank() -> contactNameRaw
                    !contactNickRaw.isNullOrBlank() -> contactNickRaw
                    else -> "聊天对象"
                }

                // OCR text is cut to its first 30 characters. Chats without a name use a different
                // fallback label from the other stages.
                if (!ocrContent.isNullOrBlank()) {
                    wallItems.add(
                        MemoryWallItem(
                            id = "chat_$chatId",
                            contactName = displayName,
                            content = ocrContent.take(30), // 截取前 30 字
                            isReminder = false
                        )
                    )
                }
            }
            chatCursor.close()
        }

        return wallItems
    }

    /**
     * Builds the full current schema when the database file is new; onUpgrade is not called then.
     * The hooks table has no is_notified column here. onOpen adds it on each writable open and
     * ignores the error once the column exists. Child tables reference contacts with ON DELETE
     * CASCADE.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createContactsTable = """
            CREATE TABLE $TABLE_CONTACTS (
                $COL_CONTACT_ID TEXT PRIMARY KEY,
                $COL_CONTACT_NAME TEXT NOT NULL,
                $COL_CONTACT_NICKNAME TEXT,
                $COL_CONTACT_GENDER TEXT,
                $COL_CONTACT_AGE TEXT,
                $COL_CONTACT_BIRTHDAY TEXT,
                $COL_CONTACT_ZODIAC TEXT,
                $COL_CONTACT_MBTI TEXT,
                $COL_CONTACT_OCCUPATION TEXT,
                $COL_CONTACT_CITY TEXT,
                $COL_CONTACT_ACQUAINTANCE_YEAR TEXT,
                $COL_CONTACT_RELATIONSHIP TEXT,
                $COL_CONTACT_SOCIAL_GOAL TEXT,
                $COL_CONTACT_LAST_CHAT_TIME TEXT,
                $COL_CONTACT_CHAT_COUNT INTEGER DEFAULT 0,
                $COL_CONTACT_CREATED_AT TEXT NOT NULL,
                $COL_CONTACT_UPDATED_AT TEXT NOT NULL,
                $COL_CONTACT_MEMORY_TASK_STATUS TEXT,
                $COL_CONTACT_MEMORY_TASK_ID TEXT,
                $COL_CONTACT_MEMORY_LAST_UPDATED_TIME TEXT,
                $COL_CONTACT_PENDING_MEMORY_HISTORY TEXT
            )
        """.trimIndent()
        db.execSQL(createContactsTable)

        val createMemoriesTable = """
            CREATE TABLE $TABLE_MEMORIES (
                $COL_MEMORY_ID TEXT PRIMARY KEY,
                $COL_MEMORY_CONTACT_ID TEXT NOT NULL,
                $COL_MEMORY_CONTENT TEXT NOT NULL,
                $COL_MEMORY_LAST_UPDATED TEXT NOT NULL,
                $COL_MEMORY_IS_NEW INTEGER DEFAULT 0,
                FOREIGN KEY($COL_MEMORY_CONTACT_ID) REFERENCES $TABLE_CONTACTS($COL_CONTACT_ID) ON DELETE CASCADE
            )
        """.trimIndent()
        db.execSQL(createMemoriesTable)

        val createSummariesTable = """
            CREATE TABLE $TABLE_SUMMARIES (
                $COL_SUMMARY_CONTACT_ID TEXT PRIMARY KEY,
                $COL_SUMMARY_CONTENT TEXT NOT NULL,
                $COL_SUMMARY_UPDATED_AT TEXT NOT NULL,
                $COL_SUMMARY_RELATIONSHIP_STATUS TEXT,
                $COL_SUMMARY_IS_NEW INTEGER DEFAULT 0,
                FOREIGN KEY($COL_SUMMARY_CONTACT_ID) REFERENCES $TABLE_CONTACTS($COL_CONTACT_ID) ON DELETE CASCADE
            )
        """.trimIndent()
        db.execSQL(createSummariesTable)

        val createHooksTable = """
            CREATE TABLE $TABLE_HOOKS (
                $COL_HOOK_ID TEXT PRIMARY KEY,
                $COL_HOOK_CONTACT_ID TEXT NOT NULL,
                $COL_HOOK_CONTENT TEXT NOT NULL,
                $COL_HOOK_TRIGGER_TIME TEXT,
                $COL_HOOK_SUGGESTED_REPLY TEXT,
                $COL_HOOK_CREATED_AT TEXT NOT NULL,
                $COL_HOOK_IS_NEW INTEGER DEFAULT 0,
                FOREIGN KEY($COL_HOOK_CONTACT_ID) REFERENCES $TABLE_CONTACTS($COL_CONTACT_ID) ON DELETE CASCADE
            )
        """.trimIndent()
        db.execSQL(createHooksTable)

        val createChatHistoryTable = """
            CREATE TABLE $TABLE_CHAT_HISTORY (
                $COL_CHAT_HISTORY_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_CHAT_HISTORY_CONTACT_ID TEXT NOT NULL,
                $COL_CHAT_HISTORY_IMAGE_URI TEXT,
                $COL_CHAT_HISTORY_OCR_CONTENT TEXT,
                $COL_CHAT_HISTORY_ANALYSIS TEXT,
                $COL_CHAT_HISTORY_REPLY TEXT,
                $COL_CHAT_HISTORY_CREATED_AT TEXT NOT NULL,
                FOREIGN KEY($COL_CHAT_HISTORY_CONTACT_ID) REFERENCES $TABLE_CONTACTS($COL_CONTACT_ID) ON DELETE CASCADE
            )
        """.trimIndent()
        db.execSQL(createChatHistoryTable)

        // Enable foreign key support
        db.execSQL("PRAGMA foreign_keys = ON")
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Ensure foreign keys are enabled
        if (!db.isReadOnly) {
            db.execSQL("PRAGMA foreign_keys = ON")
            
            // 每次打开时尝试补齐可能缺失的列，列已存在时忽略异常
            try {
                db.execSQL("ALTER TABLE $TABLE_SUMMARIES ADD COLUMN $COL_SUMMARY_RELATIONSHIP_STATUS TEXT")
            } catch (e: Throwable) {}
            try {
                db.execSQL("ALTER TABLE $TABLE_HOOKS ADD COLUMN $COL_HOOK_IS_NOTIFIED INTEGER DEFAULT 0")
            } catch (e: Throwable) {}
        }
    }

    /**
     * Blocks are cumulative: a database at version 3 runs the <4, <5 and <6 blocks in that order.
     * Each ALTER is wrapped so that a column already present does not abort the upgrade, and the
     * CREATE statements use IF NOT EXISTS. The hooks table created in the version 4 block gets
     * is_new from the version 6 block and is_notified from onOpen.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Add new columns to contacts table
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_RELATIONSHIP TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_SOCIAL_GOAL TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_LAST_CHAT_TIME TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_CHAT_COUNT INTEGER DEFAULT 0") } catch (e: Throwable) {}

            // Create chat history table if missing
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_CHAT_HISTORY (
                    $COL_CHAT_HISTORY_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_CHAT_HISTORY_CONTACT_ID TEXT NOT NULL,
                    $COL_CHAT_HISTORY_IMAGE_URI TEXT,
                    $COL_CHAT_HISTORY_OCR_CONTENT TEXT,
                    $COL_CHAT_HISTORY_ANALYSIS TEXT,
                    $COL_CHAT_HISTORY_REPLY TEXT,
                    $COL_CHAT_HISTORY_CREATED_AT TEXT NOT NULL,
                    FOREIGN KEY($COL_CHAT_HISTORY_CONTACT_ID) REFERENCES $TABLE_CONTACTS($COL_CONTACT_ID) ON DELETE CASCADE
                )
            """.trimIndent())
        }
        if (oldVersion < 3) {
            // 升级老版本：添加属性列到 contacts 表中，用于持久化联系人基础属性
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_AGE TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_BIRTHDAY TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_ZODIAC TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_MBTI TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_ACQUAINTANCE_YEAR TEXT") } catch (e: Throwable) {}
        }
        if (oldVersion < 4) {
            // 升级老版本：添加长期记忆后台异步任务跟踪属性列
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_MEMORY_TASK_STATUS TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_MEMORY_TASK_ID TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_MEMORY_LAST_UPDATED_TIME TEXT") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $COL_CONTACT_PENDING_MEMORY_HISTORY TEXT") } catch (e: Throwable) {}

            // 新建保存自然语言记忆提醒/钩子的表
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_HOOKS (
                    $COL_HOOK_ID TEXT PRIMARY KEY,
                    $COL_HOOK_CONTACT_ID TEXT NOT NULL,
                    $COL_HOOK_CONTENT TEXT NOT NULL,
                    $COL_HOOK_TRIGGER_TIME TEXT,
                    $COL_HOOK_SUGGESTED_REPLY TEXT,
                    $COL_HOOK_CREATED_AT TEXT NOT NULL,
                    FOREIGN KEY($COL_HOOK_CONTACT_ID) REFERENCES $TABLE_CONTACTS($COL_CONTACT_ID) ON DELETE CASCADE
                )
            """.trimIndent())
        }
        if (oldVersion < 5) {
            // 升级老版本，加入联系人关系进展状态
            try { db.execSQL("ALTER TABLE $TABLE_SUMMARIES ADD COLUMN $COL_SUMMARY_RELATIONSHIP_STATUS TEXT") } catch (e: Throwable) {}
        }
        if (oldVersion < 6) {
            // 升级老版本：添加 is_new 列
            isNewColumnsAdded = true
            try { db.execSQL("ALTER TABLE $TABLE_MEMORIES ADD COLUMN $COL_MEMORY_IS_NEW INTEGER DEFAULT 0") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_SUMMARIES ADD COLUMN $COL_SUMMARY_IS_NEW INTEGER DEFAULT 0") } catch (e: Throwable) {}
            try { db.execSQL("ALTER TABLE $TABLE_HOOKS ADD COLUMN $COL_HOOK_IS_NEW INTEGER DEFAULT 0") } catch (e: Throwable) {}
        }
    }

    /**
     * Produces UTC time at second precision with a literal Z, in the form yyyy-MM-ddTHH:mm:ssZ.
     * Fixed-width, zero-padded fields make these strings sort chronologically as text, and the
     * ORDER BY clauses and the memory limit rely on that. A new formatter is built on each call,
     * so no SimpleDateFormat is shared between threads.
     */
    fun getIso8601Timestamp(): String {
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df.format(Date())
    }
}
