/*
 * Builds the contacts tab and a single contact's detail view on top of DatabaseHelper, along with
 * the profile-editing and zodiac helpers they use. ContactsScreen reloads the contacts, their
 * per-contact counts and the reminders on the IO dispatcher whenever the search text or a refresh
 * counter changes. That counter is bumped by ContactDataNotifier events and is also handed to the
 * delete button. ContactDetailScreen loads one contact's profile, summary, memories and reminders
 * the same way, keyed on its own counter, and passes that state into a two-page pager. Profile
 * edits build an updated copy with DbContact.withField, and the caller then saves that copy.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import com.drateto.chat.db.DbContactMemory
import com.drateto.chat.db.DbContactMemoryHook
import com.drateto.chat.db.DbContactSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The contacts tab: due interaction reminders, then the contacts with their memory and reminder
 * counts; a tap opens the contact's sheet, a long press offers to delete it.
 */
@Composable
internal fun ContactsScreen(searchQueryState: MutableState<String>, uploadGuideSheetState: MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { DatabaseHelper.getInstance(context) }
    val appPreferences = remember { AppPreferences(context) }
    // Bumping this counter is the only way to force a reload without a search change, because the
    // loading effect below is keyed on it.
    val refreshTrigger = remember { mutableStateOf(0) }
    val contacts = remember { mutableStateOf(emptyList<DbContact>()) }
    // The first map holds summaries, the second memory counts and the third reminder counts, each
    // keyed by contactId, as the row rendering below reads them.
    val counts = remember { mutableStateOf(Triple(emptyMap<String, DbContactSummary>(), emptyMap<String, Int>(), emptyMap<String, Int>())) }
    val hooks = remember { mutableStateOf(emptyList<InteractionHookItem>()) }
    val selectedContactId = remember { mutableStateOf<String?>(null) }
    val showDetailSheet = remember { mutableStateOf(false) }
    val showMembershipSheet = remember { mutableStateOf(false) }
    val contactToDelete = remember { mutableStateOf<DbContact?>(null) }
    val isVip = appPreferences.isVip.collectAsState(false)
    val vipExpire = appPreferences.vipExpireTime.collectAsState(0L)
    // This is evaluated during composition, so an expiry time is compared with the clock only when
    // the screen recomposes.
    val hasVipAccess = isVip.value || vipExpire.value > System.currentTimeMillis()
    // Every update event from ContactDataNotifier increments refreshTrigger, which restarts the
    // load effect below.
    LaunchedEffect(Unit) { ContactDataNotifier.updateEvents.collect { refreshTrigger.value += 1 } }
    // A change to either key cancels any load still running and starts a new one, so a fast-typed
    // search never lets an older result overwrite a newer one.
    LaunchedEffect(refreshTrigger.value, searchQueryState.value) {
        withContext(Dispatchers.IO) {
            // The three results are written one after another, so for a brief moment the contacts
            // list can be newer than the counts and hooks.
            val fetched = loadFetchedContacts(db, searchQueryState)
            contacts.value = fetched
            counts.value = buildContactCounts(fetched, db)
            hooks.value = loadInteractionHookItems(db)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 140.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Text("联系人", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
        if (hooks.value.isNotEmpty()) {
            item { Text("互动提醒", color = HomeSettingsSecondaryText) }
            // Reminders are indexed by position rather than keyed, so removing one shifts the
            // items after it.
            items(hooks.value.size) { ItemContent(hooks.value, context, hooks)(this, it) }
        }
        if (contacts.value.isEmpty()) item {
            Text("还没有联系人。会员开启 AI 记忆后，聊过的人会出现在这里。", color = HomeSettingsSecondaryText, modifier = Modifier.padding(vertical = 24.dp))
        }
        // contactId serves as the lazy key, so ids must be unique within the list, because
        // LazyColumn rejects duplicate keys. A contact with no entry in a count map shows 0, and
        // one with no summary shows no summary line.
        items(contacts.value, key = { it.contactId }) { contact ->
            ContactRow(contact, counts.value.second[contact.contactId] ?: 0, counts.value.third[contact.contactId] ?: 0,
                counts.value.first[contact.contactId]?.summaryContent.orEmpty(),
                onClick = { selectedContactId.value = contact.contactId; showDetailSheet.value = true },
                onLongClick = { contactToDelete.value = contact })
        }
    }
    // The selection is looked up again in the current list. If a refresh or a search removes that
    // contact, selected becomes null and the sheet disappears even though showDetailSheet stays
    // true.
    val selected = contacts.value.firstOrNull { it.contactId == selectedContactId.value }
    if (showDetailSheet.value && selected != null) {
        // Dismissing the sheet clears both the flag and the id, so the next tap starts from a
        // clean state.
        ModalBottomSheet(onDismissRequest = { showDetailSheet.value = false; selectedContactId.value = null }, containerColor = Color.SheetBackground) {
            ContactSheetContent(selected, selectedContactId, hasVipAccess, showDetailSheet, refreshTrigger, showMembershipSheet)
        }
    }
    // Here the delete button receives refreshTrigger as its counter, so the list reloads after a
    // delete. The detail screen passes its own deletedCount instead.
    contactToDelete.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactToDelete.value = null },
            title = { Text("删除联系人「${contact.name}」？") },
            text = { Text("记忆、提醒和聊天记录会一起删除。") },
            confirmButton = { ContactDeleteButton(scope, context, appPreferences, contactToDelete, refreshTrigger) },
            dismissButton = { TextButton(onClick = { contactToDelete.value = null }) { Text("取消") } }
        )
    }
    MembershipAndUploadGuideSheets(showMembershipSheet, isVip, uploadGuideSheetState) { c, uri, time -> analyzeImagePick(appPreferences, c, uri, time) }
}

