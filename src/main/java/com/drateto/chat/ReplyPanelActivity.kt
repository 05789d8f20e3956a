/*
 * Hosts the reply panel. Launch and re-delivered intents are turned into a GenerationParams held
 * in Compose state, and ReplyPanelActivityContent is rendered under SettingsTheme. handleIntent
 * runs from both onCreate and onNewIntent, so a later intent replaces the params the UI observes
 * instead of opening another screen. replyGenerator is created in onCreate before the content is
 * set. FloatingBallVisibilityManager's reply-panel flag follows onStart, onStop and finish.
 */
package com.drateto.chat

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 回复面板 Activity，使用透明的系统栏与设置页主题。
 */
class ReplyPanelActivity : ComponentActivity() {

    /**
     * 状态栏与导航栏保持透明
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // System bars are made transparent before super.onCreate. On API 29 and above, the
        // navigation bar contrast scrim is also disabled so content can draw behind it.
        enableEdgeToEdge()
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        super.onCreate(savedInstanceState)

        // 初始化依赖
        replyGenerator = ReplyGenerator(ModelApiClient(), AppPreferences(this))
        // This must run before the check below, because that check reads the generationParams it
        // may set.
        handleIntent(intent)

        // 无有效参数时直接退出
        if (generationParams.value == null && intent.getStringArrayListExtra(EXTRA_REPLIES) == null) {
            finishAndRemoveTask()
            return
        }

        setContent {
            SettingsTheme {
                ReplyPanelActivityContent(this@ReplyPanelActivity).Content()
            }
        }
    }

    /**
     * 处理新的 Intent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val chatMessages = intent.getStringExtra(EXTRA_CHAT_MESSAGES)
        val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME) ?: "未知"
        // A missing timestamp falls back to the current time, and that time becomes the params id.
        val timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
        val askRelation = intent.getBooleanExtra(EXTRA_ASK_RELATION, false)
        val imageUri = intent.getStringExtra(EXTRA_IMAGE_URI)
        val showImageBackground = intent.getBooleanExtra(EXTRA_SHOW_IMAGE_BACKGROUND, true)
        val hasReplies = intent.getStringArrayListExtra(EXTRA_REPLIES) != null
        // Any one of these is enough. For example, askRelation=true alone gives params with
        // chatMessages "" and, if the extra is absent, contactName "未知".
        val hasParams = !chatMessages.isNullOrBlank() || hasReplies || askRelation
        if (!hasParams) {
            // Returning early leaves any earlier params in place, so an intent without content
            // does not clear a panel that is already showing.
            return
        }

        generationParams.value = GenerationParams(
            id = timestamp,
            chatMessages = chatMessages.orEmpty(),
            contactName = contactName,
            askRelation = askRelation,
            imageUri = imageUri,
            showImageBackground = showImageBackground
        )
    }

    /**
     * 标记回复面板可见
     */
    override fun onStart() {
        super.onStart()
        FloatingBallVisibilityManager.setReplyPanelVisible(true)
    }

    /**
     * 清除可见标记
     */
    override fun onStop() {
        super.onStop()
        FloatingBallVisibilityManager.setReplyPanelVisible(false)
    }

    /**
     * 结束时复位可见状态并取消转场动画
     */
    override fun finish() {
        super.finish()
        // The flag is cleared here as well as in onStop. The zero transition suppresses the
        // closing animation.
        FloatingBallVisibilityManager.setReplyPanelVisible(false)
        overridePendingTransition(0, 0)
    }

    companion object {
        const val EXTRA_CHAT_MESSAGES = "extra_chat_messages"
        const val EXTRA_CONTACT_NAME = "extra_contact_name"
        const val EXTRA_TIMESTAMP = "extra_timestamp"
        const val EXTRA_REPLIES = "extra_replies"
        const val EXTRA_ASK_RELATION = "extra_ask_relation"
        const val EXTRA_IMAGE_URI = "extra_image_uri"
        const val EXTRA_SHOW_IMAGE_BACKGROUND = "extra_show_image_background"
    }

    /**
     * 回复生成所需的外部参数
     */
    data class GenerationParams(
        val id: Long,
        val chatMessages: String,
        val contactName: String,
        val askRelation: Boolean = false,
        val imageUri: String? = null,
        val showImageBackground: Boolean = true
    )

    /**
     * Compose state observed by the panel content. It stays null until handleIntent accepts an
     * intent.
     */
    internal val generationParams = mutableStateOf<GenerationParams?>(null)

    internal lateinit var replyGenerator: ReplyGenerator
}
