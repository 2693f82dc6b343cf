/*
 * Holds seven composable lambdas as top-level values, each created once and each only calling one
 * ShortTvPlayerLambda function, so callers can pass a stable instance into composable slots.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

/**
 * Only `lambda-1` takes a RowScope receiver, so it fits only slots whose content runs inside a
 * Row.
 */
internal val `lambda-1`: @Composable RowScope.() -> Unit = { shortTvPlayerActivityLambda1() }

internal val `lambda-2`: @Composable () -> Unit = { shortTvPlayerActivityLambda2() }

internal val `lambda-3`: @Composable () -> Unit = { shortTvPlayerActivityLambda3() }

internal val `lambda-4`: @Composable () -> Unit = { ShortTvPlayerLambda4() }

internal val `lambda-5`: @Composable () -> Unit = { ShortTvPlayerLambda5() }

internal val `lambda-6`: @Composable () -> Unit = { ShortTvPlayerLambda6() }

internal val `lambda-7`: @Composable () -> Unit = { ShortTvPlayerLambda7() }