@Composable
private fun ContactRow(contact: DbContact, memoryCount: Int, hookCount: Int, summary: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = ContactsCardBg,
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).testTag("contact_${contact.name}")) {
        Column(Modifier.padding(14.dp)) {
            Row {
                Text(contact.name, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // A missing relationship is passed as an empty string, both for the label and for
                // the colour lookup.
                Text(contact.relationship.orEmpty(), color = RelationType.getColorFor(contact.relationship.orEmpty()))
            }
            if (summary.isNotBlank()) Text(summary, color = ContactsTextSecondary, fontSize = 13.sp, maxLines = 2)
            Text("记忆 $memoryCount · 提醒 $hookCount", color = ContactsTextSecondary, fontSize = 12.sp)
        }
    }
}

/** The reminders of every contact that are not yet expired, newest trigger first. */
internal fun loadInteractionHookItems(db: DatabaseHelper): List<InteractionHookItem> =
    db.getAllHooksWithContacts().map { h ->
        InteractionHookItem(
            id = h.id, contactId = h.contactId, contactName = h.contactName, title = h.hookContent,
            description = h.suggestedReply.orEmpty(), triggerTime = h.triggerTime.orEmpty(),
            suggestedReply = h.suggestedReply, isExpired = DatabaseHelper.isHookExpired(h.triggerTime), isNew = h.isNew
        )
    }

internal fun deleteInteractionHookRecord(dbHelper: DatabaseHelper, item: InteractionHookItem) {
    dbHelper.deleteHook(item.id)
}

@Composable
internal fun InteractionHookCard(item: InteractionHookItem, onApproach: () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = ContactsCardBg, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${item.contactName} · ${item.title}", color = Color.White)
                Text(item.triggerTime, color = ContactsTextSecondary, fontSize = 12.sp)
            }
            TextButton(onClick = onApproach) { Text("问候", color = Color.PurpleText) }
        }
    }
}

/** Swipe the content to the start to delete it. */
@Composable
fun SwipeToDeleteContainer(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // The swipe is confirmed only for EndToStart, and onDelete runs at that moment. Every other
    // target is refused, so the row snaps back.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) onDelete()
        it == SwipeToDismissBoxValue.EndToStart
    })
    // Start-to-end swiping is turned off, so only a swipe toward the start can delete.
    SwipeToDismissBox(state, backgroundContent = {}, enableDismissFromStartToEnd = false) { content() }
}

