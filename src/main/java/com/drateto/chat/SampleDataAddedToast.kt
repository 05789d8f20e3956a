/*
 * Shows a short toast confirming test contacts and memories were added.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast

fun sampleDataAddedToast(context: Context) =
    Toast.makeText(context, "已成功添加测试联系人及记忆数据", Toast.LENGTH_SHORT).show()
