@file:Suppress("ktlint:standard:filename", "UNCHECKED_CAST")

package com.garnovo.postspeak.ui.recording

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each lambda here captures nothing, so one shared instance serves every recomposition instead of
 * a new allocation per call.
 */
internal object `ComposableSingletons$FullScreenRecordingViewKt` {

	/**
	 * False marks the lambda as untracked because it reads no captured values that could change.
	 * The casts are unchecked, which the file suppresses, so each declared receiver must match the
	 * scope where the lambda is invoked.
	 */
	internal val `lambda-1`: @Composable (() -> Unit) = composableLambdaInstance(
		1650849082,
		false,
		`ComposableSingletons$FullScreenRecordingViewKt$1`.INSTANCE
	) as @Composable (() -> Unit)

	internal val `lambda-2`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
		1968742702,
		false,
		`ComposableSingletons$FullScreenRecordingViewKt$2`.INSTANCE
	) as @Composable (LazyItemScope.() -> Unit)

	internal val `lambda-3`: @Composable (ColumnScope.() -> Unit) = composableLambdaInstance(
		-736826248,
		false,
		`ComposableSingletons$FullScreenRecordingViewKt$3`.INSTANCE
	) as @Composable (ColumnScope.() -> Unit)

	internal val `lambda-4`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
		745797546,
		false,
		`ComposableSingletons$FullScreenRecordingViewKt$4`.INSTANCE
	) as @Composable (LazyItemScope.() -> Unit)

	internal val `lambda-5`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
		-260732918,
		false,
		`ComposableSingletons$FullScreenRecordingViewKt$5`.INSTANCE
	) as @Composable (LazyItemScope.() -> Unit)

	internal val `lambda-6`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
		109630726,
		false,
		`ComposableSingletons$FullScreenRecordingViewKt$6`.INSTANCE
	) as @Composable (RowScope.() -> Unit)

	// Label of the retry button.
	internal val `lambda-7`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
		-1630864867,
		false
	) @Composable { _: RowScope ->
		Text("Try Again")
	} as @Composable (RowScope.() -> Unit)
}
