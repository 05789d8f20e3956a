package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The slot contents that `ComposableSingletons$MembershipFragmentKt` hands to the membership
// page's Compose parts: titles and hints take no receiver, button labels take the button's RowScope.

@Composable
internal fun MembershipFragmentLambda1() { Text("会员中心") }

@Composable
internal fun MembershipFragmentLambda2() { Text("激活会员") }

@Composable
internal fun MembershipFragmentLambda3(scope: RowScope) { Text("取消") }

@Composable
internal fun MembershipFragmentLambda4(scope: RowScope) { Text("确定") }

@Composable
internal fun MembershipFragmentLambda5() { Text("激活码") }

@Composable
internal fun MembershipFragmentLambda6() { Text("请输入激活码") }

@Composable
internal fun MembershipFragmentLambda10() { Text("开通会员") }

@Composable
internal fun MembershipFragmentLambda11() { Text("开通后可获得更多回复次数") }

@Composable
internal fun MembershipFragmentLambda12(scope: RowScope) { Text("立即开通") }

@Composable
internal fun MembershipFragmentLambda13(scope: RowScope) { Text("查看套餐") }

@Composable
internal fun MembershipFragmentLambda14(scope: RowScope) { Text("联系客服") }

@Composable
internal fun MembershipFragmentLambda15() { Text("使用激活码") }

@Composable
internal fun MembershipFragmentLambda16() { Text("已有激活码？在下方输入") }