/** A contact's detail: profile and memories on the first page, reminders on the second. */
@Composable
internal fun ContactDetailScreen(
    contact: DbContact,
    onBack: () -> Unit,
    onDataChanged: () -> Unit,
    onDeleted: () -> Unit,
    hasVipAccess: Boolean,
    onOpenMembershipPage: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appPreferences = remember { AppPreferences(context) }
    val db = remember { DatabaseHelper.getInstance(context) }
    // This starts from the passed contact and is replaced only when the database returns a row. If
    // getContactById returns null, the last known profile stays on screen.
    val currentContact = remember { mutableStateOf(contact) }
    val memories = remember { mutableStateOf(emptyList<DbContactMemory>()) }
    val summary = remember { mutableStateOf<DbContactSummary?>(null) }
    val hooks = remember { mutableStateOf(emptyList<DbContactMemoryHook>()) }
    val infoPopoverType = remember { mutableStateOf<String?>(null) }
    val toastMessage = remember { mutableStateOf("") }
    val refreshTrigger = remember { mutableStateOf(0) }
    val editTitle = remember { mutableStateOf<String?>(null) }
    val editKey = remember { mutableStateOf<String?>(null) }
    val editValue = remember { mutableStateOf("") }
    val pickerKey = remember { mutableStateOf<String?>(null) }
    val pickerValue = remember { mutableStateOf("") }
    val showClearMemoryDialog = remember { mutableStateOf(false) }
    val contactToDelete = remember { mutableStateOf<DbContact?>(null) }
    // ContactDeleteButton counts a finished delete here; a cancelled one leaves it at 0.
    val deletedCount = remember { mutableStateOf(0) }
    // The check for a value above zero keeps the initial composition, where the counter is 0, from
    // calling onDeleted.
    LaunchedEffect(deletedCount.value) { if (deletedCount.value > 0) onDeleted() }
    // Keyed on the id, so the contact is marked viewed once per contact rather than on every
    // reload.
    LaunchedEffect(contact.contactId) { markContactViewed(context, contact) }
    LaunchedEffect(refreshTrigger.value) {
        withContext(Dispatchers.IO) {
            db.getContactById(contact.contactId)?.let { currentContact.value = it }
            memories.value = db.getMemoriesForContact(contact.contactId)
            summary.value = db.getSummaryForContact(contact.contactId)
            // All four reads run on the IO dispatcher and are repeated each time refreshTrigger
            // changes.
            hooks.value = db.getHooksForContact(contact.contactId)
        }
    }
    // The toast appears whenever the text changes to a non-blank value. Setting the same text
    // again does not restart the effect.
    LaunchedEffect(toastMessage.value) {
        if (toastMessage.value.isNotBlank()) android.widget.Toast.makeText(context, toastMessage.value, android.widget.Toast.LENGTH_SHORT).show()
    }
    val themeColor = RelationType.getColorFor(currentContact.value.relationship.orEmpty())
    // There are two pages: page 0 maps to DetailTab.MEMORY, and any other page maps to HOOKS.
    // Tapping a tab animates the pager to the matching page.
    val pager = rememberPagerState { 2 }
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, "返回", tint = Color.White) }
            Text(currentContact.value.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = { contactToDelete.value = currentContact.value }) { Text("删除", color = Color(0xFFFF453A)) }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().height(44.dp)) {
            DetailSegmentedContent(if (pager.currentPage == 0) DetailTab.MEMORY else DetailTab.HOOKS) { tab ->
                scope.launch { pager.animateScrollToPage(if (tab == DetailTab.MEMORY) 0 else 1) }
            }
        }
        HorizontalPager(pager, Modifier.weight(1f)) { page ->
            ContactDetailPagerContent(
                hasVipAccess, themeColor, onOpenMembershipPage, scope, context, onDataChanged, appPreferences, currentContact,
                memories, summary, infoPopoverType, toastMessage, refreshTrigger, editTitle, editKey, editValue, pickerKey,
                pickerValue, hooks
            )(this, page)
        }
        // Uses the same refreshTrigger, so clearing memories reloads the pages above.
        ClearAiMemoryButton(scope, context, currentContact.value, onDataChanged, showClearMemoryDialog, toastMessage, refreshTrigger)
    }
    editKey.value?.let { key ->
        AlertDialog(
            onDismissRequest = { editKey.value = null },
            title = { Text(editTitle.value.orEmpty()) },
            text = { OutlinedTextField(editValue.value, { editValue.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val updated = currentContact.value.withField(key, editValue.value.trim())
                    editKey.value = null
                    scope.launch { saveContactProfile(updated, onDataChanged, context, currentContact) }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editKey.value = null }) { Text("取消") } }
        )
    }
    infoPopoverType.value?.let { type ->
        AlertDialog(
            onDismissRequest = { infoPopoverType.value = null },
            text = { Text(if (type == "context") "近期近况：AI 从最近的聊天里总结出的你们的近况。" else "简单介绍：对方的基本资料，AI 从聊天中记下，你也可以点开修改。") },
            confirmButton = { TextButton(onClick = { infoPopoverType.value = null }) { Text("知道了") } }
        )
    }
    contactToDelete.value?.let {
        AlertDialog(
            onDismissRequest = { contactToDelete.value = null },
            title = { Text("删除联系人「${it.name}」？") },
            confirmButton = { ContactDeleteButton(scope, context, appPreferences, contactToDelete, deletedCount) },
            dismissButton = { TextButton(onClick = { contactToDelete.value = null }) { Text("取消") } }
        )
    }
}

