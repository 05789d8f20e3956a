/*
 * Categories a home notice card can belong to, held in HomeNoticeCardModel.kind.
 */
package com.drateto.chat

enum class HomeNoticeKind {
    Permission,
    Update,
    Feature,
    SystemNotice
}
