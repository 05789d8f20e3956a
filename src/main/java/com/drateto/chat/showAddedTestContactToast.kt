/*
 * Shows a fixed message as a short toast in the given context.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast

fun showAddedTestContactToast(context: Context) {
    Toast.makeText(context, "已成功添加测试联系人及记忆数据", Toast.LENGTH_SHORT).show()
}