/** A copy of the contact with one profile field (by its key) set; a blank value clears it. */
internal fun DbContact.withField(key: String, value: String): DbContact {
    // Only name is protected from being cleared. A blank name keeps the old one, while every other
    // known field becomes null. For example, withField("age", " ") sets age to null. An unknown
    // key returns the contact unchanged.
    val v = value.ifBlank { null }
    return when (key) {
        "name" -> copy(name = value.ifBlank { name })
        "nickname" -> copy(nickname = v)
        "age" -> copy(age = v)
        "city" -> copy(city = v)
        "occupation" -> copy(occupation = v)
        "gender" -> copy(gender = v)
        "zodiac" -> copy(zodiac = v)
        "mbti" -> copy(mbti = v)
        "birthday" -> copy(birthday = v)
        else -> this
    }
}

/** The memory page: profile introduction, summary and the long-term memories. */
@Composable
internal fun MemoryTabContent(
    contact: DbContact,
    memories: List<DbContactMemory>,
    summary: DbContactSummary?,
    isVip: Boolean,
    themeColor: Color,
    onUpgradeClick: () -> Unit,
    onShowInfoPopover: (String) -> Unit,
    onAutoSaveContact: (DbContact) -> Unit,
    onEditMemory: (String) -> Unit,
    onOpenTextPropertyDialog: (String, String, String?) -> Unit,
    onOpenPickerPropertyDialog: (String, String?) -> Unit,
) {
    val context = LocalContext.current
    val tiledKey = remember { mutableStateOf("") }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        item {
            // toArgb gives a signed Int, and widening it to Long sign-extends it. The mask keeps
            // only the low 32 bits. For example, opaque white is -1 as an Int, becomes -1L, and is
            // masked to 0xFFFFFFFF, which is the ARGB value Color(Long) expects in
            // ProfileIntroText.
            MemoryTabIntroItem(contact, themeColor.toArgb().toLong() and 0xFFFFFFFFL, context, onAutoSaveContact, onOpenTextPropertyDialog,
                { onShowInfoPopover(it.orEmpty()) }, tiledKey)(this)
        }
        // While a key is set, every keystroke saves at once through onAutoSaveContact, without
        // trimming. The field shows withFieldValue, which only reads gender, zodiac and mbti, so
        // any other key starts empty.
        if (tiledKey.value.isNotBlank()) item {
            OutlinedTextField(contact.withFieldValue(tiledKey.value), { onAutoSaveContact(contact.withField(tiledKey.value, it)) },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, label = { Text(tiledKey.value) })
        }
        // Without VIP, only the upgrade card appears, and the summary and memories are not shown
        // at all.
        if (!isVip) item {
            Surface(shape = RoundedCornerShape(16.dp), color = ContactsCardBg, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onUpgradeClick)) {
                Text("开通会员，开启 AI 长期记忆", color = HomeVipPillColor, modifier = Modifier.padding(16.dp))
            }
        } else {
            if (summary != null) item { MemoryTabItemContent(summary, themeColor) { onShowInfoPopover(it) } }
            // Memories are keyed by id, so a swipe that removes one does not disturb the state of
            // its neighbours.
            items(memories, key = { it.id }) { memory ->
                SwipeToDeleteContainer(onDelete = { onEditMemory(memory.id) }) {
                    Surface(shape = RoundedCornerShape(12.dp), color = ContactsCardBg, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        Text(memory.content, color = Color.White, modifier = Modifier.padding(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Keys other than these three, and null fields, both give an empty string.
 */
private fun DbContact.withFieldValue(key: String): String = when (key) {
    "gender" -> gender; "zodiac" -> zodiac; "mbti" -> mbti; else -> null
}.orEmpty()

/** The reminders page: each reminder with its suggested greeting; swipe to delete. */
@Composable
internal fun HooksTabContent(
    name: String,
    hooks: List<DbContactMemoryHook>,
    themeColor: Color,
    onCopyGreeting: (String) -> Unit,
    onHookAction: (String) -> Unit,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(16.dp)) {
        // The empty message appears only when there are no hooks. The items call below then adds
        // nothing.
        if (hooks.isEmpty()) item { Text("还没有和 $name 的互动提醒", color = ContactsTextSecondary) }
        items(hooks, key = { it.id }) { hook ->
            SwipeToDeleteContainer(onDelete = { onHookAction(hook.id) }) {
                Surface(shape = RoundedCornerShape(12.dp), color = ContactsCardBg, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(hook.hookContent, color = Color.White)
                        Text(hook.triggerTime.orEmpty(), color = themeColor, fontSize = 12.sp)
                        // The copy button appears whenever a reply is non-null, including an empty
                        // reply.
                        hook.suggestedReply?.let { reply ->
                            TextButton(onClick = { onCopyGreeting(reply) }) { Text("复制问候语：$reply", color = Color.PurpleText) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun SummaryCard(summary: DbContactSummary, themeColor: Color) {
    Surface(shape = RoundedCornerShape(12.dp), color = ContactsCardBg, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The status line is left out entirely when relationshipStatus is null.
            summary.relationshipStatus?.let { Text(it, color = themeColor, fontSize = 12.sp) }
            Text(summary.summaryContent, color = Color.White)
        }
    }
}

@Composable
fun InfoIcon() = Icon(Icons.Rounded.Info, contentDescription = "说明", tint = Color.Gray, modifier = Modifier.size(16.dp))

/** The profile as one paragraph of tappable fields; empty fields show a placeholder to fill in. */
@Composable
internal fun ProfileIntroText(contact: DbContact, themeColor: Long, onFieldClick: (String) -> Unit) {
    // The order of this list is the reading order of the paragraph. The keys match the ones
    // withField accepts, so a tap can be passed straight to an edit.
    val fields = listOf("name" to contact.name, "nickname" to contact.nickname, "gender" to contact.gender, "age" to contact.age,
        "birthday" to contact.birthday, "zodiac" to contact.zodiac, "mbti" to contact.mbti, "occupation" to contact.occupation, "city" to contact.city)
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        fields.forEach { (key, value) ->
            Text(value?.ifBlank { null } ?: "+$key", color = if (value.isNullOrBlank()) ContactsTextSecondary else Color(themeColor),
                modifier = Modifier.clickable { onFieldClick(key) }.padding(vertical = 2.dp))
        }
    }
}

/** The western zodiac sign for a birthday in MM-dd (or yyyy-MM-dd); blank when it can't be read. */
internal fun getZodiacFromBirthday(birthday: String): String {
    // Non-numeric parts are dropped, so "1990-xx-05" becomes [1990, 5]. The month is then 1990 and
    // falls out of range.
    val parts = birthday.split("-").mapNotNull { it.toIntOrNull() }
    if (parts.size < 2) return ""
    // The last two numbers are used, so "1990-03-25" and "03-25" both give month 3 and day 25.
    val (month, day) = parts.takeLast(2)
    // There are thirteen signs, with the first repeated at the end, so that December dates on or
    // after its cutoff can index signs[12].
    val signs = listOf("摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座")
    // Each entry is the first day of a month that already belongs to the next sign.
    val cutoffs = listOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)
    if (month !in 1..12 || day !in 1..31) return ""
    // For 01-15, cutoffs[0] is 20 and 15 < 20, so the result is signs[0]. For 12-25, 25 is not
    // below cutoffs[11], which is 22, so the result is signs[12].
    return if (day < cutoffs[month - 1]) signs[month - 1] else signs[month]
}
